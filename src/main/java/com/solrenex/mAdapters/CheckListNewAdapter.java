/*
 * Shows one category's checklist entries as rows, each with up to three option radio buttons, the
 * requester's and reviewers' replies, and a camera photo, and reports every choice and capture to
 * a listener. onBindViewHolder reads rows from the category's checklist map by key order. Tapping
 * the camera icon stores that row's image view, position and checklist id in adapter fields, then
 * checks the camera permission and starts the capture intent. The hosting activity must forward
 * onRequestPermissionsResult and onActivityResult here, where the photo is compressed,
 * Base64-encoded, stored in imageMap and reported using those stored fields. onBindViewHolder also
 * rewrites positionImage and selectedImageChecklist for each row it binds.
 */
package com.solrenex.mAdapters;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrenex.R;
import com.solrenex.mModels.CheckListInfoModel;
import com.solrenex.mModels.CheckListModel;
import com.solrenex.mModels.CheckListOptionsModel;
import com.solrenex.mUtils.DialogUtil;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;

public class CheckListNewAdapter extends RecyclerView.Adapter<CheckListNewAdapter.MyViewHolder> {

    MyViewHolder holder;
    /**
     * Shared scratch reference that each bind and each checked-change callback points at option 0,
     * 1 or 2. Outside those blocks it holds whatever the last of them set.
     */
    CheckListOptionsModel checkListOptionsModel;
    Integer cCheckListID;

    /**
     * Reset to "0" on every bind and set to an option's id in a checked-change callback.
     * onActivityResult sends whatever value it holds at that moment along with the photo.
     */
    String option_id = "";
    Context context;
    /**
     * Keyed by category id. Only the entry for categoryid is read, and the rows follow the key
     * iteration order of its getChecklist() map.
     */
    TreeMap<Integer, CheckListInfoModel> checkListModelsArr;
    private final OnChecked_ItemClickListener mItemClickListener;
    /**
     * Request code for the capture intent. onActivityResult acts only when this code comes back
     * together with RESULT_OK.
     */
    private static final int REQUEST_CODE_Camera = 2;
    private static final int REQUEST_CODE_Gallery = 121;
    String camera_image_value = "";
    /**
     * Image view of the row whose camera icon was tapped last. onActivityResult draws the captured
     * bitmap into it and attaches a click handler to it.
     */
    ImageView positionImage;
    /**
     * Checklist id that the next capture is stored under in imageMap and reported with.
     */
    int selectedImageChecklist;
    Bitmap capturedBitmap;
    /**
     * Temp file the camera app writes into. It is set just before the capture intent starts
     * because the result intent does not carry the file.
     */
    File mPhotoFile;
    private static final int Permission_CODE = 3;
    /**
     * Only the camera permission is requested, and checks read index 0.
     */
    String[] mPermission = {Manifest.permission.CAMERA};
    /**
     * selectedImageposition is the adapter position of the tapped row. onActivityResult turns it
     * back into a checklist key.
     */
    int worktypeid = 0, selectedImageposition;
    /**
     * Holds a file path from getFilename during a capture and then the Base64 JPEG of that
     * capture.
     */
    String fileTemp = "";
    /**
     * Maps checklist id to the Base64 JPEG of that row's latest capture. A new capture replaces
     * the old entry. This same map instance is handed to the listener with every click and
     * capture.
     */
    HashMap<Integer, String> imageMap = new HashMap<>();
    Integer categoryid;


    /**
     * Keeps the map reference. Because every bind and every count reads the entry for categoryid
     * again, later changes to that entry show after a notify call.
     */
    public CheckListNewAdapter(Context context, TreeMap<Integer, CheckListInfoModel> checkListModelsArr, OnChecked_ItemClickListener mItemClickListener, Integer categoryid) {
        this.context = context;
        this.checkListModelsArr = checkListModelsArr;
        this.mItemClickListener = mItemClickListener;
        this.categoryid = categoryid;
    }

