package solberel.resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Opens "file" URLs built by FileResource and ResourceURLClassLoader. A URL naming the handler's
 * own resource is served from that resource (and so from its in-memory cache); any other URL,
 * such as one a class loader resolved against it, is opened as a plain file URL.
 */
public class ResourceURLStreamHandler extends URLStreamHandler
{
  protected Resource resource;

  public ResourceURLStreamHandler() { }

  public ResourceURLStreamHandler(Resource resource) {
    this.resource = resource;
  }

  protected URLConnection openConnection(URL u) throws IOException {
    // The URL's file part must equal the real path exactly, character for character.
    if (resource == null || !u.getFile().equals(resource.getRealPath())) {
      // A new URL made without this handler, so the default file handler opens it.
      return new URL("file", "", u.getFile()).openConnection();
    }
    return new URLConnection(u) {
      // connect only marks the connection; the resource is read in getInputStream.
      public void connect() { connected = true; }
      public InputStream getInputStream() throws IOException { return resource.getInputStream(); }
      public int getContentLength() { return (int)resource.getLength(); }
      public long getLastModified() { return resource.getLastModified(); }
    };
  }

}
