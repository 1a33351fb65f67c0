/*
 * Binds the JRun MQ provider's default queue and topic connection factories into the JMS naming
 * context, each wrapped in a JRunConnectionFactoryWrapper. start calls bindDefaults, which picks a
 * transport, asks the adapter for each factory and hands it to bindDefaultFactory, and then calls
 * bindDestinations, which does nothing here.
 */
package jrun.jms.wrapper;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.XAConnectionFactory;
import javax.naming.Context;
import javax.naming.NamingException;

import jrun.jms.adapter.JMSAdapter;
import jrun.jms.wrapper.enterprise.JRunConnectionFactoryWrapper;

import solberel.util.ContextUtil;
import solberel.util.RB;

public class JRunMQServiceWrapper extends JMSServiceWrapper
{
  public final String JRUN_DEFAULT_TRANSPORT=JMSTransport.RMI;

	public void bindDefaults() throws JMSException
	{
    String _transport=null;
    JMSAdapter _adapter=null;
    _transport = getDefaultTransport();
		_adapter = getJMSAdapter();
	  // With no default transport configured, no factory is bound.
	  if (_transport != null)
		{
			String strCFName=null;
			// Only RMI, TCPIP and SSL are kept, ignoring case; any other value, such as HTTP, is
			// logged and replaced by RMI.
			if (!_transport.equalsIgnoreCase(JMSTransport.RMI) && !_transport.equalsIgnoreCase(JMSTransport.TCPIP) &&
		    !_transport.equalsIgnoreCase(JMSTransport.SSL))
			{
			  getLogger().logInfo(RB.getString(this,"JMSWrapper.UnsupportedTransport",JRUN_DEFAULT_TRANSPORT));
        _transport=JRUN_DEFAULT_TRANSPORT;
			}	
			// A factory is requested and bound only when its configured name is not null, and the
			// topic factory follows the same rule.
			if ((strCFName=getDefaultQCFName())!=null)
		    bindDefaultFactory(strCFName,
		                       _adapter.getConnectionFactory("javax.jms.QueueConnectionFactory", _transport));

	    if ((strCFName=getDefaultTCFName())!=null)
		    bindDefaultFactory(strCFName,
		                       _adapter.getConnectionFactory("javax.jms.TopicConnectionFactory", _transport));

		}
	}
	
	protected void bindDefaultFactory(String defaultFN, ConnectionFactory cf) throws JMSException
	{
	  Context _jrun_ctx = null;
    _jrun_ctx = getJMSContext();

	  try
		{
			// XA factories are neither wrapped nor bound; a naming failure is logged and rethrown
			// as a JMSException carrying the localized message.
			if (!(cf instanceof XAConnectionFactory))
			{
        JRunConnectionFactoryWrapper _cfw = null;
        _cfw = new JRunConnectionFactoryWrapper(defaultFN,cf,this);
        ContextUtil.rebind(_jrun_ctx,defaultFN,_cfw);
			}				
		}
		catch(NamingException ne)
		{
	    String strMsg = RB.getString(this,"JMSWrapper.UnableToBindDefaultCF", defaultFN, ne.getLocalizedMessage());
	    getLogger().logError(strMsg);
	    throw new JMSException(strMsg);
		}			
	}
	  	
	public void bindDestinations() throws JMSException
	{
	}

  public void start() throws Exception
  {
    bindDefaults();
    bindDestinations();
  } 
}
