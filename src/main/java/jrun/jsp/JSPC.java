/*
 * Command-line ahead-of-time compiler for JSP and JST pages under a web root. main parses the
 * flags, collects page paths, makes the web root canonical and builds a JSPC. The constructor
 * creates a CompilerContext and installs its class loader as the thread context loader before it
 * builds the JSPEngine. compile expands wildcards, or scans the whole web root when no pages
 * result, and then translates each page through the engine. It stops at the first failure unless
 * keepGoing is set. The process exit code is compile's result: 0 when every page succeeded, 1
 * otherwise.
 */
package jrun.jsp;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import solberel.util.ExceptionUtil;

/**
 * Ahead-Of-Time(AOT) compilation of JSP pages
 *
 */
public class JSPC {
    protected JSPEngine jspEngine;
    protected CompilerContext application;
    protected String outputDir;
    protected String webRoot;
    protected boolean verbose;
    protected boolean debug;
    protected boolean force = true;
    protected boolean keepGoing;
    
    public JSPC(String outputDir, String webRoot, boolean keepGoing)
	throws Exception
    {
        this.webRoot = webRoot;
	this.keepGoing = keepGoing;
        application = new CompilerContext(webRoot);
        // Installed before the JSPEngine is built, so the engine is created while the web
        // application's loader is the thread context loader.
        Thread.currentThread().setContextClassLoader(application.getClassLoader());
        jspEngine = new JSPEngine(application, webRoot);
        jspEngine.setOutputDir(outputDir);
    }

    /**
     * Compile one or more pages into ahead-of-time servlets.
     *
     * @param pages list of JSP page paths.
     * @return 1 if any page failed to compile, otherwise 0.
     */
    public int compile(List pages)
    {
	int error = 0;
        
        // Installed again here because compile may run on another thread, or after the context
        // loader was changed.
        Thread.currentThread().setContextClassLoader(
                application.getClassLoader());
        
	pages = expand(pages);
	for(Iterator i = pages.iterator();i.hasNext();) {
	    String page = (String)i.next();
	    System.err.println("Compiling: " + page);
	    try {
                // Paths ending in .jst go to translateJST; every other path goes to translateJSP.
                if (page.endsWith(".jst")) {
                    jspEngine.translateJST(page);
                }
                else {
                    jspEngine.translateJSP(page);
                }
	    }
	    catch (Exception e) {
		// With -v the full stack trace is printed; otherwise only the message is.
		if (debug)
		    e.printStackTrace();
		else
		    System.err.println(e.getMessage());
		error = 1;
		// With keepGoing the loop moves on to the next page; otherwise the first failure ends the
		// loop. error stays 1 in both cases.
		if (keepGoing)
		    continue;
		else
		    break;
	    }
	}
	return error;
    }

    private List expand(List pages) {
	List expanded = new ArrayList();
        for(Iterator i = pages.iterator();i.hasNext();) {
            String page = (String)i.next();
	    if (page.endsWith("*") || page.endsWith("*.jsp")) {
                expanded.addAll(expandWildcard(page));
	    }
	    else {
		expanded.add(page);
	    }
        }
	// This is also true when the given wildcards matched nothing, and then the whole web root is
	// scanned.
	if (expanded.size() == 0) {
	    getPagesRecursively(expanded, new File(webRoot), "");
	}
	return expanded;
    }

    /**
     * Builds paths relative to the web root with a leading '/'. With base "" the file "a.jsp"
     * becomes "/a.jsp", and inside folder "x" the file "b.jsp" becomes "/x/b.jsp".
     */
    private void getPagesRecursively(List pages, File directory, String base) {
	String[] files = directory.list(jspFilter);
	for(int i = 0;i < files.length;i++) {
	    String file = files[i];
	    pages.add(new StringBuffer().append(base).append("/").append(file).toString());
	}
	File[] dirs = directory.listFiles(dirFilter);
	for(int i = 0;i < dirs.length;i++) {
	    File dir = dirs[i];
	    getPagesRecursively(pages, dir, new StringBuffer().append(base).append("/").append(dir.getName()).toString());
	}
    }

    private List expandWildcard(String pages) {
        String dir = pages.substring(0, pages.lastIndexOf('/'));
        Set paths = application.getResourcePaths(dir);
        List l = new ArrayList(paths);
	for(Iterator i = l.iterator();i.hasNext();) {
	    String page = (String)i.next();
	    // Drops folder entries (which end in '/') and non-JSP files. The TreeSet from
	    // getResourcePaths keeps the remaining list in path order.
	    if (!page.endsWith(".jsp")) {
		i.remove();
	    }
	}
        return l;
    }

    public static void main(String args[]) {
        int i;
        boolean debug = false;
	boolean keepGoing = false;
        String outputDir = "./WEB-INF/jsp";
        String webRoot = ".";

        // Options are read until the first argument that does not start with '-', and the rest are
        // pages. -d and -w consume the following argument, and unknown letters are ignored.
        for(i = 0;i < args.length && args[i].charAt(0) == '-';i++) {
            switch (args[i].charAt(1)) {
            case 'd': // -d <output dir>
                outputDir = args[++i];
                break;
            case 'w': // -w <web root>
                webRoot = args[++i];
                break;
	    case 'k':
		keepGoing = true;
		break;
            case 'v': // -v verbose and debug info
                debug = true;
                break;
            default:
                break;
            }
        }
        List pages = getPages(args, i);
        try {
            webRoot = new File(webRoot).getCanonicalPath();
        }
        catch (IOException ioe) {
            webRoot = new File(webRoot).getAbsolutePath();
        }
	try {
	    JSPC jspc = new JSPC(outputDir, webRoot, keepGoing);
            jspc.debug = debug;
	    // The exit status is compile's return value.
	    System.exit(jspc.compile(pages));
	}
	catch (Exception e) {
	    System.err.println(e.getMessage());
	    if (debug)
		System.err.println(ExceptionUtil.exceptionToString(e));
	    System.exit(1);
	}
    }

    private static List getPages(String[] args, int i) {
	List pages = new ArrayList();
	while (i < args.length) {
	    // Each page gets a leading '/' and has backslashes turned into '/', so "pages\a.jsp"
	    // becomes "/pages/a.jsp".
	    pages.add(
	     new StringBuffer().append('/').append(
	      args[i++].replace('\\', '/')).toString());
	}
	return pages;
    }

    FileFilter dirFilter = new FileFilter() {
        public boolean accept(File pathname) {
            return pathname.isDirectory();
        }
    };
    
    FilenameFilter jspFilter = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            // The recursive scan accepts both .jsp and .jst files, unlike wildcard expansion,
            // which keeps only .jsp.
            return name.endsWith(".jsp") || name.endsWith(".jst");
         }
    }; 
    
    private static void usage() {
	System.exit(1);
    }

}
