// Stand-in for the old JDK ORB's io.IIOPOutputStream: the object output stream of RMI-IIOP values, over the
// ORB's CDR stream. The served ORB's own one (com.sun.corba.ee.impl.io) does not show its ORB stream,
// so its values take the plain object stream path.
package com.sun.corba.se.internal.io;

import java.io.IOException;
import java.io.ObjectOutputStream;

/** An object output stream writing to an ORB stream. */
public abstract class IIOPOutputStream extends ObjectOutputStream {
  protected IIOPOutputStream() throws IOException {
  }

  public abstract org.omg.CORBA_2_3.portable.OutputStream getOrbStream();
}
