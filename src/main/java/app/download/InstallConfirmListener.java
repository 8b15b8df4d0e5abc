/*
 * Dialog button handler that installs one given APK on confirmation. CardButtonListener attaches
 * it to the downgrade warning, so proceeding calls installApk with the file checked there.
 */
package app.download;

import android.content.DialogInterface;

import java.io.File;

import org.alvora.downloader.MainActivity;

public final class InstallConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final File apkFile;

    public InstallConfirmListener(MainActivity mainActivity, File file) {
        this.activity = mainActivity;
        this.apkFile = file;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.installApk(this.apkFile);
    }
}
