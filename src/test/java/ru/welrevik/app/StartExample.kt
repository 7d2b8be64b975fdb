/*
 * Drives a real update check on the JVM. setup() creates, starts and resumes the activity, which
 * starts the check, and then the dialog's title, message and button labels are printed.
 */
package ru.welrevik.app

import android.content.DialogInterface
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start: the host launches MainActivity, lets the update check finish and prints
 * what the screen shows. Not a test; run it with -Dtest=StartExample and -Dwelrevik.update.url.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val dialog = awaitDialog(5000)
        // No dialog means nothing newer was offered, or the answer took longer than five seconds;
        // either way it is only reported, not failed.
        if (dialog == null) {
            println("No update dialog came.")
            return
        }
        println(dialog.text(androidx.appcompat.R.id.alertTitle))
        println(dialog.text(android.R.id.message))
        println("[" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).text + "] [" +
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text + "]")
    }
}
