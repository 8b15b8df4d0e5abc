package M0;

import kotlin.text.Regex;

/** The short name that the project's Java code calls for kotlin.text.Regex. */
public final class k_2 {
    private final Regex regex;

    public k_2(String pattern) {
        this.regex = new Regex(pattern);
    }

    public boolean a(CharSequence input) {
        return regex.matches(input);
    }
}
