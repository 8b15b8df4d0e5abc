package R0;

import kotlin.text.StringsKt;

/** The short name that ReleaseValidator calls for kotlin.text.StringsKt.endsWith. */
public final class m_2 {
    public static boolean W(String text, String suffix, boolean ignoreCase) {
        return StringsKt.endsWith(text, suffix, ignoreCase);
    }
}
