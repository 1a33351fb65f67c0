/*
 * Holds the session persistence settings of a jrun-web.xml persistence-config element, plus a list
 * of init params for the persistence class; each setter only stores its value.
 */
package jrun.servlet.metadata.jrunweb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * The &lt;persistence-config&gt; of a jrun-web.xml session config: whether sessions are persisted
 * and swapped out, how, and the init params of the persistence class.
 */
public class PersistenceConfigMetaData extends XMLMetaData {
  /**
   * Boxed types keep each setting that was never given at null, distinct from false or zero.
   */
  private Boolean active;
  private Boolean sessionSwapping;
  private Long sessionSwapInterval;
  /**
   * No range is checked, so zero or negative swap intervals and resident counts are stored as
   * given.
   */
  private Integer sessionMaxResident;
  private String persistenceType;
  private String persistenceClass;
  /**
   * Starts empty rather than null, so getInitParams always returns an iterator, which is empty
   * when the list holds no param.
   */
  private List initParamMetaData = new ArrayList();

  public Boolean getActive() {
    return active;
  }

  public void setActive(Boolean value) {
    active = value;
  }

  public Boolean getSessionSwapping() {
    return sessionSwapping;
  }

  public void setSessionSwapping(Boolean value) {
    sessionSwapping = value;
  }

  public Long getSessionSwapInterval() {
    return sessionSwapInterval;
  }

  public void setSessionSwapInterval(Long value) {
    sessionSwapInterval = value;
  }

  public Integer getSessionMaxResident() {
    return sessionMaxResident;
  }

  public void setSessionMaxResident(Integer value) {
    sessionMaxResident = value;
  }

  public String getPersistenceType() {
    return persistenceType;
  }

  public void setPersistenceType(String value) {
    persistenceType = value;
  }

  public String getPersistenceClass() {
    return persistenceClass;
  }

  public void setPersistenceClass(String value) {
    persistenceClass = value;
  }

  public void addInitParam(InitParamMetaData param) {
    param.setParent(this);
  }

  public Iterator getInitParams() {
    return initParamMetaData.iterator();
  }
}
