/*
 * Compares dotted version strings numerically, part by part. For example, 1.10 against 1.9
 * compares 1 with 1, then 10 with 9, so it counts as newer. 1.0 against 1 ties and is not newer. A
 * part like 2b counts as 2, and a null latest is never newer.
 */
package cn.fenrizo.tonganfangdong.utils;

public class Utils {

    /**
     * true when latest is newer than current (dotted numbers, missing parts count as 0)
     */
    public static boolean compareVersions(String latest, String current) {
        if (latest == null) {
            return false;
        }
        String[] latestParts = latest.split("\\.");
        String[] currentParts = current == null ? new String[0] : current.split("\\.");
        for (int i = 0; i < Math.max(latestParts.length, currentParts.length); i++) {
            int l = i < latestParts.length ? number(latestParts[i]) : 0;
            int c = i < currentParts.length ? number(currentParts[i]) : 0;
            if (l != c) {
                return l > c;
            }
        }
        return false;
    }

    private static int number(String part) {
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
