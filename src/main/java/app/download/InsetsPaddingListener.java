/*
 * Pads the view it is attached to so content clears the system bars, and adds a fixed 18 dp margin
 * on the left and right.
 */
package app.download;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import org.alvora.downloader.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    public final MainActivity activity;

    public InsetsPaddingListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnApplyWindowInsetsListener
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(windowInsets, "insets");
        // Converted from dp on every call, so it follows the activity's current density.
        int sidePadding = ViewFactory.dpToPx(this.activity, 18);
        // API 30 and later read system bars and display cutout together; older versions use the
        // legacy system-window inset getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            view.setPadding(insets.left + sidePadding, insets.top, insets.right + sidePadding, insets.bottom);
        } else {
            int legacyLeft = windowInsets.getSystemWindowInsetLeft();
            int legacyTop = windowInsets.getSystemWindowInsetTop();
            int systemWindowInsetRight = windowInsets.getSystemWindowInsetRight();
            int systemWindowInsetBottom = windowInsets.getSystemWindowInsetBottom();
            view.setPadding(legacyLeft + sidePadding, legacyTop, systemWindowInsetRight + sidePadding, systemWindowInsetBottom);
        }
        // Insets are returned as received, not consumed, so they still reach child views.
        return windowInsets;
    }
}
