/*
 * Holds the message manager's tunables: worker thread count, destination cache size, message queue
 * size limit in megabytes, whether a failed queue size test stays silent, and whether dynamic
 * destinations are allowed. Each boxed field starts at its DEFAULT_ constant, so a getter read
 * before any setter returns that default; for example, getMaxThreads returns 5.
 */
package jrun.jms.core.config;

import solberel.xml.XMLMetaData;

public class MessageManagerMetaData extends XMLMetaData {
    public static final int DEFAULT_MAX_THREADS = 5;
    public static final int DEFAULT_DESTANATIONC_CACHE_SIZE = 1000;
    public static final int DEFAULT_MAX_MSG_QUEUE_SIZE_MB = 25;
    public static final boolean DEFAULT_MAX_MSG_QUEUE_SIZE_TEST_FAIL_SILENTLY = false;

    private Integer maxThreadNumber = new Integer (DEFAULT_MAX_THREADS);
    private Integer destinationCacheSize = new Integer (DEFAULT_DESTANATIONC_CACHE_SIZE);
    private Integer maxMessageQueueSizeMb = new Integer (DEFAULT_MAX_MSG_QUEUE_SIZE_MB);

    private Boolean maxMessageQueueSizeTestFailSilently =
                                        new Boolean (DEFAULT_MAX_MSG_QUEUE_SIZE_TEST_FAIL_SILENTLY);

    /**
     * Unlike the boxed fields, this one has no constant of its own, so dynamic destinations stay
     * off until setAllowDynamicDestination(true) is called.
     */
    private boolean allowDynamicDest = false;


    public void setMaxMessageQueueSizeMb(int iVal) {
        this.maxMessageQueueSizeMb = new Integer(iVal);
    }

    public int getMaxMessageQueueSizeMb() {
        return maxMessageQueueSizeMb.intValue();
    }

    public void setMaxMessageQueueSizeTestFailSilently(boolean bVal) {
        this.maxMessageQueueSizeTestFailSilently = new Boolean(bVal);
    }

    public boolean getMaxMessageQueueSizeTestFailSilently() {
        return maxMessageQueueSizeTestFailSilently.booleanValue();
    }

    public boolean getAllowDynamicDestination() {
        return allowDynamicDest;
    }

    public void setAllowDynamicDestination(boolean flag) {
        this.allowDynamicDest = flag;
    }

    public int getMaxThreads() {
        return maxThreadNumber.intValue();
    }

    public void setMaxThreads(int maxNum) {
        this.maxThreadNumber = new Integer(maxNum);
    }

    /**
     * True while a thread count is held. The field starts at the default and the setter always
     * stores a value, so in this class it answers true.
     */
    public boolean hasMaxThreads() {
        boolean _retVal = false;
        if(maxThreadNumber != null)
            _retVal = true;
        return _retVal;
    }

    public int getDestinationCacheSize() {
        return destinationCacheSize.intValue();
    }

    public void setDestinationCacheSize(int size) {
        this.destinationCacheSize = new Integer(size);
    }

    public boolean hasDestinationCacheSize() {
        boolean _retVal = false;
        if(destinationCacheSize != null)
            _retVal= true;
        return _retVal;
    }

}
