package C0;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** The short name that the project's Java code calls for kotlin.collections.CollectionsKt.listOf. */
public final class j_2 {
    @SafeVarargs
    public static <T> List<T> V(T... elements) {
        return CollectionsKt.listOf(elements);
    }
}
