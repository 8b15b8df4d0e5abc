/*
 * Dialog button handler that opens Android's settings screen for allowing installs from unknown
 * sources, aimed at this app through a package: URI. If no activity handles the intent or the
 * launch fails, it shows an alert telling the user to find the setting by hand.
 */
package app.download;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.alvora.downloader.MainActivity;

public final class UnknownSourcesListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public UnknownSourcesListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity mainActivity = this.activity;
        try {
            mainActivity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + mainActivity.getPackageName())));
        } catch (Exception e) {
            mainActivity.showAlert("เปิดการตั้งค่าไม่ได้", "เปิดการตั้งค่า Android แล้วค้นหา อนุญาตติดตั้งแอปที่ไม่รู้จัก");
        }
    }
}
