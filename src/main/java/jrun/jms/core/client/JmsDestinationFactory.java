package jrun.jms.core.client;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

import solberel.util.RB;

/**
 * JmsDestinationFactory creates Queue or Topic instances from a JNDI
 * lookup. When the Reference bound for a Queue or Topic is resolved,
 * it is this class that is called to create the Queue or Topic.
 */
public class JmsDestinationFactory implements ObjectFactory {
  /**
   * Create a Queue/Topic instance given a Reference. Only the "name",
   * "persistent" and "dynamic" addresses of the Reference are read.
   */
  public Object getObjectInstance(Object obj
                                 ,Name n
                                 ,Context ctx
                                 ,Hashtable env
                                 ) throws Exception {
    Object result = null;
    if ((obj != null) && (obj instanceof Reference)) {
      Reference ref = (Reference) obj;

      // Get the classname of the class for which this Reference was
      // created. This is compared to the known Queue/Topic that are
      // supported by this factory.
      String className = ref.getClassName();

      // Get the following reference objects from the Reference.
      StringRefAddr nameref      = (StringRefAddr) ref.get("name");
      // A missing "persistent" or "dynamic" address is as fatal as a missing "name"; all three
      // must be present.
      StringRefAddr persistref   = (StringRefAddr) ref.get("persistent");
      StringRefAddr dynamicref   = (StringRefAddr) ref.get("dynamic");

      // If an essential element is missing then the read of the
      // Reference cannot be completed.
      if (nameref == null || persistref == null || dynamicref == null) {
        throw new Exception(RB.getString(this, "jms.destfactory.NullDestination"));
      }

      // Now get the reference contents from the Reference Address
      // items that were retrieved above.
      String addr       = (String)nameref.getContent();
      // Each content is cast to String, so a StringRefAddr is expected for every address; a
      // differently typed RefAddr fails with ClassCastException.
      String persist    = (String)persistref.getContent();
      String dynamic    = (String)dynamicref.getContent();

      // Is the class a Queue or a Topic? If the class is not
      // known then the construction of the Queue/Topic cannot
      // continue.
      if (className.equals(JmsQueue.class.getName())) {
        // The class is a queue, create the queue instance with the
        // attributes that were read from the Reference.
        JmsQueue queue = new JmsQueue(addr);
        // new Boolean(String) is true only for "true" ignoring case; null or any other text gives
        // false.
        queue.setPersistent(new Boolean(persist));
        queue.setDynamic(new Boolean(dynamic));
        result = queue;
      } else if (className.equals(JmsTopic.class.getName())) {
        // The class is a topic, create the topic instance with the
        // attributes that were read from the Reference.
        JmsTopic topic = new JmsTopic(addr);
        topic.setPersistent(new Boolean(persist));
        topic.setDynamic(new Boolean(dynamic));
        result = topic;
      } else {
        // The class is neither a queue nor a topic.
        throw new Exception(RB.getString(this,
                                         "jms.cfbuilder.CannotCreate",
                                         className));
      }
      // Reached only for a Queue or Topic; every other class name has already thrown.
      return result;
    } else {
      // A null or non-Reference object is rejected with an exception instead of returning null.
      throw new IllegalArgumentException(
        RB.getString(this, "jms.cfbuilder.BadObject"));
    }
  } // getObjectInstance()
}
