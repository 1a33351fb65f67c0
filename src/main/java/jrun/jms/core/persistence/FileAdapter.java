/*
 * Keeps the store's state as four in-memory maps that open loads and that are written back whole,
 * through a temporary file, after each change. Messages are stored once by id, and the handle
 * lists record which destination and consumer still wait for each id. Release drops a message once
 * no list holds its id. Every public method is synchronized on the adapter, and open must run
 * before any other call.
 */
package jrun.jms.core.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.jms.JMSException;

import jrun.jms.core.JRunJMSCoreConstants;
import jrun.jms.core.config.AdapterConfigMetaData;
import jrun.jms.core.config.PersistenceManagerMetaData;
import jrun.jms.core.message.MessageImpl;

import solberel.util.RB;

/**
 * The "file" store: four maps, each written whole to its file in the store's folder whenever it
 * changes: the messages by id (message.dat), the ids waiting on each destination for each of its
 * consumers (handle.dat), the
 * durable subscriptions (consumer.dat) and the destinations (destination.dat). The folder is the
 * adapter's dir-path, under the server root when relative, and dir-name within it.
 */
public class FileAdapter extends PersistentAdapter implements JRunJMSCoreConstants {

  /**
   * The folder that open resolves; load and save find every file in it by name.
   */
  private File m_dir;
  private HashMap m_messages;      // id -> MessageImpl
  private HashMap m_handles;       // [destination, consumer] -> ArrayList of ids
  private HashMap m_consumers;     // durable subscription name -> {topic, selector}
  private HashMap m_destinations;  // name -> Boolean (queue)

  public synchronized void open(PersistenceManagerMetaData config) throws JMSException {
    AdapterConfigMetaData adapter = config.getPersistenceAdapterMetaData().getAdapterConfigMetaData();
    String root = config.getServerRootDirPath();
    // With no adapter config or no dir-path, the server root itself is the folder.
    m_dir = adapter == null || adapter.getDirPath() == null ? new File(root) : new File(adapter.getDirPath());
    if (!m_dir.isAbsolute() && root != null)
      m_dir = new File(root, m_dir.getPath());
    // For example, root /srv with dir-path data and dir-name jms gives /srv/data/jms, while an
    // absolute dir-path ignores the root.
    if (adapter != null && adapter.getDirName() != null)
      m_dir = new File(m_dir, adapter.getDirName());
    // mkdirs also creates missing parent folders. The folder must exist before the loads below,
    // and a failure stops open with a JMSException naming the folder.
    if (!m_dir.isDirectory() && !m_dir.mkdirs())
      throw new JMSException(RB.getString(this, "jms.persistence.file.CannotCreateDir", m_dir));
    // Each map starts empty when its file is missing, so a new folder opens as an empty store.
    m_messages = load(MESSAGE_PERSISTENT_STORE_FILE_NAME);
    m_handles = load(HANDLE_PERSISTENT_STORE_FILE_NAME);
    m_consumers = load(CONSUMER_PERSISTENT_STORE_FILE_NAME);
    m_destinations = load(DESTINATION_PERSISTENT_STORE_FILE_NAME);
  }

  public synchronized void close() {
    // The maps are dropped, not saved, since every change was written when it was made; open must
    // run again before any other method.
    m_messages = m_handles = m_consumers = m_destinations = null;
  }

  private HashMap load(String name) throws JMSException {
    File file = new File(m_dir, name);
    if (!file.exists())
      return new HashMap();
    try {
      ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
      try {
        // The file holds a single serialized HashMap; a failed read, or an object of another type,
        // becomes a JMSException carrying the file and the cause.
        return (HashMap) in.readObject();
      } finally {
        in.close();
      }
    } catch (Exception e) {
      throw new JMSException(RB.getString(this, "jms.persistence.file.CannotRead", file, e.toString()));
    }
  }

