/*
 * Management interface that lists the pool settings as read-write attribute pairs on top of
 * ServiceMBean; ObjectPoolService implements each pair by forwarding to its PoolMetaData.
 */
package solberel.pool.management;

import solberel.kernel.ServiceMBean;

public interface ObjectPoolServiceMBean extends ServiceMBean {
    /**
     * Attribute names follow the getter and setter pairs, with is-prefixed getters for the three
     * boolean settings.
     */
    public String getName();

    public void setName(String name);

    public int getInitialObjects();

    public void setInitialObjects(int n);

    public int getMinimumSize();

    public void setMinimumSize(int n);

    public int getMaximumSize();

    public void setMaximumSize(int n);

    public int getObjectTimeout();

    public void setObjectTimeout(int n);

    public int getUserTimeout();

    public void setUserTimeout(int n);

    public int getSkimmerFrequency();

    public void setSkimmerFrequency(int n);

    public int getShrinkBy();

    public void setShrinkBy(int n);

    public boolean isMaximumSoft();

    public void setMaximumSoft(boolean b);

    public boolean isDisablePooling();

    public void setDisablePooling(boolean b);

    /**
     * The log file name may be null when none has been set.
     */
    public String getLogFile();

    public void setLogFile(String filename);

    public boolean isDebugging();

    public void setDebugging(boolean b);
}
