package solberel.xml;

import java.io.File;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import solberel.util.XMLReader;

/**
 * Edits XML files in place from the command line:
 * <code>-i &lt;file&gt; -s &lt;xpath&gt; &lt;value&gt; [-s &lt;xpath&gt; &lt;value&gt; ...]</code>
 * sets every node the XPath selects (text, attribute or element) to the value, then rewrites the
 * file. A further <code>-i</code> starts on another file.
 */
public class XMLScript
{
  /**
   * Entry point; all work and argument checking happens in command.
   */
  public static void main(String[] args) throws Exception
  {
    command(args);
  }

  public static void command(String[] args) throws Exception
  {
    File file = null;
    Document document = null;
    for (int i = 0; i < args.length; i++)
    {
      if ("-i".equals(args[i]))
      {
        // Writes the previous file before the next -i replaces it. On the first -i, document is
        // still null, so save does nothing.
        save(document, file);
        file = new File(args[++i]);
        document = new XMLReader().parse(file.toURI().toURL());
      }
      else if ("-s".equals(args[i]))
      {
        NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(args[++i], document, XPathConstants.NODESET);
        String value = args[++i];
        for (int j = 0; j < nodes.getLength(); j++)
        {
          Node node = nodes.item(j);
          // An element's node value cannot be set in DOM, so its text content is replaced instead,
          // which removes all of its children. Attributes and text nodes take the value directly.
          if (node instanceof Element)
            node.setTextContent(value);
          else
            node.setNodeValue(value);
        }
      }
      else
        throw new IllegalArgumentException("XMLScript -i <file> -s <xpath> <value> ...: " + args[i]);
    }
    // The last file has no -i after it, so it is written here.
    save(document, file);
  }

  private static void save(Document document, File file) throws Exception
  {
    if (document == null)
      return;
    // Passes the doctype's public and system ids to the writer, or null for each when the file has
    // no doctype.
    DocumentType type = document.getDoctype();
    XMLMetaData.write(document, file, type == null ? null : type.getPublicId(), type == null ? null : type.getSystemId());
  }
}
