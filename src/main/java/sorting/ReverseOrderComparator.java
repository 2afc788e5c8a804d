/*
 * Singleton comparator ordering Comparable values descending by calling compareTo with the
 * arguments swapped; reversed gives NaturalOrderComparator.INSTANCE, so reversing twice returns
 * this same instance.
 */
package sorting;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

final class ReverseOrderComparator implements Comparator<Comparable<Object>> {
    public static final ReverseOrderComparator INSTANCE = new ReverseOrderComparator();

    private ReverseOrderComparator() {
    }

    /**
     * y.compareTo(x)
     */
    public int compareValuesReversed(Comparable<Object> a, Comparable<Object> b) {
        Intrinsics.checkNotNullParameter(a, "a");
        Intrinsics.checkNotNullParameter(b, "b");
        // Swapping receiver and argument flips the sign; for a = 1 and b = 2 it returns a positive
        // value, placing 2 first.
        return b.compareTo(a);
    }

    @Override
    public int compare(Comparable<Object> a, Comparable<Object> b) {
        return compareValuesReversed(a, b);
    }

    @Override
    public final Comparator<Comparable<Object>> reversed() {
        return NaturalOrderComparator.INSTANCE;
    }
}
