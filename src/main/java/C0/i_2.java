package C0;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** The short name that ReleaseValidator calls for kotlin.collections.CollectionsKt. */
public final class i_2 {
    public static <T> T Z(List<? extends T> list) {
        return CollectionsKt.last(list);
    }

    public static <T> List<T> a0(Iterable<? extends T> items, int count) {
        return CollectionsKt.take(items, count);
    }
}
