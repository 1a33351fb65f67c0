/*
 * Turns a stateful session bean into bytes and back through its own object streams: on writing,
 * the bean's SessionContext and any JNDI Context it references are replaced by Marker objects; on
 * reading, markers resolve to this object's context or to a naming lookup. Classes and proxy
 * interfaces are loaded through the container's class loader when a context is present, otherwise
 * through the thread's context class loader. An object built from a context reads the bean from
 * that context's instance and puts a deserialized bean back into it; one built from a bean just
 * holds it.
 */
package jrun.ejb.persistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Proxy;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.NamingException;

import jrun.ejb.InstanceContext;
import jrun.naming.JndiSecurityHelper;

import solberel.persistence.PersistentObject;

/**
 * The state of a stateful session bean as bytes: the bean serialized, with its SessionContext and
 * any naming context it holds written as markers and put back on reading (EJB 2.0, 7.4.1), its
 * classes read with the container's class loader.
 */
public class StatefulPersistentObject implements PersistentObject
{
  private SessionContext context;
  private SessionBean bean;

  public StatefulPersistentObject(SessionContext context)
  {
    this.context = context;
  }

  public StatefulPersistentObject(SessionBean bean)
  {
    this.bean = bean;
  }

  public SessionBean getBean()
  {
    // With a context the bean is read from the context's instance on each call, so it follows any
    // replacement there.
    if (bean == null && context != null)
      return (SessionBean) ((InstanceContext) context).getInstance().getEnterpriseBean();
    return bean;
  }

  public byte[] serialize() throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new Output(bytes);
    // Output swaps contexts for markers while the bean graph is written.
    out.writeObject(getBean());
    out.close();
    return bytes.toByteArray();
  }

  public void deserialize(byte[] state) throws IOException, ClassNotFoundException
  {
    ObjectInputStream in = new Input(new ByteArrayInputStream(state));
    bean = (SessionBean) in.readObject();
    in.close();
    // The new bean replaces the old one in the context's instance, so later calls reach the
    // restored state.
    if (context != null)
      ((InstanceContext) context).getInstance().setEnterpriseBean(bean);
  }

  /** Stands for the SessionContext (CONTEXT) or a naming context (NAMING) in the bytes. */
  static class Marker implements Serializable
  {
    static final int CONTEXT = 0, NAMING = 1;
    int kind;
    /**
     * The naming context's full name; null for the SessionContext.
     */
    String name;

    Marker(int kind, String name)
    {
      this.kind = kind;
      this.name = name;
    }
  }

  class Output extends ObjectOutputStream
  {
    Output(OutputStream out) throws IOException
    {
      super(out);
      // Without this call replaceObject would never be used.
      enableReplaceObject(true);
    }

    protected Object replaceObject(Object o) throws IOException
    {
      if (o instanceof SessionContext)
        return new Marker(Marker.CONTEXT, null);
      // A naming context is kept by its name in the namespace; a failed name lookup fails
      // serialization as an IOException.
      if (o instanceof Context)
      {
        try {
          return new Marker(Marker.NAMING, ((Context) o).getNameInNamespace());
        } catch (NamingException e) {
          throw new IOException(e.toString());
        }
      }
      return o;
    }
  }

  class Input extends ObjectInputStream
  {
    Input(InputStream in) throws IOException
    {
      super(in);
      // Without this call resolveObject would never be used.
      enableResolveObject(true);
    }

    private ClassLoader loader()
    {
      return context != null ? ((InstanceContext) context).getEJBContainer().getClassLoader()
          : Thread.currentThread().getContextClassLoader();
    }

    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
    {
      try {
        // Classes not found by the container's loader fall back to the default resolution of
        // ObjectInputStream.
        return Class.forName(desc.getName(), false, loader());
      } catch (ClassNotFoundException e) {
        return super.resolveClass(desc);
      }
    }

    protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
    {
      Class[] types = new Class[interfaces.length];
      for (int i = 0; i < interfaces.length; i++)
        types[i] = Class.forName(interfaces[i], false, loader());
      // The proxy class is defined in the same loader as its interfaces.
      return Proxy.getProxyClass(loader(), types);
    }

    protected Object resolveObject(Object o) throws IOException
    {
      if (!(o instanceof Marker))
        return o;
      Marker m = (Marker) o;
      // Every context marker resolves to this object's context, which is null for an object built
      // from a bean.
      if (m.kind == Marker.CONTEXT)
        return context;
      try {
        Context ctx = JndiSecurityHelper.getInitialContext(null);
        // An empty or missing name gives the initial context itself; any other name is looked up
        // from it.
        return m.name == null || m.name.length() == 0 ? ctx : ctx.lookup(m.name);
      } catch (NamingException e) {
        throw new IOException(e.toString());
      }
    }
  }
}
