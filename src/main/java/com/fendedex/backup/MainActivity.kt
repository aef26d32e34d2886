package com.fendedex.backup

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * The app's one activity. Its content is [appRoot]; the object graph lives in [AppViewModel], so it
 * outlives configuration changes.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(content = appRoot)
    }
}
