/*
 * Smoke test: a launch with no server listening must still render the header and buttons, show the
 * summary in the error color and re-enable refresh. A second refresh must also end with the
 * summary visible.
 */
package org.alvora.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.download.ViewFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsShowsItsScreenAndSurvivesAnUnreachableServer() throws Exception {
        MainActivity activity = Harness.launch().get();
        String screen = Harness.screen(activity.getWindow().getDecorView());
        // Prints the screen text so it can be compared with a failing assertion.
        System.out.println(screen);
        assertTrue(screen.startsWith("AlvoRa\nDownloader\nดาวน์โหลดและติดตั้งแอปจากเว็บไซต์ AlvoRa\n"));
        assertTrue(screen.contains("[รีเฟรชรายการ]\n[เปิดเว็บไซต์ดาวน์โหลด]\nการติดตั้งจะเริ่มเมื่อคุณกดปุ่มติดตั้ง"));
        // no server listens here: the summary turns into the error, and the refresh button comes back
        assertEquals(ViewFactory.colorError, activity.summaryView.getCurrentTextColor());
        assertTrue(activity.refreshButton.isEnabled());
        Harness.refresh(activity);
        assertEquals(View.VISIBLE, activity.summaryView.getVisibility());
    }
}
