/*
 * Holds the scheduler's sleep interval in milliseconds, and init forces it into the range of 30
 * seconds to 5 minutes.
 */
package jrun.jms.core.config;

import solberel.xml.XMLMetaData;

public class SchedulerMetaData extends XMLMetaData {
    private transient long m_minSleepTime = 30 * 1000; // 30 seconds
    private transient long m_maxSleepTime = 5 * 60 * 1000; // 5 minutes
    private Long sleepInterval;

    public void setSleepTime(long interval) {
        sleepInterval = new Long(interval);
    }

    /**
     * Unboxes the stored value, so calling this with neither setSleepTime nor init having run
     * throws NullPointerException.
     */
    public long getSleepTime() {
        return sleepInterval.longValue();
    }

    private boolean hasSleepTime() {
        boolean _retVal = false;
        if(sleepInterval != null)
            _retVal = true;
        return _retVal;
    }

    public void init() {
        // a file without a sleep time takes the shortest
        if(!hasSleepTime())
            sleepInterval = new Long(m_minSleepTime);
        if(sleepInterval != null) {
            // Clamps the interval: 10000 becomes 30000, 600000 becomes 300000, and 120000 is kept
            // as it is.
            if(sleepInterval.longValue() < m_minSleepTime)
                sleepInterval = new Long(m_minSleepTime);
            else if(sleepInterval.longValue() > m_maxSleepTime)
                sleepInterval = new Long(m_maxSleepTime);
        }
    }

}
