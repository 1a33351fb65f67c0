package solberel.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses a descriptor into a DOM document without validating it. External DTDs and entities are
 * never fetched (descriptors name http DTDs); the DOCTYPE with its public and system ids is kept.
 */
public class XMLReader implements EntityResolver
{
  public Document parse(URL url) throws IOException, SAXException
  {
    InputStream in = url.openStream();
    try
    {
      InputSource source = new InputSource(in);
      // Gives the parser a base for relative system ids and for error locations.
      source.setSystemId(url.toString());
      return createBuilder().parse(source);
    }
    finally
    {
      in.close();
    }
  }

  public DocumentBuilder createBuilder() throws SAXException
  {
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Turning validation off does not stop the parser from reading the external DTD; the
      // resolver set below is what keeps it from being fetched.
      factory.setValidating(false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setEntityResolver(this);
      return builder;
    }
    catch (ParserConfigurationException e)
    {
      throw new SAXException(e);
    }
  }

  /** Every external DTD or entity reads as empty. */
  public InputSource resolveEntity(String publicId, String systemId)
  {
    // A new empty source on every call, because a reader is consumed. Returning null would make
    // the parser open the system id itself.
    return new InputSource(new StringReader(""));
  }
}
