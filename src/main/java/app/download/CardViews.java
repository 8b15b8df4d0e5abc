/*
 * Value holder for the widgets of one release card, looked up by slot key in
 * MainActivity.slotViews.
 */
package app.download;

import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

public final class CardViews {
    public final Button cancelButton;
    public final TextView detailsView;
    public final Button downloadButton;
    public final Button installButton;
    public final TextView installedView;
    public final ProgressBar progressBar;
    public final TextView statusView;

    public CardViews(TextView detailsView, TextView installedView, TextView statusView, ProgressBar progressBar, Button downloadButton, Button cancelButton, Button installButton) {
        this.detailsView = detailsView;
        this.installedView = installedView;
        this.statusView = statusView;
        this.progressBar = progressBar;
        this.downloadButton = downloadButton;
        this.cancelButton = cancelButton;
        this.installButton = installButton;
    }

    /**
     * Two holders are equal only when all seven fields match by equals. Android views do not
     * override equals, so this means every field refers to the same widget instances.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CardViews)) {
            return false;
        }
        CardViews cardViews = (CardViews) obj;
        return Intrinsics.areEqual(this.detailsView, cardViews.detailsView) && Intrinsics.areEqual(this.installedView, cardViews.installedView) && Intrinsics.areEqual(this.statusView, cardViews.statusView) && Intrinsics.areEqual(this.progressBar, cardViews.progressBar) && Intrinsics.areEqual(this.downloadButton, cardViews.downloadButton) && Intrinsics.areEqual(this.cancelButton, cardViews.cancelButton) && Intrinsics.areEqual(this.installButton, cardViews.installButton);
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier combination in field order, starting from detailsView. It stays
        // consistent with equals because both use all seven fields.
        return this.installButton.hashCode() + ((this.cancelButton.hashCode() + ((this.downloadButton.hashCode() + ((this.progressBar.hashCode() + ((this.statusView.hashCode() + ((this.installedView.hashCode() + (this.detailsView.hashCode() * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "CardViews(details=" + this.detailsView + ", installed=" + this.installedView + ", status=" + this.statusView + ", progress=" + this.progressBar + ", download=" + this.downloadButton + ", cancel=" + this.cancelButton + ", install=" + this.installButton + ")";
    }
}
