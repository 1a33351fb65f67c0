/*
 * Reads and writes single entries in a server's offline jndi.properties file, found as
 * SERVER-INF/jndi.properties under the root directory ServerManagement reports for the server
 * name. Both public methods load the whole file first, so a missing server or file fails with
 * FileNotFoundException before anything is written; the setter then rewrites the full file.
 */
package solberel.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import solberel.util.RB;
import solberel.xml.MetaDataException;

/**
 * Utility class used for managing JNDI properties in server installations
 */
public class JNDIProperties {
    /**
     * Returns null when the file loads but lacks the key.
     */
    public static String getOfflineJNDIProperty(String serverName, String property) throws Exception {
        Properties props = readOfflineJNDIProperties(serverName);
	    // find the property
        return props.getProperty(property);
    }

    /**
     * Loads, changes one key and stores every key back, so the file's original comments and key
     * order are not kept; a null value throws from Properties.setProperty.
     */
    public static void setOfflineJNDIProperty(String serverName, String property, String value)
       throws Exception {
        Properties props = readOfflineJNDIProperties(serverName);
        // update the property
        props.setProperty(property, value);

        File jndiPropertyFile = getOfflineJNDIPropertyFile(serverName);
        // save
        OutputStream out = null;
        try {
            out = new FileOutputStream(jndiPropertyFile);
            props.store(out, null);
        } finally {
            if (out != null) out.close();
        }
    }
    
    private static Properties readOfflineJNDIProperties(String serverName) throws IOException, MetaDataException {
        File jndiPropertyFile = getOfflineJNDIPropertyFile(serverName);
        if (!jndiPropertyFile.exists()) {
            throw new FileNotFoundException(
               RB.getString(ServerManagement.class,
                  "JNDIProperties.JNDIPropertyFileDoesNotExist", serverName));
        }

	    // load properties from file
	    Properties props = new Properties();
	    InputStream in = null;
	    try {
            in = new FileInputStream(jndiPropertyFile);
    	    props.load(in);
        } finally {
            if (in != null) in.close();
        }
        return props;
    }
    
	private static File getOfflineJNDIPropertyFile(String serverName) throws IOException, MetaDataException {
		String serverRootPath = ServerManagement.getServerRootDirectory(serverName);
		if (serverRootPath == null) {
            throw new FileNotFoundException(
               RB.getString(ServerManagement.class,
                  "ServerManagement.ServerDoesNotExist", serverName));
		}
		// For a server root R this yields R/SERVER-INF/jndi.properties; the null check above turns
		// an unknown server into FileNotFoundException rather than a path relative to the working
		// directory.
		File serverInfDir = new File(serverRootPath, "SERVER-INF");
		return new File(serverInfDir, "jndi.properties");
	}
}
