package jrun.jsp.runtime;

import javax.servlet.ServletConfig;
import javax.servlet.jsp.HttpJspPage;

/**
 * A compiled page that takes its config through __init before init.
 */
public interface JRunJspPage extends HttpJspPage {
    /**
     * Distinct from init(ServletConfig), which the page also has through HttpJspPage.
     */
    public void __init(ServletConfig config);
}
