package jrun.jms.core.gc;

/**
 * The GarbageCollectable interface specifies the event that causes garbage collection to be necessary.
 * <br>
 * A class that wishes to be garbage collected should implement this class.
 */
public interface GarbageCollectable {
    /**
     * Returns the integer for the garbage collection event.
     *
     * @return The desired event type.
     */
    public int getGarbageCollectionEvent();

    /**
     * Collects the garbage of this object.
     */
    public void collectGarbage();
}
