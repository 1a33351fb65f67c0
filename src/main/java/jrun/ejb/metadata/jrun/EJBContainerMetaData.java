package jrun.ejb.metadata.jrun;

import java.io.File;

import solberel.xml.XMLMetaData;

/**
 * EJBContainerMetaData holds the ejb-container element of jrun-ejb-jar.xml. The deploying factory
 * sets the folder and the cache size of the file store that keeps passivated beans.
 */
public class EJBContainerMetaData extends XMLMetaData
{
    /**
     * Not read from the descriptor. These are null and 0 until the factory sets them.
     */
    private transient File fileStoreDirectory;
    private transient int fileCacheSize;

    public File getFileStoreDirectory()
    {
        return(fileStoreDirectory);
    }

    public void setFileStoreDirectory(File value)
    {
        fileStoreDirectory = value;
    }

    public int getFileCacheSize()
    {
        return(fileCacheSize);
    }

    public void setFileCacheSize(int value)
    {
        fileCacheSize = value;
    }
}
