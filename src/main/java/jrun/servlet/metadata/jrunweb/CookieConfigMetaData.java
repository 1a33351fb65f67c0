/*
 * Holds the session cookie settings read from a jrun-web.xml cookie-config element as plain
 * properties; each setter only stores its value, and nothing in this class reads or checks them,
 * so every value stays as its parser or caller set it.
 */
package jrun.servlet.metadata.jrunweb;

import solberel.xml.XMLMetaData;

/**
 * The &lt;cookie-config&gt; of a jrun-web.xml session config: whether sessions are tracked by
 * cookie, and the cookie's name, path, domain, comment, age and secure flag.
 */
public class CookieConfigMetaData extends XMLMetaData {
  /**
   * Every setting uses a boxed type, so a setting that was never given stays null and can be told
   * apart from false or zero.
   */
  private Boolean active;
  private Integer cookieMaxAge;
  private Boolean cookieSecure;
  private String cookieDomain;
  private String cookieComment;
  private String cookiePath;
  private String cookieName;

  public Boolean getActive() {
    return active;
  }

  public void setActive(Boolean value) {
    active = value;
  }

  public Integer getCookieMaxAge() {
    return cookieMaxAge;
  }

  public void setCookieMaxAge(Integer value) {
    cookieMaxAge = value;
  }

  public Boolean getCookieSecure() {
    return cookieSecure;
  }

  public void setCookieSecure(Boolean value) {
    cookieSecure = value;
  }

  public String getCookieDomain() {
    return cookieDomain;
  }

  public void setCookieDomain(String value) {
    cookieDomain = value;
  }

  public String getCookieComment() {
    return cookieComment;
  }

  public void setCookieComment(String value) {
    cookieComment = value;
  }

  public String getCookiePath() {
    return cookiePath;
  }

  public void setCookiePath(String value) {
    cookiePath = value;
  }

  public String getCookieName() {
    return cookieName;
  }

  public void setCookieName(String value) {
    cookieName = value;
  }
}
