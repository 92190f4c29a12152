/*
 * Downloads the document at the given URL and shows it as a vertical stack of images, one per JPEG
 * stream found in its bytes. onCreate checks the path, starts the download and returns. onSuccess
 * passes the bytes to pageImages, which cuts each image out by scanning for text markers. decode
 * then downsamples each image, and one ImageView is added for each image that decodes. showMessage
 * is the one place that hides the spinner and writes a message into the title field; it serves a
 * missing path, no decodable pages and a failed download.
 */
package com.solrenex.mActivities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solrenex.R;
import com.solrenex.mUtils.Constants;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows the permit's PDF whose URL the details hand it (extra "PATH"). A paper permit's PDF is the
 * scan of its pages, one JPEG image (DCTDecode) a page: the document is downloaded and each page's
 * image is shown, one below the other.
 */
public class PDF_ViewActivity extends AppCompatActivity {
    // Pages are decoded at most this wide, to spare memory with large scans
    private static final int MAX_WIDTH = 1600;
    TextView pdfFile;
    LinearLayout pdfView;
    View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_view);
        pdfFile = findViewById(R.id.pdfFile);
        pdfView = findViewById(R.id.pdfView);
        loadingView = findViewById(R.id.loadingView);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        String path = getIntent().getStringExtra("PATH");
        if (path == null || path.trim().isEmpty()) {
            showMessage("No document was found for this permit.");
            return;
        }
        // The title first shows the last path segment: a path ending in /permit.pdf shows
        // "permit.pdf". The page count is appended after the download.
        pdfFile.setText(Uri.parse(path).getLastPathSegment());
        Constants.getClient().get(this, path.trim(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                loadingView.setVisibility(View.GONE);
                List<byte[]> pages = pageImages(responseBody);
                for (byte[] page : pages) {
                    Bitmap bitmap = decode(page);
                    // An image that fails to decode is skipped, so the count in the title counts
                    // only images actually shown.
                    if (bitmap == null) continue;
                    ImageView image = new ImageView(PDF_ViewActivity.this);
                    image.setAdjustViewBounds(true);
                    image.setImageBitmap(bitmap);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.bottomMargin = 16;
                    pdfView.addView(image, params);
                }
                if (pdfView.getChildCount() == 0) {
                    showMessage("This document has no pages that can be shown.");
                } else {
                    // Example: three shown images give "permit.pdf (3 pages)", and one gives
                    // "permit.pdf (1 page)".
                    pdfFile.setText(Uri.parse(path).getLastPathSegment() + " (" + pdfView.getChildCount() + (pdfView.getChildCount() == 1 ? " page)" : " pages)"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Without a positive status code, the Throwable's text is shown instead of an HTTP
                // code.
                showMessage("The document could not be loaded: " + (statusCode > 0 ? "HTTP " + statusCode : String.valueOf(error)));
            }
        });
    }

    private void showMessage(String message) {
        loadingView.setVisibility(View.GONE);
        pdfFile.setText(message);
    }

    /** The JPEG images of the PDF (the streams with /Filter /DCTDecode), in the order they are stored. */
    static List<byte[]> pageImages(byte[] pdf) {
        List<byte[]> images = new ArrayList<>();
        if (pdf == null) return images;
        // ISO-8859-1 maps each byte to exactly one char, so string indexes equal byte offsets and
        // can be used directly to copy from pdf.
        String s = new String(pdf, StandardCharsets.ISO_8859_1);
        int at = 0;
        // Each match moves the search past the stream it took, so a /DCTDecode marker yields at
        // most one image. The first marker with no following stream or endstream ends the scan.
        while ((at = s.indexOf("/DCTDecode", at)) >= 0) {
            int stream = s.indexOf("stream", at);
            if (stream < 0) break;
            int start = stream + "stream".length();
            // The keyword is followed by CR LF or by LF alone; skipping them makes the copy start
            // at the first image byte.
            if (start < s.length() && s.charAt(start) == '\r') start++;
            if (start < s.length() && s.charAt(start) == '\n') start++;
            int end = s.indexOf("endstream", start);
            if (end < 0) break;
            images.add(Arrays.copyOfRange(pdf, start, end));
            at = end;
        }
        return images;
    }

    private static Bitmap decode(byte[] jpeg) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        options.inSampleSize = 1;
        while (options.outWidth / options.inSampleSize > MAX_WIDTH) options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        // Returns null when the bytes are not a decodable image, and the caller skips such pages.
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
    }
}
