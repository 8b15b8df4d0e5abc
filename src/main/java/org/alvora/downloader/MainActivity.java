/*
 * Builds and runs a single screen that lists downloadable releases as cards, each with download,
 * cancel and install buttons, and compares each release with what is installed on the device.
 * onCreate builds the fixed layout, and cards are built later by buildSlotCard, one per SlotInfo,
 * with their views kept in slotViews under the release id. slotInfos, slotFiles and slotViews
 * share that key, and updateButtons and updateSlot read all three to set button states and version
 * text. activeSlot and refreshJob act as busy flags, and the counters requestCount and
 * downloadToken are bumped in onStop so values captured before it no longer match.
 */
package org.alvora.downloader;

import kotlin.Pair;

import androidx.core.view.WindowCompat;


import kotlin.jvm.internal.Intrinsics;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

import androidx.activity.ComponentActivity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.lifecycle.LifecycleOwnerKt;

import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import app.download.CardButtonListener;
import app.download.CardViews;
import app.download.InsetsPaddingListener;
import app.download.MainButtonListener;
import app.download.RefreshCardsCoroutine;
import app.download.SlotInfo;
import app.download.ViewFactory;

public final class MainActivity extends ComponentActivity {
    /**
     * Card views keyed by release id, in insertion order, so iterating visits cards in the order
     * they were built.
     */
    public final LinkedHashMap<String, CardViews> slotViews = new LinkedHashMap<>();

    public final LinkedHashMap<String, SlotInfo> slotInfos = new LinkedHashMap<>();

    /**
     * Downloaded APK per release id; an entry counts as downloaded only while the file still
     * exists on disk.
     */
    public final LinkedHashMap<String, File> slotFiles = new LinkedHashMap<>();

    public TextView summaryView;

    public Button refreshButton;

    public LinearLayout slotContainer;

    public Job refreshJob;

    /**
     * Incremented once per startRefresh and again in onStop; the incremented value is what each
     * refresh coroutine receives as its token.
     */
    public long requestCount;

    /**
     * Only changed here in onStop, where it is incremented, so a value read before the stop no
     * longer equals it.
     */
    public long downloadToken;

    public Job pendingJob;

    /**
     * Release id of the download in progress, or null when idle; non-null blocks refresh, every
     * download button and the install buttons.
     */
    public String activeSlot;

    /**
     * Last download interrupted by onStop; carried across recreation through the saved-state key
     * cancelled_slot.
     */
    public String cancelledSlot;

    public boolean refreshed;

    /**
     * Recomputes every button from current state, so it must run after any change to activeSlot,
     * refreshJob, slotInfos or slotFiles.
     */
    public final void updateButtons() {
        View view = this.refreshButton;
        if (view != null) {
            // Refresh is allowed only when no download is active and no refresh job is still
            // running; a finished or cancelled job counts as idle.
            view.setEnabled(activeSlot == null && (this.refreshJob == null || !this.refreshJob.isActive()));
        }
        for (Map.Entry<String, CardViews> entry : slotViews.entrySet()) {
            String slotKey = entry.getKey();
            CardViews cardViews = entry.getValue();
            SlotInfo slotInfo = slotInfos.get(slotKey);
            boolean isCurrentSlotDownloading = Intrinsics.areEqual(this.activeSlot, slotKey);
            File file = slotFiles.get(slotKey);
            // isFile is false for a missing path or a directory, so a deleted APK hides the
            // install button on the next call.
            boolean hasDownloadedApk = file != null && file.isFile();

            Button downloadButton = cardViews.downloadButton;
            // Enabled only when idle, the release info is known and the device SDK is at least
            // minSdk; for example a release with minSdk 26 stays disabled on an API 24 device.
            downloadButton.setEnabled(
                    this.activeSlot == null
                            && (this.refreshJob == null || !this.refreshJob.isActive())
                            && slotInfo != null
                            && slotInfo.minSdk <= Build.VERSION.SDK_INT
            );
            // Dims disabled buttons to 55% opacity.
            downloadButton.setAlpha(downloadButton.isEnabled() ? 1.0f : 0.55f);

            // The label checks in-progress first, then an existing download, then the default
            // text.
            downloadButton.setText(
                    isCurrentSlotDownloading ? "กำลังดาวน์โหลด…"
                            : hasDownloadedApk ? "ดาวน์โหลดอีกครั้ง"
                            : "ดาวน์โหลด APK"
            );

            // Cancel button
            Button cancelButton = cardViews.cancelButton;
            cancelButton.setVisibility(isCurrentSlotDownloading ? View.VISIBLE : View.GONE);

            // Install button
            Button installButton = cardViews.installButton;
            // Install is offered only for a file that exists and is not currently being downloaded
            // again.
            installButton.setVisibility(hasDownloadedApk && !isCurrentSlotDownloading ? View.VISIBLE : View.GONE);
            installButton.setEnabled(this.activeSlot == null && (this.refreshJob == null || !this.refreshJob.isActive()));
        }
    }

