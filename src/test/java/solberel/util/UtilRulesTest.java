/*
 * Pins down rules of the PropertiesUtil and FileUtils helpers. It covers variable expansion,
 * reading prefixed children of properties, path normalization and prefixes, and mapping a virtual
 * path through the longest matching folder.
 */
package solberel.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class UtilRulesTest {

  @Test
  void expandsKnownVariablesAndLeavesOthers() {
    Properties props = new Properties();
    props.setProperty("jrun.home", "/opt/j");
    props.setProperty("jarFileName", "orders");
    // The map wins over the properties, so jarFileName becomes "first". The unknown ${missing} and
    // the unclosed "${open" are left as they are.
    Map vars = Collections.singletonMap("jarFileName", "first");
    assertEquals("/opt/j/servers/${missing}/first.xml ${open",
        PropertiesUtil.expandDynamicVariables("${jrun.home}/servers/${missing}/${jarFileName}.xml ${open", vars, props));
    // With a null map, jarFileName comes from the properties.
    assertEquals("orders.ejb.xml", PropertiesUtil.expandDynamicVariables("${jarFileName}.ejb.xml", null, props));
  }

  @Test
  void childrenKeepFileOrder() throws Exception {
    OrderedProperties props = new OrderedProperties();
    // Only keys starting with "webapp.mapping." are children. webapp.mappingx has no dot after the
    // prefix and is left out, and the children keep the file's order, z before a.
    props.load(new ByteArrayInputStream("webapp.mapping.z=1\nother=0\nwebapp.mapping.a=2\nwebapp.mappingx=3\n".getBytes()));
    OrderedProperties children = PropertiesUtil.getChildren(props, "webapp.mapping");
    assertEquals(java.util.Arrays.asList("z", "a"), Collections.list(children.propertyNames()));
    assertEquals("2", children.getProperty("a"));
  }

  @Test
  void normalizesPathsAndRejectsEscapes() {
    // "." is dropped, "b/.." cancels out, "//" collapses, and the trailing "/" is kept.
    assertEquals("/a/c/", FileUtils.normalize("/a/./b/..//c/"));
    // Backslashes become "/", and the drive letter stays.
    assertEquals("C:/web/x", FileUtils.normalize("C:\\web\\y\\..\\x"));
    assertEquals("index.jsp", FileUtils.normalize("index.jsp"));
    // A path climbing above its root gives null.
    assertNull(FileUtils.normalize("/a/../../etc"));
    assertEquals("orders", FileUtils.extractPrefix("orders.jar"));
    // A dot in a folder name is not taken as an extension, while a trailing "/" is dropped before
    // ".jar" is removed.
    assertEquals("my.app/orders", FileUtils.extractPrefix("my.app/orders"));
    assertEquals("ejb/orders", FileUtils.extractPrefix("ejb/orders.jar/"));
  }

  @Test
  void virtualPathUsesLongestMappedDirectory() {
    Map m = new HashMap();
    m.put("/images", "/usr/images");
    m.put("/images/big", "/data/big");
    assertEquals("/data/big/a.png", FileUtils.getVirtualPath(m, "/images/big/a.png"));
    // /images/big matches only whole path segments, so "bigger.png" maps through /images;
    // "/imagesx" matches no entry and gives null.
    assertEquals("/usr/images/bigger.png", FileUtils.getVirtualPath(m, "/images/bigger.png"));
    assertNull(FileUtils.getVirtualPath(m, "/imagesx/a.png"));
  }
}
