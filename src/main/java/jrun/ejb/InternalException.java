/*
 * An unchecked exception that wraps another Throwable so it can pass through methods that declare
 * no checked exceptions, exposed through ExceptionWrapper's getRootCause.
 */
package jrun.ejb;

import solberel.util.ExceptionWrapper;

public class InternalException extends java.lang.RuntimeException implements ExceptionWrapper
{
    //////////////////////////////////////////////////////////////////////
    //Constructors
    //////////////////////////////////////////////////////////////////////
    
    public InternalException(Throwable rootCause)
    {
        // The implicit no-argument super constructor sets no message and no cause, so getMessage
        // and the standard getCause both return null; the wrapped Throwable is reachable only
        // through getRootCause.
        this.rootCause = rootCause;
    }            

    /////////////////////////////////////////////////////////////////////
    //ExceptionWrapper Methods
    //////////////////////////////////////////////////////////////////////

    public Throwable getRootCause()
    {
        return rootCause;            
    } 
    
    //////////////////////////////////////////////////////////////////////
    //Private Attributes
    //////////////////////////////////////////////////////////////////////

    private Throwable rootCause;
}
