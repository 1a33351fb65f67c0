package solberel.resource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import solberel.kernel.ServiceAdapter;

/**
 * The service that ResourceService.formatDirectory looks up by the name
 * "DirectoryFormatterService": renders a directory listing as an HTML page of links.
 */
public class DirectoryFormatterService extends ServiceAdapter implements DirectoryFormatterServiceMBean
{

  /**
   * Each member string becomes both the link text and the href of one list item; an empty list
   * gives a page with no items.
   */
  public InputStream format(String path, List members) {
    StringBuffer sb = new StringBuffer("<html><head><title>Index of " + path + "</title></head>\n<body><h1>Index of " + path + "</h1>\n<ul>\n");
    for (Iterator i = members.iterator(); i.hasNext();) {
      String m = (String)i.next();
      sb.append("<li><a href=\"").append(m).append("\">").append(m).append("</a></li>\n");
    }
    sb.append("</ul>\n</body></html>\n");
    // The bytes are UTF-8; the page itself declares no charset.
    return new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
  }

}
