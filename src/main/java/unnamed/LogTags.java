/*
 * Builds log tags from the prefix "MediaApp" and a class's simple name. Long names are cut so the
 * tag stays within 23 characters.
 */
package unnamed;

public final class LogTags {
    private static final int PREFIX_LENGTH = 8;

    private static String buildTag(String clazzSimpleName) {
        // PREFIX_LENGTH matches the 8 characters of "MediaApp". A name longer than 15 characters
        // keeps its first 14, so a 20-character name gives a 22-character tag, while a name of
        // exactly 15 gives 23.
        if (clazzSimpleName.length() > 23 - PREFIX_LENGTH) {
            StringBuilder sb = new StringBuilder();
            sb.append("MediaApp");
            String substring = clazzSimpleName.substring(0, (23 - PREFIX_LENGTH) - 1);
            sb.append(substring);
            return sb.toString();
        }
        StringBuilder sb2 = new StringBuilder();
        sb2.append("MediaApp");
        sb2.append(String.valueOf(clazzSimpleName));
        return sb2.toString();
    }

    public static String forClass(Class<?> clazz) {
        return buildTag(clazz.getSimpleName());
    }
}
