// Stand-in for XQRCode (com.xuexiang.xqrcode, not served by any registry): decodes a QR code in a bitmap with zxing.
package com.xuexiang.xqrcode.util;

import android.graphics.Bitmap;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public final class QRCodeAnalyzeUtils {
    private QRCodeAnalyzeUtils() {}

    /** Told of one decode: the text found in the bitmap, or that none was. */
    public interface AnalyzeCallback {
        void onAnalyzeSuccess(Bitmap bitmap, String result);

        void onAnalyzeFailed();
    }

    /** The QR code's text in the bitmap, or null when it holds none that zxing can read. */
    public static String decode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            return new QRCodeReader().decode(binary).getText();
        } catch (NotFoundException | ChecksumException | FormatException e) {
            return null;
        }
    }

    public static void analyzeBitmap(Bitmap bitmap, AnalyzeCallback callback) {
        String text = decode(bitmap);
        if (text != null) {
            callback.onAnalyzeSuccess(bitmap, text);
        } else {
            callback.onAnalyzeFailed();
        }
    }
}
