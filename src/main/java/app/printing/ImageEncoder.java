package app.printing;

import android.graphics.Bitmap;

/**
 * The name CashClosingPrinter uses for the same image encoder as BluetoothPrinter's
 * BitmapEncoder.
 */
public class ImageEncoder {

    public static final byte[] UNICODE_TEXT = BitmapEncoder.UNICODE_TEXT;

    public static byte[] decodeBitmap(Bitmap bmp) {
        return BitmapEncoder.decodeBitmap(bmp);
    }
}
