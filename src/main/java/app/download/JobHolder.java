/*
 * Mutable box for a single CompletableJob reference, which is null until assigned.
 */
package app.download;

import kotlinx.coroutines.CompletableJob;

public final class JobHolder {
    public CompletableJob job;
}
