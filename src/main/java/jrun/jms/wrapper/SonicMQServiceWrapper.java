/*
 * Binds the Sonic MQ provider's default queue and topic connection factories, wrapped in
 * JRunConnectionFactoryWrapper, into the JMS naming context, and links its queue and topic names
 * to jrun:jms_provider. start runs bindDefaults before bindDestinations; both obtain the context
 * from getJMSContext and turn naming errors into logged JMSExceptions.
 */
package jrun.jms.wrapper;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.LinkRef;
import javax.naming.NamingException;

import jrun.jms.adapter.JMSAdapter;
import jrun.jms.wrapper.enterprise.JRunConnectionFactoryWrapper;

import solberel.util.RB;

public class SonicMQServiceWrapper extends JMSServiceWrapper implements JMSServiceWrapperMBean
{
  public final String DEFAULT_TRANSPORT=JMSTransport.TCPIP;
  
	public void bindDefaults() throws JMSException
	{
    String _transport=null;
    JMSAdapter _adapter=null;
    _transport = getDefaultTransport();
		_adapter = getJMSAdapter();
	  if (_transport != null)
		{
	    // Only the log call depends on this test, and the transport is then set to TCPIP in every
	    // case, so an RMI setting still yields TCPIP factories.
	    if (!_transport.equalsIgnoreCase(JMSTransport.TCPIP))
	      getLogger().logInfo(RB.getString(this,"JMSWrapper.SonicMQ.UnsupportedTransport"));
      _transport=DEFAULT_TRANSPORT;
      bindDefaultFactory(getDefaultQCFName(),_adapter.getConnectionFactory("javax.jms.QueueConnectionFactory", _transport));
	    bindDefaultFactory(getDefaultTCFName(),_adapter.getConnectionFactory("javax.jms.TopicConnectionFactory", _transport));
		}
  }
	  
	protected void bindDefaultFactory(String defaultFN, ConnectionFactory cf) throws JMSException
	{
	  Context _jrun_ctx = null;
		
    _jrun_ctx = getJMSContext();
    try
		{
		  // A null factory from the adapter is skipped; any other factory, XA included, is wrapped
		  // and bound.
		  if (cf!=null)
			{
	      JRunConnectionFactoryWrapper _cfw = null;
				
	      _cfw = new JRunConnectionFactoryWrapper(defaultFN,cf,this);
				
				_jrun_ctx.rebind(defaultFN,_cfw);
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
		try
		{
			Context _ctx=getJMSContext();
			// The LinkRef entries make names under queue and topic resolve through
			// jrun:jms_provider/queue and jrun:jms_provider/topic, and rebind replaces any earlier
			// binding.
			_ctx.rebind("queue",new LinkRef("jrun:jms_provider/queue"));
			_ctx.rebind("topic",new LinkRef("jrun:jms_provider/topic"));
		}
		catch(NamingException ne)
		{
	    String strMsg = RB.getString(this,"JMSWrapper.SonicMQ.UnableToLinkDestinationContext", ne.getLocalizedMessage());
	    getLogger().logError(strMsg);
	    // Unlike bindDefaultFactory, this keeps the NamingException as the linked exception.
	    JMSException jmse = new JMSException(strMsg);
	    jmse.setLinkedException(ne);
	    throw jmse;
		}			
	}

  public void start() throws Exception
  {
    bindDefaults();
    bindDestinations();
  }   	  
}
