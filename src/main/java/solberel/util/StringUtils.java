package solberel.util;

/**
 * String helpers for generated SQL and Java source.
 */
public class StringUtils {

  /** "x" with double quotes, as an SQL identifier. */
  public static String surroundWithQuotes(String s) {
    return "\"" + s + "\"";
  }

  /** 'x' with single quotes; the value is not escaped. */
  public static String surroundWithSingleQuotes(String s) {
    return "'" + s + "'";
  }

  /** Doubles each apostrophe, so O'Brien becomes O''Brien. */
  public static String escapeApostrophe(String s) {
    return substitute(s, "'", "''");
  }

  /** The escaped value in single quotes, or null for null. */
  public static String quoteIfNotNull(String s) {
    // Apostrophes are doubled before quoting, so "it's" becomes 'it''s'.
    return s == null ? null : surroundWithSingleQuotes(escapeApostrophe(s));
  }

  public static String upperCaseFirstInitial(String s) {
    // An empty string is returned as it is; null throws NullPointerException.
    return s.length() == 0 ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  /** Replaces every occurrence of from by to. */
  public static String substitute(String s, String from, String to) {
    StringBuffer sb = new StringBuffer();
    int i = 0;
    // Scanning resumes after each match, so text inserted from to is never rescanned. from must
    // not be empty, or i never advances.
    for (int j; (j = s.indexOf(from, i)) >= 0; i = j + from.length())
      sb.append(s, i, j).append(to);
    return sb.append(s.substring(i)).toString();
  }
}
