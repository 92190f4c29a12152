/*
 * Walks a user through a multi-page checklist stored in PreferenceUtil, then posts every selected
 * option, its photo text and a comment to the server. The field position picks the page;
 * getViewAsPerPosition reloads the stored checklist, builds a fresh adapter for that page and
 * switches between the navigation controls and the closing comments, terms and submit controls.
 * The adapter reports taps and photos through onCheckListItemClick, which saves them straight back
 * to preferences, where rendering, validation and submit all read them. Next and submit run the
 * mandatory option and photo checks on the current page, and submitForm sends the three aligned
 * strings built by settingMaptoDefault.
 */
package com.solrenex.mActivities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solrenex.R;
import com.solrenex.mAdapters.CheckListNewAdapter;
import com.solrenex.mModels.CheckListInfoModel;
import com.solrenex.mModels.CheckListModel;
import com.solrenex.mModels.CheckListOptionsModel;
import com.solrenex.mUtils.AppApiKey;
import com.solrenex.mUtils.CheckInternetUtil;
import com.solrenex.mUtils.Constants;
import com.solrenex.mUtils.DialogUtil;
import com.solrenex.mUtils.LogUtil;
import com.solrenex.mUtils.PreferenceUtil;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing the adapter's click listener is how a selection on any page reaches
 * onCheckListItemClick.
 */
public class CheckListNewActivity extends AppCompatActivity implements CheckListNewAdapter.OnChecked_ItemClickListener {
    Context context = this;
    RecyclerView recyclerView;
    CheckListNewAdapter checkListAdapter;

    TextView checkListTitle, description;
    EditText comments;
    WebView terms_webview;
    Button submit, next_btn, prev_btn;
    /**
     * Snapshot of the stored pages keyed by page index; onCreate copies it and
     * getViewAsPerPosition replaces it with a fresh read on every render. It also acts as the sign
     * that setup ran, since rendering is skipped while it is null.
     */
    TreeMap<Integer, CheckListInfoModel> checkListModelsArr;
    /**
     * Index of the page on screen; it drops to -1 when the user backs out of the first page, just
     * before the activity finishes.
     */
    int position = 0;
    /**
     * Index of the last page, which is the page count minus one; the page with this index gets the
     * comments, terms and submit controls instead of next and previous.
     */
    int MAX_SIZE = 0;
    CheckBox verify;
    LinearLayout top_title_description;
    ProgressBar loadingView;

