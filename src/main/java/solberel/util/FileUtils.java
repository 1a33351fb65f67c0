package solberel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.ZipFile;

/**
 * File and path helpers: path normalisation, virtual path mapping, copying and deleting trees.
 */
public class FileUtils {

  /**
   * Returns a name without its extension: "orders.jar" gives "orders", "ejb/orders.jar" gives
   * "ejb/orders". Trailing slashes are dropped first; a dot in a directory name is kept.
   */
  public static String extractPrefix(String name) {
    // length > 1 keeps a lone "/". Example: "ejb/" becomes "ejb".
    while (name.length() > 1 && (name.endsWith("/") || name.endsWith("\\")))
      name = name.substring(0, name.length() - 1);
    int dot = name.lastIndexOf('.');
    int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    // The dot must come after the first character of the last segment. ".profile" and "dir.d/x"
    // come back unchanged.
    return dot > slash + 1 ? name.substring(0, dot) : name;
  }

  /**
   * Returns the path with '/' separators, without empty and "." segments and with ".." resolved;
   * a leading and a trailing slash are kept. Returns null if ".." climbs above the start.
   */
  public static String normalize(String path) {
    if (path == null)
      return null;
    // Backslashes become '/' first, so Windows paths are split the same way.
    path = path.replace('\\', '/');
    LinkedList segments = new LinkedList();
    for (StringTokenizer st = new StringTokenizer(path, "/"); st.hasMoreTokens();) {
      String s = st.nextToken();
      // Example: "/a/./b/../c/" gives "/a/c/", while "a/../.." gives null.
      if (s.equals(".."))  {
        if (segments.isEmpty())
          return null;
        segments.removeLast();
      } else if (!s.equals(".")) {
        segments.add(s);
      }
    }
    StringBuffer sb = new StringBuffer(path.startsWith("/") ? "/" : "");
    for (Iterator i = segments.iterator(); i.hasNext();)
      sb.append(i.next()).append(i.hasNext() || path.endsWith("/") ? "/" : "");
    // Example: "a/.." gives ".", and "/a/.." gives "/".
    return sb.length() == 0 ? "." : sb.toString();
  }

  /** True if the file can be opened as a zip (or jar) archive. */
  public static boolean isZipFile(File file) {
    try {
      // Any failure to open, whether a missing file or a bad archive, gives false.
      new ZipFile(file).close();
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /** The canonical path of the file, or its absolute path if that cannot be had. */
  public static String getPath(File file) {
    try {
      return file.getCanonicalPath();
    } catch (IOException e) {
      return file.getAbsolutePath();
    }
  }

  /**
   * Maps a resource path through virtual mappings such as "/images"="/usr/local/images": the
   * longest key that is the path or a parent directory of it is replaced by its value.
   * Returns null if no key matches.
   */
  public static String getVirtualPath(Map mappings, String path) {
    if (mappings == null || path == null)
      return null;
    String best = null;
    for (Iterator i = mappings.keySet().iterator(); i.hasNext();) {
      String key = (String) i.next();
      // Matching on key + "/" keeps "/img" from matching "/images". Example: "/images/a.gif" gives
      // "/usr/local/images/a.gif".
      if ((path.equals(key) || path.startsWith(key + "/")) && (best == null || key.length() > best.length()))
        best = key;
    }
    return best == null ? null : mappings.get(best) + path.substring(best.length());
  }

  public static void copyFile(File from, File to) throws IOException {
    File parent = to.getAbsoluteFile().getParentFile();
    // Missing parent directories are created.
    if (parent != null)
      parent.mkdirs();
    InputStream in = new FileInputStream(from);
    try {
      // copy closes the output stream; the input is closed here.
      copy(in, new FileOutputStream(to));
    } finally {
      in.close();
    }
    // Keeps the source's modification time.
    to.setLastModified(from.lastModified());
  }

  /** Copies a directory tree; returns the number of files copied. */
  public static int copyDir(File from, File to) throws IOException {
    File[] files = from.listFiles();
    // listFiles gives null for a non-directory or an unreadable one.
    if (files == null)
      throw new IOException(RB.getString(FileUtils.class, "FileUtils.NotADirectory", from));
    to.mkdirs();
    int count = 0;
    for (int i = 0; i < files.length; i++) {
      // Only files count toward the total, not directories.
      File target = new File(to, files[i].getName());
      if (files[i].isDirectory()) {
        count += copyDir(files[i], target);
      } else {
        copyFile(files[i], target);
        count++;
      }
    }
    return count;
  }

  /** Deletes a file or a directory with all it holds. */
  public static void deleteDirectory(File dir) {
    // a link is removed, not followed
    File[] files = Files.isSymbolicLink(dir.toPath()) ? null : dir.listFiles();
    // Contents go first, since File.delete removes only empty directories. Results of delete are
    // not checked.
    for (int i = 0; files != null && i < files.length; i++)
      deleteDirectory(files[i]);
    dir.delete();
  }

  /** Copies the stream to the output and closes the output. */
  static void copy(InputStream in, OutputStream out) throws IOException {
    try {
      byte[] buf = new byte[8192];
      // read returns -1 at the end; it returns 0 only for an empty buffer, which this is not.
      for (int n; (n = in.read(buf)) > 0;)
        out.write(buf, 0, n);
    } finally {
      // Closes out even when copying fails; in is left to the caller.
      out.close();
    }
  }
}
