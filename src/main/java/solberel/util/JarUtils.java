package solberel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import solberel.logger.Logger;

/**
 * Reads the Class-Path of a jar's (or an unpacked module's) manifest.
 */
public class JarUtils {

  /**
   * The URLs of the manifest's Class-Path entries, relative to the jar's location; none if the
   * jar has no manifest. Entries that cannot be read or resolved are logged and skipped.
   */
  public static URL[] getClasspathURLs(URL jar, Logger logger) {
    List urls = new ArrayList();
    try {
      Manifest manifest;
      URL base = jar;
      // getFile gives the URL's path; a directory there is an unpacked module.
      File dir = new File(jar.getFile());
      if (dir.isDirectory()) {
        File mf = new File(dir, "META-INF/MANIFEST.MF");
        // Without a manifest the module has no Class-Path.
        if (!mf.exists())
          return new URL[0];
        // entries are relative to the directory holding the module
        base = dir.getAbsoluteFile().getParentFile().toURL();
        InputStream in = new FileInputStream(mf);
        try {
          manifest = new Manifest(in);
        } finally {
          in.close();
        }
      } else {
        // getManifest is null when the archive has no manifest.
        JarInputStream in = new JarInputStream(jar.openStream());
        try {
          manifest = in.getManifest();
        } finally {
          in.close();
        }
      }
      // Example: base file:/apps/orders.jar with entry lib/util.jar resolves to
      // file:/apps/lib/util.jar. An unpacked /apps/orders resolves the same way.
      String classPath = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
      // Entries are separated by whitespace.
      for (StringTokenizer st = new StringTokenizer(classPath == null ? "" : classPath); st.hasMoreTokens();) {
        String entry = st.nextToken();
        try {
          urls.add(new URL(base, entry));
        } catch (MalformedURLException e) {
          logger.logWarning(RB.getString(JarUtils.class, "JarUtils.BadClassPathEntry", entry, jar));
        }
      }
    } catch (IOException e) {
      // Entries are collected only after the manifest is read, so a read failure gives no URLs.
      logger.logWarning(RB.getString(JarUtils.class, "JarUtils.NoManifest", jar, e));
    }
    return (URL[]) urls.toArray(new URL[urls.size()]);
  }
}
