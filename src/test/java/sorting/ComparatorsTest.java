package sorting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The natural and reverse order comparators. */
public class ComparatorsTest {
    @Test
    public void naturalAndReverseOrderSortAndReverseEachOther() {
        List<Comparable<Object>> values = new ArrayList<>();
        for (String value : new String[]{"b", "c", "a"}) values.add((Comparable) value);
        values.sort(NaturalOrderComparator.INSTANCE);
        assertEquals(List.of("a", "b", "c"), values);
        values.sort(NaturalOrderComparator.INSTANCE.reversed());
        assertEquals(List.of("c", "b", "a"), values);
        assertSame(NaturalOrderComparator.INSTANCE, ReverseOrderComparator.INSTANCE.reversed());
        assertThrows(NullPointerException.class, () -> NaturalOrderComparator.INSTANCE.compare(null, values.get(0)));
    }
}
