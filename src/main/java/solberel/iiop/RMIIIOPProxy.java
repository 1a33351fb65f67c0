package solberel.iiop;

import java.rmi.Remote;

/**
 * The remote interface of an EJB's IIOP export: the object behind an IIOP reference made by
 * ORBManager.createIIOPEJBReference.
 */
public interface RMIIIOPProxy extends Remote {
}
