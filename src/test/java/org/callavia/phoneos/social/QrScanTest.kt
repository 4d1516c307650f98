package org.callavia.phoneos.social

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.xuexiang.xqrcode.XQRCode
import com.xuexiang.xqrcode.ui.CaptureFragment
import com.xuexiang.xqrcode.util.QRCodeAnalyzeUtils
import android.graphics.Bitmap
import org.callavia.phoneos.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QrScanTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** The group QR the app draws decodes to the text the scan's deep link turns into a join action. */
    @Test
    fun joinGroupQrDecodesToJoinAction() {
        val text = QrCodeHelper.joinGroupUri("g-87", inviterUid = 9, inviteCode = "ABC")
        var decoded: String? = null
        XQRCode.analyzeQRCode(QrCodeHelper.encode(text, 256), object : QRCodeAnalyzeUtils.AnalyzeCallback {
            override fun onAnalyzeSuccess(bitmap: Bitmap?, result: String?) { decoded = result }
            override fun onAnalyzeFailed() = error("not decoded")
        })
        assertEquals(DeeplinkHandler.Action.JoinGroup("g-87", 9, "ABC"), DeeplinkHandler.parse(decoded))
        // A QR code that is not a link, such as a Wi-Fi one, is an unknown action, not a crash.
        val wifi = "WIFI:S:home;T:WPA;P:secret;;"
        assertEquals(DeeplinkHandler.Action.Unknown(wifi), DeeplinkHandler.parse(wifi))
    }

    /** With the camera granted the scan screen mounts the camera scanner; back closes it. */
    @Test
    fun scanScreenMountsScannerAndBackCloses() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(CustomCaptureActivity::class.java, ScanQrContract().createIntent(app, Unit))
            .setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fl_scan_camera) is CaptureFragment)
        assertTrue(activity.findViewById<android.view.View>(R.id.preview_view) != null)
        activity.findViewById<android.view.View>(R.id.btn_scan_back)!!.performClick()
        assertTrue(activity.isFinishing)
    }
}
