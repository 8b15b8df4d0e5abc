/*
 * Downloads and verifies a release APK for one card, reusing an already cached file when it still
 * passes verification. run moves to the IO dispatcher and works inside a session from
 * AppConstants.downloadSessions. There it prepares the cache directory and either verifies the
 * cached file or enqueues an OkHttp call. The ApkDownloader callback for that call resumes the
 * suspended coroutine with the finished file. Results and errors reach the activity only while
 * activity.downloadToken still equals this task's token, so a superseded run leaves the shared UI
 * state alone.
 */
package app.download

import android.os.Handler
import android.os.Looper
import android.view.View
import installer.ReleaseInstaller
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.alvora.downloader.MainActivity
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * ตรวจ ดาวน์โหลด และยืนยัน APK บน IO thread
 */
class ApkVerifyTask(
    private val activity: MainActivity,
    private val token: Long,
    private val release: SlotInfo,
    private val views: CardViews,
    private val lastUiUpdate: AtomicLong
) {
    /**
     * Suspends until the APK is ready or has failed, and rethrows cancellation instead of showing
     * it as an error.
     */
    suspend fun run() {
        val statusView = views.statusView
        val progressBar = views.progressBar
        try {
            val file =
                withContext(Dispatchers.IO) {
                    val reporter =
                        ProgressReporter(
                            lastUiUpdate,
                            activity,
                            token,
                            release,
                            views,
                        )
                    AppConstants.downloadSessions.execute { handle ->
                        withContext(Dispatchers.IO) {
                            ReleaseValidator.validateRelease(release)
                            val ctx = activity.applicationContext
                            val apkDir = File(ctx.cacheDir, "apks")
                            if (!apkDir.isDirectory && !apkDir.mkdirs()) {
                                throw IOException("เตรียมพื้นที่ดาวน์โหลดไม่ได้")
                            }
                            // The name is the fingerprint prefix, the version code, a dash and the
                            // first 16 lowercased hash characters; for example, version 42 with a
                            // hash starting "ABCDEF0123456789…" gives prefix +
                            // "42-abcdef0123456789.apk".
                            val prefix = release.fingerprint()
                            val hashPart = release.sha256.take(16).lowercase()
                            val targetName = "$prefix${release.versionCode}-$hashPart.apk"
                            val target = File(apkDir, targetName)
                            // ลบไฟล์ APK หรือ .partial ที่เหลือจากรุ่นก่อนของแพ็กเกจเดียวกัน
                            apkDir
                                .listFiles()
                                ?.filter { old ->
                                    old.name.startsWith(prefix) &&
                                        old != target &&
                                        (old.extension == "apk" || old.extension == "partial")
                                }?.forEach { old -> old.delete() }
                            // A cached file is reused only if verify succeeds; the progress bar is
                            // then filled to the full size and no request is made.
                            if (target.isFile) {
                                try {
                                    ReleaseInstaller.verify(ctx, target, release)
                                    withContext(Dispatchers.Main.immediate) {
                                        reporter.invoke(release.sizeBytes, release.sizeBytes)
                                    }
                                    return@withContext target
                                } catch (_: IOException) {
                                    target.delete()
                                }
                            }
                            val space = apkDir.usableSpace
                            val size = release.sizeBytes
                            // The accepted size is 1 to 1073741824 bytes inclusive, which is
                            // exactly 1 GiB.
                            require(1L <= size && size < 1073741825L) {
                                "ขนาดไฟล์ APK ต้องมากกว่า 0 และไม่เกิน 1 GiB"
                            }
                            require(space >= 0L) {
                                "ตรวจสอบพื้นที่ว่างสำหรับดาวน์โหลดไม่ได้"
                            }
                            // Adds a 32 MiB margin on top of the APK size. The message rounds the
                            // requirement up to whole MiB, so a 10 MiB APK asks for 42 MiB.
                            val needed = size + 32L * 1024 * 1024
                            require(space >= needed) {
                                "พื้นที่ว่างไม่พอ ต้องมีอย่างน้อย ${(needed + 1024L * 1024 - 1) / (1024L * 1024)} MiB (รวมพื้นที่สำรอง 32 MiB) แต่เหลือ ${space / (1024L * 1024)} MiB"
                            }
                            // The temporary name starts with the same prefix and ends in .partial,
                            // so the cleanup above removes it on a later run if it is left behind.
                            val tmp = File.createTempFile(prefix, ".partial", apkDir)
                            val mainHandler = Handler(Looper.getMainLooper())
                            val client = HttpDefaults.client
                            val req =
                                Request
                                    .Builder()
                                    .url(ReleaseValidator.resolveDownloadUrl(release.downloadUrl))
                                    .header("Accept", "application/vnd.android.package-archive, application/octet-stream")
                                    .header(
                                        "Accept-Encoding",
                                        "identity",
                                    ).header("User-Agent", "AlvoRa-Downloader/2.1.0 Android")
                                    .build()
                            // A timeout of zero disables OkHttp's whole-call timeout, so a large
                            // download is not cut off by total duration.
                            val call = client.newCall(req).apply { timeout().timeout(0, TimeUnit.MILLISECONDS) }
                            val job = Job()
                            // Each session handle may carry only one job; a second assignment
                            // fails here.
                            check(handle.job == null)
                            handle.job = job
                            // Cancelling the coroutine cancels the HTTP call. ApkDownloader
                            // receives the continuation and is responsible for resuming it with
                            // the file or an error.
                            return@withContext suspendCancellableCoroutine<File> { cont ->
                                cont.invokeOnCancellation { call.cancel() }
                                val callback =
                                    ApkDownloader(
                                        tmp,
                                        cont,
                                        job,
                                        target,
                                        release,
                                        ctx,
                                        mainHandler,
                                        reporter,
                                    )
                                // If enqueue throws, the callback will never run, so the temporary
                                // file is removed and the job is completed here before rethrowing.
                                try {
                                    call.enqueue(callback)
                                } catch (e: Exception) {
                                    tmp.delete()
                                    job.complete()
                                    throw e
                                }
                            }
                        }
                    }
                }
            // The token comparison drops the result if a newer download has started since this
            // task began.
            if (activity.downloadToken == token) {
                activity.slotFiles[release.releaseId] = file
                statusView.text = "ตรวจสอบ APK แล้ว พร้อมติดตั้ง"
                statusView.setTextColor(ViewFactory.colorPrimary)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (activity.downloadToken == token) {
                // The message is cut to 240 characters, with a generic retry hint when the
                // exception has none.
                statusView.text = error.message?.take(240)
                    ?: "ดาวน์โหลดหรือตรวจสอบ APK ไม่สำเร็จ กดดาวน์โหลดเพื่อลองอีกครั้ง"
                statusView.setTextColor(ViewFactory.colorError)
            }
        } finally {
            // Clears the active-download state and refreshes the buttons after success or failure,
            // but only for the current token.
            if (activity.downloadToken == token) {
                activity.pendingJob = null
                activity.activeSlot = null
                progressBar.visibility = View.GONE
                activity.updateButtons()
            }
        }
    }
}
