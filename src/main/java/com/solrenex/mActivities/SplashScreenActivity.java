/*
 * Serves as the launch screen. It starts Firebase, saves the messaging token as the device ID, and
 * refuses to run on a rooted device. It then makes sure four permissions are granted before moving
 * on. Routing happens in alreadyLoginCheckIn, which runs at once from onCreate when every
 * permission is already held, or from onRequestPermissionsResult once all four come back granted.
 * If any is denied, a dialog either opens the app's settings page, with toSettings set so
 * onRestart asks again, or restarts this activity.
 */
package com.solrenex.mActivities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solrenex.R;
import com.solrenex.mLayout.AppMCGeoActivity;
import com.solrenex.mUtils.Constants;
import com.solrenex.mUtils.LogUtil;
import com.solrenex.mUtils.PreferenceUtil;
import com.scottyab.rootbeer.RootBeer;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashScreenActivity extends AppMCGeoActivity
{

    private final long mLastClickTime = 0;
    private Location mLocation;
    /**
     * The permission results are checked by index 0 to 3 in both onCreate and
     * onRequestPermissionsResult, so adding a permission here needs a matching check in both
     * places.
     */
    String [] mPermission = {Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA};
    private static final int REQUEST_CODE_PERMISSION = 2;
    Context context;
    ProgressBar loadingView;
    // Set when the user goes to the app's settings page to grant the permissions there.
    boolean toSettings;

    ArrayList<com.solrenex.mModels.Location> locationlist = new ArrayList<com.solrenex.mModels.Location>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        context = SplashScreenActivity.this;

        mLocation = getCurrentLocation(null);
        loadingView = findViewById(R.id.loadingView);
        FirebaseApp.initializeApp(context);

        // The token arrives asynchronously and only success is handled, so the device ID may still
        // be unsaved when the delayed routing runs; a failed fetch leaves the stored ID untouched.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
            Log.e("Token",token);
            PreferenceUtil.getInstance(context).setDeviceID(token);
        });

        // On a rooted device a short toast is shown and the activity finishes, with no permission
        // request and no navigation.
        if(isRooted() == true){//if it's true,the device is rooted...
            Toast.makeText(getApplicationContext(),"This app doesn't work on rooted devices.",Toast.LENGTH_SHORT).show();
            finish();
        }else{
            // All four must be granted; if any one is missing, all four are requested together and
            // the answer comes back in onRequestPermissionsResult.
            if
                    (ActivityCompat.checkSelfPermission(this, mPermission[0]) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, mPermission[1]) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, mPermission[2]) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, mPermission[3]) == PackageManager.PERMISSION_GRANTED)
            {
                alreadyLoginCheckIn();
                // Storing the URL after scheduling the routing still works, because the routing
                // only runs 1000 ms later on this same thread, after this line has finished.
                PreferenceUtil.getInstance(context).setWebsiteUrl("http://swp.company.example/");
            }
            else
            {
                ActivityCompat.requestPermissions(this, mPermission, REQUEST_CODE_PERMISSION);
            }
        }



    }

    /**
     * Uses RootBeer's checks without the BusyBox one and returns that result as is.
     */
    public boolean isRooted() {
        RootBeer rootBeer = new RootBeer(context);
        if (rootBeer.isRootedWithoutBusyBoxCheck()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The length check comes before any indexing, so an empty or short grantResults array
        // shows the dialog instead of throwing. An empty array can come from a cancelled request.
        if(requestCode == REQUEST_CODE_PERMISSION
                && grantResults.length == mPermission.length && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED
                && grantResults[2] == PackageManager.PERMISSION_GRANTED
                && grantResults[3] == PackageManager.PERMISSION_GRANTED)
        {
            alreadyLoginCheckIn();
            PreferenceUtil.getInstance(context).setWebsiteUrl("http://swp.company.example/");
        }else
        {
            // Because setCancelable(false) is set, the user must pick one of the two buttons.
            new AlertDialog.Builder(this)
                    .setTitle("Permissions Required")
                    .setMessage("You have forcefully denied some of the required permissions for this action. " +
                            "Please open settings, go to permissions and allow them.")
                    .setPositiveButton("Settings", (dialog, which) -> {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Set before leaving so that onRestart, which runs when the user returns
                        // from settings, knows to ask again.
                        toSettings = true;
                        startActivityForResult(intent, 1000);
                    }).setNegativeButton("Cancel", (dialog, which) -> {
                // Cancel relaunches this activity, so the root check and permission request run
                // again from the start.
                startActivity(new Intent(SplashScreenActivity.this, SplashScreenActivity.class));
                finish();
            }).setCancelable(false)
                    .create()
                    .show();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the settings page: ask again. Permissions granted there answer at once and
        // lead on; any still denied are asked for again.
        if (toSettings) {
            toSettings = false;
            ActivityCompat.requestPermissions(this, mPermission, REQUEST_CODE_PERMISSION);
        }
    }

    /**
     * Fetches a base URL and moves on only when the first element of Data has Status "1". For
     * example, {"Data":[{"Status":"1","WebsiteUrl":"u"}]} stores u and routes on, while Status "0"
     * does nothing. A parse error or a failed request also does nothing, so the user stays on this
     * screen.
     */
    private void getUrl() {
        Constants.getClient().get(context, "http://company.example/mobilelistener.aspx?method=48&websiteid=5", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody, StandardCharsets.UTF_8);
                    JSONObject object = new JSONObject(response);
                    JSONArray dataList = object.getJSONArray("Data");
                    if (dataList.getJSONObject(0).getString("Status").equalsIgnoreCase("1")) {
                        String websiteurl = dataList.getJSONObject(0).getString("WebsiteUrl");
                        PreferenceUtil.getInstance(context).setWebsiteUrl(websiteurl);
                        Log.e("websiteurl",websiteurl);
                        LogUtil.logText(context,"Base Url:- "+websiteurl);

                        alreadyLoginCheckIn();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
            }
        });
    }

    public void alreadyLoginCheckIn()
    {
        // A Handler built without a looper uses the current thread's looper, here the main one.
        // The 1000 ms delay keeps the splash visible, and every branch calls finish so Back does
        // not return here.
        new Handler().postDelayed(() -> {
            if (PreferenceUtil.getInstance(context).isLoggedIn())
            {
                // A stored value of "0", in any letter case, sends a logged-in user to
                // ChangePasswordActivity with "from" set to "splash". Any other value goes to
                // PptActivity.
                if (PreferenceUtil.getInstance(context).getChanged().equalsIgnoreCase("0")) {
                    Intent intent = new Intent(context, ChangePasswordActivity.class);
                    intent.putExtra("from","splash");
                    startActivity(intent);
                    finish();
                }else
                {
                    startActivity(new Intent(context, PptActivity.class));
                    finish();
                }
            }
            else
            {
                // Users who are not logged in always land on the login screen, whatever the
                // changed flag holds.
                startActivity(new Intent(context, LoginActivity.class));
                finish();
            }
        }, 1000);
    }
}
