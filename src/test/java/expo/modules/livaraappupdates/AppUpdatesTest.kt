/*
 * Drives the DorreniaAppUpdates module through AppStart against a local HttpServer that serves a
 * seeded random body as the release APK, with both update host names mapped to its port through
 * LocalHosts. The handler logs each request as "<Range> <code>", and its status and slow flags let
 * a test force errors or stretch a download so it can be paused. restart() drops UpdateDownloads'
 * static instance and stops its worker, so the next module call rebuilds the downloads from the
 * journal under filesDir. The tests cover the region preference, download and verification,
 * refused releases, pause and resume across a restart, retry after 503, and install preconditions.
 */
package expo.modules.livaraappupdates

import android.content.Context
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Delayed
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.dorrenia.rn.AppStart
import org.dorrenia.rn.LocalHosts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 10 to 13 through the app's start: the JavaScript side calls DorreniaAppUpdates via the host. */
@RunWith(RobolectricTestRunner::class)
class AppUpdatesTest {
  /**
   * 1,048,576 + 4,096 = 1,052,672 random bytes from a fixed seed; the hash matches, but the
   * content is not a package, so each download that gets through hashing ends in an error.
   */
  private val body = Random(8).nextBytes(1024 * 1024 + 4096)
  private val sha = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
  /**
   * 526,336 bytes, the point a slow transfer reaches in its first write.
   */
  private val half = body.size / 2
  private val requests = CopyOnWriteArrayList<String>()
  private val events = CopyOnWriteArrayList<Map<String, Any?>?>()
  /**
   * Volatile because the server's pool threads read these while the test thread sets them.
   */
  @Volatile private var status = 200
  @Volatile private var slow = false
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    createContext("/download/dorrenia-beta-android-1.2.3.apk") { exchange ->
      runCatching {
        val range = exchange.requestHeaders.getFirst("Range")
        // Only the open-ended "bytes=N-" form is parsed, giving N; with no header the response
        // starts at 0.
        val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
        // A forced status wins; otherwise a ranged request gets 206 and a plain one 200, logged
        // as, for example, "null 200" or "bytes=526336- 206".
        val code = if (status != 200) status else if (range != null) 206 else 200
        requests += "$range $code"
        exchange.responseHeaders.add("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
        // Content length is the bytes still to send for a success and -1, meaning no body, for an
        // error.
        exchange.sendResponseHeaders(code, if (code < 300) body.size - from.toLong() else -1)
        exchange.responseBody.use { out ->
          // A slow first response sends half, then 1 KiB every 20 ms.
          val slowly = slow && range == null
          var at = from
          while (code < 300 && at < body.size) {
            // A slow first response writes 526,336 bytes at once, then (1,052,672 − 526,336) /
            // 1024 = 514 more steps 20 ms apart, about ten seconds, which leaves time to pause
            // midway.
            val step = if (!slowly) body.size - at else if (at < half) half else 1024
            out.write(body, at, step)
            out.flush()
            at += step
            if (slowly) Thread.sleep(20)
          }
        }
      }
    }
    // A cached pool lets a second request be served while a slow transfer still holds a thread.
    executor = Executors.newCachedThreadPool()
    start()
    LocalHosts.map("beta.updates.example", address.port)
    LocalHosts.map("beta.updates-mirror.example", address.port)
  }
  private val context get() = AppStart.application
  private val updates get() = AppStart.module("DorreniaAppUpdates")
  private val root get() = File(context.filesDir, "dorrenia-app-updates")
  /**
   * Collects every onChange body so a test can check the order of phases.
   */
  private val listener = { body: Map<String, Any?>? -> events += body; Unit }

  /**
   * The defaults match the served body; changing code, hash or file builds the refused and failing
   * releases.
   */
  private fun release(code: Int = 2, hash: String = sha, file: String = "dorrenia-beta-android-1.2.3.apk") =
    """{"versionName":"1.2.3","versionCode":$code,"sizeBytes":${body.size},"sha256":"$hash","file":"$file"}"""

  /**
   * Fails the test on a rejected promise and otherwise returns the resolved value as a map.
   */
  @Suppress("UNCHECKED_CAST")
  private fun call(function: String, vararg args: Any?): Map<String, Any?> =
    updates.callAsync(function, *args).also { check(!it.isRejected) { it } }.value as Map<String, Any?>

  /**
   * Returns the rejection message of the call, which the tests compare with the user-facing text.
   */
  private fun rejection(function: String, vararg args: Any?) = updates.callAsync(function, *args).message

  /**
   * Polls getState every 5 ms and fails with the last state if the phase has not appeared within 5
   * s.
   */
  private fun await(phase: String): Map<String, Any?> {
    val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
    while (true) {
      val state = call("getState")
      if (state["phase"] == phase) return state
      check(System.nanoTime() < end) { "no $phase: $state" }
      Thread.sleep(5)
    }
  }

