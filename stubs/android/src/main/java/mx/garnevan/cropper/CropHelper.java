/*
 * Stand-in for the maker's own image cropper library (mx.garnevan.cropper), which is not
 * published. It is a small working replacement written from its callers in this app
 * (ClientEditInfoFragment, ProductEditInfoFragment, SellFragment, Settings_account_edit,
 * Settings_store_edit, Tickets_ticket, Inventory_MovementActivity), not from the library:
 *  - the pick step opens a chooser (gallery ACTION_GET_CONTENT image/*, plus the camera through
 *    ACTION_IMAGE_CAPTURE writing to the app's cache folder) for request code 200;
 *  - the crop step starts CropImageActivity for request code 203, which cuts the largest centred
 *    area of the requested aspect ratio with android.graphics and hands back a JPEG file's Uri;
 *  - the callers read both results in onActivityResult through getPickImageResultUri and
 *    getActivityResult. The callers use several names for the same call; each is kept.
 * CropImageActivity must be declared in the app manifest:
 *   <activity android:name="mx.garnevan.cropper.CropImageActivity" android:exported="false" />
 * The camera file is shared through the app's FileProvider (authority package + ".provider",
 * a cache-path in its paths).
 */
package mx.garnevan.cropper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;

public final class CropHelper {

    /** Request code of the pick chooser; the callers match the literal 200. */
    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
    /** Request code of the crop screen; the callers match the literal 203. */
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    /** Result code of the crop screen when the image could not be read or written. */
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    public static final String CROP_IMAGE_EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    public static final String CROP_IMAGE_EXTRA_OPTIONS = "CROP_IMAGE_EXTRA_OPTIONS";
    public static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";
    public static final String CROP_IMAGE_EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR";

    /** The camera writes its photo here, in the app's cache folder. */
    static final String CAPTURE_FILE_NAME = "pickImageResult.jpeg";

    private CropHelper() {
    }

    // ---- camera permission: true when the camera may not be used yet ----

    public static boolean isCameraPermissionRequired(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean needsCameraPermission(Context context) {
        return isCameraPermissionRequired(context);
    }

    public static boolean needsPermission(Context context) {
        return isCameraPermissionRequired(context);
    }

    // ---- read permission: true when the picked uri can't be opened without it ----

    public static boolean isReadPermissionRequired(Context context, Uri uri) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && !canOpen(context, uri);
    }

    public static boolean needsStoragePermission(Context context, Uri uri) {
        return isReadPermissionRequired(context, uri);
    }

    public static boolean requiresPermission(Context context, Uri uri) {
        return isReadPermissionRequired(context, uri);
    }

    private static boolean canOpen(Context context, Uri uri) {
        try {
            InputStream stream = context.getContentResolver().openInputStream(uri);
            if (stream != null) {
                stream.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ---- pick step (request code 200) ----

    /**
     * Opens a chooser between the gallery (ACTION_GET_CONTENT, image/*) and the camera
     * (ACTION_IMAGE_CAPTURE into the capture file); the result comes back with request code 200.
     */
    public static void startPickImageActivity(Activity activity) {
        activity.startActivityForResult(getPickImageChooserIntent(activity), PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    public static void startPickImageChooser(Activity activity) {
        startPickImageActivity(activity);
    }

    public static void startCameraIntent(Activity activity) {
        startPickImageActivity(activity);
    }

    public static Intent getPickImageChooserIntent(Context context) {
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.setType("image/*");
        gallery.addCategory(Intent.CATEGORY_OPENABLE);

        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, getCaptureImageOutputUri(context));
        camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(gallery, "Selecciona una imagen");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{camera});
        return chooser;
    }

    /** The Uri the camera writes to: the capture file, shared through the app's FileProvider. */
    public static Uri getCaptureImageOutputUri(Context context) {
        File file = new File(context.getCacheDir(), CAPTURE_FILE_NAME);
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    /**
     * The picked image: the gallery's Uri, or the capture file when the result carries no Uri
     * (the camera answers with no data).
     */
    public static Uri getPickImageResultUri(Context context, Intent data) {
        boolean isCamera = true;
        if (data != null && data.getData() != null) {
            String action = data.getAction();
            isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
        }
        return isCamera ? getCaptureImageOutputUri(context) : data.getData();
    }

    public static Uri getPickResultUri(Context context, Intent data) {
        return getPickImageResultUri(context, data);
    }

    // ---- crop step (request code 203) ----

    public static CropRequestBuilder createRequest(Uri source) {
        return new CropRequestBuilder(source);
    }

    public static CropRequestBuilder newRequest(Uri source) {
        return new CropRequestBuilder(source);
    }

    public static ActivityBuilder activity(Uri source) {
        return new ActivityBuilder(source);
    }

    /** Reads the crop screen's result; null when there is no result data. */
    public static CropImageView.CropResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        Uri uri = data.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT);
        Exception error = (Exception) data.getSerializableExtra(CROP_IMAGE_EXTRA_ERROR);
        return new CropImageView.CropResult(uri, error);
    }

    public static CropImageView.CropResult getCropResult(Intent data) {
        return getActivityResult(data);
    }

    /** One crop request: the source image and its options. start() opens the crop screen. */
    public static class CropRequestBuilder {
        private final Uri source;
        public final CropOptions options = new CropOptions();

        CropRequestBuilder(Uri source) {
            this.source = source;
        }

        /** Fixes the crop to the ratio x:y. */
        public CropRequestBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            options.aspectRatioX = aspectRatioX;
            options.aspectRatioY = aspectRatioY;
            options.fixAspectRatio = true;
            return this;
        }

        public Intent getIntent(Context context) {
            Intent intent = new Intent(context, CropImageActivity.class);
            intent.putExtra(CROP_IMAGE_EXTRA_SOURCE, source);
            intent.putExtra(CROP_IMAGE_EXTRA_OPTIONS, options);
            return intent;
        }

        /** The result comes back to activity's onActivityResult with request code 203. */
        public void start(Activity activity) {
            activity.startActivityForResult(getIntent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /** The same request under the name Settings_store_edit uses. */
    public static class ActivityBuilder extends CropRequestBuilder {
        ActivityBuilder(Uri source) {
            super(source);
        }
    }
}