    /**
     * Picks the largest power-of-two decode divisor that keeps both halved source sides at or
     * above the requested size. Example: a 3000 wide by 4000 high source asked for 612 by 816 has
     * halves 1500 and 2000; divisor 2 gives 750 and 1000, still large enough, so it doubles to 4,
     * where 500 falls under 816 and the loop stops, returning 4. A source already within the
     * request returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
    ConstraintLayout comment_layout;

    int close = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_list_r);
        top_title_description = findViewById(R.id.top_title_description);
        // The screen is only wired up when a non-empty checklist is stored; otherwise the layout
        // shows with no listeners and checkListModelsArr stays null.
        if ((PreferenceUtil.getInstance(context).getCheckList() != null) && (PreferenceUtil.getInstance(context).getCheckList().size() > 0)) {
            setHeaderToolBar();
            recyclerView = findViewById(R.id.checklist_recyclerview);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            checkListTitle = findViewById(R.id.checkListTitle);
            description = findViewById(R.id.description);
            comments = findViewById(R.id.comments);
            comment_layout = findViewById(R.id.comment_layout);
            terms_webview = findViewById(R.id.terms_webview);
            verify = findViewById(R.id.verify);
            loadingView = findViewById(R.id.loadingView);
            prev_btn = findViewById(R.id.prev_btn);
            next_btn = findViewById(R.id.next_btn);
            submit = findViewById(R.id.submit);

            // Pages are read with get(position), so their keys are expected to run from 0 up to
            // this value.
            MAX_SIZE = PreferenceUtil.getInstance(context).getCheckList().size() - 1;
            checkListModelsArr = new TreeMap<>(PreferenceUtil.getInstance(context).getCheckList());
            getViewAsPerPosition(position);
            // Previous on the first page leaves the activity after moving position to -1; on later
            // pages it steps back one page and shows it.
            prev_btn.setOnClickListener(v -> {
                if (position == 0) {
                    position--;
                    finish();
                } else if (position > 0) {
                    position--;
                    getViewAsPerPosition(position);
                    if (position == -1) {
                        finish();
                    }
                    close = 1;
                }
            });
            // The current page is re-rendered and both mandatory checks must pass before position
            // advances; a failed check keeps the user on the page with a toast.
            next_btn.setOnClickListener(v -> {
                getViewAsPerPosition(position);
                if (checkforMandatoryChecklist(position)) {
                    if (checkforMandatoryImage(position)) {
                        if (position <= MAX_SIZE) {
                            position++;
                            getViewAsPerPosition(position);
                        }
                        close = 1;
                    } else {
                        Toast.makeText(context, "Kindly capture image  from Camera*", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "Kindly select yes or no for each Checklist*", Toast.LENGTH_SHORT).show();
                }

            });
            // Submit is disabled at once so repeated taps cannot start a second post; every branch
            // that stops before submitForm enables it again, and otherwise the response callbacks
            // do.
            submit.setOnClickListener(v -> {
                submit.setEnabled(false);
                // Only the page on screen, the last page whenever submit is visible, is checked
                // here; earlier pages were checked when next was pressed on them.
                if (checkforMandatoryChecklist(position)) {
                    if (checkforMandatoryImage(position)) {
                        // A non-empty comment and a ticked terms box are both required before
                        // connectivity is even tested.
                        if (!TextUtils.isEmpty(comments.getText().toString())) {
                            if (verify.isChecked()) {
                                if (CheckInternetUtil.isConnected(context)) {
                                    submitForm();
                                } else {
                                    submit.setEnabled(true);
                                    DialogUtil.showNoInternetDialog(context);
                                }
                            } else {
                                submit.setEnabled(true);
                                DialogUtil.showDialogOK(null, "Acceptance to Terms and Conditions is mandatory, please accept Terms and Conditions and then retry", CheckListNewActivity.this);
                            }
                        } else {
                            submit.setEnabled(true);
                            comments.requestFocus();
                            comments.setError("Comments is mandatory, Kindly provide Comments");
                        }
                    } else {
                        submit.setEnabled(true);
                        Toast.makeText(context, "Kindly capture image  from Camera*", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    submit.setEnabled(true);
                    Toast.makeText(context, "Kindly select yes or no for each Checklist*", Toast.LENGTH_SHORT).show();
                }
            });
            // The intent must carry a PermitType extra, since equalsIgnoreCase is called on it
            // directly; "Hot" in any letter case loads the hot terms page and every other value
            // loads the cold one.
            if (getIntent().getStringExtra("PermitType").equalsIgnoreCase("Hot")) {
                terms_webview.loadUrl("file:///android_asset/hot_terms.html");
            } else {
                terms_webview.loadUrl("file:///android_asset/cold_terms.html");
            }
        }
    }

    /**
     * Renders page pos: it reloads the stored checklist so choices saved by onCheckListItemClick
     * show up, builds a new adapter for that page, and records each item that has options as
     * unchecked in have_user_Checked. The two validation methods call this too, so every check
     * also rebuilds the adapter and resets those entries.
     */
    public void getViewAsPerPosition(int pos) {
        try {
            // Nothing is drawn until onCreate has loaded the checklist.
            if (checkListModelsArr != null) {
                checkListModelsArr = PreferenceUtil.getInstance(context).getCheckList();
                // A page whose title is null is not rendered at all, leaving the previous page's
                // adapter and controls in place; an empty title only hides the title view.
                if (PreferenceUtil.getInstance(context).getCheckList().get(pos).getCheckListTitle() != null) {
                    if (PreferenceUtil.getInstance(context).getCheckList().get(pos).getCheckListTitle().length() > 0) {
                        checkListTitle.setText(PreferenceUtil.getInstance(context).getCheckList().get(pos).getCheckListTitle());
                        checkListTitle.setVisibility(View.VISIBLE);
                    } else {
                        checkListTitle.setVisibility(View.GONE);
                    }
                    description.setVisibility(View.GONE);
                    checkListAdapter = new CheckListNewAdapter(context, checkListModelsArr, CheckListNewActivity.this, pos);
                    recyclerView.setAdapter(checkListAdapter);
                    // Items are copied into a sorted map so they are visited in ascending key
                    // order.
                    TreeMap<Integer, CheckListModel> checkListModels = new TreeMap<>();
                    checkListModels.putAll(PreferenceUtil.getInstance(context).getCheckList().get(pos).getChecklist());
                    List<Integer> checkListModelKeys = new ArrayList<>(checkListModels.keySet());
                    for (int i = 0; i < checkListModelKeys.size(); i++) {
                        CheckListModel model = checkListModels.get(checkListModelKeys.get(i));
                        if (model != null) {
                            if (model.getOptionArr() != null) {
                                if (model.getOptionArr().size() > 0) {
                                    // Keyed by the item's own checklist ID, not its position on
                                    // the page; items without options get no entry.
                                    have_user_Checked.put(model.getCCheckListIDD(), false);
                                }
                            }
                        }
                    }
                    // The last page swaps the navigation buttons for the closing controls; this is
                    // the only place submit becomes visible.
                    if (pos == MAX_SIZE) {
                        comments.setVisibility(View.VISIBLE);
                        comment_layout.setVisibility(View.VISIBLE);
                        terms_webview.setVisibility(View.VISIBLE);
                        verify.setVisibility(View.VISIBLE);
                        submit.setVisibility(View.VISIBLE);
                        prev_btn.setVisibility(View.GONE);
                        next_btn.setVisibility(View.GONE);
                        top_title_description.setVisibility(View.GONE);
                    } else {
                        top_title_description.setVisibility(View.VISIBLE);
                        comments.setVisibility(View.GONE);
                        comment_layout.setVisibility(View.GONE);
                        terms_webview.setVisibility(View.GONE);
                        verify.setVisibility(View.GONE);
                        // INVISIBLE rather than GONE keeps submit's space in the layout on the
                        // earlier pages.
                        submit.setVisibility(View.INVISIBLE);
                        prev_btn.setVisibility(View.VISIBLE);
                        next_btn.setVisibility(View.VISIBLE);
                    }
                    // Applied after both branches so it overrides the VISIBLE set for non-final
                    // pages, and the first page never offers previous.
                    if (pos == 0) {
                        prev_btn.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure lands here, for example a null page when pos is outside the stored keys;
            // on the last index the closing controls are still shown so the user can reach submit.
            e.printStackTrace();
            if (pos == MAX_SIZE) {
                comments.setVisibility(View.VISIBLE);
                comment_layout.setVisibility(View.VISIBLE);
                terms_webview.setVisibility(View.VISIBLE);
                verify.setVisibility(View.VISIBLE);
                submit.setVisibility(View.VISIBLE);
                prev_btn.setVisibility(View.GONE);
                next_btn.setVisibility(View.GONE);
                top_title_description.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Back mirrors the previous button: on the first page it moves position to -1 and finishes,
     * otherwise it shows the preceding page. The default back handling is not invoked, so from a
     * later page back never leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (position == 0) {
            position--;
            if (position < 0) {
                finish();
            }
            close--;
        } else if (position > 0) {
            position--;
            getViewAsPerPosition(position);
            close = 1;
        }
    }

    /**
     * The toolbar back icon calls onBackPressed, so it walks back one page at a time like the
     * hardware key.
     */
    public void setHeaderToolBar() {
        ((TextView) findViewById(R.id.header_title)).setText("CheckList");
        ((ImageView) findViewById(R.id.back_id)).setOnClickListener(v -> {
            onBackPressed();
        });
    }

    /**
     * Results of activities launched for checklist rows go to the current page's adapter;
     * checkListAdapter is only set once a page has rendered.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        checkListAdapter.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates an empty .jpg in the app's external files directory; the name holds a
     * second-resolution timestamp and createTempFile adds a unique suffix, so two calls in the
     * same second still get different files.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = context.getExternalFilesDir("/");
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Loads the image at the given path scaled to fit within 612 wide and 816 high, keeping its
     * aspect ratio, then rotates it upright by its EXIF orientation. The file is read twice: once
     * for its size only, then for the pixels at a reduced sample size.
     */
    public Bitmap compressImage(String pathToCompressedimg) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set only outWidth and outHeight are filled and no bitmap is
        // returned.
        options.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(pathToCompressedimg, options);

        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;
        float imgRatio = (float) actualWidth / actualHeight;
        float maxHeight = 816.0f;
        float maxWidth = 612.0f;
        float maxRatio = maxWidth / maxHeight;

        // Example: a 4000 wide by 3000 high photo has ratio 1.33, above 612/816 = 0.75, so it is
        // width-bound: the factor 612/4000 = 0.153 gives a height of 459 and a width of 612. A
        // taller photo is height-bound at 816, and one with exactly the 3:4 ratio becomes 612 by
        // 816. Images already within both limits keep their size.
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            if (imgRatio < maxRatio) {
                imgRatio = maxHeight / actualHeight;
                actualWidth = (int) (imgRatio * actualWidth);
                actualHeight = (int) maxHeight;
            } else if (imgRatio > maxRatio) {
                imgRatio = maxWidth / actualWidth;
                actualHeight = (int) (imgRatio * actualHeight);
                actualWidth = (int) maxWidth;
            } else {
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;

            }
        }

        // For the 612 by 459 target the 4000 by 3000 source gets a sample size of 4, so its pixels
        // are decoded at 1000 by 750, close to but not below the target.
        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];

        try {
            bmp = BitmapFactory.decodeFile(pathToCompressedimg, options);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();

        }
        Bitmap scaledBitmap = null;

        try {
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }

        // After the full decode outWidth and outHeight hold the sampled size, so these ratios take
        // the 1000 by 750 bitmap down to 612 by 459, a factor of 0.612 on both axes.
        float ratioX = actualWidth / (float) options.outWidth;
        float ratioY = actualHeight / (float) options.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        // The scale is pivoted on the target centre and the bitmap is drawn centred on that point:
        // in the example its left edge at -194 maps to 0 and its right edge at 806 maps to 612,
        // filling the target exactly.
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        ExifInterface exif;
        try {
            exif = new ExifInterface(pathToCompressedimg);

            // A missing tag reads as 0 and, like flipped or transposed orientations, leaves the
            // matrix as identity, so the bitmap is only copied.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            Log.d("EXIF", "Exif: " + orientation);
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
                Log.d("EXIF", "Exif: " + orientation);
            }
            // A 90 or 270 degree rotation swaps the sides, so a 612 by 459 result comes back 459
            // by 612. If the EXIF data cannot be read, the unrotated scaled bitmap is returned.
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix,
                    true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return scaledBitmap;
    }

    /**
     * Builds a path in the app's external files directory named by the current millisecond; only
     * the directory is created, not the file.
     */
    public String getFilename() {
        File file = context.getExternalFilesDir("/");
        if (!file.exists()) {
            file.mkdirs();
        }
        return (file.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg");
    }

    /**
     * Filled by settingMaptoDefault and read by submitForm; entry n in each of the three buffers
     * belongs to the same checked option.
     */
    StringBuffer check_list_buffer = new StringBuffer();
    StringBuffer option_list_buffer = new StringBuffer();
    StringBuffer image_list_buffer = new StringBuffer();

    /**
     * Rebuilds the three buffers from the stored checklist, shows a non-cancelable dialog and the
     * inline spinner, and posts everything along with the stored base parameters to
     * mobilelistener.aspx under the saved website URL.
     */
    private void submitForm() {
        settingMaptoDefault();
        ProgressDialog progressBar = new ProgressDialog(context);
        progressBar.setMessage("Please wait");
        progressBar.setCancelable(false);
        progressBar.onStart();
        progressBar.show();
        String url = PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx";
        RequestParams params = PreferenceUtil.getInstance(context).getRequestParams();
        params.put("v", AppApiKey.getAPIKey());
        params.put("ChecklistID", check_list_buffer.toString());
        params.put("OptionID", option_list_buffer.toString());
        // A "null" text was already left out of each photo entry, so the photos go as built.
        params.put("Photos", image_list_buffer.toString());
        params.put("Comments", comments.getText().toString());
        Log.e("Paramssubmitchecklist", params.toString());
        LogUtil.logText(context, "Pending request params at checklistnew:- " + params);
        loadingView.setVisibility(View.VISIBLE);
        // These callbacks are what re-enable submit once a post has started.
        Constants.getClient().post(context, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                loadingView.setVisibility(View.GONE);
                submit.setEnabled(true);
                try {
                    String result = new String(response, StandardCharsets.UTF_8);
                    Log.e("submitResponse", result);
                    LogUtil.logText(context, "Response at checklistnew(method 8):- " + result);
                    // The reply is expected as an object whose Data array holds the outcome in its
                    // first element; Status "1" opens the dashboard events dialog with the
                    // Response text, and any other status shows that text in an OK dialog.
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray jsonData_array = jsonObject.getJSONArray("Data");
                    JSONObject Resmessage = jsonData_array.getJSONObject(0);
                    if (Resmessage.getString("Status").equalsIgnoreCase("1")) {
                        progressBar.dismiss();
                        String response_message = Resmessage.getString("Response");
                        DialogUtil.showDashboardEvents(response_message, CheckListNewActivity.this);
                    } else {
                        progressBar.dismiss();
                        String response_message = Resmessage.getString("Response");
                        DialogUtil.showDialogOK(null, response_message, context);
                    }
                } catch (Exception e) {
                    // A reply that is not JSON of that shape only closes the dialog and prints the
                    // trace; the user sees no message and submit is already enabled again.
                    progressBar.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Transport or HTTP errors close both progress indicators, show a toast and
                // re-enable submit so the user can retry.
                LogUtil.logText(context, "Failure at checklistnew(method 8):- " + e);
                progressBar.dismiss();
                loadingView.setVisibility(View.GONE);
                DialogUtil.showToast("No response from Server", context, false);
                submit.setEnabled(true);
            }
        });
    }

    /**
     * Maps an item's checklist ID to false for each item with options on every page rendered; this
     * class adds entries on render and does not remove them.
     */
    HashMap<Integer, Boolean> have_user_Checked = new HashMap<>();

    /**
     * Called by the adapter for a tap on item pos of page main_pos_is. A non-null value is stored
     * as the item's photo text and leaves its options alone; otherwise the tapped option becomes
     * the only checked one. The item and page are then written back and the whole checklist saved
     * to preferences. Nothing is saved when the page has no item with key pos.
     */
    @Override
    public void onCheckListItemClick(int cCheckListID, String optionId, boolean isChecked, Integer main_pos_is, String value, int pos, HashMap<Integer, String> imageMap) {
        TreeMap<Integer, CheckListInfoModel> checkListModels = PreferenceUtil.getInstance(context).getCheckList();
        CheckListInfoModel checkListInfoModel = checkListModels.get(main_pos_is);
        TreeMap<Integer, CheckListModel> checkNeededListModels = checkListInfoModel.getChecklist();
        if (checkNeededListModels.containsKey(pos)) {
            CheckListModel checkNeededListModel = checkNeededListModels.get(pos);
            if (value != null) {
                checkNeededListModel.setCamera_value(value);
            } else {
                Log.e("Pos", "" + pos);
                checkNeededListModel.setHaveChecked(isChecked);
                Map<String, CheckListOptionsModel> optionHashMap = checkNeededListModel.getOptionArr();
                // Both option stores are rebuilt with fresh objects carrying only ID, name and
                // checked state, so the map and the ordered list agree. Example: with options A
                // and B, checking B sets A false and B true; unchecking B leaves both false. IDs
                // are compared ignoring case.
                if (optionHashMap.size() > 0) {
                    HashMap<String, CheckListOptionsModel> optionsModelHashMap = new HashMap<>();
                    List<String> keySet = new ArrayList<>(optionHashMap.keySet());
                    for (int i = 0; i < keySet.size(); i++) {
                        CheckListOptionsModel optionsModel = optionHashMap.get(keySet.get(i));
                        CheckListOptionsModel options = new CheckListOptionsModel();
                        options.setChecked(false);
                        options.setOptionID(optionsModel.getOptionID());
                        options.setOptionName(optionsModel.getOptionName());
                        options.setChecked(optionsModel.getOptionID().equalsIgnoreCase(optionId) && isChecked);
                        optionsModelHashMap.remove(optionsModel.getOptionID());
                        optionsModelHashMap.put(optionsModel.getOptionID(), options);
                    }
                    // The list keeps the order of getOptionsModels, while the map above is keyed
                    // by option ID.
                    List<CheckListOptionsModel> optionsModels = new ArrayList<>();
                    for (int j = 0; j < checkNeededListModel.getOptionsModels().size(); j++) {
                        CheckListOptionsModel options = new CheckListOptionsModel();
                        options.setChecked(false);
                        options.setOptionID(checkNeededListModel.getOptionsModels().get(j).getOptionID());
                        options.setOptionName(checkNeededListModel.getOptionsModels().get(j).getOptionName());
                        if (checkNeededListModel.getOptionsModels().get(j).getOptionID().equalsIgnoreCase(optionId) && isChecked) {
                            options.setChecked(true);
                        }
                        optionsModels.add(options);
                    }
                    checkNeededListModel.setOptionArr(optionsModelHashMap);
                    checkNeededListModel.setOptionsModels(optionsModels);
                }
                checkNeededListModels.remove(pos);
                checkNeededListModels.put(pos, checkNeededListModel);
            }
            checkListInfoModel.setChecklist(checkNeededListModels);
            checkListModels.remove(main_pos_is);
            checkListModels.put(main_pos_is, checkListInfoModel);
            // Saving the full tree is needed because the next render, both validation methods and
            // settingMaptoDefault reload from preferences rather than from any map held by this
            // activity.
            PreferenceUtil.getInstance(context).setCheckList(checkListModels);
        }
    }

    /**
     * Flattens every stored page into three pipe-separated strings with one entry per checked
     * option: the item's checklist ID, the option ID, and the item's photo text or an empty entry.
     * Example: item 5 with option 12 and photo text p, then item 7 with option 20 and no photo,
     * give ChecklistID "5|7", OptionID "12|20" and Photos "p|". Items with nothing checked add
     * nothing.
     */
    public void settingMaptoDefault() {
        check_list_buffer = new StringBuffer();
        option_list_buffer = new StringBuffer();
        image_list_buffer = new StringBuffer();

        TreeMap<Integer, CheckListInfoModel> checkListInfoModelTreeMap = PreferenceUtil.getInstance(context).getCheckList();
        List<Integer> checkListModelsArr_keySet = new ArrayList<>(checkListInfoModelTreeMap.keySet());
        // All pages' items are merged into one map sorted by item key, so entries go out in
        // ascending key order whatever their page; if two pages share an item key, the later
        // page's item replaces the earlier one.
        TreeMap<Integer, CheckListModel> checkListInfoModelTreeMap_holder = new TreeMap<>();
        for (int i = 0; i < checkListModelsArr_keySet.size(); i++) {
            CheckListInfoModel checkListInfoModel = checkListInfoModelTreeMap.get(checkListModelsArr_keySet.get(i));
            TreeMap<Integer, CheckListModel> checklists = checkListInfoModel.getChecklist();
            checkListInfoModelTreeMap_holder.putAll(checklists);
        }
        List<Integer> checklist_key = new ArrayList<>(checkListInfoModelTreeMap_holder.keySet());
        if (checklist_key.size() > 0) {
            for (int pos = 0; pos < checklist_key.size(); pos++) {
                CheckListModel checkListModel = checkListInfoModelTreeMap_holder.get(checklist_key.get(pos));
                Map<String, CheckListOptionsModel> options = checkListModel.getOptionArr();
                List<String> option_keys = new ArrayList<>(options.keySet());
                if (option_keys.size() > 0) {
                    for (int option_pos = 0; option_pos < option_keys.size(); option_pos++) {
                        CheckListOptionsModel checkListOptionsModel = options.get(option_keys.get(option_pos));
                        if (checkListModel.getCamera_value() != null) {
                            String camera_value = checkListModel.getCamera_value();
                            // A stored "null" text is sent as an empty entry. A photo's Base64 may
                            // hold those four letters too, so it is sent whole.
                            camera_value = (camera_value.equalsIgnoreCase("null") ? "" : camera_value) + "|";
                            String option_entry = checkListOptionsModel.getOptionID() + "|";
                            // Only checked options emit an entry, and all three buffers grow
                            // together so their entries stay aligned by index.
                            if (checkListOptionsModel.isChecked()) {
                                check_list_buffer.append(checkListModel.getCCheckListIDD() + "|");
                                option_list_buffer.append(option_entry);
                                image_list_buffer.append(camera_value != null ? camera_value : "");
                            }
                        } else {
                            String option_entry = checkListOptionsModel.getOptionID() + "|";
                            if (checkListOptionsModel.isChecked()) {
                                check_list_buffer.append(checkListModel.getCCheckListIDD() + "|");
                                option_list_buffer.append(option_entry);
                                // An item without a photo still adds a separator, which keeps
                                // later photos lined up with their options.
                                image_list_buffer.append("|");
                            }
                        }
                    }
                }
            }
            // Strip the trailing separator, if any option was checked
            int index_check_list = check_list_buffer.toString().lastIndexOf("|");
            int index_option = option_list_buffer.toString().lastIndexOf("|");
            int index_image = image_list_buffer.toString().lastIndexOf("|");
            if (index_check_list >= 0) {
                check_list_buffer.deleteCharAt(index_check_list);
            }
            if (index_option >= 0) {
                option_list_buffer.deleteCharAt(index_option);
            }
            if (index_image >= 0) {
                image_list_buffer.deleteCharAt(index_image);
            }
        }
    }


    /**
     * Returns false as soon as an item on the page whose ISOptional is "0" has no checked option;
     * such an item with no options at all also fails. Items with any other ISOptional value are
     * skipped, and a page with no items passes. The page is re-rendered first, which rebuilds its
     * adapter.
     */
    public boolean checkforMandatoryChecklist(int position) {
        boolean have_popped = false;
        getViewAsPerPosition(position);
        TreeMap<Integer, CheckListModel> check_if_checkList_is_mandatory = PreferenceUtil.getInstance(context).getCheckList().get(position).getChecklist();
        List<Integer> check_if_checkList_is_mandatory_keys = new ArrayList<>(check_if_checkList_is_mandatory.keySet());
        for (int position_mandatory = 0; position_mandatory < check_if_checkList_is_mandatory_keys.size(); position_mandatory++) {
            CheckListModel checkListModel = check_if_checkList_is_mandatory.get(check_if_checkList_is_mandatory_keys.get(position_mandatory));
            if (checkListModel.getISOptional().equals("0")) {
                have_popped = false;
                if (checkListModel.getOptionArr().size() > 0) {
                    List<String> stringList = new ArrayList<>(checkListModel.getOptionArr().keySet());
                    for (int ir = 0; ir < stringList.size(); ir++) {
                        if (checkListModel.getOptionArr().get("" + stringList.get(ir)).isChecked()) {
                            have_popped = true;
                        }
                    }
                }
                if (!have_popped) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns false at the first item whose IsPhotoOptional is "0" and whose stored photo text is
     * null, empty, or the word null in any letter case; every other item passes. Like the option
     * check, it re-renders the page first.
     */
    public boolean checkforMandatoryImage(int position) {
        getViewAsPerPosition(position);
        boolean have_popped = false;
        TreeMap<Integer, CheckListModel> check_if_checkList_is_mandatory = PreferenceUtil.getInstance(context).getCheckList().get(position).getChecklist();
        List<Integer> check_if_checkList_is_mandatory_keys = new ArrayList<>(check_if_checkList_is_mandatory.keySet());
        for (int position_mandatory = 0; position_mandatory < check_if_checkList_is_mandatory_keys.size(); position_mandatory++) {
            CheckListModel checkListModel = check_if_checkList_is_mandatory.get(check_if_checkList_is_mandatory_keys.get(position_mandatory));
            if (checkListModel.getIsPhotoOptional().equals("0")) {
                have_popped = false;
                if (checkListModel.getCamera_value() != null) {
                    if (checkListModel.getCamera_value().length() > 0) {
                        if (!checkListModel.getCamera_value().equalsIgnoreCase("null")) {
                            have_popped = true;
                            Log.e("Hello", ">>");
                        } else {
                            have_popped = false;
                        }
                    } else {
                        have_popped = false;
                    }
                } else {
                    have_popped = false;
                }
                if (!have_popped) {
                    return false;
                }
            }
        }
        return true;
    }
}
