/*
 * Manages one downloadable app update as a shared singleton. It records the chosen release in an
 * atomically written journal, downloads the release into a partial file on one background thread,
 * and checks the archive's package, version and signer. It then hands the finished file to the
 * system installer. Public calls and worker callbacks change the phase, release and counters under
 * the object's lock and push snapshots to observers. A generation ticket lets late results from a
 * superseded or cancelled run be ignored, and the expected order is start, then pause or resume,
 * then install once ready.
 */
package expo.modules.livaraappupdates

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.AtomicFile
import androidx.core.content.FileProvider
import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class UpdateDownloads(private val context: Context) {
  companion object {
    @Volatile private var instance: UpdateDownloads? = null
    /**
     * Creation is double-checked on the volatile field, and the application context is stored so
     * the shared instance does not keep a caller's context alive.
     */
    fun get(context: Context): UpdateDownloads = instance ?: synchronized(this) {
      instance ?: UpdateDownloads(context.applicationContext).also { instance = it }
    }
  }
  private val root = File(context.filesDir, "dorrenia-app-updates").apply { mkdirs() }
  private val part = File(root, "download.part")
  private val ready = File(root, "ready/update.apk")
  private val journal = AtomicFile(File(root, "state.json"))
  /**
   * A single thread runs downloads and scheduled retries in turn, so queued tasks never run
   * concurrently.
   */
  private val executor = Executors.newSingleThreadScheduledExecutor()
  private val listeners = CopyOnWriteArraySet<(Map<String, Any?>) -> Unit>()

  private var release: Release? = null
  /**
   * Phases used here are idle, paused, downloading, verifying, pausing, waiting, error and ready.
   */
  private var phase = "idle"
  private var error = ""
  /**
   * Bumped by emit so observers can order snapshots.
   */
  private var revision = 0L
  private val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
  private val installedCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode.toInt() else packageInfo.versionCode
  private var transfer: UpdateTransfer? = null
  /**
   * Incremented by begin and cancel; a worker or retry compares its captured value to drop results
   * from an earlier run.
   */
  private var ticket = 0L
  /**
   * Set while a download should continue or retry; pause, errors and completion clear it.
   */
  private var autoResume = false
  private var retry = 0

  init {
    try {
      if (journal.baseFile.exists()) {
        val saved = JSONObject(String(journal.readFully(), Charsets.UTF_8))
        val stored = Release.parse(saved.getJSONObject("release").toString())
        release = stored
        // The stored phase is not read back and is rebuilt from the files instead: a 50000000-byte
        // release whose ready file has exactly that length restores as ready, anything else as
        // paused.
        if (stored.versionCode <= installedCode) clearFiles()
        else phase = if (ready.isFile && ready.length() == stored.sizeBytes) "ready" else "paused"
      } else {
        // Without a journal, files on disk have no release to belong to.
        part.delete()
        ready.delete()
      }
    } catch (_: Exception) {
      // An unreadable or malformed journal resets everything to idle.
      clearFiles()
    }
  }

  /**
   * Leaves ticket and transfer untouched.
   */
  private fun clearFiles() {
    part.delete()
    ready.delete()
    journal.delete()
    release = null
    phase = "idle"
    error = ""
    autoResume = false
    retry = 0
  }

  private fun save() {
    // Nothing is written while no release is chosen.
    val value = release ?: return
    val bytes = JSONObject().put("release", value.json()).put("phase", phase).toString().toByteArray(Charsets.UTF_8)
    val out = journal.startWrite()
    try {
      out.write(bytes)
      journal.finishWrite(out)
    } catch (error: Exception) {
      // The partial write is discarded so the previous journal stays intact.
      journal.failWrite(out)
      throw error
    }
  }

  /**
   * bytes reads the ready file once ready and the partial file otherwise, and a missing file
   * counts as 0.
   */
  @Synchronized fun state() = mapOf(
    "revision" to revision,
    "installedCode" to installedCode,
    "installedVersion" to packageInfo.versionName,
    "phase" to phase,
    "release" to release?.map(),
    "bytes" to (if (phase == "ready") ready else part).length(),
    "error" to error,
  )

  private fun emit() {
    revision += 1
    // A throwing listener is ignored so the remaining listeners still get the snapshot.
    state().let { value -> listeners.forEach { try { it(value) } catch (_: Exception) {} } }
  }

  fun observe(listener: (Map<String, Any?>) -> Unit): () -> Unit {
    listeners.add(listener)
    // The returned function unsubscribes this listener.
    return { listeners.remove(listener) }
  }

  @Synchronized fun start(raw: String): Map<String, Any?> {
    val selected = Release.parse(raw)
    require(selected.versionCode > installedCode) { "This update is already installed." }
    check(transfer == null) { "Pause the current download first." }
    // A different release discards old progress, while the same release keeps its partial file.
    if (release != selected) { clearFiles(); release = selected }
    // A ready file of the expected size needs no download, so the current state is returned
    // unchanged.
    if (phase != "ready" || ready.length() != selected.sizeBytes) {
      phase = "paused"
      save()
      begin()
    }
    return state()
  }

  @Synchronized fun resume(): Map<String, Any?> {
    check(release != null) { "Choose an update first." }
    // An error phase also restarts here.
    if (transfer == null && phase != "ready") begin()
    return state()
  }

  private fun begin() {
    check(transfer == null)
    val value = release ?: return
    val next = UpdateTransfer()
    val generation = ++ticket
    // Remaining bytes plus 32 MiB of headroom.
    val required = (value.sizeBytes - part.length()).coerceAtLeast(0) + 32L * 1024 * 1024
    if (root.usableSpace < required) throw IllegalStateException("Free up storage before downloading this update. Your progress is saved.")
    // The fields change before saving so the journal records downloading, and a failed save rolls
    // them back with transfer still null.
    autoResume = true
    phase = "downloading"
    error = ""
    try {
      save()
      } catch (error: Exception) {
        phase = "paused"
        autoResume = false
        throw error
      }
    transfer = next
    emit()
    executor.execute {
      val failure: Exception? = try {
        // A stored boolean preference chooses between two base URLs.
        val base = context.getSharedPreferences("dorrenia-beta-updates", Context.MODE_PRIVATE)
          .getBoolean("iran", false)
          .let { if (it) "https://beta.updates-mirror.example" else "https://beta.updates.example" }
        next.download(URL("$base/download/${value.file}"), part, value.sizeBytes, value.sha256) { _, verifying ->
          synchronized(this) {
            if (ticket == generation) {
              // A pending pause keeps the pausing phase until the run ends.
              if (phase != "pausing") phase = if (verifying) "verifying" else "downloading"
              emit()
            }
          }
        }
        synchronized(this) {
          // A pause during the transfer clears autoResume, and throwing here routes the run into
          // the failure branch, which records paused.
          if (ticket != generation || !autoResume) throw IllegalStateException("Download paused")
        }
        verifyPackage(part, value)
        synchronized(this) {
          // Checked again because a pause or cancel can arrive while verification runs outside the
          // lock.
          if (ticket != generation || !autoResume) throw IllegalStateException("Download paused")
          ready.parentFile!!.mkdirs()
          // The archive becomes the ready file only after both checks pass.
          if (!part.renameTo(ready)) throw IllegalStateException("Could not save the verified update.")
          phase = "ready"
          error = ""
          autoResume = false
          retry = 0
        }
        null
      } catch (caught: Exception) {
        caught
      }
      synchronized(this) {
        if (ticket == generation) {
          transfer = null
          if (failure != null) {
            // A user pause gives paused, a rejected download or archive gives error, and anything
            // else is treated as recoverable and waits for a retry.
            phase = when {
              !autoResume -> "paused"
              failure is UpdateTransfer.InvalidDownload || failure is SecurityException -> "error"
              else -> "waiting"
            }
            error = if (phase == "paused") "" else if (phase == "waiting") "Connection interrupted. Your progress is saved; reconnecting\u2026" else failure.message ?: "The update could not be verified."
            if (phase == "error") autoResume = false
          }
          // A journal write failure ends in error instead of a retry.
          try {
            save()
          } catch (_: Exception) {
            phase = "error"
            error = "Could not save update progress. Check available storage."
            autoResume = false
          }
          emit()
          if (phase == "waiting" && autoResume) scheduleRetry(generation)
        }
      }
    }
  }

  private fun scheduleRetry(generation: Long) {
    // Backoff of 5, 10, 20, then 40 seconds.
    val delay = (5L shl retry.coerceAtMost(3)).coerceAtMost(40)
    // retry is reset only by success or clearFiles; with the shift capped at 3, a fifth attempt
    // still waits 5 shl 3 = 40 seconds.
    retry += 1
    executor.schedule({
      synchronized(this) {
        // The retry is dropped if a newer run, a pause, a phase change or an active transfer has
        // intervened.
        if (ticket != generation || !autoResume || phase != "waiting" || transfer != null) return@schedule
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val connected = connectivity.activeNetwork?.let(connectivity::getNetworkCapabilities)
          ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        // Without an internet-capable network the attempt is deferred by the next, longer delay.
        if (connected) {
          // begin can fail for low storage or a failed journal write, which stops retrying.
          try { begin() } catch (failure: Exception) {
            phase = "error"
            error = failure.message ?: "Could not resume update."
            autoResume = false
            emit()
          }
        } else scheduleRetry(generation)
      }
    }, delay, TimeUnit.SECONDS)
  }

  @Synchronized fun pause(): Map<String, Any?> {
    autoResume = false
    val active = transfer
    // An active run is asked to stop and records paused when it finishes, while a ready file stays
    // ready.
    if (active != null) { phase = "pausing"; active.pause() }
    else if (release != null && phase != "ready") { phase = "paused"; error = ""; save() }
    emit()
    return state()
  }

  @Synchronized fun cancel(): Map<String, Any?> {
    check(transfer == null) { "Pause before removing this download." }
    // Bumping ticket makes any scheduled retry for the old run exit.
    ticket += 1
    clearFiles()
    emit()
    return state()
  }

  // Accepts only an archive of this app, with the expected version code and signing certificate.
  private fun verifyPackage(file: File, selected: Release) {
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else
      @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    val information = context.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
      ?: throw SecurityException("This is not a valid Android update.")
    val archiveCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) information.longVersionCode.toInt() else
      @Suppress("DEPRECATION") information.versionCode
    // Each signer certificate becomes a lowercase hex SHA-256 digest.
    val digests = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) information.signingInfo?.apkContentsSigners else
      @Suppress("DEPRECATION") information.signatures)?.map { signature ->
      MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
        .joinToString("") { "%02x".format(it) }
    }
    // The digests must equal a one-element list, so an archive with several signers is rejected.
    if (information.packageName != "org.dorrenia.rn" || context.packageName != "org.dorrenia.rn" ||
      archiveCode != selected.versionCode || archiveCode <= installedCode ||
      digests != listOf("b482dec06db57dbc27d43094aa6e790adb95d2ce759ca80e497e809590750efd")
    ) throw SecurityException("This file is not an authentic Dorrenia upgrade.")
  }

  @Synchronized fun install(): String {
    check(phase == "ready" && transfer == null) { "Finish downloading first." }
    val value = release!!
    // Size and hash are checked again because the file may have changed on disk after becoming
    // ready.
    check(ready.length() == value.sizeBytes && UpdateTransfer.sha256(ready) == value.sha256) { "The update file changed. Download it again." }
    verifyPackage(ready, value)
    // From Android O the app needs permission to install packages, and without it the settings
    // screen opens and nothing is installed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
      context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        .setData(Uri.parse("package:${context.packageName}"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      return "permission"
    }
    // The authority must match a registered provider, or getUriForFile throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.appupdates", ready)
    // The read grant lets the installer open this app's private file.
    context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
    return "installer"
  }
}
