/*
 * Encodes the text into a module matrix at high error correction and paints it pixel by pixel into
 * an ARGB bitmap. It then scales the logo, if one is given, into a centred square over the code.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws a QR code of a text (ZXing encoder) in the given colours, with an optional logo in its
 * middle; the high error correction level keeps the code readable under the logo.
 */
public final class QrCodeGenerator {
    private static final int SIZE = 600;

    private QrCodeGenerator() {
    }

    public static Bitmap createQrCode(String content, int foreColor, int backColor, Bitmap logo) throws WriterException {
        // UTF-8 lets non-ASCII text encode. Level H tolerates the covered centre. A margin of 1
        // keeps the quiet zone to one module.
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.MARGIN, 1);
        // The writer scales the code up to the requested 600 × 600, so the matrix is usually that
        // size. The actual width and height are read back and used regardless.
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixels are stored row by row at index y × width + x, matching the stride width
                // passed to setPixels.
                pixels[y * width + x] = matrix.get(x, y) ? foreColor : backColor;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        // A recycled logo is skipped, because drawing a recycled bitmap throws.
        if (logo != null && !logo.isRecycled()) {
            // The logo gets a fifth of the width. At 600 px that is a 120 px side, and left = (600
            // − 120) / 2 = 240, so the logo fills 240..360 on both axes.
            int side = width / 5;
            int left = (width - side) / 2;
            int top = (height - side) / 2;
            new Canvas(bitmap).drawBitmap(logo, null, new Rect(left, top, left + side, top + side), null);
        }
        return bitmap;
    }
}
