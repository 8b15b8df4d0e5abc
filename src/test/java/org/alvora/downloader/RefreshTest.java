/*
 * Drives MainActivity under Robolectric against local servers and checks what its refresh does to
 * the list of app cards. Each test either starts the Harness stub over a folder of built APKs or
 * queues canned list responses on a MockWebServer. It then launches the activity, whose first
 * refresh reads the first response, and triggers further refreshes that each read the next one.
 * Assertions read the summary text, the slot maps and the rendered card text, and the After hook
 * stops whichever server a test started.
 */
package org.alvora.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.LinearLayout;

import app.download.ReleaseValidator;
import app.download.ViewFactory;

import java.io.File;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
    /**
     * Stub server process, set only by the test that serves real APK files.
     */
    private Process stub;
    private MockWebServer server;

    @After
    public void stopServers() throws Exception {
        Harness.stop(stub);
        // Only tests that called serve created a server, so the null check keeps shutdown away
        // from the others.
        if (server != null) {
            server.shutdown();
        }
    }

    /**
     * Builds an entry that passes validation, with its numbers given as strings and 64 hex
     * characters per hash, which tests then break one field at a time with put. For entry("y", 0)
     * the card shows version 1.0 and size 1.5 MB, since 1500000 bytes make 1.5 MB.
     */
    static JSONObject entry(String id, int sortOrder) throws Exception {
        return new JSONObject().put("id", id).put("display_name", "App " + id).put("sort_order", sortOrder)
                .put("package_name", "org.example." + id).put("version_code", "3").put("version_name", "1." + sortOrder)
                .put("size_bytes", "1500000").put("sha256", "ab".repeat(32)).put("signing_cert_sha256", "cd".repeat(32))
                .put("download_url", id + ".apk").put("min_sdk", "24");
    }

    /**
     * Queues one response per argument, in order: the launch takes the first and every later
     * refresh takes the next, so a test must pass one argument per fetch it makes.
     */
    private MainActivity serve(Object... lists) throws Exception {
        server = new MockWebServer();
        for (Object list : lists) {
            // A JSONObject goes out as its toString text, while a MockResponse is sent as given,
            // keeping its status code, delay or socket policy.
            server.enqueue(list instanceof MockResponse ? (MockResponse) list : new MockResponse().setBody(list.toString()));
        }
        server.start(InetAddress.getByName("127.0.0.1"), 80);
        return Harness.launch().get();
    }

    /**
     * Returns the screen text of the card at the given position in slotContainer, that is, in
     * display order.
     */
    private static String card(MainActivity activity, int index) {
        return Harness.screen(activity.slotContainer.getChildAt(index));
    }

    @Test
    public void showsACardPerApkThatTheStubServesAndDropsARemovedOne() throws Exception {
        File served = Harness.tempDir("served");
        // Alpha, built with 300000, shows as 0.3 MB and beta, built with 0, as 0.0 MB.
        Harness.apk(served, "alpha", "org.example.alpha", 3, "0.3", "release", 300000);
        Harness.apk(served, "beta", "org.example.beta", 7, "1.7", "release", 0);
        stub = Harness.startStub(served, 0);
        MainActivity activity = Harness.launch().get();
        assertEquals("รุ่น 2.1.0 • พร้อมดาวน์โหลด 2 รายการ", activity.summaryView.getText().toString());
        assertEquals(2, activity.slotContainer.getChildCount());
        assertTrue(card(activity, 0), card(activity, 0).startsWith("org.example.alpha\nรุ่น 0.3\nขนาด 0.3 MB\n"));
        assertTrue(card(activity, 1), card(activity, 1).startsWith("org.example.beta\nรุ่น 1.7\nขนาด 0.0 MB\n"));
        assertTrue(card(activity, 0).contains("พร้อมดาวน์โหลด\n[ดาวน์โหลด APK]"));
        for (String key : new String[] {"alpha", "beta"}) {
            // One download at a time: each click waits until activeSlot clears before the next, so
            // both finished files are in slotFiles when checked below.
            activity.slotViews.get(key).downloadButton.performClick();
            Harness.waitUntil(() -> activity.activeSlot == null);
        }
        File alphaFile = activity.slotFiles.get("alpha");
        File betaFile = activity.slotFiles.get("beta");
        assertTrue(alphaFile.isFile() && betaFile.isFile());

        // beta vanishes, alpha keeps its file, then alpha changes: downloads of gone or changed releases are dropped
        new File(served, "beta.apk").delete();
        Harness.refresh(activity);
        assertTrue(alphaFile.isFile());
        assertFalse(betaFile.exists());
        // Version code 4 and name 0.4 make alpha a new release, so the refresh deletes the old
        // download and the card shows 0.4.
        Harness.apk(served, "alpha", "org.example.alpha", 4, "0.4", "release", 300000);
        Harness.refresh(activity);
        assertFalse(alphaFile.exists());
        assertTrue(activity.slotFiles.isEmpty());
        assertEquals("รุ่น 2.1.0 • พร้อมดาวน์โหลด 1 รายการ", activity.summaryView.getText().toString());
        assertEquals(1, activity.slotContainer.getChildCount());
        assertTrue(card(activity, 0).startsWith("org.example.alpha\nรุ่น 0.4\n"));
    }

    @Test
    public void sortsBySortOrderAndKeepsEarlierCardsOnAnHttpErrorOrADroppedList() throws Exception {
        // Listed late first, yet cards follow sort_order ascending, so early (-4) must come before
        // late (9).
        JSONObject list = new JSONObject().put("apps", new JSONArray().put(entry("late", 9)).put(entry("early", -4)));
        // Three responses are queued. The first is the list for launch. The second is a 500 whose
        // headers wait 300 ms, which gives the checks below time to see the disabled buttons. The
        // third is the list again, cut off mid-body.
        MainActivity activity = serve(list, new MockResponse().setResponseCode(500).setHeadersDelay(300, TimeUnit.MILLISECONDS),
                new MockResponse().setBody(list.toString()).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        assertEquals("App early", card(activity, 0).split("\n")[0]);
        assertEquals("App late", card(activity, 1).split("\n")[0]);
        // Snapshot of the first card, used to show that failed refreshes leave it untouched.
        String before = card(activity, 0);

        activity.refreshButton.performClick(); // buttons stay off while the refresh runs
        assertFalse(activity.refreshButton.isEnabled());
        assertFalse(activity.slotViews.get("early").downloadButton.isEnabled());
        Harness.waitUntil(() -> Harness.refreshed(activity));
        assertTrue(activity.slotViews.get("early").downloadButton.isEnabled());
        // A failed refresh puts the HTTP status in the summary in the error color, keeps both
        // cards and enables their buttons again.
        assertEquals("HTTP 500", activity.summaryView.getText().toString());
        assertEquals(ViewFactory.colorError, activity.summaryView.getCurrentTextColor());
        assertEquals(2, activity.slotContainer.getChildCount());
        assertEquals(before, card(activity, 0));

        Harness.refresh(activity); // the connection drops while the list is read: an error, not a hang
        assertEquals("unexpected end of stream", activity.summaryView.getText().toString());
        assertEquals(before, card(activity, 0));
    }

    @Test
    public void keyedListSkipsUnavailableEntries() throws Exception {
        // A keyed object instead of an apps array: the entry with available false and the null
        // value give no card, leaving only main.
        JSONObject list = new JSONObject().put("floodcam", entry("x", 0).put("available", false))
                .put("main", entry("y", 0)).put("latest_java_branch", JSONObject.NULL);
        MainActivity activity = serve(list);
        assertEquals(1, activity.slotContainer.getChildCount());
        // The title comes from the key main, shown as AlvoRa MAIN, and not from display_name App
        // y.
        assertTrue(card(activity, 0).startsWith("AlvoRa MAIN\nรุ่น 1.0\nขนาด 1.5 MB\n"));
        // The slot is keyed alvora_main, not by the entry id y.
        assertEquals("alvora_main", activity.slotInfos.keySet().iterator().next());
    }

    @Test
    public void refusesAListWithAMalformedEntry() throws Exception {
        // Each case pairs one bad entry with the exact summary it must produce. The bad entries
        // are an id starting with a hyphen, an id repeating the valid entry, a non-string name, a
        // string where a boolean belongs, 2147483648 (one past the largest int), a fraction, a
        // signed version code and a zero size.
        Object[][] cases = {
                {entry("-bad", 0), "รหัสรายการแอปไม่ถูกต้อง"},
                {entry("same", 0), "รหัสรายการแอปซ้ำ: same"},
                {entry("a", 0).put("display_name", 5), "ข้อมูล display_name ต้องเป็นข้อความ"},
                {entry("a", 0).put("featured", "true"), "ข้อมูล featured ต้องเป็น true หรือ false"},
                {entry("a", 0).put("sort_order", 2147483648L), "ข้อมูล sort_order เกินขอบเขตจำนวนเต็ม"},
                {entry("a", 0).put("sort_order", 1.5), "ข้อมูล sort_order ต้องเป็นจำนวนเต็ม"},
                {entry("a", 0).put("version_code", "+3"), "ข้อมูล version_code ไม่ถูกต้อง"},
                {entry("a", 0).put("size_bytes", "0"), "ข้อมูล size_bytes ไม่ถูกต้อง"},
        };
        Object[] lists = new Object[cases.length];
        for (int i = 0; i < cases.length; i++) {
            // Every list also holds the valid entry same, so the second case is a duplicate, and
            // each case shows that one bad entry refuses the whole list.
            lists[i] = new JSONObject().put("apps", new JSONArray().put(entry("same", 1)).put(cases[i][0]));
        }
        MainActivity activity = serve(lists);
        for (int i = 0; i < cases.length; i++) {
            // The first case is read at launch, and each later case needs its own refresh to take
            // the next queued list.
            if (i > 0) {
                Harness.refresh(activity);
            }
            assertEquals(cases[i][1], activity.summaryView.getText().toString());
            assertEquals(0, activity.slotContainer.getChildCount());
        }
    }

    @Test
    public void acceptsOnlyApkLinksUnderTheProjectsFolder() {
        assertEquals("http://127.0.0.1/downloads/alvora/apps/a.apk", ReleaseValidator.resolveDownloadUrl("apps/a.apk"));
        assertEquals("http://127.0.0.1/downloads/alvora/A.APK", ReleaseValidator.resolveDownloadUrl("http://127.0.0.1/downloads/alvora/A.APK"));
        // Refused links include another host, any explicit port, https and user info. Also refused
        // are a query or fragment, and percent-encoded dots, slashes or backslashes, including a
        // double-encoded one. So are a path outside the folder, a non-APK name, a leading space, a
        // raw backslash and the empty string.
        String[] refused = {"http://example.org/downloads/alvora/a.apk", "http://127.0.0.1:8080/downloads/alvora/a.apk",
                "https://127.0.0.1:80/downloads/alvora/a.apk", "http://u:p@127.0.0.1/downloads/alvora/a.apk", "a.apk?x=1", "a.apk#top",
                "%2e%2e/a.apk", "%2E%2e/alvora/a.apk", "a%2fb.apk", "a%5cb.apk", "a%252e.apk", "/other/a.apk", "a.zip", " a.apk", "a\\b.apk", ""};
        for (String link : refused) {
            try {
                ReleaseValidator.resolveDownloadUrl(link);
                // Reached only when a link was accepted, and the failure message names that link.
                fail(link);
            } catch (IllegalArgumentException expected) {
                // refused, as it should be
            }
        }
    }
}
