/*
 * Carries one progress update from the downloader to the main thread: when run, it passes the
 * bytes written and the release's size to the reporter, but only while the download's continuation
 * is still active.
 */
package app.download;

import kotlinx.coroutines.CancellableContinuation;

/**
 * Posted by ApkDownloader to the main thread: hands the bytes written so far and the release's
 * size to the progress reporter while the download is still active.
 */
public final class VersionInfo implements Runnable {
    public final CancellableContinuation<?> download;
    public final ProgressReporter reporter;
    public final long written;
    public final SlotInfo release;

    public VersionInfo(CancellableContinuation<?> download, ProgressReporter reporter, long written, SlotInfo release) {
        this.download = download;
        this.reporter = reporter;
        this.written = written;
        this.release = release;
    }

    @Override
    public final void run() {
        // An update still queued when the download is cancelled or completes never reaches the
        // reporter afterwards.
        if (download.isActive()) {
            reporter.invoke(written, release.sizeBytes);
        }
    }
}
