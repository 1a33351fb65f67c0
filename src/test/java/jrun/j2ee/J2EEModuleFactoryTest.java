/*
 * Checks how the module factory resolves resources for a module URL. Entries inside the jar are
 * found directly. A name that is not in the jar gives null until a file is cached for that module.
 * A cached file is returned only for the module it was cached under.
 */
package jrun.j2ee;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class J2EEModuleFactoryTest {

  @Test
  void findsAModulesFilesInItAndThoseCachedForIt(@TempDir File dir) throws Exception {
    File jar = new File(dir, "shop.jar");
    JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
    out.putNextEntry(new JarEntry("META-INF/ejb-jar.xml"));
    out.write("<ejb-jar/>".getBytes("UTF-8"));
    // Closing writes the jar's central directory, without which the entry could not be read back.
    out.close();
    URL key = jar.toURI().toURL();
    J2EEModuleFactory factory = new J2EEModuleFactory();

    URL descriptor = factory.getResource(key, "META-INF/ejb-jar.xml");
    // The URL returned points into the jar, and the factory's own XML reader parses it.
    assertEquals("ejb-jar", factory.createXMLReader().parse(descriptor).getDocumentElement().getTagName());
    assertNull(factory.getResource(key, "shop.ejb.xml"));
    URL persisted = new File(dir, "shop.ejb.xml").toURI().toURL();
    factory.cacheResource(key, persisted);
    assertEquals(persisted, factory.getResource(key, "shop.ejb.xml"));
    // Another module's URL finds nothing, since the cache is keyed by module.
    assertNull(factory.getResource(new File(dir, "other.jar").toURI().toURL(), "shop.ejb.xml"));
  }
}
