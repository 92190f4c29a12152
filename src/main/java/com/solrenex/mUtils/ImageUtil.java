package com.solrenex.mUtils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageUtil {

    /**
     * Starts the camera app for a photo written to a new file under the app's external pictures
     * folder, shared through the packageName + ".provider" FileProvider. The result comes to the
     * activity's onActivityResult with requestCode. Returns the file the photo goes to.
     */
    public static File captureImage(Activity activity, int requestCode) {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir != null) {
            dir.mkdirs();
        }
        File file = new File(dir, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg");
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No camera app found.", Toast.LENGTH_SHORT).show();
        }
        return file;
    }

    /**
     * Shows a photo the backend sent either as a URL (loaded by Picasso) or as Base64 image data;
     * the view is hidden when there is none or it can't be decoded.
     */
    public static void showPhoto(ImageView view, String photo) {
        view.setVisibility(View.VISIBLE);
        if (photo == null || photo.trim().isEmpty() || photo.trim().equalsIgnoreCase("null")) {
            view.setVisibility(View.GONE);
        } else if (photo.contains("http://") || photo.contains("https://")) {
            Picasso.get().load(photo.trim()).into(view);
        } else {
            try {
                byte[] bytes = Base64.decode(photo, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap == null) view.setVisibility(View.GONE);
                else view.setImageBitmap(bitmap);
            } catch (IllegalArgumentException e) {
                view.setVisibility(View.GONE);
            }
        }
    }
}
