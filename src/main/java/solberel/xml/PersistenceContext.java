package solberel.xml;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import solberel.util.FileUtils;
import solberel.util.URLUtil;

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

  /**
   * Called by XMLMetaData.setPersistenceContext, so the context and the metadata refer to each
   * other.
   */
  void setMetaData(XMLMetaData metaData)
  {
    this.metaData = metaData;
  }

  /** The file persist writes: the name the factories look up, in the module's deployment directory. */
  public File getFile() throws IOException
  {
    // A deploy string, when set, decides the directory rather than the module URL. With
    // "file:/apps/shop.ear", the file lands in /apps/ as the module's prefix plus the extension.
    return new File(XMLMetaData.file(URLUtil.generateURLDirectory(module, deployString)), FileUtils.extractPrefix(moduleName) + extension);
  }

  /** Writes the owning metadata, with its current values, to getFile(). */
  public void persist() throws MetaDataException, IOException
  {
    // write syncs the whole tree first. This throws NullPointerException until a metadata object
    // has been linked.
    metaData.write(getFile());
  }
}
