/*
 * Plain settings bean for a pool, built on XMLMetaData, holding the name, sizing, timeouts,
 * skimmer and shrink settings, logging options and a switch that disables pooling. Setters store
 * values exactly as given, with no range or consistency checks, so a minimum above the maximum is
 * accepted.
 */
package solberel.pool;

import solberel.xml.XMLMetaData;

public class PoolMetaData extends XMLMetaData
{
    /**
     * Defaults to "Pool"; it is protected so subclasses can read it directly.
     */
    protected String poolname = "Pool";
    /**
     * Transient, so Java serialization skips it, as it also skips objectTimeout.
     */
    private transient int initialObjects = 1;
    private int minimumSize = 0;
    /**
     * Defaults to the largest int, so there is no upper bound unless one is set.
     */
    private int maximumSize = Integer.MAX_VALUE;
    private transient int objectTimeout = 1200;
    private int userTimeout = 20;
    /**
     * These are plain numbers with no unit in this class, and the setters accept any int,
     * including zero or negative values.
     */
    private int skimmerFrequency = 420;
    private int shrinkBy = 5;
    private boolean maximumSoft = true;
    /**
     * Null until setLogFile is called.
     */
    private String logfile;
    private boolean debugging = false;
    private boolean disablePooling = false;
    
    public String getName()
    {
        return poolname;
    }
    
    /**
     * Writes to poolname, so the name accessors are the only ones whose names differ from their
     * field.
     */
    public void setName(String name)
    {
        poolname = name;
    }
    
    public int getInitialObjects()
    {
        return initialObjects;
    }
    
    public void setInitialObjects(int n)
    {
        initialObjects = n;
    }
    
    public int getMinimumSize()
    {
        return minimumSize;
    }
    
    public void setMinimumSize(int n)
    {
        minimumSize = n;
    }
    
    public int getMaximumSize()
    {
        return maximumSize;
    }
    
    public void setMaximumSize(int n)
    {
        maximumSize = n;
    }
    
    public int getObjectTimeout()
    {
        return objectTimeout;
    }
    
    public void setObjectTimeout(int n)
    {
        objectTimeout = n;
    }
    
    public int getUserTimeout()
    {
        return userTimeout;
    }
    
    public void setUserTimeout(int n)
    {
        userTimeout = n;
    }
    
    public int getSkimmerFrequency()
    {
        return skimmerFrequency;
    }
    
    public void setSkimmerFrequency(int n)
    {
        skimmerFrequency = n;
    }
    
    public int getShrinkBy()
    {
        return shrinkBy;
    }
    
    public void setShrinkBy(int n)
    {
        shrinkBy = n;
    }
    
    public String getLogFile()
    {
        return logfile;
    }
    
    public void setLogFile(String filename)
    {
        logfile = filename;
    }
    
    public boolean isDebugging()
    {
        return debugging;
    }
    
    public void setDebugging(boolean b)
    {
        debugging = b;
    }
    
    public boolean isMaximumSoft()
    {
        return maximumSoft;
    }
    
    public void setMaximumSoft(boolean b)
    {
        maximumSoft = b;
    }
    
    public boolean isDisablePooling()
    {
        return disablePooling;
    }
    
    public void setDisablePooling(boolean disablePooling)
    {
        this.disablePooling = disablePooling;
    }
}
