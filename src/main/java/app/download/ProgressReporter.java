package app.download;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicLong;

import org.alvora.downloader.MainActivity;

/**
 * Receives downloaded and total counts and forwards them to the UI thread, throttled.
 */
public final class ProgressReporter implements Function2<Object, Object, Object> {
    public final SlotInfo $apk;
    public final CardViews $card;
    public final MainActivity $this_verifyAndDownloadApk;
    public final long $token;
    public final AtomicLong $lastUiUpdate;

    public ProgressReporter(AtomicLong lastUiUpdate, MainActivity mainActivity, long token, SlotInfo slotInfo, CardViews cardViews) {
        this.$lastUiUpdate = lastUiUpdate;
        this.$this_verifyAndDownloadApk = mainActivity;
        this.$token = token;
        this.$apk = slotInfo;
        this.$card = cardViews;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        long downloaded = (Long) obj;
        long total = (Long) obj2;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        long lastUpdate = this.$lastUiUpdate.get();
        // Post at most one UI update every 120 ms, but always report completion
        if (total <= 0 || downloaded < total) {
            if (elapsedRealtime - lastUpdate < 120) {
                return Unit.INSTANCE;
            }
        }
        // For example, callbacks at t, t+50 and t+130 ms post only at t and t+130.
        this.$lastUiUpdate.set(elapsedRealtime);
        this.$this_verifyAndDownloadApk.runOnUiThread(new DownloadProgressUpdater(this.$this_verifyAndDownloadApk, this.$token, this.$apk, this.$card, total, downloaded));
        return Unit.INSTANCE;
    }
}
