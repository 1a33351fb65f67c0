/*
 * JNDI object factory that turns a Reference carrying a providerUrl address into a
 * JMSProviderContext. It records the URL and sets as the delegate the jrun:jms_provider context,
 * found through a new InitialContext built on the JRun context factory and that URL.
 */
package jrun.jms.wrapper;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

import solberel.util.RB;

public class JmsContextProviderFactory implements ObjectFactory
{	
	public static final String PACKAGE_PREFIX = "jrun.naming";
	public static final String INITIAL_CONTEXT_FACTORY = PACKAGE_PREFIX + ".JRunContextFactory";
	
  public Object getObjectInstance
	(Object obj, Name name, Context context, Hashtable env) throws Exception
  {
 		 		
		JMSProviderContext result = null; 				
 		// A null or non-Reference object is rejected with IllegalArgumentException; the name,
 		// context and environment arguments are not used.
 		if(obj != null && obj instanceof Reference)
		{
			result = new JMSProviderContext();
			Reference _ref = (Reference)obj;
			Properties _props = new Properties();
      _props.setProperty(Context.INITIAL_CONTEXT_FACTORY,INITIAL_CONTEXT_FACTORY); 
      _props.setProperty(Context.URL_PKG_PREFIXES,PACKAGE_PREFIX);

      // The address must be a StringRefAddr, and Reference.get returns null when no providerUrl
      // address exists, so getContent then throws.
      StringRefAddr _refAdr = (StringRefAddr)_ref.get("providerUrl");
			result.m_providerURL = (String) _refAdr.getContent();
			_props.setProperty(Context.PROVIDER_URL, result.m_providerURL);

	    result.m_delegate = (Context) (new InitialContext(_props)).lookup("jrun:jms_provider"); 		
    }
		else
			throw new IllegalArgumentException(RB.getString(this,"JMSWrapper.BadObject"));
		
		return result;	
  }
}
