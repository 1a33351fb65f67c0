/*
 * Service exception for garbage collection failures, carrying only a reason message.
 */
package jrun.jms.core.gc;

import solberel.kernel.ServiceException;

public class GarbageCollectionServiceException extends ServiceException {
    public GarbageCollectionServiceException(String reason) {
        super(reason);
    }
}
