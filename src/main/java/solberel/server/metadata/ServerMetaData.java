package solberel.server.metadata;

import solberel.xml.XMLMetaData;

/**
 * One &lt;server&gt; of lib/servers.xml: its name and root directory (which may hold ${...}
 * system properties).
 */
public class ServerMetaData extends XMLMetaData
{
  private String name;
  private String directory;

  public ServerMetaData()
  {
  }

  /** Creates the entry and adds it to the registry. */
  public ServerMetaData(ServersMetaData parent, String name, String directory)
  {
    this.name = name;
    this.directory = directory;
    // Parent is set before sync; every setter also calls sync after changing its field.
    setParent(parent);
    sync();
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
    sync();
  }

  public String getDirectory()
  {
    return directory;
  }

  public void setDirectory(String directory)
  {
    this.directory = directory;
    sync();
  }
}
