/*
 * Opens CustomCaptureActivity to scan a code. It returns the scanned text only when the activity
 * reports RESULT_OK with result_type 1; otherwise it returns null.
 */
package org.callavia.phoneos.social

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

/**
 * 自定义扫码 ActivityResultContract
 */
class ScanQrContract : ActivityResultContract<Unit, String?>() {

    override fun createIntent(context: Context, input: Unit): Intent {
        return Intent(context, CustomCaptureActivity::class.java)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): String? {
        if (resultCode == android.app.Activity.RESULT_OK && intent != null) {
            // A missing extra defaults to -1, so the result is null.
            val resultType = intent.getIntExtra("result_type", -1)
            if (resultType == 1) {
                return intent.getStringExtra("result_data")
            }
        }
        return null
    }
}
