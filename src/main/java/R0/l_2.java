package R0;

import kotlin.text.StringsKt;

/** The short name that CatalogParser calls for kotlin.text.StringsKt.toLongOrNull. */
public final class l_2 {
    public static Long V(String text) {
        return StringsKt.toLongOrNull(text);
    }
}
