/*
 * Names a queue or topic by the string the superclass holds and adds two flags that travel with
 * it, both in externalized form and in a JNDI reference. Two destinations are equal only when they
 * have the same concrete class and the same name; the hash uses the name alone, which fits that
 * rule.
 */
package jrun.jms.core.client;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import org.exolab.jms.message.DestinationImpl;

/**
 * Base of the queues and topics of this provider: a destination known by its name, with the
 * "persistent" and "dynamic" flags that JmsDestinationFactory restores from a JNDI reference.
 */
public abstract class JmsDestination extends DestinationImpl implements Referenceable {

  private boolean m_persistent;
  private boolean m_dynamic;

  public JmsDestination() {
  }

  protected JmsDestination(String name) {
    super(name);
  }

  public String getName() {
    return getDestination();
  }

  public void setPersistent(boolean persistent) { m_persistent = persistent; }
  public boolean getPersistent() { return m_persistent; }
  public void setDynamic(boolean dynamic) { m_dynamic = dynamic; }
  public boolean getDynamic() { return m_dynamic; }

  public boolean equals(Object o) {
    // The class check keeps apart a JmsQueue and a JmsTemporaryQueue that are both named "orders",
    // though both hash alike.
    return o != null && o.getClass() == getClass() && getName().equals(((JmsDestination) o).getName());
  }

  public int hashCode() {
    return getName().hashCode();
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);
    // The two flags follow the superclass data in this order, and readExternal reads them back in
    // the same order, so changing one method without the other misreads the stream.
    out.writeBoolean(m_persistent);
    out.writeBoolean(m_dynamic);
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    super.readExternal(in);
    m_persistent = in.readBoolean();
    m_dynamic = in.readBoolean();
  }

  public Reference getReference() {
    // A null factory location lets JNDI load the factory class locally; the class name recorded is
    // that of the concrete subclass.
    Reference reference = new Reference(getClass().getName(), JmsDestinationFactory.class.getName(), null);
    reference.add(new StringRefAddr("name", getName()));
    // Each flag is stored as the string "true" or "false".
    reference.add(new StringRefAddr("persistent", String.valueOf(m_persistent)));
    reference.add(new StringRefAddr("dynamic", String.valueOf(m_dynamic)));
    return reference;
  }
}
