/*
 * Lists the stored Content columns and builds a select list that qualifies each one with the table
 * name, so the columns stay unambiguous in joins.
 */
package unnamed;

/**
 * The stored columns of the Content table, for raw selects and group-bys over joins.
 */
public final class ContentColumns {

    public static final Companion Companion = new Companion();

    /**
     * The select list keeps this order.
     */
    static final String[] COLUMNS = {"id", "artistId", "title", "subtitle", "showDate", "bodyHtml", "commentsEnabled",
            "performerNamesString", "createdAt", "updatedAt", "contentType", "coverImageUrl", "coverImageHeight",
            "coverImageWidth", "coverImageCaption", "duration", "lyrics", "mediaUrl"};

    private ContentColumns() {
    }

    public static final class Companion {

        private Companion() {
        }

        /** "Content.id, Content.artistId, ..." */
        public String getAllColumnNamesWithTableName() {
            StringBuilder sb = new StringBuilder();
            for (String column : COLUMNS) {
                // The separator goes before every column but the first, so the result has no
                // leading or trailing comma.
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append("Content.").append(column);
            }
            return sb.toString();
        }
    }
}
