package solberel.util;

/**
 * Trace switches of the server's parts, read once from the system property "solberel.trace",
 * a comma separated list of part names (ejb, iiop, persistence, deploy, jmscore, jmscc,
 * clustertrn, security, mdb) or "all".
 */
public class Trace {

  /**
   * Each flag is final and computed once when the class loads; setting the property later has no
   * effect.
   */
  public static final boolean ejb = on("ejb");
  public static final boolean iiop = on("iiop");
  public static final boolean persistence = on("persistence");
  public static final boolean deploy = on("deploy");
  public static final boolean jmscore = on("jmscore");
  public static final boolean jmscc = on("jmscc");
  public static final boolean clustertrn = on("clustertrn");
  public static final boolean security = on("security");
  public static final boolean mdb = on("mdb");

  private static boolean on(String part) {
    // Spaces are dropped and the list is wrapped in commas, so "ejb, mdb" matches ",ejb," as a
    // whole word and "ejbx" does not turn on ejb.
    String parts = "," + System.getProperty("solberel.trace", "").replace(" ", "") + ",";
    return parts.contains(",all,") || parts.contains("," + part + ",");
  }

  public static void trace(String message) {
    System.err.println("[" + Thread.currentThread().getName() + "] " + message);
  }
}
