package jrun.jsp;

import java.util.List;

import javax.servlet.ServletContext;

/**
 * The files a compiled page was made of (the page and the files it includes), to tell when one
 * of them changed after the page's class was written.
 */
final class PageDependencyInfo {
    private String[] files;
    private long translated;

    PageDependencyInfo(ServletContext context, String pagePath, List dependants, long translated) {
        this.translated = translated;
        // a page without includes has no list
        files = new String[dependants == null ? 1 : dependants.size() + 1];
        // files[0] is the page itself; the rest are the dependants, web-root paths like the page,
        // resolved to files.
        files[0] = context.getRealPath(pagePath);
        for (int i = 1; i < files.length; i++) {
            files[i] = context.getRealPath((String)dependants.get(i - 1));
        }
    }

    /**
     * True if a file of the page changed since its class was written.
     */
    boolean isModified() {
        for (int i = 0; i < files.length; i++) {
            // lastModified is 0 for a missing file, so a missing file never counts as changed; a
            // missing class file (translated 0) makes every existing file count.
            if (new java.io.File(files[i]).lastModified() > translated) {
                return true;
            }
        }
        return false;
    }
}
