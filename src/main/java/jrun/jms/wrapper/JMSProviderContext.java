/*
 * Wraps a naming context and forwards every Context call to it unchanged; the only thing it adds
 * is the provider URL it was made for.
 */
package jrun.jms.wrapper;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * The jrun:jms_provider context of a JMS server at a provider URL, as JmsContextProviderFactory
 * builds it: every call goes to that context.
 */
public class JMSProviderContext implements Context {

  /**
   * Package-private, and no constructor sets it, so code in this package fills it in.
   * getProviderURL returns it as stored, not as read from the delegate's environment.
   */
  String m_providerURL;
  /**
   * Must be set before use: while it is null, every forwarded call throws NullPointerException.
   */
  Context m_delegate;

  public String getProviderURL() { return m_providerURL; }

  /**
   * Names are resolved by the delegate, relative to that context.
   */
  public Object lookup(Name name) throws NamingException { return m_delegate.lookup(name); }
  public Object lookup(String name) throws NamingException { return m_delegate.lookup(name); }
  /**
   * Binding changes go straight to the delegate's naming; this wrapper keeps no copy of them.
   */
  public void bind(Name name, Object obj) throws NamingException { m_delegate.bind(name, obj); }
  public void bind(String name, Object obj) throws NamingException { m_delegate.bind(name, obj); }
  public void rebind(Name name, Object obj) throws NamingException { m_delegate.rebind(name, obj); }
  public void rebind(String name, Object obj) throws NamingException { m_delegate.rebind(name, obj); }
  public void unbind(Name name) throws NamingException { m_delegate.unbind(name); }
  public void unbind(String name) throws NamingException { m_delegate.unbind(name); }
  public void rename(Name oldName, Name newName) throws NamingException { m_delegate.rename(oldName, newName); }
  public void rename(String oldName, String newName) throws NamingException { m_delegate.rename(oldName, newName); }
  /**
   * Enumerations come from the delegate and are returned as they are.
   */
  public NamingEnumeration list(Name name) throws NamingException { return m_delegate.list(name); }
  public NamingEnumeration list(String name) throws NamingException { return m_delegate.list(name); }
  public NamingEnumeration listBindings(Name name) throws NamingException { return m_delegate.listBindings(name); }
  public NamingEnumeration listBindings(String name) throws NamingException { return m_delegate.listBindings(name); }
  public void destroySubcontext(Name name) throws NamingException { m_delegate.destroySubcontext(name); }
  public void destroySubcontext(String name) throws NamingException { m_delegate.destroySubcontext(name); }
  /**
   * A created subcontext is the delegate's own and is not wrapped, so it carries no provider URL.
   */
  public Context createSubcontext(Name name) throws NamingException { return m_delegate.createSubcontext(name); }
  public Context createSubcontext(String name) throws NamingException { return m_delegate.createSubcontext(name); }
  public Object lookupLink(Name name) throws NamingException { return m_delegate.lookupLink(name); }
  public Object lookupLink(String name) throws NamingException { return m_delegate.lookupLink(name); }
  public NameParser getNameParser(Name name) throws NamingException { return m_delegate.getNameParser(name); }
  public NameParser getNameParser(String name) throws NamingException { return m_delegate.getNameParser(name); }
  public Name composeName(Name name, Name prefix) throws NamingException { return m_delegate.composeName(name, prefix); }
  public String composeName(String name, String prefix) throws NamingException { return m_delegate.composeName(name, prefix); }
  /**
   * Environment changes apply to the delegate, and getEnvironment reports the delegate's
   * environment.
   */
  public Object addToEnvironment(String propName, Object propVal) throws NamingException { return m_delegate.addToEnvironment(propName, propVal); }
  public Object removeFromEnvironment(String propName) throws NamingException { return m_delegate.removeFromEnvironment(propName); }
  public Hashtable getEnvironment() throws NamingException { return m_delegate.getEnvironment(); }
  /**
   * Closes the delegate; the wrapper object can still be called, but later calls go to the closed
   * context.
   */
  public void close() throws NamingException { m_delegate.close(); }
  /**
   * Reports the delegate's full name, since this wrapper adds no name of its own.
   */
  public String getNameInNamespace() throws NamingException { return m_delegate.getNameInNamespace(); }
}
