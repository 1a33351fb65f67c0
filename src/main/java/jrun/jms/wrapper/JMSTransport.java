/*
 * Names the JMS transports as string constants and checks a string against them.
 */
package jrun.jms.wrapper;

public final class JMSTransport
{
  public static final String RMI = "RMI";
  public static final String RMIIIOP = "RMIIIOP";
  public static final String TCPIP = "TCPIP";
  public static final String HTTP = "HTTP";
  public static final String SSL = "SSL";
  public static final String INTRAVM = "INTRAVM";
	
	/**
	 * Returns true only when the argument equals one of the six constants ignoring case, so
	 * "tcpip" is valid, while null or any other string gives false.
	 */
	public static boolean validTransport(String _transport)
	{
	  boolean bRetVal=false;
	  if (_transport != null)
		{
		  if (_transport.equalsIgnoreCase(RMI) || _transport.equalsIgnoreCase(RMIIIOP) ||
				_transport.equalsIgnoreCase(TCPIP) || _transport.equalsIgnoreCase(HTTP) ||
				_transport.equalsIgnoreCase(SSL) || _transport.equalsIgnoreCase(INTRAVM))
				{
				  bRetVal=true;
				}				
		}
	  return bRetVal;
	}	
}
