package common;

import java.util.AbstractList;

/** The shared empty, read-only list. */
public final class EmptyValues extends AbstractList {
    public static final EmptyValues INSTANCE = new EmptyValues();
    public static final EmptyValues instance = INSTANCE;
    public static final EmptyValues list = INSTANCE;
    public static final EmptyValues empty = INSTANCE;

    private EmptyValues() {
    }

    @Override
    public Object get(int index) {
        throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index + ".");
    }

    @Override
    public int size() {
        return 0;
    }
}
