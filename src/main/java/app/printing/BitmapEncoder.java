package app.printing;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Turns a bitmap into an ESC/POS raster image command (GS v 0, normal density): one bit per
 * pixel, 1 = printed dot, rows padded to whole bytes.
 */
public class BitmapEncoder {

    /** A row of '#' characters (0x23), for checking that the printer prints plain text. */
    public static final byte[] UNICODE_TEXT = {
            0x23, 0x23, 0x23, 0x23, 0x23, 0x23, 0x23, 0x23, 0x23, 0x23,
            0x23, 0x23, 0x23, 0x23, 0x23, 0x23, 0x23, 0x23, 0x23, 0x23,
            0x23, 0x23, 0x23, 0x23, 0x23, 0x23, 0x23, 0x23, 0x23, 0x23};

    /**
     * GS v 0 m xL xH yL yH d1...dk. A pixel prints when it is opaque and not near white (any of
     * red, green or blue at 160 or less).
     */
    public static byte[] decodeBitmap(Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int bytesPerRow = (width + 7) / 8;
        byte[] data = new byte[8 + bytesPerRow * height];
        data[0] = 0x1D;
        data[1] = 0x76;
        data[2] = 0x30;
        data[3] = 0x00;
        data[4] = (byte) (bytesPerRow & 0xFF);
        data[5] = (byte) ((bytesPerRow >> 8) & 0xFF);
        data[6] = (byte) (height & 0xFF);
        data[7] = (byte) ((height >> 8) & 0xFF);
        int k = 8;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = bmp.getPixel(x, y);
                boolean white = Color.alpha(color) < 128
                        || (Color.red(color) > 160 && Color.green(color) > 160 && Color.blue(color) > 160);
                if (!white) {
                    data[k + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            k += bytesPerRow;
        }
        return data;
    }
}
