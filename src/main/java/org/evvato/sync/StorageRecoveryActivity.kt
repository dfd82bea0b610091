/*
 * Shows a Compose RecoveryScreen as the only content of this activity.
 */
package org.evvato.sync

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class StorageRecoveryActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            // The screen receives finishAndRemoveTask as its callback.
            RecoveryScreen(::finishAndRemoveTask)
        }
    }
}
