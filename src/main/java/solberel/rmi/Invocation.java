package solberel.rmi;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalledObject;

/**
 * A call carried to an RMIBroker: the system that handles it (1 EJB containers, 2 stateful
 * cluster backups), the subsystem (the container's name) and values marshalled so that the
 * receiving side reads them with its own class loader. With RMI marshalling on, values are left
 * to RMI's own marshalling.
 */
public class Invocation implements Externalizable, Cloneable
{
  /**
   * Not written by writeExternal, so a copy read from a stream always has it false.
   */
  private int system;
  private String subsystem;
  private transient boolean rmiMarshalling;

  public int getSystem()
  {
    return system;
  }

  public void setSystem(int system)
  {
    this.system = system;
  }

  public String getSubsystem()
  {
    return subsystem;
  }

  public void setSubsystem(String subsystem)
  {
    this.subsystem = subsystem;
  }

  public boolean isRmiMarshalling()
  {
    return rmiMarshalling;
  }

  public void setRmiMarshalling(boolean rmiMarshalling)
  {
    this.rmiMarshalling = rmiMarshalling;
  }

  /** Wraps a value in a MarshalledObject unless RMI marshalling is on. */
  public Object marshall(Object value) throws IOException
  {
    // Null passes through unwrapped, so null arrives as null with either setting.
    if (rmiMarshalling || value == null)
      return value;
    return new MarshalledObject(value);
  }

  /** Reads back a value of marshall, with the thread's context class loader. */
  public Object unmarshall(Object value) throws IOException, ClassNotFoundException
  {
    // Anything that is not a MarshalledObject, including values sent with RMI marshalling on,
    // comes back unchanged.
    if (value instanceof MarshalledObject)
      return ((MarshalledObject) value).get();
    return value;
  }

  /**
   * Field order must match readExternal. Externalizable needs the public no-argument constructor,
   * here the implicit one.
   */
  public void writeExternal(ObjectOutput out) throws IOException
  {
    out.writeInt(system);
    out.writeObject(subsystem);
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    system = in.readInt();
    subsystem = (String) in.readObject();
  }

  public Object clone()
  {
    try {
      // Shallow: the copy shares the subsystem string and keeps the marshalling flag.
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.getMessage());
    }
  }
}