  /**
   * Writes the map to a new file, then puts it in place of the old one.
   */
  private void save(String name, HashMap map) throws JMSException {
    File file = new File(m_dir, name);
    File temp = new File(m_dir, name + ".new");
    try {
      // The map is written to the name plus .new first, so a failed write leaves the old file
      // untouched.
      ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp));
      try {
        out.writeObject(map);
      } finally {
        out.close();
      }
      // The old file is deleted before the rename because File.renameTo can fail when the target
      // exists; either failure is reported with the temporary file's path.
      if (file.exists() && !file.delete() || !temp.renameTo(file))
        throw new IOException(temp.toString());
    } catch (IOException e) {
      throw new JMSException(RB.getString(this, "jms.persistence.file.CannotWrite", file, e.toString()));
    }
  }

  /**
   * Saves the handles, after dropping the given messages where no consumer waits for them any more.
   */
  private void release(List ids) throws JMSException {
    boolean dropped = false;
    // A null list, as when nothing waited for a removed destination or subscription, drops
    // nothing, but the handles are still saved.
    for (int i = 0; ids != null && i < ids.size(); i++) {
      boolean referenced = false;
      // A message stays while any list, of any destination or consumer, still holds its id.
      // Example: id M is in the lists of [T, a] and [T, b]. Removing it for a leaves it in b's
      // list, so it stays; removing it for b then drops it and message.dat is rewritten.
      for (Iterator j = m_handles.values().iterator(); !referenced && j.hasNext(); )
        referenced = ((ArrayList) j.next()).contains(ids.get(i));
      dropped |= !referenced && m_messages.remove(ids.get(i)) != null;
    }
    // Handles are always saved because every caller has already changed m_handles; message.dat is
    // written only when something was dropped.
    save(HANDLE_PERSISTENT_STORE_FILE_NAME, m_handles);
    if (dropped)
      save(MESSAGE_PERSISTENT_STORE_FILE_NAME, m_messages);
  }

  private static List key(String destination, String consumer) {
    // Arrays.asList gives a list whose equals and hashCode go by its elements, so a key built anew
    // finds the entry stored earlier; a null consumer, used for a queue, is a valid element.
    return Arrays.asList(new String[] {destination, consumer});
  }

  public synchronized void addMessage(String destination, String consumer, MessageImpl message) throws JMSException {
    String id = message.getJMSMessageID();
    // A message added for several consumers is stored and written once; only its id goes into each
    // consumer's list.
    if (!m_messages.containsKey(id)) {
      m_messages.put(id, message);
      save(MESSAGE_PERSISTENT_STORE_FILE_NAME, m_messages);
    }
    ArrayList ids = (ArrayList) m_handles.get(key(destination, consumer));
    if (ids == null)
      m_handles.put(key(destination, consumer), ids = new ArrayList());
    // The id is appended even if already present, so adding the same message twice for one
    // consumer gives two entries, each needing its own removal.
    ids.add(id);
    save(HANDLE_PERSISTENT_STORE_FILE_NAME, m_handles);
  }

  public synchronized void removeMessage(String destination, String consumer, String messageId) throws JMSException {
    ArrayList ids = (ArrayList) m_handles.get(key(destination, consumer));
    // ArrayList.remove drops only the first matching id; an emptied list is removed so handle.dat
    // keeps no empty entries.
    if (ids != null && ids.remove(messageId)) {
      if (ids.isEmpty())
        m_handles.remove(key(destination, consumer));
      release(Collections.singletonList(messageId));
    }
  }

  public synchronized Vector getMessages(String destination, String consumer) throws JMSException {
    Vector messages = new Vector();
    ArrayList ids = (ArrayList) m_handles.get(key(destination, consumer));
    for (int i = 0; ids != null && i < ids.size(); i++)
      messages.add(((MessageImpl) m_messages.get(ids.get(i))).copy());
    return messages;
  }

  public synchronized void addDurableConsumer(String topic, String name, String selector) throws JMSException {
    m_consumers.put(name, new String[] {topic, selector});
    save(CONSUMER_PERSISTENT_STORE_FILE_NAME, m_consumers);
  }

  public synchronized void removeDurableConsumer(String name) throws JMSException {
    // The subscription file is saved even when the name was unknown.
    String[] consumer = (String[]) m_consumers.remove(name);
    save(CONSUMER_PERSISTENT_STORE_FILE_NAME, m_consumers);
    if (consumer != null)
      release((List) m_handles.remove(key(consumer[0], name)));
  }

  public synchronized HashMap getDurableConsumers() {
    // A copy of the map, so callers cannot add or remove entries in the store through it.
    return new HashMap(m_consumers);
  }

  public synchronized void addDestination(String name, boolean queue) throws JMSException {
    m_destinations.put(name, Boolean.valueOf(queue));
    save(DESTINATION_PERSISTENT_STORE_FILE_NAME, m_destinations);
  }

  public synchronized void removeDestination(String name) throws JMSException {
    m_destinations.remove(name);
    save(DESTINATION_PERSISTENT_STORE_FILE_NAME, m_destinations);
    // Only the key with a null consumer, the queue's receivers, is removed; handles kept for
    // durable subscriptions under that name remain.
    release((List) m_handles.remove(key(name, null)));
  }

  public synchronized HashMap getDestinations() {
    return new HashMap(m_destinations);
  }

  public synchronized int purgeMessages() throws JMSException {
    // The count is of distinct stored messages, not of handle entries.
    int count = m_messages.size();
    m_messages.clear();
    m_handles.clear();
    save(MESSAGE_PERSISTENT_STORE_FILE_NAME, m_messages);
    save(HANDLE_PERSISTENT_STORE_FILE_NAME, m_handles);
    return count;
  }
}
