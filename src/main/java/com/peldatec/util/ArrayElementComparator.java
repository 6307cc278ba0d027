package com.peldatec.util;

import java.util.Comparator;

/**
 * Orders rows (arrays) by the element at one index. Null rows come first; elements compare by
 * their natural order when they are Comparable of the same kind (texts ignoring letter case),
 * otherwise by their text.
 */
public class ArrayElementComparator implements Comparator<Object> {

    private final int index;
    private final boolean descending;

    /**
     * @param index      the element that decides the order
     * @param descending true for largest first
     */
    public ArrayElementComparator(int index, boolean descending) {
        this.index = index;
        this.descending = descending;
    }

    @Override
    public int compare(Object first, Object second) {
        if (first == null || second == null) {
            return first == null ? (second == null ? 0 : -1) : 1;
        }
        int result = compareElements(element(first), element(second));
        return descending ? -result : result;
    }

    private Object element(Object row) {
        if (row instanceof Object[]) {
            Object[] array = (Object[]) row;
            return index < array.length ? array[index] : null;
        }
        return row;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareElements(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareToIgnoreCase((String) b);
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareToIgnoreCase(b.toString());
    }
}
