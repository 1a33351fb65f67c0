/*
 * Shows that classes loaded by one child of a CompositeClassLoader can use classes from a child
 * added later. The class files of the nested ModuleA and ModuleB are copied into two separate
 * temporary folders, each given to its own child. The test loads ModuleA before ModuleB's child
 * exists, then adds that child and calls ModuleA.make.
 */
package solberel.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompositeClassLoaderTest {

  /** Loaded from the first module; it needs ModuleB, which only a later module holds. */
  public static class ModuleA {
    public static Object make() { return new ModuleB(); }
  }

  public static class ModuleB {
  }

  /**
   * Copies the compiled class file of c into its package path under dir and returns the folder's
   * URL for a child loader.
   */
  private static URL module(Path dir, Class c) throws Exception {
    String name = c.getName().replace('.', '/') + ".class";
    File target = new File(dir.toFile(), name);
    target.getParentFile().mkdirs();
    try (InputStream in = c.getClassLoader().getResourceAsStream(name)) {
      Files.copy(in, target.toPath());
    }
    return dir.toUri().toURL();
  }

  @Test
  void modulesSeeClassesOfModulesAddedLater(@TempDir Path a, @TempDir Path b) throws Exception {
    CompositeClassLoader composite = new CompositeClassLoader(null);
    CompositeClassLoaderChild first = composite.addURLs(new URL[] {module(a, ModuleA.class)});
    Class moduleA = first.loadClass(ModuleA.class.getName());
    // ModuleB is on the test class path too, yet the first child cannot load it, so here the
    // composite reaches only its own children.
    assertThrows(ClassNotFoundException.class, () -> first.loadClass(ModuleB.class.getName()));

    // The second child starts empty and gets ModuleB's folder afterwards.
    CompositeClassLoaderChild second = composite.addURLs(new URL[0]);
    second.addURLs(new URL[] {module(b, ModuleB.class)});
    Object made = moduleA.getMethod("make").invoke(null);
    // ModuleB, needed by ModuleA, is defined by the second child.
    assertSame(second, made.getClass().getClassLoader());
    // Loading ModuleB through the first child returns the same Class object, not a second
    // definition.
    assertSame(made.getClass(), first.loadClass(ModuleB.class.getName()));
    assertNotNull(first.getResource(ModuleB.class.getName().replace('.', '/') + ".class"));
  }
}
