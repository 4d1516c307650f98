package org.callavia.phoneos.dex

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class FinanceToolboxActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back only finishes this activity, returning to whichever screen launched it.
        setContent { FinanceToolboxScreen(onBack = { finish() }) }
    }
}
