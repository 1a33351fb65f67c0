/*
 * Static accessors that read JMS server settings from the configuration held by
 * ConfigurationManagerService.instance(). Every call except getJndiClientProps reads the current
 * config each time. getJndiClientProps builds the client JNDI properties on first use, then keeps
 * returning that same cached Properties object.
 */
package jrun.jms.core.util;

import java.util.ArrayList;
import java.util.Properties;

import jrun.jms.core.config.ClientJndiMetaData;
import jrun.jms.core.config.ConfigurationManagerService;
import jrun.jms.core.config.JRunJMSMetaData;

public class JrunJMSConfigHelper {
  
  private static Properties m_jndiClientProps;

  /**
   * Unsynchronized lazy cache, so config changes made after the first call are not seen here.
   */
  public static Properties getJndiClientProps() {
    if (m_jndiClientProps == null) {
  		JRunJMSMetaData _metaData=
  			ConfigurationManagerService.instance().getConfig();
    
      ClientJndiMetaData _clientJndiMetaData=
        _metaData.getJndiMetaData();
      // With no JNDI section configured, a default ClientJndiMetaData supplies the properties.
      if (_clientJndiMetaData==null){
        _clientJndiMetaData=new ClientJndiMetaData();
      }
          
      m_jndiClientProps=_clientJndiMetaData.getJndiProperties();
    }
 
    return m_jndiClientProps;
  }
  
  /**
   * The port is resolved per call by scheme through the configuration service.
   */
  public static int getPort(String scheme){
    return ConfigurationManagerService.instance().getTransportPort(scheme);
  }

  public static String getServerHost() {
  	JRunJMSMetaData _metaData=
  		ConfigurationManagerService.instance().getConfig();
    return _metaData.getServerMetaData().getServerHost();
  }
  
  public static String getServerInternalHost() {
    JRunJMSMetaData _metaData=
      ConfigurationManagerService.instance().getConfig();
    return _metaData.getServerMetaData().getServerInternalHost();
  }

  public static ArrayList getConnectionFactories() {
    JRunJMSMetaData _metaData=
      ConfigurationManagerService.instance().getConfig();
    return _metaData.getServerMetaData().getConnectionFactories();
  }
  
  public static String getJmsAdminServerName() {
    return ConfigurationManagerService.instance().getAdminServerName();
  }

  public static String getJmsServerName() {
    return ConfigurationManagerService.instance().getServerName();
  }
  
  public static int getClientPingInterval() {
    JRunJMSMetaData _metaData 
		  = ConfigurationManagerService.instance().getConfig();
	
	  // 10 is returned when the server settings don't set a ping interval.
	  int interval = 10;
    if(_metaData.getServerMetaData().hasClientPingInterval()) {
	  	interval = _metaData.getServerMetaData().getClientPingInterval();
    }
	
    return interval;
  }
}
