// Stand-in for the host platform's string helpers (util package).
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return kd.bos.dataentity.utils.StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return kd.bos.dataentity.utils.StringUtils.isBlank(s);
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /** True for null and blank text. */
    public static boolean isNull(String s) {
        return isBlank(s);
    }
}
