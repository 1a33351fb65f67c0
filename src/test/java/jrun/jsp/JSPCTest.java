/*
 * Drives JSPC over a web root built in a temporary directory. Each test writes pages and any
 * helper classes, compiled with the system Java compiler, then runs compile. It loads pages
 * through jspEngine and checks the generated .java and .class files and the line mapping. It then
 * runs each servlet against proxy mocks and compares what it wrote. Every test sets web and out
 * before calling write, which resolves paths against web. The context class loader captured per
 * test instance is put back after each test, in case a test leaves another one set.
 */
package jrun.jsp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.tools.ToolProvider;

import jrun.jsp.compiler.LineNumberMappingTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JSPCTest {
  @TempDir File dir;
  /**
   * Null until a test assigns them; write needs web set first.
   */
  File web, out;
  ClassLoader loader = Thread.currentThread().getContextClassLoader();

  @AfterEach
  void restore() {
    Thread.currentThread().setContextClassLoader(loader);
  }

  void write(String path, String text) throws Exception {
    File f = new File(web, path);
    // Creates any missing folders, such as WEB-INF/classes/shop, before writing.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes());
  }

  /** A request, response or config answering getWriter and getServletContext, and null or 0 else. */
  static Object mock(Class type, final StringWriter body, final ServletContext context) {
    // Answers by return type only: a new PrintWriter on body for a PrintWriter return, context for
    // a ServletContext return, false for boolean, 0 for int and null otherwise. A primitive return
    // needs a boxed non-null value, or the proxy call fails on unboxing.
    return Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (p, m, a) -> {
      Class r = m.getReturnType();
      return r == PrintWriter.class ? new PrintWriter(body) : r == ServletContext.class ? context
        : r == boolean.class ? Boolean.FALSE : r == int.class ? Integer.valueOf(0) : null;
    });
  }

  @Test
  void compilesLoadsAndRunsEveryPageOfTheWebRoot() throws Exception {
    web = new File(dir, "web");
    out = new File(dir, "out");
    // a bean of the web application's own classes
    write("WEB-INF/classes/shop/Bean.java", "package shop; public class Bean { public static int destroyed; public int getX() { return 42; } }");
    // Null streams make the compiler use the standard ones; the class file lands beside its source
    // in WEB-INF/classes/shop, where pages can load it.
    ToolProvider.getSystemJavaCompiler().run(null, null, null, new File(web, "WEB-INF/classes/shop/Bean.java").getPath());
    write("a.jsp", "<%@ page session=\"false\" %><jsp:useBean id=\"m\" class=\"shop.Bean\"/>\na=<%= m.getX() %>\n");
    write("b.jsp", "<%@ page session=\"false\" %>b <%@ include file=\"part.txt\" %>");
    write("part.txt", "part");
    // The declared jspDestroy raises a static counter, so the test can count how often the pooled
    // page is destroyed.
    write("sub/c.jsp", "<%@ page session=\"false\" isThreadSafe=\"false\" %><%! public void jspDestroy() { shop.Bean.destroyed++; } %>c");
    write("t.jst", "t");
    JSPC jspc = new JSPC(out.getPath(), web.getPath(), false);
    // An empty list is passed; the test then expects every page of the web root, and the t.jst
    // template, to have been compiled.
    assertEquals(0, jspc.compile(new ArrayList()));
    assertNotNull(jspc.jspEngine.getLoadedJSTClass("jsp_t_jst"));
    String[] pages = {"/a.jsp", "/b.jsp", "/sub/c.jsp"};
    String[] texts = {"\na=42\n", "b part", "c"};
    String[] marks = {"m.getX(", "write(\"part", "write('c'"};
    String[] sources = {"a.jsp", "part.txt", "sub/c.jsp"};
    for (int i = 0; i < pages.length; i++) {
      Servlet s = jspc.jspEngine.loadPage(pages[i]);
      // the page that is not thread safe is served from a pool
      assertEquals(i == 2, s instanceof SingleThreadModelServletPool);
      Class page = i == 2 ? ((SingleThreadModelServletPool)s).getServlet().getClass() : s.getClass();
      String cls = page.getName();
      assertTrue(new File(out, cls + ".class").exists());
      LineNumberMappingTable lnt = ((JSPClassLoader)page.getClassLoader()).getLineNumberMappingTable();
      List java = Files.readAllLines(new File(out, cls + ".java").toPath());
      int line = 1;
      // Lines are counted from 1; the loop assumes the mark is present in the generated file.
      while (!((String)java.get(line - 1)).contains(marks[i]))
        line++;
      assertEquals(sources[i], lnt.getSourceFile(line));
      assertEquals(i == 0 ? 2 : 1, lnt.getSourceLine(line));

      StringWriter body = new StringWriter();
      // Initialized with a config whose servlet context is jspc.application, the compiler's own
      // application context.
      s.init((ServletConfig)mock(ServletConfig.class, body, jspc.application));
      s.service((ServletRequest)mock(HttpServletRequest.class, body, null),
                (ServletResponse)mock(HttpServletResponse.class, body, null));
      assertEquals(texts[i], body.toString());
      // Destroying the pool must call the page's jspDestroy exactly once. The counter is read
      // through the page's class loader, so it is the same Bean class that the page incremented.
      if (i == 2) { // the pool destroys its page once
        s.destroy();
        assertEquals(1, page.getClassLoader().loadClass("shop.Bean").getField("destroyed").getInt(null));
      }
    }
  }

  @Test
  void findsTagLibrariesInFoldersOfWebInf() throws Exception {
    web = new File(dir, "web");
    out = new File(dir, "out");
    write("WEB-INF/classes/shop/Hi.java", "package shop; public class Hi extends javax.servlet.jsp.tagext.SimpleTagSupport {"
      + " public void doTag() throws java.io.IOException { getJspContext().getOut().write(\"hi\"); } }");
    // -proc:none skips annotation processing, and the test's class path lets SimpleTagSupport
    // resolve.
    ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none", "-cp", System.getProperty("java.class.path"),
      new File(web, "WEB-INF/classes/shop/Hi.java").getPath());
    String[] tlds = {"WEB-INF/tlds/a.tld", "WEB-INF/lib/b.tld"};
    for (int i = 0; i < 2; i++) {
      String uri = "http://shop/" + i;
      write(tlds[i], "<taglib xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.0\"><tlib-version>1</tlib-version>"
        + "<short-name>t</short-name><uri>" + uri + "</uri><tag><name>hi</name><tag-class>shop.Hi</tag-class>"
        + "<body-content>empty</body-content></tag></taglib>");
      write("p" + i + ".jsp", "<%@ page session=\"false\" %><%@ taglib uri=\"" + uri + "\" prefix=\"t\" %><t:hi/>");
    }
    JSPC jspc = new JSPC(out.getPath(), web.getPath(), false);
    assertEquals(0, jspc.compile(new ArrayList()));
    for (int i = 0; i < 2; i++) {
      Servlet s = jspc.jspEngine.loadPage("/p" + i + ".jsp");
      StringWriter body = new StringWriter();
      s.init((ServletConfig)mock(ServletConfig.class, body, jspc.application));
      s.service((ServletRequest)mock(HttpServletRequest.class, body, null),
                (ServletResponse)mock(HttpServletResponse.class, body, null));
      assertEquals("hi", body.toString());
    }
  }

  @Test
  void aBrokenPageGivesItsMessageAndStatusOneAndKGoesOn() throws Exception {
    web = new File(dir, "web");
    out = new File(dir, "out");
    // The expression names an undeclared variable, so the generated Java fails to compile.
    write("bad.jsp", "<%= nosuchVariable %>");
    write("a.jsp", "a");
    List pages = Arrays.asList(new String[]{"/bad.jsp", "/a.jsp"});
    PrintStream err = System.err;
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    System.setErr(new PrintStream(text));
    try {
      // With the third argument false, compile returns 1 and a.jsp's class is not written; with
      // true, a.jsp is compiled despite the broken page, and the status is still 1.
      assertEquals(1, new JSPC(out.getPath(), web.getPath(), false).compile(pages));
      assertFalse(new File(out, "jsp_a_jsp.class").exists());
      // The message written to stderr names the undeclared variable.
      assertTrue(text.toString().contains("nosuchVariable"), text.toString());
      assertEquals(1, new JSPC(out.getPath(), web.getPath(), true).compile(pages));
      assertTrue(new File(out, "jsp_a_jsp.class").exists());
    }
    finally {
      System.setErr(err);
    }
  }
}
