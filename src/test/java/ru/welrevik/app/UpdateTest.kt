/*
 * Tests the update flow under Robolectric against a MockWebServer, whose URL reaches the code
 * through the welrevik.update.url system property. Each test queues JSON answers, launches
 * MainActivity and inspects the dialog, toasts, started activities and DownloadManager requests
 * through shadows. The check runs off the main thread, so awaitDialog polls while idling the main
 * looper. acceptOffer, complete and packageArchive stage the later steps: tapping the update
 * button, sending the download-complete broadcast and describing the downloaded archive.
 */
package ru.welrevik.app

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Waits for the background check and returns its dialog, or null when none came in [ms]. */
fun awaitDialog(ms: Long = 3000): AlertDialog? {
    // This is wall-clock polling. Each pass idles the main looper so results posted by the
    // background check get delivered, then takes the newest dialog since the last
    // ShadowDialog.reset.
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        ShadowDialog.getLatestDialog()?.let { return it as AlertDialog }
        Thread.sleep(20)
    }
    return null
}

fun AlertDialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    private val server = MockWebServer()

    @Before
    fun startServer() {
        server.start()
        // This is set before any launch so both the activity's check and Updater.fetchNewer reach
        // this server.
        System.setProperty("welrevik.update.url", server.url("/api/latest?pkg=ru.welrevik.app").toString())
    }

    @After
    fun stopServer() {
        System.clearProperty("welrevik.update.url")
        server.shutdown()
    }

    // The size 15728640 is 15 × 1048576 bytes, which the dialog shows as 15.0 МБ.
    private fun answer(versionCode: Int = 5) = server.enqueue(MockResponse().setBody(
        """{"versionCode":$versionCode,"versionName":"1.4","apk":"${server.url("/app.apk")}","size":15728640}"""
    ))

    private fun launch(): ActivityController<MainActivity> {
        // This clears earlier dialogs so awaitDialog only sees one from this launch.
        ShadowDialog.reset()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    // Returns true when nothing arrives within 300 ms, which the tests read as no check having
    // run.
    private fun noRequest() = server.takeRequest(300, TimeUnit.MILLISECONDS) == null

    private fun MainActivity.allowInstall(allowed: Boolean) =
        shadowOf(packageManager).setCanRequestPackageInstalls(allowed)

    private fun MainActivity.downloads() = shadowOf(getSystemService(DownloadManager::class.java))

    private fun Context.apkFile() =
        File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "welrevik-update.apk")

    /** Starts the app and taps the dialog's update button. */
    private fun acceptOffer(allowInstall: Boolean = true): ActivityController<MainActivity> {
        answer()
        val controller = launch()
        controller.get().allowInstall(allowInstall)
        awaitDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    /** Sends the completion broadcast, by default for the latest download. */
    private fun MainActivity.complete(
        status: Int = DownloadManager.STATUS_SUCCESSFUL,
        id: Long = downloads().requestCount - 1L,
    ) {
        // For an id DownloadManager never issued, such as 7, there is no request whose status can
        // be set, so only the broadcast goes out.
        downloads().getRequest(id)?.let { shadowOf(it).status = status }
        sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun MainActivity.packageArchive(pkg: String, cert: String) {
        // The file content does not matter. The archive info registered for its path supplies the
        // package name and certificate. The installed app is given the c0ffee signature to compare
        // against.
        apkFile().writeText("apk")
        shadowOf(packageManager).setPackageArchiveInfo(apkFile().path, PackageInfo().apply {
            packageName = pkg
            signatures = arrayOf(Signature(cert))
        })
        shadowOf(packageManager).getInternalMutablePackageInfo(packageName).signatures =
            arrayOf(Signature("c0ffee"))
    }

    @Test
    fun startOffersNewerBuildInMaterialDialog() {
        answer()
        launch()
        val dialog = awaitDialog()!!
        assertEquals("Доступно обновление", dialog.text(androidx.appcompat.R.id.alertTitle))
        assertEquals("Вышла версия 1.4. Обновить сейчас? • 15.0 МБ", dialog.text(android.R.id.message))
        assertEquals("Обновить", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertEquals("Позже", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        assertEquals("WelrevikApp/Android", server.takeRequest().getHeader("User-Agent"))
    }

    // Trace: the first resume fetches version 4 and shows nothing, and an immediate resume sends
    // no request. After 30 s of looper time, a resume fetches again and gets the offer. Once
    // offered, resuming sends nothing, even another 30 s later.
    @Test
    fun checksAreThrottledAndEndAfterAnOffer() {
        answer(versionCode = 4)
        val controller = launch()
        assertNotNull(server.takeRequest(3, TimeUnit.SECONDS))
        assertNull(awaitDialog(300))
        controller.pause().resume()
        assertTrue(noRequest())

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        answer()
        controller.pause().resume()
        assertNotNull(awaitDialog())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        // This takes the second request off the queue so noRequest only sees a new one.
        server.takeRequest()
        controller.pause().resume()
        assertTrue(noRequest())
    }

    @Test
    fun fetchNewerOffersNothingForBadAnswers() {
        // Six answers in turn give null: HTTP 500, an empty body, broken JSON, no versionCode, no
        // apk, and versionCode 4, which is not newer.
        server.enqueue(MockResponse().setResponseCode(500))
        for (body in listOf("", "{not json", """{"apk":"a"}""", """{"versionCode":5}""",
            """{"versionCode":4,"apk":"a"}""")) {
            server.enqueue(MockResponse().setBody(body))
        }
        repeat(6) { assertNull(Updater.fetchNewer()) }

        // A blank apk still counts when a page is given. The expected Latest holds 5, an empty
        // string, the page and 0.
        server.enqueue(MockResponse().setBody("""{"versionCode":5,"apk":" ","page":"p"}"""))
        assertEquals(Updater.Latest(5, "", "p", 0), Updater.fetchNewer())
    }

    // After an offer, a plain resume no longer checks, but an intent with the notification extra
    // checks and offers again. Because the extra is consumed, the following resume sends nothing.
    @Test
    fun notificationOpeningChecksAgainAfterAnOffer() {
        answer()
        val controller = launch()
        assertNotNull(awaitDialog())
        ShadowDialog.reset()
        answer()
        controller.pause()
            .newIntent(Intent().putExtra(MainActivity.EXTRA_FROM_UPDATE_NOTIFICATION, true))
            .resume()
        assertNotNull(awaitDialog())
        // Both requests are drained so noRequest can only detect a third.
        server.takeRequest()
        server.takeRequest()
        controller.pause().resume()
        assertTrue(noRequest())
    }

    // Without the install permission, a toast and the unknown-sources settings screen for this
    // package come before the download. The result code is ignored; what counts on return is
    // whether installs are now allowed. So a cancelled result still starts the download once
    // permission is granted.
    @Test
    fun installPermissionIsAskedBeforeTheDownload() {
        val activity = acceptOffer(allowInstall = false).get()
        assertEquals(activity.getString(R.string.update_allow_install), ShadowToast.getTextOfLatestToast())
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:ru.welrevik.app", settings.dataString)

        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        assertEquals(activity.getString(R.string.update_need_permission), ShadowToast.getTextOfLatestToast())
        assertEquals(0, activity.downloads().requestCount)

        activity.allowInstall(true)
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        assertEquals(1, activity.downloads().requestCount)
    }

    @Test
    fun acceptedOfferIsDownloadedToTheAppsDownloadFolder() {
        // A leftover file from an earlier download must be deleted before the new request is
        // queued.
        RuntimeEnvironment.getApplication().apkFile().writeText("old")
        val activity = acceptOffer().get()

        assertFalse(activity.apkFile().exists())
        // Checks the request's source URL, notification title and description, APK MIME type,
        // visible notification and fixed file in the app's external Downloads folder.
        val request = shadowOf(activity.downloads().getRequest(0))
        assertEquals(server.url("/app.apk").toString(), request.uri.toString())
        assertEquals("Welrevik", request.title)
        assertEquals("Загрузка версии 1.4", request.description)
        assertEquals("application/vnd.android.package-archive", request.mimeType)
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE, request.notificationVisibility)
        assertEquals(activity.apkFile().toURI().path, request.destination.path)
        assertEquals(activity.getString(R.string.update_downloading_toast), ShadowToast.getTextOfLatestToast())
    }

    // An unknown id leaves the downloading toast in place, and a failed status reports the
    // failure. An archive whose package or certificate differs from the installed app is deleted
    // with an install-failure toast. Only a matching archive is opened with ACTION_VIEW through
    // the FileProvider content URI, with read access granted in a new task.
    @Test
    fun completionInstallsOnlyTheAppsOwnApk() {
        var activity = acceptOffer().get()
        activity.complete(id = 7)
        assertEquals(activity.getString(R.string.update_downloading_toast), ShadowToast.getTextOfLatestToast())
        activity.complete(DownloadManager.STATUS_FAILED)
        assertEquals(activity.getString(R.string.update_download_failed), ShadowToast.getTextOfLatestToast())

        for ((pkg, cert) in listOf("org.other.app" to "c0ffee", "ru.welrevik.app" to "0bad")) {
            activity = acceptOffer().get()
            activity.packageArchive(pkg, cert)
            activity.complete()
            assertFalse(activity.apkFile().exists())
            assertEquals(activity.getString(R.string.update_install_failed), ShadowToast.getTextOfLatestToast())
        }

        activity = acceptOffer().get()
        activity.packageArchive("ru.welrevik.app", "c0ffee")
        activity.complete()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://ru.welrevik.app.fileprovider/downloads/welrevik-update.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags)
    }

    // Once destroy has released the controller, a failed completion shows no toast, so the latest
    // toast is still the downloading one.
    @Test
    fun releasedControllerIgnoresTheCompletion() {
        val controller = acceptOffer()
        val activity = controller.get()
        controller.destroy()
        activity.complete(DownloadManager.STATUS_FAILED)
        assertEquals(activity.getString(R.string.update_downloading_toast), ShadowToast.getTextOfLatestToast())
    }
}
