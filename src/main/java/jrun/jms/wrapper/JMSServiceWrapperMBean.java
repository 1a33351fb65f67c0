/*
 * Management interface of the JMS service wrapper, with string properties for the default queue,
 * topic and XA factory names, transport, provider URL, context factory and adapter, plus read-only
 * adapter provider name and version.
 */
package jrun.jms.wrapper;

import solberel.kernel.ServiceMBean;

public interface JMSServiceWrapperMBean extends ServiceMBean
{
  public static final String OBJECT_NAME = ":service=JMSServiceWrapper";
  public void setDefaultQCFName(String aDefaultQCFName);
	public String getDefaultQCFName();
	public void setDefaultTCFName(String aDefaultTCFName);
	public String getDefaultTCFName();
	public void setDefaultXAQCFName(String aDefaultXAQCFName);
	public String getDefaultXAQCFName();
	public void setDefaultXATCFName(String aDefaultXATCFName);
	public String getDefaultXATCFName();
	/**
	 * JRunMQServiceWrapper keeps RMI, TCPIP or SSL and replaces other values with RMI, while
	 * SonicMQServiceWrapper always uses TCPIP.
	 */
	public void setDefaultTransport(String aDefaultTransport);
	public String getDefaultTransport();
	public String getJMSAdapterProviderName();
	public String getJMSAdapterProviderVersion();
	public void setJMSUrl(String aJMSUrl);
	public String getJMSUrl();
	public void setJMSContextFactoryName(String aJMSContextFactoryName);
	public String getJMSContextFactoryName();
	public void setAdapterType(String aAdapterType);
	public String getAdapterType();
	public void setAdapterServerName(String aAdapterServerName);
	public String getAdapterServerName();	
}
