package solberel.server.metadata;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.MetaDataException;
import solberel.xml.XMLMetaData;

/**
 * The server registry, lib/servers.xml: a root holding one &lt;server&gt; (name, directory) per
 * server.
 */
public class ServersMetaData extends XMLMetaData
{
  private List serverMetaData = new ArrayList();

  public ServersMetaData()
  {
  }

  /** Reads the file, which exportDocument then rewrites. */
  public ServersMetaData(File file) throws IOException, MetaDataException
  {
    // Read through XMLMetaData's importXML.
    importXML(file);
  }

  /** The server of that name, or null. */
  public ServerMetaData getServer(String name)
  {
    // Linear search. With duplicate names the first one wins; a null name throws.
    for (Iterator i = serverMetaData.iterator(); i.hasNext();)
    {
      ServerMetaData server = (ServerMetaData) i.next();
      if (name.equals(server.getName()))
        return server;
    }
    return null;
  }

  public Iterator getServers()
  {
    // Iterates the live list, so changes to it show here.
    return serverMetaData.iterator();
  }
}
