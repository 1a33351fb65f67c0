package jrun.jms.core.message;

import jrun.jms.core.Identifiable;
import jrun.jms.core.util.MessageIdHelper;
import jrun.jms.core.util.UUID;

/**
 * The identity a producer gives a message it sends: a random number, unique across restarts of
 * the server so that stored messages keep theirs, written "ID:&lt;number&gt;".
 */
public class MessageId implements Identifiable {

  private long m_id;

  /**
   * Ids are drawn the same way whatever the delivery mode of the message.
   */
  public MessageId(int deliveryMode) {
    // deliveryMode is not read. Persistent and non-persistent messages get ids from the same
    // source.
    m_id = UUID.nextAsLong();
  }

  public long getId() {
    return m_id;
  }

  public String getIdAsString() {
    // Derived from m_id on each call, so two MessageIds with the same number give the same string.
    return MessageIdHelper.generate(m_id);
  }
}
