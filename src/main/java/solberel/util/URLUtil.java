package solberel.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * URL helpers for deployments: the directory of a deployment, modules nested in an archive.
 */
public class URLUtil {

  /**
   * The directory holding the deployment: the part of the deployment origin (or of the url, if
   * there is no origin) up to and including its last '/', so "file:/apps/shop.ear" gives
   * "file:/apps/".
   */
  public static URL generateURLDirectory(URL url, String deployString) throws MalformedURLException {
    String s = deployString != null ? deployString : url.toString();
    // With no '/' the prefix is empty, and new URL rejects it with MalformedURLException.
    return new URL(s.substring(0, s.lastIndexOf('/') + 1));
  }

  /**
   * Extracts the entry of an archive (an .ear) into a directory named after the archive under
   * tempDir and returns the URL of the copy. If the archive is an unpacked directory, the entry's
   * URL in it is returned.
   */
  public static URL getNestedFile(URL archive, String entry, File tempDir) throws IOException {
    // Only the URL's path is used, so the archive must be a local file or directory.
    File file = new File(archive.getFile());
    if (file.isDirectory())
      return new File(file, entry).toURL();
    ZipFile zip = new ZipFile(file);
    try {
      // Zip entry names use '/', so backslashes are converted for the lookup only; the extracted
      // file keeps the entry as given.
      ZipEntry ze = zip.getEntry(entry.replace('\\', '/'));
      if (ze == null)
        throw new IOException(RB.getString(URLUtil.class, "URLUtil.NoSuchEntry", entry, archive));
      // Each archive gets its own folder under tempDir, so same-named entries of different
      // archives do not overwrite each other.
      File target = new File(new File(tempDir, FileUtils.extractPrefix(file.getName())), entry);
      target.getParentFile().mkdirs();
      InputStream in = zip.getInputStream(ze);
      try {
        FileUtils.copy(in, new FileOutputStream(target));
      } finally {
        in.close();
      }
      return target.toURL();
    } finally {
      zip.close();
    }
  }

  /** The module URI with '/' separators and a trailing '/', so it resolves as a directory. */
  public static String uriSlash(String uri) {
    uri = uri.replace('\\', '/');
    // The slash is added only once: "web" and "web/" both give "web/".
    return uri.endsWith("/") ? uri : uri + "/";
  }
}