    /**
     * Returns the largest power of two that decodes the image to no less than the requested size
     * on both sides. Example: a 4000x3000 image with a 1200x900 request has halves 2000x1500. The
     * loop doubles 1 to 2, then stops because 750 is less than 900, so the result is 2 and the
     * decode is 2000x1500. If neither side is larger than requested, the result is 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            // largest power of two that keeps both sides at least as large as requested
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Returns the input unchanged when both sides are at most 400. Any larger image is stretched
     * to exactly 640x480, whatever its aspect ratio, and re-encoded as a PNG in Base64 without
     * line breaks. Example: 300x500 has a height over 400, so it becomes 640x480. If the bytes do
     * not decode, image is null and getHeight throws.
     */
    private static String resizeBase64Image(String base64image) {
        byte[] encodeByte = Base64.decode(base64image.getBytes(), Base64.DEFAULT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap image = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length, options);
        if (image.getHeight() <= 400 && image.getWidth() <= 400) {
            return base64image;
        } else {
            image = Bitmap.createScaledBitmap(image, 640, 480, false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] b = baos.toByteArray();
            System.gc();
            return Base64.encodeToString(b, Base64.NO_WRAP);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The same layout is inflated for every view type.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.checklist_adap_item_layout, parent, false);

        return new MyViewHolder(itemView);
    }

