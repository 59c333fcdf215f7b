/*
 * Tells whether one dotted version is newer than another: numeric parts are compared left to right
 * and the first unequal pair decides.
 */
package alpha.upwapp.updateforwhatsalpha.utils_alpha;

public class VersionNumbers {

    // Compares part by part, so 2.20.1 is newer than 2.19.118; a part counts by its first digits ("118 beta" as 118)
    public static boolean isNewer(String version, String than) {
        String[] parts = version.split("\\."), thanParts = than.split("\\.");
        for (int i = 0; i < Math.max(parts.length, thanParts.length); i++) {
            long part = number(parts, i), thanPart = number(thanParts, i);
            if (part != thanPart)
                return part > thanPart;
        }
        return false;
    }

    private static long number(String[] parts, int i) {
        // A missing part or one without digits counts as 0, so 2.19 equals 2.19.0 and is not
        // newer.
        String digits = i < parts.length ? parts[i].replaceAll("^\\D*(\\d*).*$", "$1") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
