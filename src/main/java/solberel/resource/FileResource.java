/*
 * FileResource serves a local file, caching what it learns about that file. exists() and canRead()
 * keep their last answer for resourceCheckInterval milliseconds, and a negative interval keeps the
 * first answer for good. getInputStream() checks that the file exists and can be read. It then
 * calls check() under the object lock, which drops stale cached bytes and loads files no larger
 * than resourceCacheSize into memory. The stream comes from those bytes when present, otherwise
 * straight from disk.
 */
package solberel.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;

import solberel.util.FileUtils;
import solberel.util.RB;

/**
 * A file resource that is located on the local file system.
 */
public class FileResource extends BaseResource implements Resource
{
  protected String relativePath;
  protected String realPath;
  protected File file;
  protected byte[] cache;
  protected long cacheTime;
  protected long lastCheckTime;
  private long lastModCheckTime;
  private long lastMod = 0;
  protected URLStreamHandler handler;
  protected long lastExistsCheckTime = 0;
  protected long lastCanReadCheckTime = 0;
  protected boolean lastExists;
  protected boolean lastCanRead;

  public FileResource(String relativePath, File file) {
    this.relativePath = relativePath;
    this.file = file;
    this.handler = new ResourceURLStreamHandler(this);
  }

  public String getName() { return relativePath; }

  public String getRealPath() {
    if (realPath == null) {
      realPath = FileUtils.getPath(file);
    }
    return realPath;
  }

  public InputStream getInputStream() throws IOException {
    if (!exists()) {
      throw new IOException(RB.getString(this, "FileResource.FileNoLongerExists", getRealPath()));
    }
    if (!canRead()) {
      throw new IOException(RB.getString(this, "FileResource.FileNotReadable", getRealPath()));
    }
    InputStream in = null;
    // The lock keeps check() from swapping the cache while another thread wraps it in a stream.
    synchronized (this) {
      check();
      if (cache != null) {
        in = new ResourceByteArrayInputStream(cache);
      } else {
        in = new FileInputStream(file);
      }
    }
    return in;
  }

  public boolean exists() { 
    // A zero check time forces the first call to ask the disk; after that, a negative interval
    // returns the stored answer forever.
    if (lastExistsCheckTime > 0 && resourceCheckInterval < 0) return lastExists;
    long now = System.currentTimeMillis();
    // With interval 1500 and a check at 10000, a call at 11400 reuses lastExists, while one at
    // 11501 rereads the file.
    if (lastExistsCheckTime + resourceCheckInterval < now) {
      lastExists = file.exists();
      lastExistsCheckTime = now;
    }
    return lastExists; 
  }

  public boolean canRead() { 
    if (lastCanReadCheckTime > 0 && resourceCheckInterval < 0) return lastCanRead;
    long now = System.currentTimeMillis();
    if (lastCanReadCheckTime + resourceCheckInterval < now) {
      lastCanRead = file.canRead();
      lastCanReadCheckTime = now;
    }
    return lastCanRead; 
  }

  public long getLastModified() { 
    // if we've checked less than 1 second ago, return the cached value
    long now = System.currentTimeMillis();
    // This window is a fixed one second and ignores resourceCheckInterval.
    if (now > lastModCheckTime + 1000) {
      lastMod = file.lastModified();
      lastModCheckTime = now;
    }
    return lastMod;
  }

  public long getLength() { return file.length(); }

  public URL getURL() throws MalformedURLException {
    URL url = null;
    if (file != null && exists() && canRead()) {
      // The URL carries this resource's handler, so opening it goes through that handler.
      url = new URL("file", null, 0, getRealPath(), handler);
    }
    return url;
  }

  protected void check() {
    // Under a negative interval, loaded bytes are never checked against the file again.
    if (cache != null && resourceCheckInterval < 0) return;
    long now = System.currentTimeMillis();
    if (lastCheckTime + resourceCheckInterval < now) {
      // Cached bytes are dropped only once the file's modification time differs from the one
      // recorded at load.
      if (cache != null && cacheTime != file.lastModified()) {
        cache = null;
      }
      lastCheckTime = now;
    }
    // A size of zero or less disables caching; with 8096, an 8096-byte file is cached and an
    // 8097-byte one is not.
    if (resourceCacheSize > 0 && cache == null && file.length() <= resourceCacheSize) {
      // file is eligible to be cached
      FileInputStream in = null;
      // Any failure here leaves cache null, so the caller streams the file from disk instead.
      try {
        in = new FileInputStream(file);
        cache = new byte[(int)file.length()];
        in.read(cache);
        cacheTime = file.lastModified();
      } catch (Exception ex) {
        // ignore
        cache = null;
      } finally {
        if (in != null) {
          try { 
            in.close(); 
          } catch (Exception ex) {} 
        }
      }
    }
  }

}
