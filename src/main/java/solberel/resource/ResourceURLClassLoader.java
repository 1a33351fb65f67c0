package solberel.resource;

import java.net.MalformedURLException;
import java.net.URL;

import solberel.util.JRunURLClassLoader;

/**
 * This subclass of JRunURLClassLoader is used to adapt URLs to work with 
 * resources. File URLs it finds are rebuilt to use a
 * ResourceURLStreamHandler.
 */
public class ResourceURLClassLoader extends JRunURLClassLoader
{

  /**
   * One handler shared by every URL this loader rewrites; its no-argument constructor ties it to
   * no particular resource.
   */
  private ResourceURLStreamHandler rush = 
    new ResourceURLStreamHandler();

  public ResourceURLClassLoader(URL[] urls) {
    super(urls);
  }

  public ResourceURLClassLoader(URL[] urls, ClassLoader parent) {
    super(urls, parent);
  }

  public URL findResource(String name) {
    URL u = super.findResource(name);
    if (u != null) {
      // Only "file" URLs are rebuilt with the shared handler; other protocols pass through
      // unchanged.
      if ("file".equals(u.getProtocol())) {
        try {
          // If rebuilding fails, the URL from the superclass is returned as it was.
          u = new URL("file", null, 0, u.getFile(), rush);
        } catch (MalformedURLException ex) { }
      }
    }
    return u;
  }

}
