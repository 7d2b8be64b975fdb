/*
 * Runs the update flow for the app's start screen. onCreate builds one UpdateController, and each
 * onResume asks it either to continue from the update notification or to run a normal check.
 * onDestroy releases the controller.
 */
package ru.welrevik.app

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Старт приложения: при каждом открытии проверяет, нет ли новой версии. */
class MainActivity : AppCompatActivity() {

    companion object {
        /** Set on the intent of the update notification. */
        const val EXTRA_FROM_UPDATE_NOTIFICATION = "ru.welrevik.app.FROM_UPDATE_NOTIFICATION"
    }

    // Created before the activity starts: registerForActivityResult requires that.
    private lateinit var updates: UpdateController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        updates = UpdateController(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without this, onResume would still read the launch intent, and a notification tap on an
        // already running activity would go unnoticed.
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // The extra is removed once used, so each opening from the notification checks once.
        if (intent.getBooleanExtra(EXTRA_FROM_UPDATE_NOTIFICATION, false)) {
            intent.removeExtra(EXTRA_FROM_UPDATE_NOTIFICATION)
            updates.startFromNotification()
        } else {
            updates.checkAndOffer()
        }
    }

    override fun onDestroy() {
        updates.release()
        super.onDestroy()
    }
}
