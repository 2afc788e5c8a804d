/*
 * Singleton comparator ordering Comparable values by their own compareTo after rejecting nulls;
 * reversed hands back the ReverseOrderComparator singleton, whose reversed returns this one.
 */
package sorting;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

final class NaturalOrderComparator implements Comparator<Comparable<Object>> {
    public static final NaturalOrderComparator INSTANCE = new NaturalOrderComparator();

    private NaturalOrderComparator() {
    }

    /**
     * x.compareTo(y)
     */
    public int compareValues(Comparable<Object> a, Comparable<Object> b) {
        // Kotlin's Intrinsics throws here, before compareTo runs, when either argument is null.
        Intrinsics.checkNotNullParameter(a, "a");
        Intrinsics.checkNotNullParameter(b, "b");
        return a.compareTo(b);
    }

    @Override
    public int compare(Comparable<Object> a, Comparable<Object> b) {
        return compareValues(a, b);
    }

    @Override
    public final Comparator<Comparable<Object>> reversed() {
        return ReverseOrderComparator.INSTANCE;
    }
}
