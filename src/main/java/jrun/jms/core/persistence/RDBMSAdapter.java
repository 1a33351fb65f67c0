/*
 * Stores the same data as the file store in database tables, running named statements from the
 * configured SQL mappings over one connection that open creates and close releases. Each message
 * is serialized into one row, and each waiting consumer gets a handle row naming destination,
 * consumer and message id. Message rows are removed by the configured deleteUnreferenced statement
 * after handle rows go. Every public method is synchronized, so the single connection serves one
 * call at a time.
 */
package jrun.jms.core.persistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

import javax.jms.JMSException;
import javax.sql.DataSource;

import jrun.jms.core.JRunJMSCoreConstants;
import jrun.jms.core.config.AdapterConfigMetaData;
import jrun.jms.core.config.PersistenceManagerMetaData;
import jrun.jms.core.message.MessageImpl;
import jrun.naming.JndiSecurityHelper;

import solberel.persistence.JDBCMappingMetaData;
import solberel.persistence.JDBCMappingsMetaData;
import solberel.persistence.StatementMetaData;
import solberel.util.RB;

/**
 * The "rdbm" store, on the data source of the adapter's &lt;data-source&gt;: each of its four
 * SQL mapping sets (message-sql, handle-sql, consumer-sql, destination-sql) gives the statements
 * it runs, by name, with a "?" per value in the order given here; with auto-table-creation,
 * each set's createTable statement runs as the store opens. A queue's messages are kept for the
 * consumer ''.
 */
public class RDBMSAdapter extends PersistentAdapter implements JRunJMSCoreConstants {

  /**
   * The four configured mapping sets, each searched by statement name in prepare.
   */
  private JDBCMappingsMetaData m_messages, m_handles, m_consumers, m_destinations;
  /**
   * One connection for every statement, opened in open and closed in close.
   */
  private Connection m_connection;

  public synchronized void open(PersistenceManagerMetaData config) throws JMSException {
    AdapterConfigMetaData adapter = config.getPersistenceAdapterMetaData().getAdapterConfigMetaData();
    m_messages = adapter.getMessageSql();
    m_handles = adapter.getHandleSql();
    m_consumers = adapter.getConsumerSql();
    m_destinations = adapter.getDestinationSql();
    try {
      // The data source is found in JNDI under the JNDI name of the adapter's data-source; a
      // lookup or connection failure becomes a JMSException linked to its cause.
      DataSource source = (DataSource) JndiSecurityHelper.getInitialContext(null).lookup(adapter.getDataSourceMetaData().getJNDIName());
      m_connection = source.getConnection();
    } catch (Exception e) {
      throw failure(e);
    }
    if (adapter.getAutoCreateTables()) {
      // createTable runs for messages, handles, consumers and destinations in that order, and the
      // first failure stops open with a JMSException.
      JDBCMappingsMetaData[] sets = {m_messages, m_handles, m_consumers, m_destinations};
      for (int i = 0; i < sets.length; i++)
        update(sets[i], "createTable", new Object[0]);
    }
  }

  public synchronized void close() {
    // A failed close is ignored, and the connection is forgotten either way.
    try {
      if (m_connection != null)
        m_connection.close();
    } catch (SQLException e) {
      // closed already
    }
    m_connection = null;
  }

  private JMSException failure(Exception e) {
    JMSException jmse = new JMSException(RB.getString(this, "jms.persistence.rdbm.Failed", e.toString()));
    // The cause is linked so callers can reach the SQL or I/O error through getLinkedException.
    jmse.setLinkedException(e);
    return jmse;
  }

  private PreparedStatement prepare(JDBCMappingsMetaData set, String name, Object[] values) throws JMSException, SQLException {
    // A missing set, a missing name or a mapping with no statements all give the NoStatement
    // error; only the first statement of a mapping is run.
    JDBCMappingMetaData mapping = set == null ? null : set.getJDBCMapping(name);
    if (mapping == null || !mapping.getStatements().hasNext())
      throw new JMSException(RB.getString(this, "jms.persistence.rdbm.NoStatement", name));
    PreparedStatement statement = m_connection.prepareStatement(((StatementMetaData) mapping.getStatements().next()).getAction());
    // Values bind to the ? markers by position from 1; for example {destination, "", id} sets the
    // first to the destination, the second to "" and the third to the id.
    for (int i = 0; i < values.length; i++)
      statement.setObject(i + 1, values[i]);
    return statement;
  }

  private int update(JDBCMappingsMetaData set, String name, Object[] values) throws JMSException {
    try {
      PreparedStatement statement = prepare(set, name, values);
      try {
        // Returns the row count the driver reports, which removeMessage uses to tell whether a
        // handle was deleted.
        return statement.executeUpdate();
      } finally {
        statement.close();
      }
    } catch (SQLException e) {
      throw failure(e);
    }
  }

