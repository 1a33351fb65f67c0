/*
 * Converts between numeric message ids and the "ID:<number>" string form; for example,
 * generate(42) gives "ID:42" and convert("ID:42") gives 42.
 */
package jrun.jms.core.util;

public class MessageIdHelper {
    private static final String ID_PREFIX = "ID:";
    private static final String NULL_ID = "ID:0";

    public static String getNull() {
        return  NULL_ID;
    }

    public static String generate(long Id) {
        return  new StringBuffer().append(ID_PREFIX).append(Id).toString();
    }

    /**
     * Drops the first three characters without checking them and parses the rest, so non-numeric
     * text throws NumberFormatException.
     */
    public static long convert(String messageId) {
        return Long.parseLong(messageId.substring(ID_PREFIX.length()));
    }

}
