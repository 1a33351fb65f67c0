package jrun.jms.core.client;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

import solberel.util.RB;

/**
 * QueueBrowser is an object creating an enumeration for traversing the
 * messages in queue.  This is a client side iterator through the messages
 * stored on a queue or waiting for some client to retrieve.
 */

class JmsQueueBrowser
  extends JmsMessageConsumer
  implements javax.jms.QueueBrowser, Enumeration {
  /**
   * The browser is its own Enumeration; _messages buffers the batch fetched from the session until
   * nextElement drains it.
   */
  private JmsQueue _queue = null;
  private LinkedList _messages = new LinkedList();


  JmsQueueBrowser(JmsQueueSession session
                 ,long clientId
                 ,JmsQueue queue
                 ,String selector
                 ) throws JMSException {
    super(session, clientId, selector);
    if (queue != null) {
      _queue = queue;
    } else {
      throw new JMSException(RB.getString(this, "jms.qbrowser.NeedValidQueue"));
    }
  } // JmsQueueBrowser()

  /**
   * Return the queue which this browser is set to iterate over.  This
   * is the queue which was passed to the contstructor for this instance.
   *
   * @return the queue which this instance will be browsing.
   */
  public Queue getQueue() throws JMSException {
    return _queue;
  } // getQueue()

  /**
   * Returns an enumeration through the messages within the queue.  This
   * browser is itself the enumeration; messages are fetched from the
   * session in batches as the enumeration is traversed.
   */
  public Enumeration getEnumeration() throws JMSException {
    // Returns this same object every time, so two enumerations taken from one browser share a
    // single cursor.
    return this;
  } // getEnumeration()

  /**
   * Close this queue browser, removing it from its session.
   */
  public void close() throws JMSException {
    // Only the first close or destroy takes effect; repeated calls do nothing.
    if (!isClosed()) {
      ((JmsQueueSession)_session).removeBrowser(this);
      // After close, _messages is null, so any later enumeration call throws NullPointerException.
      _queue = null;
      _messages.clear();
      _messages = null;
      super.close();
    }
  } // close()

  public synchronized void destroy() throws JMSException {
    if (!isClosed()) {
      _queue = null;
      _messages.clear();
      _messages = null;
      super.destroy();
    }
  }

  // .................................................................
  // .... A browser does not accept asynchronously delivered messages.
  public synchronized void onMessage(Message message) {
    // Browsers are pull-only; any push delivery is a misuse and fails at once.
    throw new RuntimeException(
      RB.getString(this, "jms.qbrowser.OnMessageCalled"));
  } // onMessage()

  // **********************************************************************
  // ****         E n u m e r a t i o n   I n t e r f a c e   
  // **** These methods implement the enumeration over the browsed messages.
  // **********************************************************************
  /**
   * Tests for the presence of additional elements within this enumeration.
   * If it returns true more elements exist.  A false indicates the
   * end of the enumeration has been reached.
   *
   * @return    false if this enumeration has no additional elements.
   */
  public boolean hasMoreElements() {
    return !isEmpty();
  } // hasMoreElements()

  /**
   * Retrieve the next object from within the enumeration.  If all of the
   * objects have been returned a null is returned instead.
   *
   * @return The message or a null if no messages are currently available.
   */
  public synchronized Object nextElement() {
    // Returns null rather than throwing NoSuchElementException when the queue is exhausted.
    return (isEmpty()) ? null : _messages.removeFirst();
  } // nextElement()

  // ********************************************************
  // **** O v e r r i d a b l e  I m p l e m e n t a t i o n 
  // ********************************************************
  /**
   * Return the JmsDestination definition for this browser.
   */
  public JmsDestination getJmsDestination() {
    return _queue;
  } // getJmsDestination()

  // **********************************************************************
  // **** I n t e r n a l   M e t h o d s   
  // **********************************************************************
  private boolean isEmpty() {
    // When the buffer already holds messages, no fetch is made.
    if (!_messages.isEmpty()) {
      return false; 
    } else {
      Vector messages = null;
      try {
        // Fetch the next batch of messages, at most 20 of them.
        messages = _session.retrieveMessages(getClientId(), 20);
      } catch (JMSException je) {
        // Note this should be considered a terminal type event or the
        // user of this client will likely enter in to an endless loop because
        // they assume it was just a timeout.
        getLogger().logError(RB.getString(this, "jms.qbrowser.ErrorInIsEmpty",
                                          je.getLocalizedMessage()));
      }
      // A failed or empty fetch leaves the buffer empty, so the browser reports its end; a fetch
      // error looks the same as an exhausted queue.
      if ((messages != null) && (messages.size() > 0)) {
        // Moves the batch over in order, keeping the first fetched message at the head.
        while (messages.size() > 0) {
          _messages.addLast(messages.remove(0));
        }
      }
      return _messages.isEmpty();
    }
  } // isEmpty()

}