  /**
   * @return the rows, each an array of its columns
   */
  private Vector query(JDBCMappingsMetaData set, String name, Object[] values) throws JMSException {
    try {
      PreparedStatement statement = prepare(set, name, values);
      try {
        ResultSet rows = statement.executeQuery();
        Vector result = new Vector();
        while (rows.next()) {
          // Each row is copied out column by column, since the result set cannot be read after the
          // statement closes in the finally block.
          Object[] row = new Object[rows.getMetaData().getColumnCount()];
          for (int i = 0; i < row.length; i++)
            row[i] = rows.getObject(i + 1);
          result.add(row);
        }
        return result;
      } finally {
        statement.close();
      }
    } catch (SQLException e) {
      throw failure(e);
    }
  }

  private static String consumer(String consumer) {
    // Queues use "" rather than null because in SQL a NULL never equals NULL, so a where clause
    // could not find their handle rows.
    return consumer == null ? "" : consumer;
  }

  public synchronized void addMessage(String destination, String consumer, MessageImpl message) throws JMSException {
    String id = message.getJMSMessageID();
    // The message row is written once, however many consumers the message is added for; each call
    // adds only a new handle row.
    if (query(m_messages, FIND_MESSAGE_BY_ID, new Object[] {id}).isEmpty()) {
      try {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // The whole MessageImpl goes in as Java-serialized bytes, the second value of insert.
        out.writeObject(message);
        out.close();
        update(m_messages, "insert", new Object[] {id, bytes.toByteArray()});
      } catch (java.io.IOException e) {
        throw failure(e);
      }
    }
    update(m_handles, "insert", new Object[] {destination, consumer(consumer), id});
  }

  public synchronized void removeMessage(String destination, String consumer, String messageId) throws JMSException {
    // deleteUnreferenced runs only when a handle row was actually deleted, and which message rows
    // it removes is up to that configured statement.
    if (update(m_handles, "delete", new Object[] {destination, consumer(consumer), messageId}) > 0)
      update(m_messages, "deleteUnreferenced", new Object[0]);
  }

  public synchronized Vector getMessages(String destination, String consumer) throws JMSException {
    Vector rows = query(m_handles, FIND_HANDLES_BY_DESTINATION_AND_CONSUMER, new Object[] {destination, consumer(consumer)});
    Vector messages = new Vector();
    try {
      for (int i = 0; i < rows.size(); i++)
        messages.add(new ObjectInputStream(new ByteArrayInputStream((byte[]) ((Object[]) rows.get(i))[0])).readObject());
    } catch (Exception e) {
      throw failure(e);
    }
    return messages;
  }

  public synchronized void addDurableConsumer(String topic, String name, String selector) throws JMSException {
    update(m_consumers, "insert", new Object[] {name, topic, selector});
  }

  public synchronized void removeDurableConsumer(String name) throws JMSException {
    // The row is read before it is deleted because its first column, the topic, is needed to
    // release its handles.
    Vector consumer = query(m_consumers, FIND_CONSUMER_BY_NAME, new Object[] {name});
    update(m_consumers, "delete", new Object[] {name});
    if (!consumer.isEmpty())
      release(((Object[]) consumer.get(0))[0], name);
  }

  /**
   * Drops what waits for the consumer, and the messages no one waits for any more.
   */
  private void release(Object destination, String consumer) throws JMSException {
    update(m_handles, "deleteByDestinationAndConsumer", new Object[] {destination, consumer(consumer)});
    update(m_messages, "deleteUnreferenced", new Object[0]);
  }

  public synchronized HashMap getDurableConsumers() throws JMSException {
    Vector rows = query(m_consumers, FIND_ALL_CONSUMERS, new Object[0]);
    HashMap consumers = new HashMap();
    for (int i = 0; i < rows.size(); i++) {
      Object[] row = (Object[]) rows.get(i);
      // Columns are read as name, topic, selector, the same order insert writes them.
      consumers.put(row[0], new String[] {(String) row[1], (String) row[2]});
    }
    return consumers;
  }

  public synchronized void addDestination(String name, boolean queue) throws JMSException {
    update(m_destinations, "insert", new Object[] {name, Boolean.valueOf(queue)});
  }

  public synchronized void removeDestination(String name) throws JMSException {
    update(m_destinations, "delete", new Object[] {name});
    // A null consumer becomes "", so only the handles of the queue of this name are dropped.
    release(name, null);
  }

  public synchronized HashMap getDestinations() throws JMSException {
    Vector rows = query(m_destinations, FIND_ALL_DESTINATIONS, new Object[0]);
    HashMap destinations = new HashMap();
    for (int i = 0; i < rows.size(); i++)
      destinations.put(((Object[]) rows.get(i))[0], ((Object[]) rows.get(i))[1]);
    return destinations;
  }

  public synchronized int purgeMessages() throws JMSException {
    // Handle rows are deleted before message rows; the count returned is the number of message
    // rows deleted.
    update(m_handles, "deleteAll", new Object[0]);
    return update(m_messages, "deleteAll", new Object[0]);
  }
}
