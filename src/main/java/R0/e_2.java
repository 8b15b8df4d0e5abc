package R0;

import java.util.List;

import kotlin.text.StringsKt;

/** The short name that the project's Java code calls for kotlin.text.StringsKt. */
public final class e_2 {
    public static boolean c0(CharSequence text, char c) {
        return StringsKt.contains(text, c, false);
    }

    public static boolean j0(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static List<String> n0(CharSequence text, char[] delimiters) {
        return StringsKt.split(text, delimiters, false, 0);
    }

    public static String p0(String text, char delimiter) {
        return StringsKt.substringBefore(text, delimiter, text);
    }

    public static CharSequence r0(CharSequence text) {
        return StringsKt.trim(text);
    }
}
