package app.download;

import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import org.alvora.downloader.MainActivity;

/** Shows download progress while the request is still the current one and the activity is at least started. */
public final class DownloadProgressUpdater implements Runnable {
    public final MainActivity activity;
    public final long token;
    public final SlotInfo release;
    public final CardViews views;
    public final long totalBytes;
    public final long downloadedBytes;

    public DownloadProgressUpdater(MainActivity activity, long token, SlotInfo release, CardViews views, long totalBytes, long downloadedBytes) {
        this.activity = activity;
        this.token = token;
        this.release = release;
        this.views = views;
        this.totalBytes = totalBytes;
        this.downloadedBytes = downloadedBytes;
    }

    @Override
    public final void run() {
        // Stale updates are dropped: a changed download token, a different active release, or an
        // activity below STARTED all leave the views untouched.
        if (activity.downloadToken != token || !Intrinsics.areEqual(activity.activeSlot, release.releaseId) || activity.getLifecycle().getCurrentState().compareTo(Lifecycle.State.STARTED) < 0) {
            return;
        }
        ProgressBar progressBar = views.progressBar;
        // A total of zero or less means the size is unknown, so the bar spins and no percentage is
        // computed.
        progressBar.setIndeterminate(totalBytes <= 0);
        if (totalBytes > 0) {
            // Example: 30 of 120 bytes gives 25.
            progressBar.setProgress(RangesKt.coerceAtMost((int) ((((double) downloadedBytes) / ((double) totalBytes)) * 100), 100));
        }
        String progress = totalBytes > 0 ? "ดาวน์โหลด " + MainActivity.formatMegabytes(activity, downloadedBytes) + " / " + MainActivity.formatMegabytes(activity, totalBytes) : "ดาวน์โหลด " + MainActivity.formatMegabytes(activity, downloadedBytes);
        TextView statusView = views.statusView;
        statusView.setText(progress);
        // Once the byte count reaches the total, the progress text is replaced by the verification
        // notice.
        if (totalBytes > 0 && downloadedBytes >= totalBytes) {
            statusView.setText("ดาวน์โหลดครบแล้ว กำลังตรวจสอบ APK…");
        }
    }
}
