// Stand-in for the host platform's string helper (utility layer).
package kd.bos.util;

public class StringUtils {
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
