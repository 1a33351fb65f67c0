package jrun.servlet.metadata.jrunweb;

import solberel.xml.XMLMetaData;

/**
 * The &lt;session-config&gt; of jrun-web.xml: the session cookie and session persistence settings.
 */
public class SessionConfigMetaData extends XMLMetaData {
  private CookieConfigMetaData cookieConfigMetaData;
  private PersistenceConfigMetaData persistenceConfigMetaData;

  /**
   * The fields have no setters here and start null, so callers of both getters must allow null.
   */
  public CookieConfigMetaData getCookieConfig() {
    return cookieConfigMetaData;
  }

  public PersistenceConfigMetaData getPersistenceConfig() {
    return persistenceConfigMetaData;
  }
}
