// Stand-in for XQRCode (com.xuexiang.xqrcode, not served by any registry): the entry points CustomCaptureActivity calls.
package com.xuexiang.xqrcode;

import android.graphics.Bitmap;
import com.xuexiang.xqrcode.ui.CaptureFragment;
import com.xuexiang.xqrcode.util.QRCodeAnalyzeUtils;

public final class XQRCode {
    private XQRCode() {}

    /** Decodes the QR code in an image (through zxing) and tells the callback. */
    public static void analyzeQRCode(Bitmap bitmap, QRCodeAnalyzeUtils.AnalyzeCallback callback) {
        QRCodeAnalyzeUtils.analyzeBitmap(bitmap, callback);
    }

    /** A camera scanner showing the given layout (it needs the views preview_view and viewfinder_view). */
    public static CaptureFragment getCaptureFragment(int layoutId) {
        return CaptureFragment.newInstance(layoutId);
    }
}