    /**
     * Binds the row at a position by turning the position into the category's checklist key. It
     * restores the option and photo state from the model and wires the option and camera listeners
     * for that row.
     */
    @SuppressLint({"SetTextI18n", "NotifyDataSetChanged"})
    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {

        // The keys are copied into a list on each bind so that position i maps to the i-th key.
        // Example: keys {5, 9, 12} at position 1 give checklist key 9.
        ArrayList<Integer> keysofchecklistid = new ArrayList<Integer>(checkListModelsArr.get(categoryid).getChecklist().keySet());

        final CheckListModel checkListModel = checkListModelsArr.get(categoryid).getChecklist().get(keysofchecklistid.get(position));
        // These shared fields are rewritten for every row bound, so after a scroll they describe
        // the last bound row, not the tapped one.
        cCheckListID = checkListModel.getCCheckListIDD();
        selectedImageChecklist = checkListModel.getCCheckListIDD();
        holder.cchecklisttitle.setText(checkListModel.getCCheckListTitle());
        positionImage =  holder.uploaded_img;
        holder.uploaded_img.setVisibility(View.VISIBLE);
        // A value of "0" shows star1 and any other value hides it. The photo flag drives star the
        // same way.
        if (checkListModel.getISOptional().equalsIgnoreCase("0"))
            holder.star1.setVisibility(View.VISIBLE);
        else
            holder.star1.setVisibility(View.GONE);

        if (checkListModel.getIsPhotoOptional().equalsIgnoreCase("0"))
            holder.star.setVisibility(View.VISIBLE);
        else
            holder.star.setVisibility(View.GONE);

        // What the requester answered and photographed, and the responses given so far.
        if (!checkListModel.getRequesterResponse().isEmpty()) {
            holder.requester_reply.setVisibility(View.VISIBLE);
            holder.requester_reply.setText("Requester: " + checkListModel.getRequesterResponse());
        }
        if (!checkListModel.getRequesterCameraPhoto().isEmpty()) {
            holder.uploaded_img_requester.setVisibility(View.VISIBLE);
            Picasso.get().load(checkListModel.getRequesterCameraPhoto()).placeholder(R.drawable.placeholderimage).into(holder.uploaded_img_requester);
            holder.uploaded_img_requester.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the requester's photo by URL, so the bitmap argument is null.
                    DialogUtil.showImage((Activity) context, checkListModel.getRequesterCameraPhoto(), null);
                }
            });
        }
        if (checkListModel.getReviewerResponse() != null) {
            // Each bind creates a fresh layout manager and adapter for the nested reviewer list.
            holder.responselist.setVisibility(View.VISIBLE);
            holder.responselist.setLayoutManager(new LinearLayoutManager(context));
            holder.responselist.setAdapter(new ReviewResponseAdapter(context, checkListModel.getReviewerResponse()));
        }

        option_id = "0";
        // Buttons are shown by the size of getOptionArr, but their text and ids come from
        // getOptionsModels by index. Indexes 0 to 2 must therefore exist there whenever
        // getOptionArr is that large, or get throws.
        if (checkListModel.getOptionArr() != null) {
            if (checkListModel.getOptionArr().size() > 0) {
                holder.yes_btn.setVisibility(View.VISIBLE);
                // Each button takes its option by index from getOptionsModels().
                checkListOptionsModel = checkListModel.getOptionsModels().get(0);
                holder.yes_btn.setText(checkListOptionsModel.getOptionName());
                // Only a checked model restores the check. An option named "NA" in any letter case
                // turns red and any other option white.
                if (checkListOptionsModel.isChecked()) {
                    holder.yes_btn.setChecked(true);
                    if (holder.yes_btn.getText().toString().equalsIgnoreCase("NA")) {
                        holder.yes_btn.setBackgroundColor(context.getResources().getColor(R.color.red));
                    } else {
                        holder.yes_btn.setBackgroundColor(context.getResources().getColor(R.color.white));
                    }
                }
                // The listener is attached after the restore above, so on a fresh holder the
                // restored check is not reported.
                holder.yes_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // When b is false the button goes back to white and nothing is reported.
                        // Only a check reaches the listener.
                        if (holder.yes_btn.getText().toString().equalsIgnoreCase("NA") && b) {
                            holder.yes_btn.setBackgroundColor(context.getResources().getColor(R.color.red));
                        } else {
                            holder.yes_btn.setBackgroundColor(context.getResources().getColor(R.color.white));
                        }
                        checkListOptionsModel = checkListModel.getOptionsModels().get(0);
                        if (checkListOptionsModel != null) {
                            option_id = checkListOptionsModel.getOptionID() + "";
                            if (b) {

                                // An option click passes a null image, the row's checklist key and
                                // the current imageMap.
                                mItemClickListener.onCheckListItemClick(checkListModel.getCCheckListIDD(), option_id, b, categoryid, null, keysofchecklistid.get(position), imageMap);

                            }
                        }
                    }
                });
            } else {
                holder.yes_btn.setVisibility(View.GONE);
            }
            if (checkListModel.getOptionArr().size() > 1) {
                // yes_btn is shown again here so that it is visible whenever a second option
                // exists.
                holder.yes_btn.setVisibility(View.VISIBLE);
                holder.no_btn.setVisibility(View.VISIBLE);
                checkListOptionsModel = checkListModel.getOptionsModels().get(1);
                holder.no_btn.setText(checkListOptionsModel.getOptionName());
                if (checkListOptionsModel.isChecked()) {
                    holder.no_btn.setChecked(true);
                    if (holder.no_btn.getText().toString().equalsIgnoreCase("NA")) {
                        holder.no_btn.setBackgroundColor(context.getResources().getColor(R.color.red));
                    } else {
                        holder.no_btn.setBackgroundColor(context.getResources().getColor(R.color.white));
                    }
                }
                holder.no_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (holder.no_btn.getText().toString().equalsIgnoreCase("NA") && b) {
                            holder.no_btn.setBackgroundColor(context.getResources().getColor(R.color.red));
                        } else {
                            holder.no_btn.setBackgroundColor(context.getResources().getColor(R.color.white));
                        }
                        checkListOptionsModel = checkListModel.getOptionsModels().get(1);
                        if (checkListOptionsModel != null) {
                            option_id = checkListOptionsModel.getOptionID() + "";
                            if (b) {

                                mItemClickListener.onCheckListItemClick(checkListModel.getCCheckListIDD(), option_id, b, categoryid, null, keysofchecklistid.get(position), imageMap);

                            }
                        }
                    }
                });
            } else {
                holder.no_btn.setVisibility(View.GONE);
            }
            if (checkListModel.getOptionArr().size() > 2) {
                // The third option also forces the first two visible. It is reported through the
                // same listener as the others.
                holder.yes_btn.setVisibility(View.VISIBLE);
                holder.no_btn.setVisibility(View.VISIBLE);
                holder.review_btn.setVisibility(View.VISIBLE);
                holder.no_btn.setVisibility(View.VISIBLE);
                checkListOptionsModel = checkListModel.getOptionsModels().get(2);
                holder.review_btn.setText(checkListOptionsModel.getOptionName() + "");
                if (checkListOptionsModel.isChecked()) {
                    holder.review_btn.setChecked(true);
                    if (holder.review_btn.getText().toString().equalsIgnoreCase("NA")) {
                        holder.review_btn.setBackgroundColor(context.getResources().getColor(R.color.red));
                    } else {
                        holder.review_btn.setBackgroundColor(context.getResources().getColor(R.color.white));
                    }
                }
                holder.review_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (holder.review_btn.getText().toString().equalsIgnoreCase("NA") && b) {
                            holder.review_btn.setBackgroundColor(context.getResources().getColor(R.color.red));
                        } else {
                            holder.review_btn.setBackgroundColor(context.getResources().getColor(R.color.white));
                        }
                        checkListOptionsModel = checkListModel.getOptionsModels().get(2);
                        if (checkListOptionsModel != null) {
                            option_id = checkListOptionsModel.getOptionID() + "";
                            if (b) {
                                mItemClickListener.onCheckListItemClick(checkListModel.getCCheckListIDD(), option_id, b, categoryid, null, keysofchecklistid.get(position), imageMap);
                            }
                        }
                    }
                });
            } else {
                holder.review_btn.setVisibility(View.GONE);
            }
            try {
                // Concatenating with "" turns a null reference into the text "null", so both a
                // null value and the literal string "null" hide the photo.
                if (!("" + checkListModel.getCamera_value()).equalsIgnoreCase("null")) {
                    holder.uploaded_img.setVisibility(View.VISIBLE);
                    // Values containing an http or https scheme are loaded through Picasso.
                    // Anything else is treated as Base64 image data.
                    if (checkListModel.getCamera_value().contains("http://") || checkListModel.getCamera_value().contains("https://")) {
                        Picasso.get()
                                .load(checkListModel.getCamera_value())
                                .placeholder(R.drawable.placeholderimage)
                                .into(holder.uploaded_img);

                    } else {
                        holder.uploaded_img.setVisibility(View.VISIBLE);
                        // Invalid Base64 makes Base64.decode throw IllegalArgumentException, which
                        // lands in the catch below. Bytes that are not an image give a null bitmap
                        // and an empty view.
                        holder.uploaded_img.setImageBitmap(getBitmapFromBase64(checkListModel.getCamera_value()));
                        if (holder.uploaded_img.getVisibility() == View.VISIBLE) {
                            holder.uploaded_img.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The image is decoded again on each tap, and the dialog opens
                                    // only when the decode yields a bitmap.
                                    if (getBitmapFromBase64(checkListModel.getCamera_value()) != null) {
                                        DialogUtil.showImage((Activity) context, null, getBitmapFromBase64(checkListModel.getCamera_value()));
                                    }
                                }
                            });
                        }
                    }
                } else {
                    holder.uploaded_img.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                // Any failure in the photo branch is printed, and binding continues with the view
                // as it was left.
                ex.printStackTrace();
            }
        }
        // The camera icon is offered only when the option list exists. Without it, all three
        // option buttons are hidden.
        if (checkListModel.getOptionArr() != null) {
            if (checkListModel.getOptionArr().size() < 3)
                holder.review_btn.setVisibility(View.GONE);
            holder.upload_img.setVisibility(View.VISIBLE);
            holder.upload_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // These fields record which row the next camera result belongs to, so they are
                    // set on every tap. If the camera permission is missing, it is only requested
                    // here and the picture is taken later from onRequestPermissionsResult.
                    positionImage = holder.uploaded_img;
                    selectedImageposition = position;
                    selectedImageChecklist = checkListModel.getCCheckListIDD();
                    if (checkForPermission()) {
                        selectImage(context);
                        holder.uploaded_img.setVisibility(View.VISIBLE);
                    }


                    // The new photo arrives later through onActivityResult, so at tap time
                    // fileTemp still holds the previous capture's value or is empty.
                    camera_image_value = fileTemp;
                }
            });
        } else {
            holder.review_btn.setVisibility(View.GONE);
            holder.yes_btn.setVisibility(View.GONE);
            holder.no_btn.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // The count equals the size of the category's checklist map. It throws if the outer map
        // has no entry for categoryid.
        ArrayList<Integer> keysofchecklistid = new ArrayList<Integer>(checkListModelsArr.get(categoryid).getChecklist().keySet());
        return keysofchecklistid.size();
    }

    /**
     * Returns true when the camera permission is already granted. Otherwise it starts the request
     * under Permission_CODE and returns false, and the answer comes back through
     * onRequestPermissionsResult.
     */
    public boolean checkForPermission() {
        if (ActivityCompat.checkSelfPermission(context, mPermission[0]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context, mPermission, Permission_CODE);
            return false;
        }
        return true;
    }

    /**
     * The context parameter is not read. The call only delegates.
     */
    private void selectImage(final Context context) {
        uploadDocument();
    }

    /**
     * The permission is checked again here, so a call made right after the grant result is also
     * guarded before the camera starts.
     */
    public void uploadDocument() {
        if (ActivityCompat.checkSelfPermission(context, mPermission[0]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context, mPermission, Permission_CODE);
        } else {
            dispatchTakePictureIntent();
        }
    }

    /**
     * Nothing happens when no camera app resolves the intent or the file cannot be created. With
     * EXTRA_OUTPUT, the camera writes the full image into that file instead of returning it in the
     * result intent.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // FileProvider.getUriForFile throws IllegalArgumentException unless a provider
                // with this authority covers the file's directory.
                Uri photoURI = FileProvider.getUriForFile(context,
                        context.getPackageName() + ".provider",
                        photoFile);
                mPhotoFile = photoFile;
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                ((Activity) context).startActivityForResult(takePictureIntent, REQUEST_CODE_Camera);
            }
        }
    }

    /**
     * The timestamp resolves to the second, and File.createTempFile adds random digits between the
     * prefix and the suffix, so two captures in the same second still get different files.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = context.getExternalFilesDir("/");
        File mediaFile = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return mediaFile;
    }

    /**
     * Fits the photo inside 612x916 while keeping its aspect ratio. It decodes a downsampled copy,
     * draws it scaled into a bitmap of the exact target size, then rotates it by the EXIF
     * orientation. Example: 4000x3000 has a ratio of 1.333, which is above 612/916, giving a
     * target of 612x459. calculateInSampleSize then returns 4, so a 1000x750 bitmap is decoded.
     */
    public Bitmap compressImage(String filePath) {

        Bitmap scaledBitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();

        // only the image bounds are read here, the pixels are decoded later
        options.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(filePath, options);

        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;

        // max Height and width values of the compressed image is taken as 916x612
        float maxHeight = 916.0f;
        float maxWidth = 612.0f;
        float imgRatio = (float) actualWidth / actualHeight;

        // width and height values are set maintaining the aspect ratio of the image
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            // A ratio below 612/916 means the height limits the result. Example: 1000x2000 becomes
            // 458x916. A higher ratio means the width limits it, and an exactly equal ratio gets
            // 612x916.
            if (imgRatio < maxWidth / maxHeight) {
                actualWidth = (int) ((maxHeight / actualHeight) * actualWidth);
                actualHeight = (int) maxHeight;
            } else if (imgRatio > maxWidth / maxHeight) {
                actualHeight = (int) ((maxWidth / actualWidth) * actualHeight);
                actualWidth = (int) maxWidth;
            } else {
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;

            }
        }

        // setting inSampleSize value allows to load a scaled down version of the original image
        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);

        // inJustDecodeBounds set to false to load the actual bitmap
        options.inJustDecodeBounds = false;

        // this options allow android to claim the bitmap memory if it runs low on memory
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];

        try {
            //  load the bitmap from its path
            bmp = BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();

        }
        try {
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }

        // After the full decode, outWidth and outHeight describe the downsampled bitmap. With the
        // example above, ratioX is 612/1000. Scaling about the centre while drawing the bitmap
        // centred there makes it fill the target.
        float ratioX = actualWidth / (float) options.outWidth;
        float ratioY = actualHeight / (float) options.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        ExifInterface exif;
        try {
            exif = new ExifInterface(filePath);

            // A missing tag reads as 0. That value and any orientation other than the three
            // rotations leave the matrix unrotated. A 90 or 270 rotation swaps the result's width
            // and height.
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
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return scaledBitmap;

    }

    /**
     * Builds a path in the app's external files directory named by the current millisecond,
     * creating the directory first if it is missing.
     */
    public String getFilename() {
        File file = context.getExternalFilesDir("/");
        if (!file.exists()) {
            file.mkdirs();
        }
        return (file.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg");

    }

    /**
     * Encodes at JPEG quality 100 with Base64.DEFAULT, which inserts line breaks.
     * getBitmapFromBase64 decodes with the same flag.
     */
    private String getEncodedString(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] imageArr = byteArrayOutputStream.toByteArray();
        String encodedImg = Base64.encodeToString(imageArr, Base64.DEFAULT);

        return encodedImg;
    }


    private void showImageChooser() {
        // Opens a picker for any image type under REQUEST_CODE_Gallery.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        ((Activity) context).startActivityForResult(Intent.createChooser(intent, "Select Image"), REQUEST_CODE_Gallery);
    }


    /**
     * Must be forwarded from the activity. Permission counts as granted only when the result array
     * is non-empty, matches the request and every entry is granted. The capture then restarts for
     * the row stored at tap time. A cancelled request comes back with empty arrays, so it
     * recreates the activity.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == Permission_CODE) {
            boolean allGranted = grantResults.length == permissions.length && grantResults.length > 0;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                }
            }
            if (allGranted) {
                selectImage(context);
            } else {
                ((Activity) context).recreate();
            }
        }
    }

    /**
     * Must be forwarded from the activity. It compresses the file the camera wrote, saves a
     * quality-10 copy, stores the Base64 of the compressed bitmap under the tapped row's checklist
     * id and reports it to the listener.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_Camera && resultCode == Activity.RESULT_OK) {
            try {
                // If mPhotoFile is null, the NullPointerException lands in the catch below, which
                // shows the toast.
                String path = mPhotoFile.getPath();

                FileInputStream in = null;
                try {
                    in = new FileInputStream(path);

                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                }
                // The decoded bitmap is discarded. The bitmap that is used comes from
                // compressImage.
                BitmapFactory.decodeStream(in);
                if (in != null) in.close();
                Bitmap bitmap = null;
                String filepath = mPhotoFile.getPath();

                bitmap = compressImage(filepath);
                fileTemp = getFilename();


                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The copy on disk is quality 10, but fileTemp is then replaced by the Base64 of
                // the same bitmap at quality 100. So the listener receives the quality-100
                // encoding, and the copy's path is not kept.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 10, bytes);

                byte[] image = bytes.toByteArray();
                FileOutputStream fos = new FileOutputStream(fileTemp);
                fos.write(image);
                fos.flush();
                fos.close();

                fileTemp = getEncodedString(bitmap);

                imageMap.remove(selectedImageChecklist);
                // put alone would replace the value, so each checklist id keeps one entry.
                imageMap.put(selectedImageChecklist, fileTemp);
                positionImage.setVisibility(View.VISIBLE);
                capturedBitmap = bitmap;


                // The keys are rebuilt in the same order as at bind time, so the stored position
                // maps to the tapped row's key.
                ArrayList<Integer> keysofchecklistid = new ArrayList<Integer>(checkListModelsArr.get(categoryid).getChecklist().keySet());

                // A capture reports ischecked as false and sends whatever option_id holds, which
                // is the last option any row reported or "0" from the latest bind.
                mItemClickListener.onCheckListItemClick(selectedImageChecklist, option_id, false, categoryid, fileTemp,keysofchecklistid.get(selectedImageposition), imageMap);
                positionImage.setImageBitmap(bitmap);


                if (fileTemp != null) {
                    // The listener keeps this capture, so the row shows its own photo.
                    final String photo = fileTemp;
                    positionImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogUtil.showImage((Activity) context, null, getBitmapFromBase64(photo));
                        }
                    });
                }
            } catch (Exception ex) {
                // Any failure in the capture path ends in this toast, and the row's image and
                // imageMap stay as they were before the failure.
                ex.printStackTrace();
                DialogUtil.showToast("Kindly capture image  from Camera*", context, false);
            }
        }
    }

    /**
     * Decodes with Base64.DEFAULT. Invalid Base64 throws IllegalArgumentException, and bytes that
     * are not an image return null.
     */
    public Bitmap getBitmapFromBase64(String encodedImage) {
        byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    /**
     * Gives each position its own view type, so RecyclerView only reuses a holder for that same
     * position. The listeners and visibility left from an earlier bind therefore always belong to
     * the same row.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView cchecklisttitle, requester_reply;
        ImageView uploaded_img, upload_img, star, star1, uploaded_img_requester;
        RadioButton no_btn, yes_btn, review_btn;
        RecyclerView responselist;


        /**
         * Looks up all row views once, so binds reuse these references.
         */
        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            cchecklisttitle = itemView.findViewById(R.id.cchecklisttitle);
            uploaded_img = itemView.findViewById(R.id.uploaded_img);
            upload_img = itemView.findViewById(R.id.upload_img);
            yes_btn = itemView.findViewById(R.id.yes_btn);
            review_btn = itemView.findViewById(R.id.review_btn);
            star = itemView.findViewById(R.id.star);
            no_btn = itemView.findViewById(R.id.no_btn);
            star1 = itemView.findViewById(R.id.star1);
            requester_reply = itemView.findViewById(R.id.requester_reply);
            uploaded_img_requester = itemView.findViewById(R.id.uploaded_img_requester);
            responselist = itemView.findViewById(R.id.responselist);
        }
    }

    /**
     * The image argument is null for option clicks and the Base64 JPEG for captures.
     */
    public interface OnChecked_ItemClickListener {
        /**
         * ischecked is true for option clicks and false for captures. checklistKey is the key in
         * the category's checklist map. imageMap is the adapter's own map, so changes the listener
         * makes to it show up in later reports.
         */
        void onCheckListItemClick(int cCheckListID, String option_id, boolean ischecked, Integer categoryId, String fileTemp, int checklistKey, HashMap<Integer, String> imageMap);
    }


}
