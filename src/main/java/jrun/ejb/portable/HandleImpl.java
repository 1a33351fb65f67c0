package jrun.ejb.portable;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;

/**
 * The handle of an EJBObject or of an EJBHome: the serializable proxy itself.
 */
public class HandleImpl implements Handle, HomeHandle
{
  /**
   * The constructor used sets only one of these fields, so the getter of the other returns null.
   */
  private EJBObject object;
  private EJBHome home;

  public HandleImpl(EJBObject object)
  {
    this.object = object;
  }

  public HandleImpl(EJBHome home)
  {
    this.home = home;
  }

  public EJBObject getEJBObject()
  {
    return object;
  }

  public EJBHome getEJBHome()
  {
    return home;
  }
}
