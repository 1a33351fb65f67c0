package jrun.ejb;

import solberel.util.ExceptionWrapper;

/**
 * 
 * This class is used to wrap user threw exception in business method
 * implementation and include it as the rootCause;
 */
public class ApplicationExceptionWrapper extends Exception implements ExceptionWrapper
{
  private Throwable rootCause;

  /**
   * The wrapped throwable is kept only in rootCause, not handed to Exception, so getCause and
   * getMessage return null.
   */
  public ApplicationExceptionWrapper(Throwable rt)
  {
    this.rootCause = rt;
  }

  public Throwable getRootCause()
  {
    return rootCause;
  }

}
