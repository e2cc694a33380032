// Stand-in for Samsung's android.os.SemSystemProperties: reads android.os.SystemProperties (set them in tests with SystemProperties.set).
package android.os;

public class SemSystemProperties {
    public static String get(String key) {
        return SystemProperties.get(key);
    }

    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return SystemProperties.getBoolean(key, def);
    }
}
