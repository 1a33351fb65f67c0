/*
 * Writes each object's serialized bytes to a file named from its id, and keeps recently used
 * states in memory so repeat loads skip the disk. store writes the file and then caches the bytes.
 * load tries the cache first and then the file. remove drops both. These three share the store's
 * lock. init must run first so that the folder exists.
 */
package solberel.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import solberel.util.RB;

/**
 * The file store: one file per id in a folder, with the last few states also held in memory
 * (cacheSize of them). It cannot query.
 */
public class FilePersistenceStore implements PersistenceStore
{
  private File directory;
  private final Map cache;

  public FilePersistenceStore(File directory, final int cacheSize)
  {
    this.directory = directory;
    // Access order (the true argument) plus removeEldestEntry makes a least-recently-used cache:
    // once it holds more than cacheSize entries, the entry touched longest ago is dropped. With a
    // cacheSize of 0, nothing stays cached.
    this.cache = new LinkedHashMap(16, 0.75f, true)
    {
      protected boolean removeEldestEntry(Map.Entry eldest)
      {
        return size() > cacheSize;
      }
    };
  }

  public File getDirectory()
  {
    return directory;
  }

  public void init() throws Exception
  {
    if (!directory.isDirectory() && !directory.mkdirs())
      throw new IOException(RB.getString(this, "FilePersistenceStore.NoDirectory", directory));
  }

  /** Removes the files of the objects still stored. */
  public synchronized void destroy() throws Exception
  {
    cache.clear();
    File[] files = directory.listFiles();
    for (int i = 0; files != null && i < files.length; i++)
    {
      // Only files with the store's .ser suffix are removed; any other files in the folder are
      // left.
      if (files[i].getName().endsWith(".ser"))
        files[i].delete();
    }
  }

  private File file(Object id)
  {
    // The hex hash separates ids that differ only in replaced characters. For the String "a/b" the
    // hash is 94772 (hex 17234), so the file is "17234-a_b.ser".
    return new File(directory, Integer.toHexString(id.hashCode()) + "-" + id.toString().replaceAll("[^A-Za-z0-9_.-]", "_") + ".ser");
  }

  public synchronized void store(Object id, PersistentObject object) throws Exception
  {
    byte[] state = object.serialize();
    FileOutputStream out = new FileOutputStream(file(id));
    try {
      out.write(state);
    } finally {
      out.close();
    }
    // The bytes are cached only after the write succeeds, so a failed write leaves the cache
    // unchanged.
    cache.put(id, state);
  }

  public synchronized boolean load(Object id, PersistentObject object) throws Exception
  {
    byte[] state = (byte[]) cache.get(id);
    if (state == null)
    {
      File f = file(id);
      // Returning false tells the caller that no state is stored under this id.
      if (!f.exists())
        return false;
      state = new byte[(int) f.length()];
      FileInputStream in = new FileInputStream(f);
      try {
        // read may return fewer bytes than asked for, so it loops until the array is full.
        for (int n = 0; n < state.length; )
          n += in.read(state, n, state.length - n);
      } finally {
        in.close();
      }
    }
    object.deserialize(state);
    return true;
  }

  public synchronized void remove(Object id) throws Exception
  {
    cache.remove(id);
    file(id).delete();
  }

  public Collection findBy(String query, Object[] args) throws Exception
  {
    return findBy(query, args, null);
  }

  public Collection findBy(String query, Object[] args, Object context) throws Exception
  {
    // This store has no query support, so every query fails here.
    throw new UnsupportedOperationException(RB.getString(this, "FilePersistenceStore.NoQuery", query));
  }
}