    /**
     * Builds one card for a release and registers its views in slotViews under releaseId,
     * replacing any earlier card with the same id. The caller is responsible for adding the
     * returned layout to a container.
     */
    public static final LinearLayout buildSlotCard(MainActivity activity, SlotInfo slot) {
        String slotKey = slot.releaseId;

        // Card container
        LinearLayout cardLayout = ViewFactory.createColumn(activity);
        int padding = ViewFactory.dpToPx(activity, 18);
        cardLayout.setPadding(padding, padding, padding, padding);
        boolean featured = slot.featured;
        // Featured releases get a green fill with a primary-coloured border; the others are white
        // with the normal border.
        cardLayout.setBackground(ViewFactory.createRoundedBackground(activity,
                featured ? Color.rgb(231, 246, 235) : Color.WHITE,
                featured ? ViewFactory.colorPrimary : ViewFactory.colorBorder, 18));
        ViewFactory.addWithSpacing(cardLayout, ViewFactory.createTextView(activity, slot.displayName, 23.0F, true), 0, 0, 6);

        if (!StringsKt.isBlank(slot.description)) {
            TextView subtitleTextView = ViewFactory.createTextView(activity, slot.description, 16.0F, false);
            subtitleTextView.setTextColor(featured ? ViewFactory.colorPrimary : ViewFactory.colorSubtext);
            ViewFactory.addWithSpacing(cardLayout, subtitleTextView, 4, 0, 4);
        }

        // Placeholder text until version data is filled in from outside this method.
        TextView remoteVersionTextView = ViewFactory.createTextView(activity, "กำลังอ่านข้อมูลรุ่น…", 16.0F, false);

        TextView downloadedVersionTextView = ViewFactory.createTextView(activity, "", 16.0F, false);
        downloadedVersionTextView.setTextColor(ViewFactory.colorSubtext);

        TextView statusTextView = ViewFactory.createTextView(activity, "", 16.0F, false);
        statusTextView.setTextColor(ViewFactory.colorSubtext);

        // The horizontal style is needed for a determinate bar; a max of 100 means progress is set
        // as a percentage.
        ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgressTintList(ColorStateList.valueOf(ViewFactory.colorPrimary));
        progressBar.setVisibility(View.GONE);
        progressBar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        // Download button
        Button downloadButton = ViewFactory.createButton(activity, "ดาวน์โหลด APK", true);
        // Starts disabled so nothing can be tapped before updateButtons has checked minSdk and
        // refresh state.
        downloadButton.setEnabled(false);
        // The third argument picks the action for the shared listener type: 0 download, 1 cancel,
        // 2 install.
        downloadButton.setOnClickListener(new CardButtonListener(activity, slotKey, 0));

        // Cancel button
        Button cancelButton = ViewFactory.createButton(activity, "ยกเลิกดาวน์โหลด", false);
        cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(new CardButtonListener(activity, slotKey, 1));

        // Install button
        Button installButton = ViewFactory.createButton(activity, "ติดตั้ง APK ที่ดาวน์โหลดแล้ว", true);
        installButton.setVisibility(View.GONE);
        installButton.setOnClickListener(new CardButtonListener(activity, slotKey, 2));

        ViewFactory.addWithSpacing(cardLayout, remoteVersionTextView, 10, 0, 4);
        ViewFactory.addWithSpacing(cardLayout, downloadedVersionTextView, 6, 0, 4);

        // Warning when other slots share this package name
        int samePackageCount = 0;
        // The count includes this release itself if it is already in slotInfos, so a value above 1
        // then means at least one other release installs into the same package.
        for (SlotInfo otherSlot : activity.slotInfos.values()) {
            if (Intrinsics.areEqual(otherSlot.packageName, slot.packageName)) {
                samePackageCount++;
            }
        }
        if (samePackageCount > 1) {
            TextView warningTextView = ViewFactory.createTextView(activity, "รายการอื่นใช้แพ็กเกจเดียวกัน การติดตั้งจะอัปเดตหรือแทนที่รุ่นเดิม", 16.0F, false);
            warningTextView.setTextColor(ViewFactory.colorSubtext);
            ViewFactory.addWithSpacing(cardLayout, warningTextView, 8, 0, 4);
        }

        ViewFactory.addWithSpacing(cardLayout, statusTextView, 8, 0, 4);
        ViewFactory.addWithSpacing(cardLayout, progressBar, 8, 0, 4);
        ViewFactory.addWithSpacing(cardLayout, downloadButton, 12, 0, 4);
        ViewFactory.addWithSpacing(cardLayout, cancelButton, 8, 0, 4);
        ViewFactory.addWithSpacing(cardLayout, installButton, 8, 0, 4);

        // Store view references
        activity.slotViews.put(slotKey, new CardViews(remoteVersionTextView, downloadedVersionTextView, statusTextView, progressBar, downloadButton, cancelButton, installButton));

        return cardLayout;
    }

