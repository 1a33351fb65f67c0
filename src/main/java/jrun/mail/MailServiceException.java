package jrun.mail;

import solberel.util.ExceptionWrapper;

/**
 * Wraps a root cause for ExceptionWrapper callers; the cause is kept in a field, not passed to
 * Exception.
 */
public class MailServiceException
    extends Exception
    implements ExceptionWrapper
{
    private Throwable rootCause;

    public MailServiceException(Throwable rootCause) {
        this.rootCause = rootCause;
    }

    // The message was not stored, so getMessage() returned null: now handed to Exception.
    public MailServiceException(String message) {
        super(message);
    }

    public MailServiceException( String message, Throwable rootCause) {
        super(message);
        this.rootCause = rootCause;
    }

    public Throwable getRootCause() {
        return rootCause;
    }
}
