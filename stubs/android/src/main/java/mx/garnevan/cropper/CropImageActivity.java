/*
 * Stand-in for the maker's own image cropper library (mx.garnevan.cropper), which is not
 * published. It is written from its callers in this app, not from the library: see CropHelper.
 * Manifest line:
 *   <activity android:name="mx.garnevan.cropper.CropImageActivity" android:exported="false" />
 */
package mx.garnevan.cropper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The crop screen, started by CropHelper.CropRequestBuilder.start with request code 203. It reads
 * the source image (scaled down to at most MAX_SIDE pixels a side, turned upright by its EXIF
 * orientation), cuts the largest centred area of the requested aspect ratio and shows it. OK
 * (android.R.id.button1) writes it as a JPEG in the cache folder and returns RESULT_OK with its
 * Uri in CROP_IMAGE_EXTRA_RESULT; Cancel (android.R.id.button2) or Back returns RESULT_CANCELED.
 * An image that can't be read returns CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the exception.
 */
public class CropImageActivity extends Activity {

    static final int MAX_SIDE = 2048;

    private Bitmap cropped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Recortar imagen");

        Uri source = getIntent().getParcelableExtra(CropHelper.CROP_IMAGE_EXTRA_SOURCE);
        CropOptions options = (CropOptions) getIntent().getSerializableExtra(CropHelper.CROP_IMAGE_EXTRA_OPTIONS);
        if (options == null) {
            options = new CropOptions();
        }
        try {
            Bitmap image = load(getContentResolver(), source);
            cropped = options.fixAspectRatio
                    ? CropImageView.cropCenter(image, options.aspectRatioX, options.aspectRatioY)
                    : image;
        } catch (Exception e) {
            finishWithError(e);
            return;
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        CropImageView preview = new CropImageView(this);
        preview.setImageBitmap(cropped);
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = new Button(this);
        cancel.setId(android.R.id.button2);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button ok = new Button(this);
        ok.setId(android.R.id.button1);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndFinish();
            }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    /** Writes the crop to a new file in the cache folder and hands its Uri back. */
    private void saveAndFinish() {
        File out = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream stream = new FileOutputStream(out)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        } catch (IOException e) {
            finishWithError(e);
            return;
        }
        Intent result = new Intent();
        result.putExtra(CropHelper.CROP_IMAGE_EXTRA_RESULT, Uri.fromFile(out));
        setResult(RESULT_OK, result);
        finish();
    }

    private void finishWithError(Exception e) {
        Intent result = new Intent();
        result.putExtra(CropHelper.CROP_IMAGE_EXTRA_ERROR, e);
        setResult(CropHelper.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        finish();
    }

    /** Decodes uri, sampled down to at most MAX_SIDE a side, and turns it upright. */
    static Bitmap load(ContentResolver resolver, Uri uri) throws IOException {
        if (uri == null) {
            throw new IOException("No image to crop");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream in = resolver.openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            throw new IOException("Can't read the image " + uri);
        }
        int degrees = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try (InputStream in = resolver.openInputStream(uri)) {
                int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                        : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            } catch (Exception e) {
                degrees = 0;
            }
        }
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }
}
