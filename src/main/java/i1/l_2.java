package i1;

import kotlin.ResultKt;
import kotlin.ranges.RangesKt;

/** The short name that the project's Java code calls for kotlin.ResultKt and kotlin.ranges.RangesKt. */
public final class l_2 {
    public static int k(int value, int maximum) {
        return RangesKt.coerceAtMost(value, maximum);
    }

    public static Object q(Throwable exception) {
        return ResultKt.createFailure(exception);
    }

    public static void S(Object result) {
        ResultKt.throwOnFailure(result);
    }
}
