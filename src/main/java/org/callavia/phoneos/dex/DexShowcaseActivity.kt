package org.callavia.phoneos.dex

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class DexShowcaseActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The showcase is wrapped in DexTheme so its buttons pick up that theme's styling.
        setContent { DexTheme { ButtonShowcase() } }
    }
}
