/*
 * Checks for a newer build, offers it in a dialog, downloads the APK through DownloadManager and
 * hands it to the system installer. Updater.fetchNewer runs on a worker thread, and its result
 * returns to the UI thread through runOnUiThread before offer shows the dialog. Accepting calls
 * start, which either downloads at once or stores the release in pending and opens the
 * unknown-sources settings screen, whose result callback resumes the download. download registers
 * a completion receiver before enqueueing. The receiver matches downloadId, checks the download
 * status, and then installApk verifies the package name and signing certificates before launching
 * the installer.
 */
package ru.welrevik.app

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import kotlin.concurrent.thread

class UpdateController(private val activity: AppCompatActivity) {

    private companion object {
        const val TAG = "WelrevikUpdate"
        const val THROTTLE_MS = 30_000L
        const val APK_NAME = "welrevik-update.apk"
    }

    // As if the last check ran a whole throttle period before boot, so the first check runs.
    private var lastCheckElapsed = -THROTTLE_MS
    /**
     * Set when a dialog is shown and never reset here, so checkAndOffer offers at most once per
     * controller; startFromNotification does not read it.
     */
    private var offered = false
    /**
     * Release waiting for the permission screen to return; written only in start and read by the
     * launcher callback.
     */
    private var pending: Updater.Latest? = null
    /**
     * Id returned by enqueue, -1 until a download starts, so the receiver ignores completions of
     * other downloads.
     */
    private var downloadId: Long = -1
    /**
     * Guards against registering twice and against unregistering a receiver that is not
     * registered.
     */
    private var receiverRegistered = false

