/*
 * Hosts a QR scanner screen that returns decoded text to its caller. onCreate checks camera
 * permission and mounts the capture fragment at once if it is granted; otherwise
 * onRequestPermissionsResult mounts it after a grant. The camera fragment and the gallery picker
 * both feed analyzeCallback. On success it sets RESULT_OK with result_type 1 and result_data, then
 * finishes. A denied permission shows a toast and closes the screen.
 */
package org.callavia.phoneos.social

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.xuexiang.xqrcode.XQRCode
import com.xuexiang.xqrcode.util.QRCodeAnalyzeUtils
import org.callavia.phoneos.R

/**
 * 自定义扫码界面
 *
 * 在 onCreate 中先申请相机权限，授权完成后才挂载扫码 fragment；
 * 也支持从图库选图识别二维码。
 */
class CustomCaptureActivity : FragmentActivity() {

    companion object {
        /**
         * onRequestPermissionsResult checks this code so it ignores results from other requests.
         */
        private const val REQ_CAMERA_PERMISSION = 3001
    }

    /**
     * Lets mountCaptureFragment add the fragment only once per activity instance. It is a plain
     * field, so it is not kept across recreation.
     */
    private var captureMounted = false

    /** 二维码解码回调（XQRCode 内部使用） */
    private val analyzeCallback: QRCodeAnalyzeUtils.AnalyzeCallback =
        object : QRCodeAnalyzeUtils.AnalyzeCallback {
            override fun onAnalyzeSuccess(mBitmap: Bitmap?, result: String?) {
                // The caller reads result_type 1 and the decoded text from result_data. The text
                // may be null if the decoder returns none.
                setResult(
                    RESULT_OK,
                    Intent().apply {
                        putExtra("result_type", 1)
                        putExtra("result_data", result)
                    }
                )
                finish()
            }

            override fun onAnalyzeFailed() {
                // A failed decode only shows a toast. The activity stays open, so the user can
                // scan again or pick another image.
                Toast.makeText(
                    this@CustomCaptureActivity,
                    "未识别到二维码, 请重试",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

    /** 图库选图 */
    private val galleryLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        try {
            // An exception from reading the URI or decoding the image goes to the generic toast
            // below instead of crashing the activity.
            @Suppress("DEPRECATION")
            val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)
            if (bitmap != null) {
                XQRCode.analyzeQRCode(bitmap, analyzeCallback)
            } else {
                Toast.makeText(this, "图片读取失败, 请换一张", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(this, "解析二维码失败", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_capture)
        window.statusBarColor = android.graphics.Color.BLACK

        findViewById<View>(R.id.btn_scan_back)?.setOnClickListener { finish() }
        findViewById<View>(R.id.btn_scan_album)?.setOnClickListener {
            galleryLauncher.launch("image/*")
        }

        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(android.Manifest.permission.CAMERA),
                REQ_CAMERA_PERMISSION
            )
        } else {
            mountCaptureFragment()
        }
    }

    /**
     * 挂载 QR Fragment：
     * - 用 SupportFragmentManager + FragmentTransaction
     * - 只挂载一次
     * - Activity 已销毁或 finishing 时跳过
     */
    private fun mountCaptureFragment() {
        if (captureMounted) return
        // The delayed post can run after the user has left, so a finishing or destroyed activity
        // gets no fragment.
        if (isFinishing || isDestroyed) return
        captureMounted = true

        val captureFragment = XQRCode.getCaptureFragment(R.layout.layout_qr_camera)
        captureFragment.setAnalyzeCallback(analyzeCallback)
        // commitAllowingStateLoss lets the commit go through even after state was saved, which the
        // delayed mount can hit.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fl_scan_camera, captureFragment)
            .commitAllowingStateLoss()
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_CAMERA_PERMISSION) return
        // An empty grantResults, as when the request is interrupted, counts as denied.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            // 授权后延迟 250ms 再挂载扫码 fragment
            window.decorView.postDelayed({ mountCaptureFragment() }, 250)
        } else {
            Toast.makeText(this, "扫一扫需要相机权限", Toast.LENGTH_LONG).show()
            finish()
        }
    }
}
