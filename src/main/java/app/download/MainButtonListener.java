/*
 * Click handler for two top-level buttons, chosen by the action code given at construction. One
 * starts a catalog refresh on MainActivity, and the other opens the download site in a browser.
 */
package app.download;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.alvora.downloader.MainActivity;

public final class MainButtonListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainButtonListener(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // 0 refreshes the catalog, anything else opens the download website
        switch (this.action) {
            case 0: {
                MainActivity mainActivity = this.activity;
                mainActivity.startRefresh();
                return;
            }
            default: {
                MainActivity mainActivity = this.activity;
                try {
                    // Plain http URL built from HttpDefaults.server. The catch turns a missing
                    // browser or any other launch failure into an alert instead of a crash.
                    mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://" + HttpDefaults.server + "/downloads/alvora/")));
                    return;
                } catch (Exception e) {
                    mainActivity.showAlert("เปิดเว็บไซต์ไม่ได้", "ไม่พบแอปที่เปิดเว็บไซต์ได้");
                    return;
                }
            }
        }
    }
}
