/*
 * Copies each file entry of a zip archive to the same relative path under a target directory,
 * creating directories along the way.
 */
package solberel.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks zip archives.
 */
public class ZipTool {

  /** Unpacks every entry of the archive under the directory, creating it as needed. */
  public static void unZipToPath(String zipFile, String dir) throws IOException {
    ZipFile zip = new ZipFile(zipFile);
    try {
      for (Enumeration e = zip.entries(); e.hasMoreElements();) {
        ZipEntry entry = (ZipEntry) e.nextElement();
        File target = new File(dir, entry.getName());
        if (entry.isDirectory()) {
          target.mkdirs();
        } else {
          // Parents are made for each file, since an archive need not list directory entries
          // before their files.
          target.getParentFile().mkdirs();
          InputStream in = zip.getInputStream(entry);
          try {
            // copy closes the output stream; the input is closed here.
            FileUtils.copy(in, new FileOutputStream(target));
          } finally {
            in.close();
          }
        }
      }
    } finally {
      zip.close();
    }
  }
}
