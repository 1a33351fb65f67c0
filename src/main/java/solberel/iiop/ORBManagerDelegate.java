/*
 * Contract that ORBManager forwards its static calls to; ORBManager loads the implementation by
 * class name with newInstance, so the implementation needs an accessible no-argument constructor.
 */
package solberel.iiop;

import java.rmi.Remote;
import java.util.Set;

import org.omg.CORBA.ORB;

public interface ORBManagerDelegate {
  public boolean isEJBPOA(java.lang.Object id);
  public boolean isLocal(org.omg.CORBA.Object target);
  /**
   * Called by ORBManager.start each time it runs.
   */
  public void start(int AcceptorORBPortNumber) throws Exception;
  public void destroy();
  public org.omg.CORBA.ORB getORB();
  public void unbindIIOPObject(String name) throws Exception;
  public void bindIIOPReference(String name, java.lang.Object obj) throws Exception;
  public void rebindIIOPReference(String name, java.lang.Object obj) throws Exception;
  public java.lang.Object getIIOPReference(String name) throws Exception;
  public Set getIORDescriptors(byte[] object_id);

  public java.lang.Object createIIOPEJBReference(String name, Remote pro)
      throws Exception;

}
