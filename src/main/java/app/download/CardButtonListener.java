/*
 * Handles taps on one release card's buttons. The action code fixed at construction decides
 * whether a tap starts a download, cancels the one running for this slot, or installs the
 * downloaded APK. All three paths read and write state shared on MainActivity: activeSlot marks
 * the single slot downloading, downloadToken numbers download attempts, pendingJob holds the
 * running coroutine, cancelledSlot remembers the last cancelled slot, and slotFiles maps slots to
 * downloaded files. Each path that changes this state calls updateButtons afterward so the buttons
 * follow it.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;

import android.app.AlertDialog;
import android.os.Build;
import android.view.View;

import androidx.lifecycle.LifecycleOwnerKt;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Pair;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

import org.alvora.downloader.MainActivity;

/**
 * Per-card handler. slotKey selects the slot in the activity's maps, and action picks download,
 * cancel or install.
 */
public final class CardButtonListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    /**
     * Key looked up in slotInfos. Cancel compares it with activeSlot, and install uses it to find
     * the file in slotFiles.
     */
    public final String slotKey;

    public CardButtonListener(MainActivity mainActivity, String slotKey, int action) {
        this.action = action;
        this.activity = mainActivity;
        this.slotKey = slotKey;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // 0 starts a download, 1 cancels it, anything else installs the downloaded APK
        switch (this.action) {
            case 0: {
                MainActivity mainActivity = this.activity;
                SlotInfo slotInfo = mainActivity.slotInfos.get(this.slotKey);
                // Only one download runs at a time: any non-null activeSlot, even one for another
                // card, makes the tap a no-op, as does a key with no SlotInfo.
                if (slotInfo == null || mainActivity.activeSlot != null) {
                    return;
                }
                Job refreshJob = mainActivity.refreshJob;
                // A tap is also ignored while a refresh job exists and is active.
                if (refreshJob == null || !refreshJob.isActive()) {
                    // A release whose minSdk is above the running version is silently ignored; for
                    // example, minSdk 24 on an SDK 23 device does nothing.
                    if (slotInfo.minSdk <= Build.VERSION.SDK_INT) {
                        // From here the release's releaseId, not this listener's slotKey, is the
                        // key for slotViews, activeSlot, cancelledSlot and slotFiles.
                        String slotKey = slotInfo.releaseId;
                        CardViews cardViews = mainActivity.slotViews.get(slotKey);
                        if (cardViews != null) {
                            // Each download gets a new token. Cancel bumps downloadToken too, so the
                            // token handed to the task no longer matches after a cancel.
                            long token = mainActivity.downloadToken + 1;
                            mainActivity.downloadToken = token;
                            // Starts at 0, so a reporter comparing elapsedRealtime against it can
                            // post its first update right away.
                            AtomicLong lastUiUpdate = new AtomicLong(0L);
                            mainActivity.activeSlot = slotKey;
                            // Starting again clears the cancelled marker, but only when this same
                            // slot was the one cancelled.
                            if (Intrinsics.areEqual(mainActivity.cancelledSlot, slotKey)) {
                                mainActivity.cancelledSlot = null;
                            }
                            // Any file from an earlier attempt is dropped, so the install path
                            // finds nothing for this slot until the new attempt stores a file.
                            mainActivity.slotFiles.remove(slotKey);
                            // The bar stays indeterminate, with a connecting status text, until
                            // progress is reported.
                            cardViews.progressBar.setVisibility(View.VISIBLE);
                            cardViews.progressBar.setIndeterminate(true);
                            cardViews.statusView.setText("กำลังเชื่อมต่อ…");
                            cardViews.statusView.setTextColor(ViewFactory.colorSubtext);
                            mainActivity.updateButtons();
                            // The Job is stored in pendingJob so the cancel path can stop it.
                            // Launching in the activity's lifecycle scope ties the coroutine to
                            // the activity's lifecycle.
                            mainActivity.pendingJob = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, cont) -> new ApkVerifyTask(mainActivity, token, slotInfo, cardViews, lastUiUpdate).run(cont));
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            case 1: {
                MainActivity mainActivity = this.activity;
                String cancelKey = this.slotKey;
                // Cancel acts only on the card that is currently downloading; a tap on any other
                // card's cancel button does nothing.
                if (Intrinsics.areEqual(mainActivity.activeSlot, cancelKey)) {
                    // The token is incremented before the job is cancelled, so whatever the job
                    // still does afterwards carries an outdated token.
                    mainActivity.downloadToken++;
                    Job pendingJob = mainActivity.pendingJob;
                    if (pendingJob != null) {
                        pendingJob.cancel(null);
                    }
                    mainActivity.pendingJob = null;
                    mainActivity.activeSlot = null;
                    // Recorded as the cancelled slot; starting a download for this slot again
                    // clears it.
                    mainActivity.cancelledSlot = cancelKey;
                    CardViews cardViews = mainActivity.slotViews.get(cancelKey);
                    if (cardViews != null) {
                        cardViews.progressBar.setVisibility(View.GONE);
                        cardViews.statusView.setText("ยกเลิกแล้ว กดดาวน์โหลดเพื่อลองอีกครั้ง");
                        cardViews.statusView.setTextColor(ViewFactory.colorSubtext);
                    }
                    mainActivity.updateButtons();
                    return;
                }
                return;
            }
            default: {
                MainActivity mainActivity = this.activity;
                // Install is refused while any download or the refresh job is active.
                if (mainActivity.activeSlot == null) {
                    Job refreshJob = mainActivity.refreshJob;
                    if (refreshJob == null || !refreshJob.isActive()) {
                        String installKey = this.slotKey;
                        File file = mainActivity.slotFiles.get(installKey);
                        // If no file is recorded, or the path is no longer a regular file, control
                        // falls through to the not-found alert below.
                        if (file != null) {
                            if (!file.isFile()) {
                                file = null;
                            }
                            if (file != null) {
                                // Without install permission, a dialog offers to open this app's
                                // unknown-sources settings and the install stops; the user must
                                // tap install again afterward.
                                if (!mainActivity.getPackageManager().canRequestPackageInstalls()) {
                                    new AlertDialog.Builder(mainActivity).setTitle("อนุญาตให้ติดตั้งจากแอปนี้").setMessage("เปิดสิทธิ์ให้ AlvoRa Downloader ในการตั้งค่า Android จากนั้นกลับมากดปุ่มติดตั้งอีกครั้ง").setNegativeButton("ไว้ก่อน", null).setPositiveButton("เปิดการตั้งค่า", new UnknownSourcesListener(mainActivity)).show();
                                    return;
                                }
                                SlotInfo slotInfo = mainActivity.slotInfos.get(installKey);
                                Pair<String, Long> installedVersion = slotInfo != null ? mainActivity.getInstalledVersion(slotInfo.packageName) : null;
                                // Downgrade check. An installed code of 120 against a release
                                // versionCode of 110 shows a warning whose confirm button still
                                // calls installApk. An equal or lower installed code, or none,
                                // goes straight to installApk.
                                if (slotInfo != null && installedVersion != null && installedVersion.getSecond() > slotInfo.versionCode) {
                                    new AlertDialog.Builder(mainActivity).setTitle("รุ่นบนเครื่องใหม่กว่า APK นี้").setMessage("บนเครื่อง: " + installedVersion.getFirst() + " (" + installedVersion.getSecond() + ")\nAPK นี้: " + slotInfo.versionName + " (" + slotInfo.versionCode + ")\n\nAndroid อาจไม่อนุญาตให้ติดตั้งรุ่นเก่าทับรุ่นใหม่ หากต้องการดำเนินการต่อ คุณสามารถเปิดตัวติดตั้งเพื่อตรวจสอบได้ แอปนี้จะไม่ถอนแอปเดิมให้").setNegativeButton("กลับ", null).setPositiveButton("เปิดตัวติดตั้ง", new InstallConfirmListener(mainActivity, file)).show();
                                    return;
                                }
                                mainActivity.installApk(file);
                                return;
                            }
                        }
                        // The stale entry is removed and the buttons refreshed before the alert,
                        // so the card no longer acts as if a file exists.
                        mainActivity.slotFiles.remove(installKey);
                        mainActivity.updateButtons();
                        mainActivity.showAlert("ไม่พบไฟล์ APK", "ไฟล์อาจถูกระบบล้างแล้ว กรุณาดาวน์โหลดอีกครั้ง");
                        return;
                    }
                    return;
                }
                return;
            }
        }
    }
}
