package app.download;

import S0.l_2;

/**
 * Mutable box around one job reference. The field is public and not final.
 */
public final class JobHolder {
    public l_2 job;
}
