/*
 * End-to-end download tests. Each test builds real signed APKs in its own folder, serves them with
 * the stub server, launches the activity and drives the card buttons. launchServing starts the
 * stub before launch so the first refresh sees its list. download clicks and waits until the
 * active slot clears. cached lists the app's APK cache.
 */
package org.alvora.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;

import app.download.CardViews;
import app.download.SlotInfo;
import app.download.ViewFactory;

import installer.ReleaseInstaller;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private Process stub;
    /**
     * JUnit creates a new instance for every test, so each test gets its own served folder.
     */
    private final File served;

    public DownloadTest() throws IOException {
        served = Harness.tempDir("served");
    }

    @After
    public void stopStub() throws Exception {
        Harness.stop(stub);
    }

    /**
     * The delay goes to the stub server; a test that must cancel mid-transfer passes 0.1.
     */
    private MainActivity launchServing(double delay) throws Exception {
        stub = Harness.startStub(served, delay);
        return Harness.launch().get();
    }

    /**
     * The status text is read only once no slot is active, whether the download succeeded, failed
     * or was cancelled.
     */
    private static String download(MainActivity activity, String key) throws Exception {
        CardViews views = activity.slotViews.get(key);
        assertTrue(views.downloadButton.isEnabled());
        views.downloadButton.performClick();
        Harness.waitUntil(() -> activity.activeSlot == null);
        return views.statusView.getText().toString();
    }

    /**
     * File.list returns null while the cache folder does not exist yet; that counts as an empty
     * cache.
     */
    private static String[] cached(MainActivity activity) {
        String[] names = new File(activity.getCacheDir(), "apks").list();
        return names == null ? new String[0] : names;
    }

    @Test
    public void tapDownloadsVerifiesAndOffersInstall() throws Exception {
        Harness.apk(served, "alpha", "org.example.alpha", 3, "0.3", "release", 200000);
        MainActivity activity = launchServing(0);
        CardViews views = activity.slotViews.get("alpha");
        assertEquals(View.GONE, views.installButton.getVisibility());

        // Success sets the ready status in the primary color, shows install, relabels the download
        // button and keeps a byte-identical copy as the cache's only file.
        assertEquals("ตรวจสอบ APK แล้ว พร้อมติดตั้ง", download(activity, "alpha"));
        assertEquals(ViewFactory.colorPrimary, views.statusView.getCurrentTextColor());
        assertEquals(View.VISIBLE, views.installButton.getVisibility());
        assertEquals("ดาวน์โหลดอีกครั้ง", views.downloadButton.getText().toString());
        File file = activity.slotFiles.get("alpha");
        assertEquals(new File(activity.getCacheDir(), "apks"), file.getParentFile());
        assertArrayEquals(Files.readAllBytes(new File(served, "alpha.apk").toPath()), Files.readAllBytes(file.toPath()));
        assertArrayEquals(new String[] {file.getName()}, cached(activity));
    }

    @Test
    public void reusesACachedFileOnlyWhileItVerifies() throws Exception {
        Harness.apk(served, "alpha", "org.example.alpha", 3, "0.3", "release", 1000);
        MainActivity activity = launchServing(0);
        download(activity, "alpha");
        File file = activity.slotFiles.get("alpha");
        byte[] good = Files.readAllBytes(file.toPath());

        Harness.stop(stub); // nothing to fetch from: only the cached file can verify
        // With the stub stopped the same click still succeeds and the slot keeps the same file, so
        // the verified cache was used.
        assertEquals("ตรวจสอบ APK แล้ว พร้อมติดตั้ง", download(activity, "alpha"));
        assertEquals(file, activity.slotFiles.get("alpha"));

        Files.write(file.toPath(), new byte[good.length]); // a damaged cache is fetched again
        stub = Harness.startStub(served, 0);
        assertEquals("ตรวจสอบ APK แล้ว พร้อมติดตั้ง", download(activity, "alpha"));
        assertArrayEquals(good, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void failedDownloadsSayWhyAndLeaveNoFile() throws Exception {
        Harness.apk(served, "alpha", "org.example.alpha", 3, "0.3", "release", 1000);
        Harness.apk(served, "beta", "org.example.beta", 3, "0.3", "release", 1000);
        MainActivity activity = launchServing(0);

        Harness.apk(served, "alpha", "org.example.alpha", 3, "0.3", "release", 5000); // longer than the list says
        // The list was read at launch and still describes the smaller APK, so the longer body
        // fails the size check.
        assertEquals("ขนาดไฟล์จากต้นทางไม่ตรงกับรายการ", download(activity, "alpha"));
        assertEquals(ViewFactory.colorError, activity.slotViews.get("alpha").statusView.getCurrentTextColor());

        new File(served, "beta.apk").delete();
        assertEquals("ดาวน์โหลดไม่สำเร็จ (HTTP 404)", download(activity, "beta"));

        File beta = Harness.apk(served, "beta", "org.example.beta", 3, "0.3", "release", 1000);
        byte[] bytes = Files.readAllBytes(beta.toPath());
        // Flipping one bit keeps the length, so the size check passes and only the SHA-256 check
        // refuses the file.
        bytes[bytes.length / 2] ^= 1; // same size, other content
        Files.write(beta.toPath(), bytes);
        assertEquals("ไฟล์ APK ไม่ตรงกับค่า SHA-256 ในรายการ", download(activity, "beta"));

        // None of the three failures leaves a cached file, a recorded slot file or a visible
        // install button.
        assertEquals(0, cached(activity).length);
        assertTrue(activity.slotFiles.isEmpty());
        assertEquals(View.GONE, activity.slotViews.get("beta").installButton.getVisibility());
    }

    @Test
    public void cancelStopsADownloadAndLeavesNoPartialFile() throws Exception {
        Harness.apk(served, "alpha", "org.example.alpha", 3, "0.3", "release", 1500000);
        // 1.5 MB of padding with a 0.1 stub delay keeps the download running until the test
        // reaches the cancel button.
        MainActivity activity = launchServing(0.1);
        CardViews views = activity.slotViews.get("alpha");
        views.downloadButton.performClick();
        Harness.waitUntil(() -> views.statusView.getText().toString().startsWith("ดาวน์โหลด "));
        assertEquals(View.VISIBLE, views.cancelButton.getVisibility());

        views.cancelButton.performClick();
        // The cancel status, hidden cancel button and enabled download button are checked right
        // after the click, before the main looper idles.
        assertEquals("ยกเลิกแล้ว กดดาวน์โหลดเพื่อลองอีกครั้ง", views.statusView.getText().toString());
        assertEquals(View.GONE, views.cancelButton.getVisibility());
        assertTrue(views.downloadButton.isEnabled());
        Harness.waitUntil(() -> cached(activity).length == 0);
        // After the partial file is gone, waiting and idling again lets late callbacks run; the
        // cancel message must survive them and no file may be recorded.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals("ยกเลิกแล้ว กดดาวน์โหลดเพื่อลองอีกครั้ง", views.statusView.getText().toString());
        assertFalse(activity.slotFiles.containsKey("alpha"));
    }

    @Test
    public void installCheckRefusesAFileThatIsNotTheRelease() throws Exception {
        File apk = Harness.apk(served, "alpha", "org.example.alpha", 3, "0.3", "release", 0);
        // Same package and version as alpha, but signed with the other key, so only the signer
        // differs.
        File foreign = Harness.apk(served, "foreign", "org.example.alpha", 3, "0.3", "other", 0);
        String sha = Harness.sha256(Files.readAllBytes(apk.toPath()));
        String signer = Harness.certSha256("release");
        MainActivity activity = launchServing(0);
        ReleaseInstaller.verify(activity, apk, release(sha, "org.example.alpha", 3, signer));

        // Each case changes one thing. The uppercase hash in the second case shows the hash check
        // ignores case, so that refusal comes from the package. The foreign case carries its own
        // correct hash, so the signer check is reached.
        Object[][] cases = {
                {apk, release("0".repeat(64), "org.example.alpha", 3, signer), "ไฟล์ APK ไม่ตรงกับค่า SHA-256 ในรายการ"},
                {apk, release(sha.toUpperCase(), "org.example.other", 3, signer), "แพ็กเกจหรือรุ่นของไฟล์ APK ไม่ตรงกับรายการ"},
                {apk, release(sha, "org.example.alpha", 4, signer), "แพ็กเกจหรือรุ่นของไฟล์ APK ไม่ตรงกับรายการ"},
                {foreign, release(Harness.sha256(Files.readAllBytes(foreign.toPath())), "org.example.alpha", 3, signer), "ลายเซ็นของไฟล์ APK ไม่ตรงกับรายการ"},
        };
        for (Object[] c : cases) {
            try {
                ReleaseInstaller.verify(activity, (File) c[0], (SlotInfo) c[1]);
                // fail throws AssertionError, which the IOException catch does not swallow.
                fail(String.valueOf(c[2]));
            } catch (IOException refused) {
                assertEquals(c[2], refused.getMessage());
            }
        }
        // The two aliases must have different certificates, or the signer case would test nothing.
        assertNotEquals(signer, Harness.certSha256("other"));
    }

    /**
     * Only the hash, package, version code and signer vary; the other SlotInfo arguments are the
     * same for every case.
     */
    private static SlotInfo release(String sha256, String packageName, long versionCode, String signer) {
        return new SlotInfo("alpha", "Alpha", "0.3", versionCode, packageName, 1, sha256, signer,
                "alpha.apk", 24, "", "", 0, false);
    }
}
