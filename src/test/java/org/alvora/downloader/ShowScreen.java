/*
 * Runs the launch as a test so the whole decor view's text, printed to standard output, can be
 * read in the test report.
 */
package org.alvora.downloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: Robolectric, the app's host here, launches MainActivity as the
 * launcher would, lets its first refresh finish and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {
    @Test
    public void show() throws Exception {
        MainActivity activity = Harness.launch().get();
        System.out.println(Harness.screen(activity.getWindow().getDecorView()));
    }
}
