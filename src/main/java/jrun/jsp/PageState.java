/*
 * Mutable per-page record holding the dependency info, loaded servlet and check timestamps; only
 * the page path and class name are fixed at construction.
 */
package jrun.jsp;

import javax.servlet.Servlet;

public final class PageState { 
    
    /* package */ PageDependencyInfo pdi;
    /* package */ Servlet servlet;
    /* package */ long lastTranslationCheck;
    /* package */ long lastReloadCheck = 0;

    /* package */ final String pagePath;
    /* package */ final String className;

    /* package */ boolean translationLock;

    PageState(String className, String pagePath) {
        this.pagePath = pagePath;
        this.className = className;
    }
}
