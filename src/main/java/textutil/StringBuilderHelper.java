package textutil;

/**
 * Small string and int-enum helpers that several classes share.
 */
public final class StringBuilderHelper {

    public static String build(StringBuilder sb, Object a, Object b) {
        return sb.append(a).append(b).toString();
    }

    public static String concat(StringBuilder sb, Object a, Object b) {
        return build(sb, a, b);
    }

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder builderOf(String text) {
        return new StringBuilder(text);
    }

    /**
     * An enum stored as ordinal + 1 (0 meaning none) back to its ordinal.
     */
    public static int ordinal(int value) {
        return value - 1;
    }

    public static int ordinalOf(int value) {
        return ordinal(value);
    }

    /**
     * The stored values 1..count of an enum with count constants.
     */
    public static int[] values(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = i + 1;
        }
        return values;
    }

    public static int[] valuesOf(int count) {
        return values(count);
    }
}
