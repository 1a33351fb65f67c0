package jrun.jsp;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;

import solberel.resource.ResourceURLClassLoader;
import solberel.util.JRunURLClassLoader;
import solberel.util.NullClassLoader;

/**
 * A stand-alone ServletContext for compiling pages outside a running server; dispatch, MIME lookup
 * and cross-context calls throw UnsupportedOperationException.
 */
class CompilerContext implements ServletContext {

    private String webRoot;
    private Hashtable props = new Hashtable();
    private Hashtable attributes = new Hashtable();

    // contextClassLoader with dependency list extended with:
    // 1) /WEB-INF/classes directory(optional)
    // 2) /WEB-INF/lib/*.jar and *.zip(optional)
    private ClassLoader classLoader;

    // A private ClassLoader for finding resources under the
    // web application root. No dependency lists.
    // For implementing getResource() and getResourceAsStream().
    private ClassLoader docRootClassLoader;

    /**
     * The web root must be set first, because initClassLoader resolves every path against it.
     */
    public CompilerContext(String webRoot) {
        setWebRoot(webRoot);
        initClassLoader();
    }

    /**
     * Builds the resource loader for the web root and the class loader
     * over /WEB-INF/classes and the archives in /WEB-INF/lib.
     */
    void initClassLoader() {
	try {
	    // The null parent limits lookups to files under the web root, so system or application
	    // resources never answer a getResource call.
	    docRootClassLoader = new ResourceURLClassLoader(
		new URL[]{new File(webRoot).toURL()},
		NullClassLoader.getNullClassLoader());
	}
	catch (MalformedURLException ex) { }
        List urls = new ArrayList();
	// Relies on docRootClassLoader; if its construction failed above, this call throws
	// NullPointerException.
	// The trailing / keeps it in the URL, so the class loader reads it as a folder, not a jar.
	URL url = getResource("/WEB-INF/classes/");
	if (url != null) {
	    urls.add(url);
	}
	String libpath = getRealPath("/WEB-INF/lib");
	if (libpath != null) {
	    // listFiles returns null when the directory does not exist, so a missing lib directory
	    // just adds no archives.
	    File[] files = new File(libpath).listFiles();
	    if (files != null) {
		for(int i = 0;i < files.length;i++) {
		    String name = files[i].getName();
		    // Only .jar and .zip files go on the class path; other files in lib are ignored.
		    if (name.endsWith(".jar") || name.endsWith(".zip")) {
			try {
			    urls.add(files[i].toURL());
			}
			catch (MalformedURLException mue) { }
		    }
		}
	    }
	}
	// The parent is the current thread's context loader, so the tool's own classes stay visible to
	// compiled pages.
	classLoader = new JRunURLClassLoader((URL[])urls.toArray(new URL[0]),
					  Thread.currentThread().getContextClassLoader());
    }

    void setWebRoot(String wr) {
        try {
            // The canonical form lets getResourcePaths cut the web-root prefix off by length; the
            // absolute path is the fallback when canonicalizing fails.
            webRoot = new File(wr).getCanonicalPath();
        }
        catch (IOException ex) {
            webRoot = new File(wr).getAbsolutePath();
        }
    }

    void setInitParameter(String name, String value) {
        props.put(name, value);
    }

    /**
     * Returns the paths of the entries in the given directory, relative
     * to the root of the web application and with a leading '/'; folders end with '/'.
     *
     * @param dirPath the directory path, which must start with a /
     */
    public Set getResourcePaths(String dirPath) {
        // The directory path is joined directly to webRoot, so it must start with '/', e.g.
        // "/pages" with root "/app" gives "/app/pages".
        File f = new File(this.getRealPath(dirPath));
        final Set paths = new TreeSet();

	// The filter only collects names and always returns false; listFiles' own result is discarded.
	f.listFiles(new FilenameFilter() {
	    public boolean accept(File f, String name) {
                StringBuffer sb = new StringBuffer();
                // With root "/app" and directory "/app/pages", entry "a.jsp" becomes
                // "/pages/a.jsp" and folder "tags" "/pages/tags/"; backslashes are turned into '/' below.
                sb.append(f.getAbsolutePath().substring(webRoot.length()));
                sb.append('/');
                sb.append(name);
                if (new File(f, name).isDirectory()) {
                    sb.append('/');
                }
                String path = sb.toString();
                paths.add(path.replace('\\', '/'));

		return false;
	    }
	});

        return paths;
    }
    
    public String getServletContextName() {
    	return "";
    }
    
    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public void setAttribute(String name, Object value) {
        // A null name is ignored, because Hashtable rejects null keys.
        if (name != null) {
            attributes.put(name, value);
        }
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public Enumeration getAttributeNames() {
        return attributes.keys();
    }

    public URL getResource(String uripath) {
        // The leading '/' is stripped because class-loader resource names are relative; an empty
        // string throws StringIndexOutOfBoundsException.
        if (uripath.charAt(0) == '/') {
            uripath = uripath.substring(1);
        }
        return docRootClassLoader.getResource(uripath);
    }

    public InputStream getResourceAsStream(String uripath) {
        if (uripath.charAt(0) == '/') {
            uripath = uripath.substring(1);
        }
        return docRootClassLoader.getResourceAsStream(uripath);
    }

    public Enumeration getInitParameterNames() {
        return props.keys();
    }

    public String getInitParameter(String name) {
        return (String)props.get(name);
    }

    public String getRealPath(String uripath) {
        // The path is joined to the root without a separator, so callers pass it with a leading
        // '/'.
        File f = new File(new StringBuffer().append(webRoot).append(uripath).toString());
        try {
            return f.getCanonicalPath();
        }
        catch (IOException ex) {
            return f.getAbsolutePath();
        }
    }
    
    public void log(Exception ex, String message) {
        log(message, ex);
    }
    
    public void log(String message, Throwable ex) {
        System.err.println(message);
        ex.printStackTrace();
    }
    
    public void log(String message) {
        System.out.println(message);
    }
    
    public int getMajorVersion() {
        // Reports Servlet API version 2.2.
        return 2;
    }
    public int getMinorVersion() {
        return 2;
    }
    public String getServerInfo() {
        return this.getClass().toString();
    }

    public RequestDispatcher getRequestDispatcher(String uripath) {
        throw new UnsupportedOperationException();
    }    

    public RequestDispatcher getNamedDispatcher(String name) {
        throw new UnsupportedOperationException();
    }    
    public Servlet getServlet(String name) {
        return null;
    }
    public Enumeration getServletNames() {
        return null;
    }
    public Enumeration getServlets() {
        return null;
    }
    public String getMimeType(String uripath) {
        throw new UnsupportedOperationException();
    }    
    public ServletContext getContext(String uripath) {
        throw new UnsupportedOperationException();
    }    
    public ClassLoader getClassLoader() {
        return classLoader;
    }
    
    
}
