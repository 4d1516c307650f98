package org.callavia.phoneos.dex

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * 上手向导：跟着它一步步点。
 * 每步给出：做什么 + 去哪儿点。
 */
class OnboardGuideActivity : ComponentActivity() {
    /**
     * Passing finish() as the screen's done callback closes this activity and returns to whatever
     * screen launched the guide.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            OnboardGuideScreen { finish() }
        }
    }
}
