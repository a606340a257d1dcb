/*
 * Stand-in for the maker's own image cropper library (mx.garnevan.cropper), which is not
 * published. It is written from its callers in this app, not from the library: see CropHelper.
 */
package mx.garnevan.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The view that CropImageActivity shows the cropped image in, plus the two types the callers use:
 * Guidelines (an option value) and CropResult (what CropHelper.getActivityResult returns).
 */
public class CropImageView extends ImageView {

    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }

    /**
     * The outcome of a crop: uri is the cropped JPEG (a file in the app's cache folder) when it
     * succeeded, error the reason when it failed.
     */
    public static class CropResult {
        public final Uri uri;
        public final Exception error;

        public CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }

        public boolean isSuccessful() {
            return error == null;
        }
    }

    public CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        setAdjustViewBounds(true);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Cuts the largest centred area of the ratio x:y out of source. With a ratio of 0 or less the
     * whole image is kept.
     */
    public static Bitmap cropCenter(Bitmap source, int x, int y) {
        int width = source.getWidth();
        int height = source.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        if (x > 0 && y > 0) {
            if ((long) width * y > (long) height * x) {
                cropWidth = Math.max(1, (int) ((long) height * x / y));
            } else {
                cropHeight = Math.max(1, (int) ((long) width * y / x));
            }
        }
        return Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
    }
}
