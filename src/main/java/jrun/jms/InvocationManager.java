/*
 * Classifies the current caller as one of the WrapperFactory client types by reading the text of a
 * stack trace taken at the point of the call. An exception is thrown and caught only to obtain
 * that trace, which is rendered to a string and split into lines. Lines are scanned in order, and
 * the first line that contains any of the container class or method names below settles the type.
 * When no line matches, the caller is reported as a standalone client.
 */
package jrun.jms;

import java.util.StringTokenizer;

import jrun.jms.wrapper.enterprise.WrapperFactory;

import solberel.util.ExceptionUtil;

/**
* Determines the kind of caller by inspecting the current stack trace.
*/
public class InvocationManager
{
  /**
   * These markers are searched for as plain substrings of trace lines. Both EJB container names
   * map to the same EJB client type, and both web names map to the same web client type.
   */
  public static final String    EJB_CONTAINRER = "jrun.ejb.EJBContainer";
  public static final String    CLIENT_INVOKABLE_EJB_CONTAINRER = "jrun.ejb.ClientInvokableContainer";
  public static final String    MDB_CONTAINRER = "jrun.ejb.interceptors.MessageDrivenInstanceInterceptor";
  public static final String    MDB_CONTAINRER_INVOKER = "jrun.ejb.invocation.jms.MDBInvocationProxyJMSImpl.setUpConnection";
  public static final String    SERVLET_CONTAINER = "jrun.servlet.ServletInvoker";
  public static final String    JSP_CONTAINER = "jrun.jsp.JSPServlet";
  
  /**
  * This method returns the invocation type info
  */
 public synchronized static int getInvokerType()
  {    
  		return getInvokerTypeFromStack();
  }
  
  /**
  * This method returns the invocation type info
  */
 private synchronized static int getInvokerTypeFromStack()
  {    
      // 0 means no caller type has been found yet
      int           _invokerType = WrapperFactory.UNDEFINED_CLIENT;
      StringTokenizer       tokens = null;
      
      try
      {
              // Creating the exception here records the stack of the current thread, so the trace
              // holds the frames that led to this call.
              throw new Exception("Attempt to get stack trace");      
      }
      catch (Exception ex)
      {
              tokens = new StringTokenizer(ExceptionUtil.toString(ex),"\n\r");

               // The loop ends as soon as a type is set, so later lines never override an earlier
               // match.
               while (tokens.hasMoreTokens() && _invokerType == WrapperFactory.UNDEFINED_CLIENT) 
                  {
                  String myToken = tokens.nextToken();

                  if (myToken.indexOf(MDB_CONTAINRER_INVOKER) >= 0)
                  {
                      _invokerType = WrapperFactory.MDB_CONTAINER_CLIENT;                    
                  }                  
                  else if (myToken.indexOf(MDB_CONTAINRER) >= 0)
                  {
                      _invokerType = WrapperFactory.MDB_J2EE_CLIENT;
                  }
                  else if (myToken.indexOf(EJB_CONTAINRER) >= 0)
                  {
                     _invokerType = WrapperFactory.EJB_J2EE_CLIENT;                 
                  }      
                  else if (myToken.indexOf(CLIENT_INVOKABLE_EJB_CONTAINRER) >= 0)
                  {
                     _invokerType = WrapperFactory.EJB_J2EE_CLIENT;                 
                  }                      
                  else if (myToken.indexOf(JSP_CONTAINER) >= 0)
                  {
                      _invokerType = WrapperFactory.WEB_J2EE_CLIENT;
                  }
                  else if (myToken.indexOf(SERVLET_CONTAINER) >= 0)
                  {
                      _invokerType = WrapperFactory.WEB_J2EE_CLIENT;
                  }
                }
                
                if (_invokerType == WrapperFactory.UNDEFINED_CLIENT)
                {
                        _invokerType = WrapperFactory.STANDALONE_CLIENT;
                }
                
                return _invokerType;
      }
  }    
}
