package jrun.jsp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.SingleThreadModel;
import javax.tools.ToolProvider;

import org.apache.jasper.EmbeddedServletOptions;
import org.apache.jasper.JasperException;
import org.apache.jasper.JspCompilationContext;
import org.apache.jasper.Options;
import org.apache.jasper.compiler.Compiler;
import org.apache.jasper.compiler.JspRuntimeContext;
import org.apache.jasper.compiler.JspUtil;
import org.apache.jasper.compiler.SmapUtil;
import org.apache.jasper.runtime.JspSourceDependent;

/**
 * Translates pages into servlet classes with the Jasper translator, compiles the generated source
 * into the output directory with the JDK's compiler, in the default package under a flat class
 * name, and loads a compiled page through its own JSPClassLoader.
 */
public class JSPEngine {
    private ServletContext context;
    private String webRoot;
    private String outputDir;
    private Options options;
    private JspRuntimeContext runtimeContext;
    // page path -> PageState
    private Hashtable pages = new Hashtable();
    // class name -> Class of the loaded .jst pages
    private Hashtable jstClasses = new Hashtable();

    public JSPEngine(ServletContext context, String webRoot) {
        this.context = context;
        this.webRoot = webRoot;
    }

    /**
     * Sets the directory the classes go to; the thread's context class loader, which must be a
     * URLClassLoader, is the class path of the pages.
     */
    public void setOutputDir(String dir) {
        // Resolved once against the working directory; the same path is javac's -d and the place
        // loadPage finds the class file.
        outputDir = new File(dir).getAbsolutePath();
        new File(outputDir).mkdirs();
        // Jasper writes generated sources into scratchdir, so sources and classes share outputDir;
        // every other option keeps Jasper's default. This must run before translateJSP, which uses
        // options and runtimeContext.
        final Hashtable params = new Hashtable();
        params.put("scratchdir", outputDir);
        options = new EmbeddedServletOptions(new ServletConfig() {
            public String getServletName() { return "jsp"; }
            public ServletContext getServletContext() { return context; }
            public String getInitParameter(String name) { return (String)params.get(name); }
            public Enumeration getInitParameterNames() { return params.keys(); }
        }, context);
        runtimeContext = new JspRuntimeContext(context, options);
    }

    public String getOutputDir() {
        return outputDir;
    }

    /**
     * Translates and compiles one page, given by its path from the web root ("/sub/a.jsp").
     */
    public void translateJSP(String pagePath) throws Exception {
        // The page has no package, so dots from the path would read as package separators; the
        // whole path becomes one identifier starting with "jsp".
        final String className = JspUtil.makeJavaIdentifier("jsp" + pagePath.replace('/', '.'));
        JspCompilationContext ctxt = new JspCompilationContext(pagePath, false, options, context,
                                                               null, runtimeContext) {
            // The default package puts className.class directly in outputDir, which loadPage
            // relies on for the class file's timestamp.
            public String getServletPackageName() {
                return "";
            }
        };
        ctxt.setServletClassName(className);
        Compiler compiler = new JavacCompiler();
        compiler.init(ctxt, null);
        // true compiles the class as well as generating the source. A failed compile throws before
        // the page is recorded, so an earlier PageState stays.
        compiler.compile(true);
        pages.put(pagePath, new PageState(className, pagePath));
    }

    /**
     * A .jst page is translated and compiled like a page, then loaded at once, so that
     * JSPClassLoaders of other pages find its class by name.
     */
    public void translateJST(String pagePath) throws Exception {
        translateJSP(pagePath);
        Servlet s = loadPage(pagePath);
        jstClasses.put(s.getClass().getName(), s.getClass());
    }

    /**
     * The class of a loaded .jst page, or null.
     */
    public Class getLoadedJSTClass(String className) {
        return (Class)jstClasses.get(className);
    }

    /**
     * Loads a compiled page through a JSPClassLoader of its own; a SingleThreadModel page is
     * served from a pool.
     */
    Servlet loadPage(String pagePath) throws Exception {
        PageState ps = (PageState)pages.get(pagePath);
        // A fresh loader each time, since a class a loader has already defined cannot be replaced
        // in it; a recompiled page thus gets its new class.
        Class cls = new JSPClassLoader(ps.className, this, null).loadClass(ps.className);
        Servlet s = (Servlet)cls.newInstance();
        if (s instanceof JspSourceDependent) {
            // translated is the class file's modification time, compared later against the page
            // and its includes.
            ps.pdi = new PageDependencyInfo(context, pagePath,
                (List)((JspSourceDependent)s).getDependants(),
                new File(outputDir, ps.className + ".class").lastModified());
        }
        if (s instanceof SingleThreadModel) {
            s = new SingleThreadModelServletPool(1, s, cls);
        }
        ps.servlet = s;
        return s;
    }

    /**
     * Compiles the generated source with the JDK's javac (the translator's bundled compiler cannot
     * read the JDK's classes) and installs the source map in the class file.
     */
    class JavacCompiler extends Compiler {
        protected void generateClass(String[] smap) throws Exception {
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            // Jasper's class path for the page, then the server's own, so generated code sees
            // both.
            String cp = ctxt.getClassPath() + File.pathSeparator + System.getProperty("java.class.path");
            // --release 8 builds against the Java 8 API whatever JDK runs. Output and errors both
            // go to err, which becomes the exception text when rc is nonzero.
            int rc = ToolProvider.getSystemJavaCompiler().run(null, err, err,
                "--release", "8", "-nowarn", "-encoding", options.getJavaEncoding(),
                "-classpath", cp, "-d", outputDir, ctxt.getServletJavaFileName());
            if (rc != 0) {
                throw new JasperException(err.toString());
            }
            // After javac, because installing the map rewrites the class file it just wrote.
            if (smap != null) {
                SmapUtil.installSmap(smap);
            }
        }
    }
}
