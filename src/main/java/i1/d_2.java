package i1;

import java.io.Closeable;

import kotlin.io.CloseableKt;

/** The short name that ApkDownloader calls for kotlin.io.CloseableKt. */
public final class d_2 {
    public static void l(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