    public static final String formatMegabytes(MainActivity activity, long bytes) {
        // Negative sizes are clamped to zero and megabytes are decimal, so 2,500,000 bytes gives
        // "2.5 MB"; Locale.US keeps the dot as the decimal separator.
        return String.format(Locale.US, "%.1f MB", (bytes < 0L ? 0L : bytes) / 1000000.0);
    }

    /**
     * Returns the installed version name and long version code, or null when the package manager
     * reports the package as not found.
     */
    public final Pair<String, Long> getInstalledVersion(String packageName) {
        PackageInfo packageInfo;
        try {
            // From API 33 the flags overload taking PackageInfoFlags is used; older releases use
            // the int overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageInfo = getPackageManager().getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0));
            } else {
                packageInfo = getPackageManager().getPackageInfo(packageName, 0);
            }
        } catch (PackageManager.NameNotFoundException unused) {
            return null;
        }
        String versionName = packageInfo.versionName;
        if (versionName == null) {
            // A missing versionName is replaced by a fixed label so callers never get null text.
            versionName = "ไม่ระบุรุ่น";
        }
        // getLongVersionCode exists from API 28; older devices fall back to the int versionCode
        // widened to long.
        return new Pair<>(versionName, Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Long.valueOf(packageInfo.getLongVersionCode()) : Long.valueOf(packageInfo.versionCode));
    }

    public final void installApk(File file) {
        try {
            // The authority is the app's package name plus ".files" and must match a FileProvider
            // declared in the manifest, or getUriForFile throws.
            Uri uriForFile = FileProvider.getUriForFile(this, getPackageName() + ".files", file);
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(uriForFile, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The read grant flag together with the ClipData lets the installer open the content
            // URI.
            intent.setClipData(ClipData.newRawUri("APK", uriForFile));
            startActivity(intent);
        } catch (Exception unused) {
            showAlert("เปิดตัวติดตั้งไม่ได้", "ไม่สามารถเปิดไฟล์ APK ได้ กรุณาดาวน์โหลดใหม่แล้วลองอีกครั้ง");
        }
    }

    /**
     * Does nothing while a download is active. Otherwise it cancels any earlier refresh, bumps
     * requestCount, disables the refresh, download and install buttons, and launches the refresh
     * coroutine on the lifecycle scope with the new count.
     */
    public final void startRefresh() {
        if (activeSlot != null) {
            return;
        }
        Job previousJob = this.refreshJob;
        if (previousJob != null) {
            previousJob.cancel(null);
        }
        long token = this.requestCount + 1;
        this.requestCount = token;
        TextView textView = this.summaryView;
        if (textView != null) {
            textView.setText("กำลังอ่านรายการล่าสุด…");
            textView.setTextColor(ViewFactory.colorSubtext);
            Button button = this.refreshButton;
            if (button != null) {
                button.setEnabled(false);
                Iterator<CardViews> it = slotViews.values().iterator();
                while (it.hasNext()) {
                    CardViews cardViews = it.next();
                    cardViews.downloadButton.setEnabled(false);
                    cardViews.installButton.setEnabled(false);
                }
                // The job runs on the activity's lifecycle scope, so it is cancelled when the
                // activity is destroyed.
                this.refreshJob = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, cont) -> RefreshCardsCoroutine.refreshCardsCoroutine(this, token, cont));
                return;
            }
            // Reached only when startRefresh runs before onCreate has set the views; it throws
            // instead of continuing.
            Intrinsics.throwUninitializedPropertyAccessException("refresh");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("summary");
        throw null;
    }

    public final void showAlert(String title, String message) {
        // Skips the dialog once the activity is finishing or destroyed, since showing it then
        // would fail.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("ตกลง", null).show();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Restores the interrupted download id saved by onSaveInstanceState.
        this.cancelledSlot = bundle != null ? bundle.getString("cancelled_slot") : null;
        Window window = getWindow();
        // Draws edge to edge: API 30 and up use WindowCompat, older versions use the legacy layout
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.setDecorFitsSystemWindows(window, false);
        } else {
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        getWindow().setStatusBarColor(ViewFactory.colorBackground);
        // Below API 27 the navigation bar uses the primary colour instead of the background
        // colour.
        getWindow().setNavigationBarColor(Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1 ? ViewFactory.colorPrimary : ViewFactory.colorBackground);
        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(window, window.getDecorView());

        insetsController.setAppearanceLightStatusBars(true);
        insetsController.setAppearanceLightNavigationBars(true);

        LinearLayout rootLayout = ViewFactory.createColumn(this);
        rootLayout.setBackgroundColor(ViewFactory.colorBackground);
        // Window insets are handled by InsetsPaddingListener, which is attached to the root
        // layout.
        rootLayout.setOnApplyWindowInsetsListener(new InsetsPaddingListener(this));

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);

        LinearLayout contentLayout = ViewFactory.createColumn(this);
        contentLayout.setPadding(0, ViewFactory.dpToPx(this, 22), 0, ViewFactory.dpToPx(this, 22));

        ViewFactory.addWithSpacing(contentLayout, ViewFactory.createTextView(this, "AlvoRa\nDownloader", 30.0F, true), 0, 0, 6);

        TextView descriptionTextView = ViewFactory.createTextView(this, "ดาวน์โหลดและติดตั้งแอปจากเว็บไซต์ AlvoRa", 16.0F, false);
        descriptionTextView.setTextColor(ViewFactory.colorSubtext);
        ViewFactory.addWithSpacing(contentLayout, descriptionTextView, 8, 0, 4);

        TextView summaryTextView = ViewFactory.createTextView(this, "กำลังอ่านรายการล่าสุด…", 16.0F, false);
        // A polite live region makes screen readers announce changes to the refresh summary.
        summaryTextView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        this.summaryView = summaryTextView;
        ViewFactory.addWithSpacing(contentLayout, summaryTextView, 18, 0, 4);

        Button refreshButton = ViewFactory.createButton(this, "รีเฟรชรายการ", false);
        this.refreshButton = refreshButton;
        refreshButton.setOnClickListener(new MainButtonListener(this, 0));
        ViewFactory.addWithMargins(contentLayout, this.refreshButton, 10, 18);

        // Starts empty; release cards are added to this container later.
        LinearLayout slotContainer = ViewFactory.createColumn(this);
        this.slotContainer = slotContainer;
        contentLayout.addView(this.slotContainer);

        Button openWebsiteButton = ViewFactory.createButton(this, "เปิดเว็บไซต์ดาวน์โหลด", false);
        openWebsiteButton.setOnClickListener(new MainButtonListener(this, 1));
        ViewFactory.addWithSpacing(contentLayout, openWebsiteButton, 2, 0, 4);

        TextView unknownSourceHintTextView = ViewFactory.createTextView(this, "การติดตั้งจะเริ่มเมื่อคุณกดปุ่มติดตั้งและยืนยันในหน้าจอ Android เท่านั้น", 16.0F, false);
        unknownSourceHintTextView.setTextColor(ViewFactory.colorSubtext);
        ViewFactory.addWithSpacing(contentLayout, unknownSourceHintTextView, 12, 0, 4);

        scrollView.addView(contentLayout);
        rootLayout.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        setContentView(rootLayout);
        // Asks for insets to be dispatched again now that the layout is attached, so the root
        // listener runs.
        rootLayout.requestApplyInsets();
    }

    @Override
    public final void onDestroy() {
        // Clearing the maps releases the card views and files held for this activity instance.
        slotViews.clear();
        slotInfos.clear();
        slotFiles.clear();
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        Intrinsics.checkNotNullParameter(bundle, "outState");
        // Saves the active download if there is one, otherwise the last cancelled one, so either
        // survives recreation.
        String downloadingSlot = this.activeSlot;
        if (downloadingSlot == null) {
            downloadingSlot = this.cancelledSlot;
        }
        if (downloadingSlot != null) {
            bundle.putString("cancelled_slot", downloadingSlot);
        }
        super.onSaveInstanceState(bundle);
    }

    /**
     * Reapplies installed-version text and button states each time the screen becomes visible,
     * because installs or deleted files may have changed while it was hidden. A refresh starts
     * only while refreshed is false.
     */
    @Override
    public final void onStart() {
        super.onStart();
        Iterator<SlotInfo> it = slotInfos.values().iterator();
        while (it.hasNext()) {
            updateSlot(it.next());
        }
        updateButtons();
        if (!this.refreshed) {
            startRefresh();
        }
    }

    @Override
    public final void onStop() {
        // Bumping both counters means values captured by running work before the stop no longer
        // equal the current ones.
        this.downloadToken++;
        this.requestCount++;
        Job runningRefresh = this.refreshJob;
        if (runningRefresh != null) {
            runningRefresh.cancel(null);
        }
        this.refreshJob = null;

        String slotKey = activeSlot;
        Job job = pendingJob;
        if (job != null) {
            job.cancel(null);
        }
        pendingJob = null;
        // Clearing activeSlot before updateButtons re-enables refresh and the download buttons.
        activeSlot = null;
        if (slotKey != null) {
            this.cancelledSlot = slotKey;
            CardViews cardViews = slotViews.get(slotKey);
            if (cardViews != null) {
                cardViews.progressBar.setVisibility(View.GONE);
                // Hides the progress bar and shows a cancelled message on the interrupted card.
                cardViews.statusView.setText("ยกเลิกการดาวน์โหลดเมื่อออกจากแอป กดดาวน์โหลดเพื่อลองอีกครั้ง");
                cardViews.statusView.setTextColor(ViewFactory.colorSubtext);
            }
        }
        updateButtons();
        super.onStop();
    }

    /**
     * Fills the installed-version line of a card by comparing the device's version code with the
     * release's versionCode; cards not yet built are skipped.
     */
    public final void updateSlot(SlotInfo slot) {
        String slotKey = slot.releaseId;
        CardViews cardViews = this.slotViews.get(slotKey);
        if (cardViews == null) return;

        Pair<String, Long> installedInfo = getInstalledVersion(slot.packageName);
        long remoteVersionCode = slot.versionCode;

        String installedVersionText;
        if (installedInfo == null) {
            installedVersionText = "ไม่พบข้อมูลการติดตั้ง อาจยังไม่ติดตั้งหรือ Android ไม่เปิดเผยข้อมูล";
        } else {
            String statusText;
            long installedVersionCode = installedInfo.getSecond();
            // For example installed 12 against remote 10 takes the first branch, equal codes take
            // the second, and 9 against 10 takes the last.
            if (installedVersionCode > remoteVersionCode) {
                statusText = "รุ่นบนเครื่องใหม่กว่า";
            } else if (installedVersionCode == remoteVersionCode) {
                statusText = "ติดตั้งรุ่นนี้อยู่แล้ว";
            } else {
                statusText = "มีรุ่นใหม่ให้ติดตั้ง";
            }
            installedVersionText = "ติดตั้งแล้ว: " + installedInfo.getFirst() + "\n" + statusText;
        }

        TextView installedVersionTextView = cardViews.installedView;
        installedVersionTextView.setText(installedVersionText);

        int textColor;
        // Only a device version newer than the release is shown in the warning colour; a missing
        // install or an older version uses the normal subtext colour.
        if (installedInfo != null && installedInfo.getSecond() > remoteVersionCode) {
            textColor = ViewFactory.colorWarning;
        } else {
            textColor = ViewFactory.colorSubtext;
        }
        installedVersionTextView.setTextColor(textColor);
    }
}
