/*
 * Abstract management service that exposes a pool's settings as MBean attributes. Each getter and
 * setter forwards to the one PoolMetaData held by the instance, so attribute changes made through
 * the management interface land in that object.
 */
package solberel.pool.management;

import javax.management.MBeanServer;

import solberel.kernel.ServiceAdapter;
import solberel.pool.PoolMetaData;

public abstract class ObjectPoolService extends ServiceAdapter implements
    ObjectPoolServiceMBean {
    /**
     * Not assigned in this class, so it stays null unless a subclass sets it.
     */
    protected MBeanServer server;

    /**
     * Created with the instance and never replaced here, so it starts with PoolMetaData's
     * defaults, such as the name "Pool" and a minimum size of 0.
     */
    protected PoolMetaData metadata = new PoolMetaData();

    public String getName() {
        return metadata.getName();
    }

    /**
     * Changes the name inside metadata only; nothing else is notified or renamed.
     */
    public void setName(String name) {
        metadata.setName(name);
    }

    public int getInitialObjects() {
        return metadata.getInitialObjects();
    }

    public void setInitialObjects(int n) {
        metadata.setInitialObjects(n);
    }

    public int getMinimumSize() {
        return metadata.getMinimumSize();
    }

    public void setMinimumSize(int n) {
        metadata.setMinimumSize(n);
    }

    public int getMaximumSize() {
        return metadata.getMaximumSize();
    }

    /**
     * Passes the value through unchecked, as every setter here does.
     */
    public void setMaximumSize(int n) {
        metadata.setMaximumSize(n);
    }

    public int getObjectTimeout() {
        return metadata.getObjectTimeout();
    }

    public void setObjectTimeout(int n) {
        metadata.setObjectTimeout(n);
    }

    public int getUserTimeout() {
        return metadata.getUserTimeout();
    }

    public void setUserTimeout(int n) {
        metadata.setUserTimeout(n);
    }

    public int getSkimmerFrequency() {
        return metadata.getSkimmerFrequency();
    }

    public void setSkimmerFrequency(int n) {
        metadata.setSkimmerFrequency(n);
    }

    public int getShrinkBy() {
        return metadata.getShrinkBy();
    }

    public void setShrinkBy(int n) {
        metadata.setShrinkBy(n);
    }

    public boolean isMaximumSoft() {
        return metadata.isMaximumSoft();
    }

    public void setMaximumSoft(boolean b) {
        metadata.setMaximumSoft(b);
    }

    public boolean isDisablePooling() {
        return metadata.isDisablePooling();
    }

    public void setDisablePooling(boolean b) {
        metadata.setDisablePooling(b);
    }

    /**
     * Null until a log file has been set.
     */
    public String getLogFile() {
        return metadata.getLogFile();
    }

    public void setLogFile(String filename) {
        metadata.setLogFile(filename);
    }

    public boolean isDebugging() {
        return metadata.isDebugging();
    }

    public void setDebugging(boolean b) {
        metadata.setDebugging(b);
    }
}