  /** A process restart for the downloads: the next call builds a new UpdateDownloads from the journal. */
  private fun restart() {
    // The old worker is shut down first so it cannot keep writing after the new instance reads the
    // journal.
    val field = UpdateDownloads::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as UpdateDownloads?)?.let { executor(it).shutdownNow() }
    field.set(null, null)
  }

  private fun executor(downloads: UpdateDownloads) = UpdateDownloads::class.java.getDeclaredField("executor")
    .apply { isAccessible = true }.get(downloads) as ScheduledExecutorService

  @Before fun fresh() = restart()

  @After fun stop() {
    server.stop(0)
  }

  /**
   * A mirror-b URL stores the "iran" flag as true and mirror-a stores false; a URL with a trailing
   * slash throws and leaves the key unset.
   */
  @Test fun setUpdateRegionStoresOnlyTheTwoBetaHosts() {
    val preferences = context.getSharedPreferences("dorrenia-beta-updates", Context.MODE_PRIVATE)
    updates.call("setUpdateRegion", "https://beta.mirror-b.example")
    assertEquals(true, preferences.getBoolean("iran", false))
    updates.call("setUpdateRegion", "https://beta.mirror-a.example")
    assertEquals(false, preferences.getBoolean("iran", true))
    preferences.edit().clear().commit()
    assertTrue(runCatching { updates.call("setUpdateRegion", "https://beta.mirror-b.example/") }.isFailure)
    assertEquals(false, preferences.contains("iran"))
  }

  @Test fun startDownloadsWithProgressChecksTheHashThenRefusesThePackage() {
    updates.addListener("onChange", listener)
    assertEquals("downloading", call("start", release())["phase"])
    val state = await("error")
    // Either refusal message is accepted, because the random body fails package checks before or
    // at the authenticity check.
    assertTrue("${state["error"]}", state["error"] in setOf("This is not a valid Android update.", "This file is not an authentic Dorrenia upgrade."))
    assertEquals(body.size.toLong(), state["bytes"])
    // One unranged request: the whole body arrived in one piece.
    assertEquals(listOf("null 200"), requests)
    val phases = events.map { it!!["phase"] }
    assertTrue(phases.toString(), phases.containsAll(listOf("downloading", "verifying", "error")))
    assertTrue(events.any { it!!["phase"] == "downloading" && it["bytes"] as Long > 0 })
    updates.removeListener("onChange", listener)
    val seen = events.size
    // After removeListener, the events from cancel must not reach the list.
    call("cancel")
    assertEquals(seen, events.size)
  }

  @Test fun startRefusesMalformedInstalledAndCorruptedReleases() {
    // With version code 2 installed, a release with code 2 counts as installed and code 3 is a
    // newer release.
    shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).longVersionCode = 2
    // Truncated JSON, an empty object, a wrong file name and a short hash are each rejected as
    // invalid.
    for (raw in listOf("{", "{}", release(file = "update.apk"), release(hash = "ab"))) {
      assertEquals("Invalid release information.", rejection("start", raw))
    }
    assertEquals("This update is already installed.", rejection("start", release(code = 2)))
    // An all-zero hash passes the format check but not the comparison, and the partial file must
    // be gone afterwards.
    call("start", release(code = 3, hash = "0".repeat(64)))
    assertEquals("The downloaded file failed verification. Download it again.", await("error")["error"])
    assertTrue(!File(root, "download.part").exists())
  }

  @Test fun pauseKeepsTheBytesAcrossARestartAndResumeAsksForTheRest() {
    slow = true
    updates.addListener("onChange", listener)
    call("start", release())
    val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
    // Waits until at least half the body is saved; cancel is refused while the download is
    // running.
    while ((call("getState")["bytes"] as Long) < half) check(System.nanoTime() < end).also { Thread.sleep(5) }
    assertEquals("Pause before removing this download.", rejection("cancel"))
    assertEquals("pausing", call("pause")["phase"])
    val saved = await("paused")["bytes"]
    assertEquals(listOf("pausing", "paused"), events.map { it!!["phase"] }.takeLast(2))
    restart()
    val restored = await("paused")
    assertEquals(saved, restored["bytes"])
    assertEquals(sha, (restored["release"] as Map<*, *>)["sha256"])
    call("resume")
    assertTrue(await("error")["error"].toString().isNotEmpty())
    // The resumed download asks only for the bytes after the saved count, and the server answers
    // 206.
    assertEquals(listOf("null 200", "bytes=$saved- 206"), requests)
    assertEquals("paused", call("pause")["phase"])
    assertEquals("idle", call("cancel")["phase"])
    // Cancel from paused leaves the download directory empty.
    assertEquals(emptyList<String>(), root.list()!!.toList())
  }

  @Test fun unavailableServerWaitsForARetryOnTheMirrorChosenByRegion() {
    // With the mirror-b region and the primary name unmapped, the one logged request shows the
    // download reached the server through the mirror name.
    updates.call("setUpdateRegion", "https://beta.mirror-b.example")
    LocalHosts.unmap("beta.updates.example")
    status = 503
    call("start", release())
    assertEquals("Connection interrupted. Your progress is saved; reconnecting\u2026", await("waiting")["error"])
    // The first retry waits 5 s in the worker's queue.
    val retry = executor(UpdateDownloads.get(context)).shutdownNow().single() as Delayed
    assertTrue(retry.getDelay(TimeUnit.MILLISECONDS) in 1..5000)
    assertEquals(listOf("null 503"), requests)
  }

  @Test fun installNeedsTheVerifiedFileAndItsProviderCoversIt() {
    assertEquals("Finish downloading first.", rejection("install"))
    // The ready file and a state.json journal are written by hand, and restart() makes the module
    // load them as phase "ready".
    val ready = File(root, "ready/update.apk").apply { parentFile!!.mkdirs(); writeBytes(body) }
    File(root, "state.json").writeText("""{"release":${release()},"phase":"ready"}""")
    restart()
    assertEquals("ready", call("getState")["phase"])
    // The install still fails on the content check, since the file is the random body.
    assertTrue(rejection("install")!!.contains("Android update") || rejection("install")!!.contains("authentic"))
    // The provider's authority is the package name plus ".appupdates", and it maps the ready
    // directory to this content URI.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.appupdates", ready)
    assertEquals("content://org.dorrenia.rn.appupdates/ready/update.apk", uri.toString())
  }
}
