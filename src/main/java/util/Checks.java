package util;

/** Null and equality checks of the compiled code, as Kotlin's Intrinsics make them. */
public final class Checks {
    private Checks() {
    }

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean checkSame(Object a, Object b) {
        return equal(a, b);
    }

    public static boolean pickLooper(Object a, Object b) {
        return equal(a, b);
    }

    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }

    public static void prepare(Object value) {
        checkNotNull(value);
    }

    public static void checkNotNullParameter(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static void checkParam(Object value, String name) {
        checkNotNullParameter(value, name);
    }

    public static void checkParameter(Object value, String name) {
        checkNotNullParameter(value, name);
    }

    public static void checkParameterNotNull(Object value, String name) {
        checkNotNullParameter(value, name);
    }

    public static void checkExpressionValue(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    public static void checkValue(Object value, String expression) {
        checkExpressionValue(value, expression);
    }

    public static void checkNotNullExpression(Object value, String expression) {
        checkExpressionValue(value, expression);
    }

    /** A lateinit property read before it was set. */
    public static void fail(String name) {
        throw new IllegalStateException("lateinit property " + name + " has not been initialized");
    }
}
