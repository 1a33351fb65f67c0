/*
 * Checked exception that can wrap a root cause and, when given no message, takes a localized
 * default from the resource bundle. Its stack traces and toString report the root cause alongside
 * this exception's own details.
 */
package jrun.jms.core.util;

import java.io.PrintStream;
import java.io.PrintWriter;

import solberel.util.ExceptionWrapper;
import solberel.util.RB;

public class JMSCoreException extends Exception implements ExceptionWrapper {

  public static final String DEFAULT_KEY = "JMSCoreException.Unexpected";
  private Throwable m_rootCause;
  protected String m_msg;

  public JMSCoreException() {
    m_msg = null;
  }

  public JMSCoreException(Throwable exception) {
    m_rootCause = exception;
    // The wrapped message may be null; getMessage then falls back to the bundle default.
    m_msg = exception.getLocalizedMessage();
  }

  public JMSCoreException(String msg) {
    m_msg = msg;
    m_rootCause = null;
  }

  public JMSCoreException(String msg, Throwable exception) {
    m_rootCause = exception;
    m_msg = msg;
  }

  public Throwable getRootCause() {
    return m_rootCause;
  }

  public String getMessage() {
    // Resolved lazily and cached, so the bundle is read at most once per instance.
    if (m_msg == null) m_msg = RB.getString(this, DEFAULT_KEY);
    return m_msg;
  }
  
  public void printStackTrace() {
    if (m_rootCause != null) {
      m_rootCause.printStackTrace();
    }
    super.printStackTrace();
  }

  public void printStackTrace(PrintStream out) {
    if (m_rootCause != null) {
      m_rootCause.printStackTrace(out);
    }
    super.printStackTrace(out);
  }

  public void printStackTrace(PrintWriter out) {
    if (m_rootCause != null) {
      m_rootCause.printStackTrace(out);
    }
    super.printStackTrace(out);
  }

  public String toString() {
    StringBuffer temp = new StringBuffer();
    // Throwable.toString uses getLocalizedMessage, which defaults to getMessage here, so the
    // bundle default appears when no message was set.
    temp.append(super.toString());
    if (m_rootCause != null) {
      temp.append("\n\t" + RB.getString(this, "jms.core.util.RootCause") + ": ");
      temp.append(m_rootCause.toString());
      temp.append("\n\t" + RB.getString(this, "") + ": " + getMessage());
    }

    return temp.toString();
  }

}
