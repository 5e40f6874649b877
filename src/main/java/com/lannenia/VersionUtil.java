/*
 * Compares dotted version strings numerically, part by part, for the update check.
 */
package com.lannenia;

public class VersionUtil {

    private VersionUtil() {
    }

    /**
     * Returns -1, 0 or 1. Missing trailing parts count as 0, so 1.2 equals 1.2.0. Parts compare as
     * numbers, so 1.10 is newer than 1.9.
     */
    public static int compareVersions(String currentVersion, String latestVersion) {
        int[] currentParts = parseVersion(currentVersion);
        int[] latestParts = parseVersion(latestVersion);
        int maxLength = Math.max(currentParts.length, latestParts.length);

        for (int index = 0; index < maxLength; index++) {
            int currentPart = index < currentParts.length ? currentParts[index] : 0;
            int latestPart = index < latestParts.length ? latestParts[index] : 0;

            if (currentPart < latestPart) {
                return -1;
            }

            if (currentPart > latestPart) {
                return 1;
            }
        }

        return 0;
    }

    private static int[] parseVersion(String version) {
        // A leading v or V is stripped, and null or empty text becomes a single part of 0.
        String cleanVersion = version == null ? "" : version.trim().replaceFirst("^[vV]", "");
        String[] textParts = cleanVersion.split("\\.");
        int[] numberParts = new int[textParts.length];

        for (int index = 0; index < textParts.length; index++) {
            // Everything from the first non-digit onward is dropped, so 3-beta gives 3. A part
            // like rc1 leaves nothing and counts as 0, as does a part too large for an int.
            String numberText = textParts[index].replaceAll("[^0-9].*$", "");

            if (numberText.isBlank()) {
                numberParts[index] = 0;
                continue;
            }

            try {
                numberParts[index] = Integer.parseInt(numberText);
            } catch (NumberFormatException exception) {
                numberParts[index] = 0;
            }
        }

        return numberParts;
    }
}
