/*
 * Gives tests the application context as app and a launchMain that starts MainActivity through
 * ActivityScenario.
 */
package hu.talvavio.futarfigyelo

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper

/**
 * A getter, so each read asks ApplicationProvider for the current test's context.
 */
val app: Application get() = ApplicationProvider.getApplicationContext()

/** Starts MainActivity as Android would, with WorkManager's test instance behind it. */
fun launchMain(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> {
    WorkManagerTestInitHelper.initializeTestWorkManager(app)
    return ActivityScenario.launch(intent)
}
