package solberel.xml;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Where a module's descriptor is written back: as "&lt;module prefix&gt;&lt;extension&gt;" (for
 * example "orders.ejb.xml") in the directory the module was deployed from, where the factories look
 * for it before the descriptor inside the archive.
 */
public class PersistenceContext
{
  private URL module;
  private URL descriptor;
  private String deployString;
  private String moduleName;
  private String inArchivePath;
  private String extension;
  private XMLMetaData metaData;

  /**
   * @param descriptor the descriptor read, or null if the module had none
   * @param inArchivePath the descriptor's path in the archive, "META-INF/ejb-jar.xml"
   * @param extension ".ejb.xml" or ".ejb.jrun.xml"
   */
  public PersistenceContext(URL module, URL descriptor, String deployString, String moduleName, String inArchivePath, String extension)
  {
    this.module = module;
    this.descriptor = descriptor;
    this.deployString = deployString;
    this.moduleName = moduleName;
    this.inArchivePath = inArchivePath;
    this.extension = extension;
  }

  void setMetaData(XMLMetaData metaData)
  {
    this.metaData = metaData;
  }

  /** The file persist writes: beside the module's deployment origin. */
  public File getFile() throws IOException
  {
    String origin = deployString != null ? deployString : module.toString();
    String prefix = moduleName.substring(moduleName.lastIndexOf('/') + 1);
    prefix = prefix.lastIndexOf('.') > 0 ? prefix.substring(0, prefix.lastIndexOf('.')) : prefix;
    return new File(XMLMetaData.file(new URL(origin.substring(0, origin.lastIndexOf('/') + 1))), prefix + extension);
  }

  /** Writes the owning metadata, with its current values, to getFile(). */
  public void persist() throws MetaDataException, IOException
  {
    metaData.write(getFile());
  }
}
