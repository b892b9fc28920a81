/*
 * Static helpers that build strings by StringBuilder or by plain concatenation.
 */
package unnamed;

/**
 * Small string helpers shared by the log, the currency and the resource-name code.
 */
public class StringUtils {

    public static StringBuilder newBuilder(String text) {
        return ( new StringBuilder(text) );
    }

    /**
     * The parts are appended in order, each through String.valueOf, so null gives "null".
     */
    public static String concat(Object... parts) {
        // No parts give an empty string.
        StringBuilder sb = new StringBuilder();
        for (Object part : parts)
            sb.append(part);
        return ( sb.toString() );
    }

    public static String join(Object... parts) {
        // Adds no separator, so join("a", 1) gives "a1", just like concat.
        return ( concat(parts) );
    }

    /**
     * For example ("startup", 2) gives "startup_2".
     */
    public static String resourceName(String name, int number) {
        return ( name + "_" + number );
    }
}
