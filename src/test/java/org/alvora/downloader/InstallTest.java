/*
 * Install-flow tests on a downloaded APK. downloaded() builds, serves and downloads one release.
 * installPackage fakes installed apps in the shadow package manager. dialog, confirm and
 * assertInstallerIntent check what the activity showed or started. Tests cover the installer,
 * permission and newer-version dialogs, a vanished file, installed-version card lines that refresh
 * on restart, the website button, and a download stopped by leaving the app.
 */
package org.alvora.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.download.CardViews;
import app.download.ViewFactory;

import java.io.File;
import java.net.InetAddress;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    /**
     * Only some tests start a stub; Harness.stop accepts the null the others leave.
     */
    private Process stub;

    @After
    public void stopStub() throws Exception {
        Harness.stop(stub);
    }

    /** Launches against the stub serving one APK, alpha, and downloads it. */
    private MainActivity downloaded() throws Exception {
        File served = Harness.tempDir("served");
        Harness.apk(served, "alpha", "org.example.alpha", 3, "0.3", "release", 1000);
        stub = Harness.startStub(served, 0);
        MainActivity activity = Harness.launch().get();
        activity.slotViews.get("alpha").downloadButton.performClick();
        Harness.waitUntil(() -> activity.activeSlot == null);
        assertTrue(activity.slotFiles.get("alpha").isFile());
        return activity;
    }

    /**
     * The version name is "v" plus the code, so code 3 shows as v3 in the card text checked below.
     */
    private static void installPackage(MainActivity activity, String packageName, long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "v" + versionCode;
        info.setLongVersionCode(versionCode);
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private static AlertDialog dialog(String title) {
        // Takes the most recent dialog, so each call checks the dialog the last click opened.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    /**
     * Waits until the dialog is dismissed, so the activity started by the positive button has
     * already been recorded.
     */
    private static void confirm(AlertDialog dialog) throws InterruptedException {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.waitUntil(() -> !dialog.isShowing());
    }

    /**
     * The intent must view the APK MIME type, reach the cached file through the app's FileProvider
     * path, repeat that URI in the clip data and grant read access, since the installer reads the
     * file through the provider.
     */
    private static void assertInstallerIntent(MainActivity activity) {
        File file = activity.slotFiles.get("alpha");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content://org.alvora.downloader.files/apks/" + file.getName(), intent.getData().toString());
        assertEquals(intent.getData(), intent.getClipData().getItemAt(0).getUri());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installOpensThePackageInstallerWithTheDownloadedFile() throws Exception {
        MainActivity activity = downloaded();
        // With install permission already granted, the click goes straight to the installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        activity.slotViews.get("alpha").installButton.performClick();
        assertInstallerIntent(activity);
    }

    @Test
    public void installAsksForPermissionWarnsOfANewerVersionAndNoticesAMissingFile() throws Exception {
        MainActivity activity = downloaded();
        CardViews views = activity.slotViews.get("alpha");
        // Without permission, confirming the dialog opens the unknown-sources settings screen for
        // this package.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        views.installButton.performClick();
        confirm(dialog("อนุญาตให้ติดตั้งจากแอปนี้"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:org.alvora.downloader", settings.getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // The installed 9 is newer than the listed 3, so the click first shows a warning and
        // starts nothing until the warning is confirmed.
        installPackage(activity, "org.example.alpha", 9);
        views.installButton.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        confirm(dialog("รุ่นบนเครื่องใหม่กว่า APK นี้"));
        assertInstallerIntent(activity);

        // Once the file is deleted outside the app, install shows a not-found dialog, hides the
        // button and forgets the file.
        activity.slotFiles.get("alpha").delete();
        views.installButton.performClick();
        dialog("ไม่พบไฟล์ APK");
        assertEquals(View.GONE, views.installButton.getVisibility());
        assertFalse(activity.slotFiles.containsKey("alpha"));
    }

    @Test
    public void cardsTellTheInstalledVersionAndReadItAgainOnStart() throws Exception {
        // The list comes from a MockWebServer that answers once, with four entries from
        // RefreshTest.entry indexed by position.
        MockWebServer server = new MockWebServer();
        JSONArray apps = new JSONArray();
        for (String id : new String[] {"none", "same", "newer", "older"}) {
            apps.put(RefreshTest.entry(id, apps.length()));
        }
        server.enqueue(new MockResponse().setBody(new JSONObject().put("apps", apps).toString()));
        server.start(InetAddress.getByName("127.0.0.1"), 80);
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
            // The packages are installed before setup, so the first render already reads them:
            // same, newer and older get 3, 4 and 2.
            installPackage(controller.get(), "org.example.same", 3);
            installPackage(controller.get(), "org.example.newer", 4);
            installPackage(controller.get(), "org.example.older", 2);
            controller.setup();
            MainActivity activity = controller.get();
            Harness.waitUntil(() -> Harness.refreshed(activity));
            TextView none = activity.slotViews.get("none").installedView;
            TextView newer = activity.slotViews.get("newer").installedView;
            assertEquals("ไม่พบข้อมูลการติดตั้ง อาจยังไม่ติดตั้งหรือ Android ไม่เปิดเผยข้อมูล", none.getText().toString());
            assertEquals("ติดตั้งแล้ว: v3\nติดตั้งรุ่นนี้อยู่แล้ว", activity.slotViews.get("same").installedView.getText().toString());
            assertEquals("ติดตั้งแล้ว: v4\nรุ่นบนเครื่องใหม่กว่า", newer.getText().toString());
            assertEquals(ViewFactory.colorWarning, newer.getCurrentTextColor());
            assertEquals("ติดตั้งแล้ว: v2\nมีรุ่นใหม่ให้ติดตั้ง", activity.slotViews.get("older").installedView.getText().toString());
            assertEquals(ViewFactory.colorSubtext, activity.slotViews.get("older").installedView.getCurrentTextColor());

            // Stop, change the installed packages, start again: the cards are read afresh on
            // start, newer returns to the subtext color, and the single request shows the list was
            // not fetched again.
            controller.pause().stop();
            installPackage(activity, "org.example.none", 1);
            shadowOf(activity.getPackageManager()).removePackage("org.example.newer");
            controller.start();
            assertEquals("ติดตั้งแล้ว: v1\nมีรุ่นใหม่ให้ติดตั้ง", none.getText().toString());
            assertEquals(ViewFactory.colorSubtext, newer.getCurrentTextColor());
            assertEquals(1, server.getRequestCount());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void websiteButtonOpensTheDownloadSiteOrSaysItCannot() throws Exception {
        MainActivity activity = Harness.launch().get();
        View website = findButton(activity, "เปิดเว็บไซต์ดาวน์โหลด");
        website.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1/downloads/alvora/", intent.getDataString());

        // checkActivities(true) makes startActivity throw when no activity resolves the intent,
        // and the activity must answer with an error dialog.
        shadowOf(activity.getApplication()).checkActivities(true);
        website.performClick();
        dialog("เปิดเว็บไซต์ไม่ได้");
    }

    /**
     * FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case; the first
     * match is taken, and no match throws.
     */
    private static View findButton(MainActivity activity, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    @Test
    public void aDownloadStoppedByLeavingTheAppIsToldAfterRecreation() throws Exception {
        File served = Harness.tempDir("served");
        Harness.apk(served, "alpha", "org.example.alpha", 3, "0.3", "release", 1500000);
        stub = Harness.startStub(served, 0.1);
        ActivityController<MainActivity> controller = Harness.launch();
        MainActivity activity = controller.get();
        CardViews views = activity.slotViews.get("alpha");
        views.downloadButton.performClick();
        Harness.waitUntil(() -> views.statusView.getText().toString().startsWith("ดาวน์โหลด "));

        // Leaving the app during the transfer cancels it with its own status. The state is saved
        // before destroy so the recreated activity can report it.
        controller.pause().stop();
        assertEquals("ยกเลิกการดาวน์โหลดเมื่อออกจากแอป กดดาวน์โหลดเพื่อลองอีกครั้ง", views.statusView.getText().toString());
        Bundle state = new Bundle();
        controller.saveInstanceState(state).destroy();
        // The partial file must be removed even though the activity has been destroyed.
        Harness.waitUntil(() -> new File(activity.getCacheDir(), "apks").list().length == 0);

        // setup(state) hands the saved bundle to the new activity; after its refresh the card
        // shows the stopped-on-leave message.
        MainActivity recreated = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        Harness.waitUntil(() -> Harness.refreshed(recreated));
        assertEquals("การดาวน์โหลดถูกยกเลิกเมื่อออกจากหน้าจอ กดดาวน์โหลดเพื่อลองอีกครั้ง",
                recreated.slotViews.get("alpha").statusView.getText().toString());
    }
}
