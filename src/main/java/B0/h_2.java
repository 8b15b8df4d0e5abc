package B0;

import kotlin.Unit;

/** The short name that the project's Java code reads for kotlin.Unit. */
public final class h_2 {
    public static final Unit a = Unit.INSTANCE;
}
