package solberel.kernel.agents;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

import solberel.server.ServerManagement;
import solberel.xml.XMLScript;

/**
 * Reads and sets the attributes of a server's services while the server is not running, in its
 * SERVER-INF/jrun.xml (<code>&lt;service name="..."&gt;&lt;attribute name="..."&gt;value</code>).
 */
public class JRunAdminService {

  /** The attribute's value, or null when the service or the attribute is not declared. */
  public String getOfflineServiceProperty(String serverName, String serviceName, String attribute)
      throws Exception {
    // Parses the whole file on every call. With XPathConstants.NODE, only the first matching
    // element counts.
    Node node = (Node) XPathFactory.newInstance().newXPath().evaluate(path(serviceName, attribute),
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(getConfigFile(serverName)),
        XPathConstants.NODE);
    // Whitespace around the value is dropped.
    return node == null ? null : node.getTextContent().trim();
  }

  /** Sets the attribute's value and rewrites the file. */
  public void setOfflineServiceProperty(String serverName, String serviceName, String attribute, String value)
      throws Exception {
    // Targets the text node of the same element the getter reads.
    XMLScript.command(new String[] {"-i", getConfigFile(serverName).getPath(),
        "-s", path(serviceName, attribute) + "/text()", value});
  }

  private static String path(String serviceName, String attribute) {
    // For example, ("web", "port") gives //service[@name="web"]/attribute[@name="port"].
    return "//service[@name=\"" + serviceName + "\"]/attribute[@name=\"" + attribute + "\"]";
  }

  private static File getConfigFile(String serverName) {
    // The file is "<server path>/SERVER-INF/jrun.xml", with the server path taken from
    // ServerManagement.
    return new File(new File(ServerManagement.getServerPath(serverName), "SERVER-INF"), "jrun.xml");
  }
}
