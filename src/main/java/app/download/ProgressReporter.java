/*
 * Download progress callback that receives bytes downloaded and total bytes. It forwards them to
 * the UI thread as a DownloadProgressUpdater carrying the download token, release and card views.
 * Its AtomicLong timestamp, supplied by the creator, limits how often updates are posted.
 */
package app.download;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicLong;

import org.alvora.downloader.MainActivity;

public final class ProgressReporter implements Function2<Object, Object, Object> {
    public final SlotInfo release;
    public final CardViews views;
    public final MainActivity activity;
    public final long token;
    public final AtomicLong lastUiUpdate;

    public ProgressReporter(AtomicLong lastUiUpdate, MainActivity activity, long token, SlotInfo release, CardViews views) {
        this.lastUiUpdate = lastUiUpdate;
        this.activity = activity;
        this.token = token;
        this.release = release;
        this.views = views;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Both arguments must be boxed Longs; anything else throws ClassCastException.
        long downloaded = (Long) obj;
        long total = (Long) obj2;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        long lastUpdate = this.lastUiUpdate.get();
        // Post at most one UI update every 120 ms, but always report completion
        if (total <= 0 || downloaded < total) {
            if (elapsedRealtime - lastUpdate < 120) {
                return Unit.INSTANCE;
            }
        }
        // Stored before posting, so any call in the next 120 ms that is not a completion is
        // skipped.
        this.lastUiUpdate.set(elapsedRealtime);
        this.activity.runOnUiThread(new DownloadProgressUpdater(this.activity, this.token, this.release, this.views, total, downloaded));
        return Unit.INSTANCE;
    }
}
