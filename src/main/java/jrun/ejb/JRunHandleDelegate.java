package jrun.ejb;

import com.sun.corba.se.internal.io.IIOPInputStream;
import com.sun.corba.se.internal.io.IIOPOutputStream;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.Remote;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.spi.HandleDelegate;
import javax.rmi.CORBA.Stub;
import javax.rmi.PortableRemoteObject;

import solberel.iiop.ORBManager;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * This implementation of an EJB 2.0 HandleDelegate provides for conversion of
 * EJB Objects and EJB Homes in the presence of IIOP.
 */
public class JRunHandleDelegate implements HandleDelegate, Serializable
{
    /**
     * Writes an EJBObject to the output stream.  If the <code>ObjectOutputStream</code>
     * specified is an IIOPOutputStream, then the stub is marshalled over the
     * stream.  Otherwise, it is written to the stream normally.
     * @param ejbObject the EJBObject
     * @param ostream stream to use to write the EJBObject
     * @throws IOException
     */
    public void writeEJBObject(EJBObject ejbObject, ObjectOutputStream ostream)
        throws IOException
    {
        writeStub(ostream, ejbObject);
    }


    /**
     * Reads an EJBObject from the input stream.  If the <code>ObjectInputStream</code>
     * specified is an IIOPInputStream, then the stub is demarshalled from
     * the stream.  Otherwise, it is read from the stream normally.
     * @param istream stream to use to read in the EJBObject
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public EJBObject readEJBObject(ObjectInputStream istream) throws IOException,
               ClassNotFoundException
    {
        return (EJBObject)readStub(istream, EJBObject.class);
    }

    /**
     * Writes an EJBHome to the output stream.  If the <code>ObjectOutputStream</code>
     * specified is an IIOPOutputStream, then the stub is marshalled over the
     * stream.  Otherwise, it is written to the stream normally.
     * @param ejbHome the EJBHome
     * @param ostream stream to use to write the EJBHome
     * @throws IOException
     */
    public void writeEJBHome(EJBHome ejbHome, ObjectOutputStream ostream) throws IOException
    {
        writeStub(ostream, ejbHome);
    }

    /**
     * Reads an EJBHome from the input stream.  If the <code>ObjectInputStream</code>
     * specified is an IIOPInputStream, then the stub is demarshalled from
     * the stream.  Otherwise, it is read from the stream normally.
     * @param istream stream to use to read in the EJBHome
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public EJBHome readEJBHome(ObjectInputStream istream) throws IOException,
                ClassNotFoundException
    {
        return (EJBHome)readStub(istream, EJBHome.class);
    }

    /**
     * Writes an EJB Stub to the output stream.
     * @param ostream stream to use to write the EJB stub
     * @param stub the EJB stub to write out
     * @throws IOException
     */
    private void writeStub(ObjectOutputStream ostream, Remote stub) throws IOException
    {
        // The ORB stream is used only when both hold: an IIOP stream and a CORBA object. Anything
        // else, a plain RMI stub included, is serialized normally.
        if (ostream instanceof IIOPOutputStream && stub instanceof org.omg.CORBA.Object)  {
            OutputStream orbStream = ((IIOPOutputStream)ostream).getOrbStream();
            orbStream.write_Object((org.omg.CORBA.Object)stub);
        }  else {
            ostream.writeObject(stub);
        }
    }


    /**
     * Reads an EJB stub from the input stream.
     * @param istream the input stream to use to read in the stub
     * @param stubClass the class of stub we want to return
     * @return the corresponding EJB stub
     * @throws IOException
     * @throws ClassNotFoundException
     */

    private Object readStub(ObjectInputStream istream, Class stubClass) throws IOException,
    ClassNotFoundException
    {

        Object obj = null;

        // An IIOP stream yields an object reference from the ORB; a plain stream yields a
        // deserialized stub that has no ORB until it is connected below.
        if (istream instanceof IIOPInputStream) {
            InputStream orbStream = ((IIOPInputStream)istream).getOrbStream();
            obj = orbStream.read_Object();
        }  else {
            obj = istream.readObject();

            if (obj instanceof Stub) {
                Stub stub = (Stub)obj;
                stub.connect(ORBManager.getORB());
            }
        }

        // narrow converts to the requested interface and throws ClassCastException when the object
        // does not support it.
        return PortableRemoteObject.narrow(obj, stubClass);
    }
}
