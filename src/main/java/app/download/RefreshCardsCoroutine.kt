/*
 * Refreshes the slot cards shown by MainActivity. It fetches a catalog on the IO dispatcher, then
 * on the caller's context reconciles downloaded files, slot data and card views with it. Each
 * state or UI change is skipped once activity.requestCount no longer equals the token, so the
 * newest refresh wins. Files are pruned before slotInfos is replaced, because the check needs the
 * old entries. Failures show a message, cancellation propagates, and refreshJob is cleared only
 * for the current request.
 */
@file:JvmName("RefreshCardsCoroutine")

package app.download

import android.os.Build
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.alvora.downloader.MainActivity

/**
 * Coroutine for refreshing slot cards from the catalog.
 * UI changes are applied only while [requestToken] still matches the activity's current request.
 *
 * @param activity The calling MainActivity instance.
 * @param requestToken The request count to match against.
 */
suspend fun refreshCardsCoroutine(
    activity: MainActivity,
    requestToken: Long
) {
    try {
        // ReleaseCheckStarter(activity).start() runs on the IO dispatcher; everything after it
        // resumes on the caller's dispatcher.
        val catalog: Catalog = withContext(Dispatchers.IO) { ReleaseCheckStarter(activity).start() }

        // A newer refresh has started, so this one leaves all state untouched; the finally block
        // also skips clearing refreshJob because the token is stale.
        if (requestToken != activity.requestCount) return

        // Keyed by releaseId; if two releases share an id, the later one wins.
        val latestCatalog = catalog.releases.associateBy { it.releaseId }

        // Drop downloaded files whose release is gone from the catalog or has changed
        for (key in activity.slotFiles.keys.toList()) {
            // A file with no known previous release is always deleted; latest may be null when the
            // release left the catalog, and sameContentAs then decides.
            val previous = activity.slotInfos[key]
            val latest = latestCatalog[key]
            if (previous == null || !previous.sameContentAs(latest)) {
                activity.slotFiles.remove(key)?.delete()
            }
        }

        activity.slotInfos.clear()
        catalog.releases.forEach { release ->
            activity.slotInfos[release.releaseId] = release
        }
        activity.refreshed = true

        // slotViews is emptied here, so the loop below only sees entries added while the cards are
        // rebuilt.
        activity.slotViews.clear()
        val container = activity.slotContainer
        container.removeAllViews()
        catalog.releases.forEach { slot ->
            ViewFactory.addWithMargins(container, MainActivity.buildSlotCard(activity, slot), 0, 14)
        }

        for ((key, views) in activity.slotViews) {
            val slot = activity.slotInfos[key]
            // slotInfos was just rebuilt from the catalog, so this case arises only for a view
            // keyed outside it.
            if (slot == null) {
                views.detailsView.text = "ยังไม่มีรายการจากเซิร์ฟเวอร์"
                views.installedView.text = ""
                views.statusView.text = "กดรีเฟรชเพื่อตรวจรายการอีกครั้ง"
                continue
            }

            val slotVersion = slot.versionName
            views.detailsView.text = "รุ่น ${slotVersion}\nขนาด ${MainActivity.formatMegabytes(activity, slot.sizeBytes)}"
            val slotMinApi = slot.minSdk
            val currentApi = Build.VERSION.SDK_INT
            // For example, minSdk 26 on an API 24 device shows the requirement warning instead of
            // any download status.
            if (slotMinApi > currentApi) {
                views.statusView.text = "ต้องใช้ Android API ${slotMinApi} ขึ้นไป เครื่องนี้ใช้ API ${currentApi}"
                views.statusView.setTextColor(ViewFactory.colorWarning)
            } else {
                val apk = activity.slotFiles[key]
                if (apk != null && apk.isFile) {
                    views.statusView.text = "ตรวจสอบ APK แล้ว พร้อมติดตั้ง"
                    views.statusView.setTextColor(ViewFactory.colorPrimary)
                } else {
                    views.statusView.text = if (activity.cancelledSlot == key) {
                        "การดาวน์โหลดถูกยกเลิกเมื่อออกจากหน้าจอ กดดาวน์โหลดเพื่อลองอีกครั้ง"
                    } else {
                        "พร้อมดาวน์โหลด"
                    }
                    views.statusView.setTextColor(ViewFactory.colorSubtext)
                }
            }
            activity.updateSlot(slot)
        }

        activity.summaryView.text = if (catalog.releases.isEmpty()) {
            "รุ่น 2.1.0 • ยังไม่มีแอปพร้อมดาวน์โหลด"
        } else {
            "รุ่น 2.1.0 • พร้อมดาวน์โหลด ${catalog.releases.size} รายการ"
        }
    } catch (cancel: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a load failure by the catch
        // below.
        throw cancel
    } catch (error: Exception) {
        if (requestToken == activity.requestCount) {
            // The error message is cut to 240 characters; the fixed text is used only when the
            // message is null.
            activity.summaryView.text = error.message?.take(240) ?: "โหลดรายการไม่สำเร็จ ตรวจอินเทอร์เน็ตแล้วกดรีเฟรชเพื่อลองอีกครั้ง"
            activity.summaryView.setTextColor(ViewFactory.colorError)
            // Placeholder details are shown only if no refresh has ever succeeded; otherwise the
            // earlier details stay.
            if (!activity.refreshed) {
                activity.slotViews.values.forEach { it.detailsView.text = "ยังอ่านรายการไม่ได้" }
            }
        }
    } finally {
        if (requestToken == activity.requestCount) {
            activity.refreshJob = null
            activity.updateButtons()
        }
    }
}
