// Stand-in for the maker's deployment flags, read from the system property scm.platform (xkgalaxy or xh).
package kd.scm.common.helper.platform;

public class PlatFormEnvironmentHelper {

    public static boolean isXKGalaxyPlatForm() {
        return "xkgalaxy".equalsIgnoreCase(System.getProperty("scm.platform", ""));
    }

    public static boolean isXHPlatForm() {
        return "xh".equalsIgnoreCase(System.getProperty("scm.platform", ""));
    }
}
