package com.solrenex.mUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.solrenex.R;
import com.solrenex.mActivities.DashActivity;
import com.squareup.picasso.Picasso;

/**
 * Message dialogs and toasts shared by the screens. The dialogs are platform AlertDialogs, so any
 * activity context will do.
 */
public class DialogUtil {

    public static void showNoInternetDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Alert!")
                .setMessage(R.string.no_internet)
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                .show();
    }

    // A null title shows the message alone. OK only closes the dialog.
    public static void showDialogOK(String title, String msg, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
        if (title != null) {
            builder.setTitle(title);
        }
        builder.show();
    }

    // longDuration picks Toast.LENGTH_LONG, otherwise LENGTH_SHORT.
    public static void showToast(String msg, Context context, boolean longDuration) {
        Toast.makeText(context, msg, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * The outcome of a finished step: OK closes the screen. It can't be cancelled, so the user
     * always leaves through OK.
     */
    public static void showDialogEvents(String msg, final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, which) -> {
                    dialog.dismiss();
                    activity.finish();
                })
                .show();
    }

    /**
     * Like showDialogEvents, but OK goes back to the dashboard: the screens above it are cleared
     * and this one is finished.
     */
    public static void showDashboardEvents(String msg, final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, which) -> {
                    dialog.dismiss();
                    Intent intent = new Intent(activity, DashActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                    activity.finish();
                })
                .show();
    }

    // OK closes the screen, Cancel only the dialog. A null title shows the message alone.
    public static void showDialogOkCancel(String title, String msg, final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, which) -> {
                    dialog.dismiss();
                    activity.finish();
                })
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        if (title != null) {
            builder.setTitle(title);
        }
        builder.show();
    }

    /**
     * Shows a picture: the one at url when it is given (placeholder while it loads), otherwise the
     * bitmap. The cross closes it.
     */
    public static void showImage(Activity activity, String url, Bitmap bitmap) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.imagepopup_layout);
        ImageView image = dialog.findViewById(R.id.dialog_imageview);
        if (url != null && !url.trim().isEmpty()) {
            Picasso.get().load(url).placeholder(R.drawable.placeholderimage).error(R.drawable.placeholderimage).into(image);
        } else if (bitmap != null) {
            image.setImageBitmap(bitmap);
        } else {
            image.setImageResource(R.drawable.placeholderimage);
        }
        dialog.findViewById(R.id.crossImgVw).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
}
