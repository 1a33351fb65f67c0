package jrun.jms.core.config;

import solberel.xml.XMLMetaData;

/**
 * The root of the JMS configuration, filled by importXML. Any section missing from the file stays
 * null.
 */
public class JRunJMSMetaData extends XMLMetaData {
  
  protected ServerMetaData serverMetaData;
  protected DestinationsMetaData destinationsMetaData;
  protected SchedulerMetaData schedulerMetaData;
  protected ClientJndiMetaData clientJndiMetaData;
  protected PersistenceManagerMetaData persistenceManagerMetaData;
  protected MessageManagerMetaData messageManagerMetaData;
  /**
   * Holds the debug mode; null is reported as an empty string by getDebugMode.
   */
  protected String mode;
  protected GarbageCollectionMetaData garbageCollectionMetaData;

  /**
   * Returns <code>GarbageCollectionMetaData</code>,
   * a structure describing the garbage collection tasks of the persistence
   * manager.
   * @return a <code>GarbageCollectionMetaData</code> instance.
   */
  public GarbageCollectionMetaData getGCMetaData() {
    return garbageCollectionMetaData;
  }

  /**
   * Returns <code>SchedulerMetaData</code>, a structure describing the
   * scheduler metadata of the jms server.
   * @return a <code>SchedulerMetaData</code> instance.
   */
  public SchedulerMetaData getSchedulerMetaData() {
    return schedulerMetaData;
  }

  /**
   * Returns <code>MessageManagerMetaData</code>, a structure describing the
   * message management metadata of the jms server.
   * @return a <code>MessageManagerMetaData</code> instance.
   */
  public MessageManagerMetaData getMessageManagerMetaData() {
    return messageManagerMetaData;
  }

  /**
   * Returns <code>PersistenceManagerMetaData</code>, a structure describing the
   * persistence manager metadata of the jms server.
   * @return a <code>PersistenceManagerMetaData</code> instance.
   */
  public PersistenceManagerMetaData getPersistenceManagerMetaData() {
    return persistenceManagerMetaData;
  }

  /**
   * Returns <code>DestinationsMetaData</code>, a structure describing the
   * destination startup metadata of the jms server.
   * @return a <code>DestinationsMetaData</code> instance.
   */
  public DestinationsMetaData getAdministeredDestinations() {
    return destinationsMetaData;
  }

  /**
   * Returns <code>ServerMetaData</code>, a structure describing the
   * server metadata of the jms server.
   * @return a <code>ServerMetaData</code> instance.
   */
  public ServerMetaData getServerMetaData() {
    return serverMetaData;
  }

  /**
   * Returns <code>ClientJndiMetaData</code>, containing
   * configuration properties for a jndi client, loaded from an XML file.
   * @return a <code>ClientJndiMetaData</code> instance.
   */
  public ClientJndiMetaData getJndiMetaData() {
    return clientJndiMetaData;
  }

  /**
   * Returns <code>String</code>, whether the JMS
   * server has been configured for debugging.
   * @return the debug mode, or an empty <code>String</code> if none is set.
   */
  public String getDebugMode() {
    // Callers never receive null from this method.
    return mode == null ? "" : mode;
  }
}
