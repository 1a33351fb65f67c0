/*
 * Binds each env-entry, converted by value, and each of the four kinds of reference, as a link,
 * under ENC. A link is a Reference naming this class as its factory, so looking it up reaches
 * getObjectInstance, which looks up the stored JNDI name. A failed conversion or a missing JNDI
 * name is logged and skipped; a NamingException from binding ends the method, leaving later
 * entries unbound.
 */
package solberel.util;

import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

import jrun.ejb.metadata.EJBMetaData;
import jrun.j2ee.metadata.EJBLocalRefMetaData;
import jrun.j2ee.metadata.EJBRefMetaData;
import jrun.j2ee.metadata.EnvEntryMetaData;
import jrun.j2ee.metadata.ResourceEnvRefMetaData;
import jrun.j2ee.metadata.ResourceRefMetaData;
import jrun.naming.JndiSecurityHelper;

import solberel.logger.Logger;

/**
 * Builds a bean's environment under java:comp/env: its env-entries as values of their types, and
 * its ejb-refs, ejb-local-refs, resource-refs and resource-env-refs as links to the JNDI names they
 * are mapped to, followed when looked up (this class is the links' object factory).
 */
public class EncContextUtil implements ObjectFactory
{
  /**
   * Names are appended as they are, so "jdbc/Orders" lands at java:comp/env/jdbc/Orders, with
   * ContextUtil.rebind creating the missing subcontexts.
   */
  public static final String ENC = "java:comp/env/";

  public static void initializeServerENC(Context ctx, EJBMetaData meta, Logger logger) throws NamingException
  {
    for (Iterator i = meta.getEnvEntries(); i.hasNext();)
    {
      EnvEntryMetaData entry = (EnvEntryMetaData) i.next();
      // Catches what value throws for a bad number, an empty Character value or an unknown type; a
      // NamingException still propagates.
      try {
        ContextUtil.rebind(ctx, ENC + entry.getEnvEntryName(), value(entry.getEnvEntryType(), entry.getEnvEntryValue()));
      } catch (RuntimeException e) {
        logger.logError(RB.getString(EncContextUtil.class, "EncContextUtil.BadEnvEntry", entry.getEnvEntryName()), e);
      }
    }
    for (Iterator i = meta.getEJBRefs(); i.hasNext();)
    {
      EJBRefMetaData ref = (EJBRefMetaData) i.next();
      link(ctx, ref.getEJBRefName(), ref.getJNDIName(), logger);
    }
    for (Iterator i = meta.getEJBLocalRefs(); i.hasNext();)
    {
      EJBLocalRefMetaData ref = (EJBLocalRefMetaData) i.next();
      link(ctx, ref.getEJBRefName(), ref.getJNDIName(), logger);
    }
    for (Iterator i = meta.getResourceRefs(); i.hasNext();)
    {
      ResourceRefMetaData ref = (ResourceRefMetaData) i.next();
      link(ctx, ref.getResRefName(), ref.getJNDIName(), logger);
    }
    for (Iterator i = meta.getResourceEnvRefs(); i.hasNext();)
    {
      ResourceEnvRefMetaData ref = (ResourceEnvRefMetaData) i.next();
      link(ctx, ref.getResourceEnvRefName(), ref.getJNDIName(), logger);
    }
  }

  private static void link(Context ctx, String name, String jndiName, Logger logger) throws NamingException
  {
    if (jndiName == null)
    {
      logger.logError(RB.getString(EncContextUtil.class, "EncContextUtil.NoJNDIName", name));
      return;
    }
    // The factory is named with no location, so the naming manager creates an EncContextUtil to
    // resolve the binding when it is looked up.
    ContextUtil.rebind(ctx, ENC + name, new Reference(Object.class.getName(), new StringRefAddr("link", jndiName),
        EncContextUtil.class.getName(), null));
  }

  private static Object value(String type, String value)
  {
    // Character keeps only the first character ("yes" gives 'y'); Boolean is true only for "true"
    // in any case and is not trimmed; numbers are trimmed, so " 42 " gives 42.
    if (type == null || type.equals("java.lang.String"))
      return value;
    if (type.equals("java.lang.Character"))
      return new Character(value.charAt(0));
    if (type.equals("java.lang.Boolean"))
      return Boolean.valueOf(value);
    if (type.equals("java.lang.Integer"))
      return Integer.valueOf(value.trim());
    if (type.equals("java.lang.Long"))
      return Long.valueOf(value.trim());
    if (type.equals("java.lang.Short"))
      return Short.valueOf(value.trim());
    if (type.equals("java.lang.Byte"))
      return Byte.valueOf(value.trim());
    if (type.equals("java.lang.Float"))
      return Float.valueOf(value.trim());
    if (type.equals("java.lang.Double"))
      return Double.valueOf(value.trim());
    throw new IllegalArgumentException(type);
  }

  /** Follows a link made by initializeServerENC. */
  public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable env) throws Exception
  {
    // The name is looked up afresh on each call, so later lookups see a changed target binding.
    RefAddr link = ((Reference) obj).get("link");
    return JndiSecurityHelper.getInitialContext(null).lookup((String) link.getContent());
  }
}
