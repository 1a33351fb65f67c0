package jrun.ejb;

import java.util.Collection;
import java.util.Iterator;

import jrun.j2ee.J2EEModule;
import jrun.j2ee.metadata.EJBLocalRefMetaData;
import jrun.j2ee.metadata.EJBRefMetaData;

/**
 * Base of the containers: the chain of interceptors every call goes through, and the containers
 * deployed from the same jar (its peers), which ejb-link names point to.
 */
public abstract class Container extends J2EEModule implements ContainerMBean
{
  protected Interceptor firstInterceptor;
  private Collection ejbPeers;

  /** Adds an interceptor at the end of the chain. */
  public void addInterceptor(Interceptor interceptor)
  {
    // An empty chain takes the interceptor as its first; its previous link is not touched.
    if (firstInterceptor == null)
    {
      firstInterceptor = interceptor;
      return;
    }
    Interceptor last = firstInterceptor;
    while (last.getNext() != null)
      last = last.getNext();
    last.setNext(interceptor);
    interceptor.setPrevious(last);
  }

  /**
   * Adds an interceptor, made by its public (EJBContainer) constructor, just before the last one
   * of the chain (the invoker); it is initialised and started as the container is.
   */
  public void addInterceptor(String classname) throws Exception
  {
    // Loaded and initialised with the container's class loader, so classes packed with the
    // deployment resolve.
    Class c = Class.forName(classname, true, getClassLoader());
    Interceptor interceptor = (Interceptor) c.getConstructor(new Class[] {EJBContainer.class})
        .newInstance(new Object[] {this});
    Interceptor last = firstInterceptor;
    while (last != null && last.getNext() != null)
      last = last.getNext();
    // last is null only for an empty chain. Otherwise the new interceptor goes before last, so
    // last stays at the end, and it becomes first when last had no previous.
    if (last == null)
    {
      firstInterceptor = interceptor;
    }
    else
    {
      Interceptor previous = last.getPrevious();
      interceptor.setNext(last);
      interceptor.setPrevious(previous);
      last.setPrevious(interceptor);
      if (previous == null)
        firstInterceptor = interceptor;
      else
        previous.setNext(interceptor);
    }
    // Added at status 1 or 3 it is initialised now, and at 3 also started; at any other status
    // nothing is run here.
    if (getStatus() == 1 || getStatus() == 3)
      interceptor.init();
    if (getStatus() == 3)
      interceptor.start();
  }

  public void removeInterceptor(Interceptor interceptor)
  {
    Interceptor previous = interceptor.getPrevious();
    Interceptor next = interceptor.getNext();
    // With no previous, firstInterceptor changes only if it is this interceptor.
    if (previous == null)
    {
      if (firstInterceptor == interceptor)
        firstInterceptor = next;
    }
    else
    {
      previous.setNext(next);
    }
    if (next != null)
      next.setPrevious(previous);
    // Its own links are cleared, so it can be added again.
    interceptor.setNext(null);
    interceptor.setPrevious(null);
  }

  public String getFirstInterceptorClass()
  {
    return firstInterceptor == null ? null : firstInterceptor.getClass().getName();
  }

  public Collection getEJBPeers()
  {
    return ejbPeers;
  }

  public void setEJBPeers(Collection ejbPeers)
  {
    this.ejbPeers = ejbPeers;
  }

  /**
   * Gives each reference with an ejb-link ("name" or "jar#name") and no JNDI name the JNDI name of
   * the peer it links to: its local home's for an ejb-local-ref, its home's for an ejb-ref.
   */
  public void resolveEJBLinks(Iterator refs)
  {
    while (refs != null && refs.hasNext())
    {
      Object ref = refs.next();
      // Any reference that is not an ejb-local-ref is read as an ejb-ref.
      boolean local = ref instanceof EJBLocalRefMetaData;
      String link = local ? ((EJBLocalRefMetaData) ref).getEJBLink() : ((EJBRefMetaData) ref).getEJBLink();
      String jndiName = local ? ((EJBLocalRefMetaData) ref).getJNDIName() : ((EJBRefMetaData) ref).getJNDIName();
      // A JNDI name already set is kept, and with no peers nothing resolves.
      if (link == null || jndiName != null || ejbPeers == null)
        continue;
      // The jar part is dropped and only the bean name is matched: "a.jar#Cart" and "Cart" both
      // look for Cart. With no '#', indexOf gives -1 and the whole link stays.
      link = link.substring(link.indexOf('#') + 1);
      for (Iterator i = ejbPeers.iterator(); i.hasNext();)
      {
        EJBContainer peer = (EJBContainer) i.next();
        if (link.equals(peer.getEJBMetaData().getEJBName()))
        {
          if (local)
            ((EJBLocalRefMetaData) ref).setJNDIName(EJBContainer.LOCAL + peer.getJNDIName());
          else
            ((EJBRefMetaData) ref).setJNDIName(peer.getJNDIName());
          // The first peer with that bean name wins.
          break;
        }
      }
    }
  }
}
