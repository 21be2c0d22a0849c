/*
 * The application: supplies WorkManager's configuration, so WorkManager.getInstance sets itself up
 * on first use.
 */
package com.example.prs

import android.app.Application
import androidx.work.Configuration

class PrsApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