    /**
     * Registered in the constructor because registerForActivityResult must run before the activity
     * is started; the callback ignores the result code and re-checks the permission itself.
     */
    private val installPermLauncher: ActivityResultLauncher<Intent> =
        activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            val p = pending ?: return@registerForActivityResult
            if (canInstallUnknown()) {
                download(p)
            } else {
                Toast.makeText(activity, R.string.update_need_permission, Toast.LENGTH_LONG)
                    .show()
            }
        }

    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            // DOWNLOAD_COMPLETE is sent for every finished system download, so only the id stored
            // by download is handled.
            if (id != downloadId) return
            // Unregistered before acting, so one download leads to at most one install attempt.
            unregisterReceiver()
            if (downloadSucceeded(id)) installApk()
            else Toast.makeText(
                activity, R.string.update_download_failed, Toast.LENGTH_LONG
            ).show()
        }
    }

    fun checkAndOffer() {
        if (offered) return
        // Example: with lastCheckElapsed at 10,000 and now at 25,000, the difference is 15,000,
        // which is under 30,000, so the call returns without fetching.
        if (SystemClock.elapsedRealtime() - lastCheckElapsed < THROTTLE_MS) return
        // Stamped before the fetch, so a failed or empty fetch still blocks retries for the
        // throttle period.
        lastCheckElapsed = SystemClock.elapsedRealtime()
        thread {
            // fetchNewer does network I/O, hence the worker thread; a null result means no newer
            // build or an error, and nothing is shown.
            val latest = Updater.fetchNewer() ?: return@thread
            activity.runOnUiThread { offer(latest) }
        }
    }

    fun startFromNotification() {
        // Bypasses both the offered flag and the throttle, so every call fetches and can show the
        // dialog again.
        thread {
            val latest = Updater.fetchNewer() ?: return@thread
            activity.runOnUiThread { offer(latest) }
        }
    }

    private fun offer(latest: Updater.Latest) {
        // The fetch can finish after the activity is closing, and in that case the result is
        // dropped instead of showing a dialog.
        if (activity.isFinishing || activity.isDestroyed) return
        offered = true
        // The size note appears only for a positive size: 5,242,880 bytes gives " • 5.0 МБ" in a
        // dot-decimal locale, and 0 gives an empty suffix.
        val sizeNote = if (latest.size > 0)
            String.format(" • %.1f МБ", latest.size / 1024.0 / 1024.0) else ""
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.update_available_title)
            .setMessage(activity.getString(R.string.update_available_msg, latest.versionName) + sizeNote)
            .setPositiveButton(R.string.update_action) { _, _ -> start(latest) }
            .setNegativeButton(R.string.update_later, null)
            .show()
    }

    private fun start(latest: Updater.Latest) {
        // Without the install grant, the release is parked in pending and the flow resumes from
        // installPermLauncher.
        if (!canInstallUnknown()) {
            pending = latest
            requestInstallPermission()
            return
        }
        download(latest)
    }

    private fun canInstallUnknown(): Boolean {
        // canRequestPackageInstalls exists only from API 26, so older versions are treated as
        // allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        return activity.packageManager.canRequestPackageInstalls()
    }

    private fun requestInstallPermission() {
        Toast.makeText(
            activity, R.string.update_allow_install, Toast.LENGTH_LONG
        ).show()
        // The package: URI opens this app's own toggle; if launching it throws, the catch falls
        // back to the generic settings screen.
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${activity.packageName}")
        )
        try {
            installPermLauncher.launch(intent)
        } catch (_: Exception) {
            installPermLauncher.launch(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            )
        }
    }

    private fun download(latest: Updater.Latest) {
        val dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        // Removes an earlier copy, so the file installApk later opens by this fixed name comes
        // from this download.
        File(dir, APK_NAME).delete()

        val req = DownloadManager.Request(Uri.parse(latest.apkUrl)).apply {
            setTitle(activity.getString(R.string.app_name))
            setDescription(activity.getString(R.string.update_downloading, latest.versionName))
            setMimeType("application/vnd.android.package-archive")
            setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE
            )
            setDestinationInExternalFilesDir(
                activity, Environment.DIRECTORY_DOWNLOADS, APK_NAME
            )
        }
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Registered before enqueue so that a fast completion broadcast is not missed.
        registerReceiver()
        downloadId = dm.enqueue(req)
        Toast.makeText(
            activity, R.string.update_downloading_toast, Toast.LENGTH_SHORT
        ).show()
    }

    private fun downloadSucceeded(id: Long): Boolean {
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // A null cursor or missing row falls through to true; only a row whose status is not
        // successful returns false.
        val cursor = dm.query(DownloadManager.Query().setFilterById(id))
        cursor.use {
            if (it != null && it.moveToFirst()) {
                val status = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                if (status != DownloadManager.STATUS_SUCCESSFUL) {
                    Log.w(TAG, "download status=$status")
                    return false
                }
            }
        }
        return true
    }

    private fun installApk() {
        val file = File(
            activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_NAME
        )
        if (!file.exists()) {
            Toast.makeText(
                activity, R.string.update_download_failed, Toast.LENGTH_LONG
            ).show()
            return
        }
        // An APK whose package name or signer set differs from the running app is deleted so it is
        // not reused.
        if (!isOwnUpdate(file)) {
            Log.w(TAG, "downloaded package does not match installed app")
            file.delete()
            Toast.makeText(
                activity, R.string.update_install_failed, Toast.LENGTH_LONG
            ).show()
            return
        }
        // getUriForFile throws unless a provider with this authority covers the downloads path.
        val uri = FileProvider.getUriForFile(
            activity, "${activity.packageName}.fileprovider", file
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI, and NEW_TASK starts it as a
            // separate task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, "install intent failed: $e")
            Toast.makeText(
                activity, R.string.update_install_failed, Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * GET_SIGNATURES and the signatures field are deprecated; the suppression covers their use
     * here.
     */
    @Suppress("DEPRECATION")
    private fun isOwnUpdate(file: File): Boolean {
        return try {
            val pm = activity.packageManager
            val archive = pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES)
                ?: return false
            if (archive.packageName != activity.packageName) return false
            val installed = pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES)
            // Certificates are compared as hex-string sets, so order is ignored; a null array on
            // either side fails the check.
            val archiveCerts = archive.signatures?.map { it.toCharsString() }?.toSet()
                ?: return false
            val installedCerts = installed.signatures?.map { it.toCharsString() }?.toSet()
                ?: return false
            // Two empty sets would compare equal, so emptiness is rejected explicitly.
            archiveCerts.isNotEmpty() && archiveCerts == installedCerts
        } catch (e: Exception) {
            Log.w(TAG, "package check failed: $e")
            false
        }
    }

    private fun registerReceiver() {
        if (receiverRegistered) return
        // ContextCompat supplies the export flag that newer Android versions require for receivers
        // registered at runtime.
        ContextCompat.registerReceiver(
            activity,
            downloadReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED
        )
        receiverRegistered = true
    }

    private fun unregisterReceiver() {
        if (!receiverRegistered) return
        try {
            // Errors while unregistering are swallowed, and the flag is cleared regardless so that
            // a later registration can proceed.
            activity.unregisterReceiver(downloadReceiver)
        } catch (_: Exception) {
        }
        receiverRegistered = false
    }

    fun release() {
        // After this, a download that finishes triggers no install, because the completion
        // receiver is gone.
        unregisterReceiver()
    }
}
