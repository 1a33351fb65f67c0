package solberel.server;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import solberel.kernel.JRun;
import solberel.kernel.agents.JRunAdminService;
import solberel.server.metadata.ServerMetaData;
import solberel.server.metadata.ServersMetaData;
import solberel.util.FileUtils;
import solberel.util.PropertiesUtil;
import solberel.util.RB;
import solberel.util.ZipTool;
import solberel.xml.MetaDataException;

public class ServerManagement {

    // current metadata for servers as read from servers.xml
    private static ServersMetaData serversMetaData = null;

    // lock we use for serializing access to server metadata
    private static Object serversMetaDataLock = new Object();

    // last modified time of servers.xml when we cached its metadata 
    private static long serversMetaDataTimestamp;

    // cache of running status of servers
    private static Map serverStatuses = new HashMap();

    // lock we use for serializing access to serverStatuses
    private static Object serverStatusesLock = new Object();

    /** getServersFile returns the servers.xml file in the JRun lib/ directory */
    public static File getServersFile() throws IOException {
        // The path is built from the JRun root, so every server lookup depends on
        // JRun.getRootDirectory being set first.
        String serversFileName = JRun.getRootDirectory() + File.separatorChar +
                "lib" + File.separatorChar + "servers.xml";

        // Canonicalising resolves ".." and links so the same file is always referred to by one
        // path.
        return new File(serversFileName).getCanonicalFile();
    }

    /** getServersMetaData returns the ServersMetaData for this instance of JRun */
    public static ServersMetaData getServersMetaData()
            throws IOException, MetaDataException {
        // synchronize access to servers.xml
        synchronized (serversMetaDataLock) {
            // if we don't have current metadata, load  servers.xml
            if (serversMetaData == null) {
                // determine last modification time and metadata for servers.xml
                File serversFile = getServersFile();
                // If construction throws, serversMetaData stays null and the next call tries to
                // load again.
                serversMetaData = new ServersMetaData(serversFile);
                // The timestamp is read after parsing; an edit made between the parse and this
                // read would be missed by refreshServersMetaData.
                serversMetaDataTimestamp = serversFile.lastModified();
            }
        }

        // return the currently cached metadata for servers.xml
        return serversMetaData;
    }

    /** refreshServersMetaData reloads serversMetaData if servers.xml has changed */
    public static ServersMetaData refreshServersMetaData()
            throws IOException, MetaDataException {
        // synchronize access to servers.xml
        synchronized (serversMetaDataLock) {
            // determine last mod time on servers.xml
            File serversFile = getServersFile();

            // reload server.xml metadata if the file has been modified
            if (serversMetaData == null ||
                    serversFile.lastModified() != serversMetaDataTimestamp) {
                // read in servers.xml metadata
                serversMetaData = new ServersMetaData(serversFile);

                // update timestamp for serversMetaData
                serversMetaDataTimestamp = serversFile.lastModified();
            }
        }

        // return the currently cached metadata for servers.xml
        return serversMetaData;
    }

    /** saveServersMetaData to servers.xml */
    public static void saveServersMetaData() throws IOException, MetaDataException {
        // synchronize access to servers.xml
        synchronized (serversMetaDataLock) {
            // determine the servers.xml file
            File serversFile = getServersFile();

            // export the file
            serversMetaData.exportDocument();

            // update last mod time on servers.xml
            serversMetaDataTimestamp = serversFile.lastModified();
        }
    }

    /**
     * getServerPath returns the server root directory associated with the server
     * name as specified in the servers.xml file.
     *
     * @param serverName the name of a server
     * @return the server's root directory
     */
    public static String getServerPath(String serverName) {
        // Unlike getServerRootDirectory, this never returns null; an unknown server raises an
        // error.
        String path = getServerRootDirectory(serverName);

        if (path == null) {
            throw new IllegalArgumentException(RB.getString(ServerManagement.class, "ServerManagement.ServerDoesNotExist", serverName));
        }

        return path;
    }


    /** getServerMetadataAttribute returns the named server metadata attribute as a String */
    public static String getServerMetadataAttribute(String serverName, String property)
            throws Exception {
        // Get metadata for the specified serverName
        ServerMetaData serverMetaData = refreshServersMetaData().getServer(serverName);

        // Use introspection to enumerate the attributes of a serverMetaData
        BeanInfo beanInfo = Introspector.getBeanInfo(ServerMetaData.class);
        PropertyDescriptor[] propDescs = beanInfo.getPropertyDescriptors();

        // Return the specified property as a String
        for (int i = 0; i < propDescs.length; i++) {
            // Lower-casing is redundant with equalsIgnoreCase below but does not change the match.
            String propName = propDescs[i].getName().toLowerCase();

            // Want a case insensitive equals()
            if (propName.equalsIgnoreCase(property)) {
                // Properties without a read method make getReadMethod return null, which fails
                // here with a NullPointerException rather than the no-such-attribute error.
                Object value = propDescs[i].getReadMethod().invoke(serverMetaData, null);

                if (value == null) {
                    return null;
                } else {
                    return value.toString();
                }
            }
        }

        // Didn't find the server attribute
        throw new IllegalArgumentException(RB.getString(ServerManagement.class,
                            "ServerManagement.NoSuchServerMetaDataAttribute", property));
    }


    /** setServerMetadataAttribute sets the named server metadata attribute from a String and saves servers.xml */
    public static void setServerMetadataAttribute(String serverName, String property, String value)
            throws Exception {
        // Refreshing first means a servers.xml edited on disk is reloaded before the change is
        // applied, so saving does not overwrite those edits.
        refreshServersMetaData();

        // Get metadata for the specified serverName
        ServerMetaData serverMetaData = serversMetaData.getServer(serverName);
        // Use introspection to enumerate the attributes of a serverMetaData
        BeanInfo beanInfo = Introspector.getBeanInfo(ServerMetaData.class);
        PropertyDescriptor[] propDescs = beanInfo.getPropertyDescriptors();

        // Find the specified property
        for (int i = 0; i < propDescs.length; i++) {
            // Case insensitive equals()
            if (propDescs[i].getName().equalsIgnoreCase(property)) {
                // Get a property editor for the given type
                PropertyEditor editor = PropertyEditorManager.findEditor(propDescs[i].getPropertyType());

                // Set the text of the property editor
                editor.setAsText(value);

                // Write the setting into the ServerMetaData
                propDescs[i].getWriteMethod().invoke(serverMetaData, new Object[]{editor.getValue()});

                // SaveServersMetaData() to disk
                saveServersMetaData();

                // The property editor converts the text to the property's type; for a type with no
                // registered editor, findEditor returns null and setAsText throws.
                return;
            }
        }

        // Didn't find the server attribute
        throw new IllegalArgumentException(RB.getString(ServerManagement.class,
                "ServerManagement.NoSuchServerMetaDataAttribute", property));
    }


    /**
     * getServerRootDirectory returns the server root directory associated with the server
     * name as specified in the servers.xml file.
     *
     * @param serverName the name of a server
     * @return the server's root directory
     */
    public static String getServerRootDirectory(String serverName) {
        String serverRootDirectory = null;

        // Any failure, including a missing or unparsable servers.xml, is only printed; callers
        // then see null just as for an unknown server.
        try {
            // cache current servers.xml metadata
            refreshServersMetaData();

            // get meta-data for server with the given name
            ServerMetaData serverMetaData = serversMetaData.getServer(serverName);

            // return null if there is no such server
            if (serverMetaData == null) {
                // null here is the signal getServerPath and deleteServer turn into a "does not
                // exist" error.
                return null;
            }

            // determine the root directory for the given server
            serverRootDirectory =
                    PropertiesUtil.expandDynamicVariables(serverMetaData.getDirectory(), null,
                            System.getProperties());
        }
        // print any exceptions and fall through
        catch (Exception exception) {
            exception.printStackTrace();
        }

        // return the server's root directory
        return serverRootDirectory;
    }

    /**
     * getServerRootDirectoryFile returns the server root directory associated with the server
     * name as specified in the servers.xml file.
     *
     * @param serverName the name of a server
     * @return the server's root directory
     */
    public static File getServerRootDirectoryFile(String serverName) {
        // determine the root directory for the given server
        String serverRootDirectory = getServerRootDirectory(serverName);

        // new File(null) throws NullPointerException, which is how an unknown server is detected
        // below; the method then prints a message and returns null.
        File serverRootDirectoryFile = null;

        // convert the root directory to a File and error if not found
        try {
            // return the server's root directory
            serverRootDirectoryFile = new File(serverRootDirectory);
        }
        // generate an error message if the server is not found
        catch (NullPointerException e) {
            System.out.println();

            // Falls back to "/" when file.separator is not set.
            String sep = System.getProperty("file.separator", "/");
            // The message names the server, the unresolved directory and the servers.xml path so
            // the user can find the bad entry.
            System.out.println(RB.getString(JRun.class, "JRun.noSuchServer", serverName, serverRootDirectory, JRun.getRootDirectory() + sep + "lib" + sep + "servers.xml"));
        }

        // return the server's root directory
        return serverRootDirectoryFile;
    }

    /** getServerProperties returns the startup properties for a server, specifically
     * jrun.server.rootdir, and jrun.server.home */
    public static Properties getServerProperties(String serverName) {
        // jrun.server.name is set even when the server is unknown; the directory properties are
        // set only when it is found.
        Properties serverProperties = new Properties();

        // determine server name
        serverProperties.setProperty("jrun.server.name", serverName);

        // determine server root directory
        String serverDirectory = getServerRootDirectory(serverName);

        // only set stuff if "server" is not null
        if (serverDirectory != null) {
            // determine server "home" directory
            serverProperties.setProperty("jrun.server.home", serverDirectory);

            // determine server root directory
            serverProperties.setProperty("jrun.server.rootdir", serverDirectory);
        }

        return serverProperties;
    }

    /** getSystemProperties returns a set of "system" properties specific to a server.
     * The server default properties (from ServerManagement.getServerProperties) trump
     * the system properties.
     */
    public static Properties getSystemProperties(String serverName) {
        // determine system properties
        Properties systemProperties = System.getProperties();

        // determine user defined properties
        Properties serverProperties = ServerManagement.getServerProperties(serverName);

        // update system properties with user specified properties
        for (Enumeration en = serverProperties.propertyNames(); en.hasMoreElements();) {
            // System properties are modified in place for the whole JVM, and the server values
            // overwrite any existing ones.
            String property = (String) en.nextElement();
            systemProperties.setProperty(property,
                    serverProperties.getProperty(property));
        }

        // The returned object is the live System properties, not a copy.
        return systemProperties;
    }

    /** createServer creates a new server.
     * The <code>serverPath</code> parameter specifies the
     * path of the server's root directory.
     *
     * The <code>template</code> path specifies a template that will be used in
     * the creation of the new server.  The file is either a ZIP of the
     * server root directory, or the root directory itself.
     *
     * @throws  solberel.xml.MetaDataException -- if there is a problem with the servers.xml metadata
     * @throws  java.io.FileNotFoundException -- if template does not exist
     * @throws  java.io.IOException -- if there is an error reading or creating the server,
     *  or if template is not a ZIP/directory.
     * @throws  IllegalArgumentException -- if a server with serverName already exists.
     */
    public static void createServer(String serverName,
                                    String serverPath,
                                    String templatePath)
            throws Exception {

        // Need ports used by servers to assign unique port values
        Set usedPorts = new HashSet();

        // cache current servers.xml metadata, and error if server already exists
        refreshServersMetaData();

        // Populate ports in use
        for (Iterator it = serversMetaData.getServers(); it.hasNext();) {
            String svr = ((ServerMetaData) it.next()).getName();
            // The name comparison is case-sensitive, so "Default" and "default" count as different
            // servers.
            if (svr.equals(serverName)) {
                throw new IllegalArgumentException(RB.getString(ServerManagement.class, "ServerManagement.ServerAlreadyExists", serverName));
            }

            // Ports of every existing server are gathered before the template is copied, so the
            // new server's ports can be moved past all of them.
            int[] portsUsed = listServerPortsUsed(svr);

            // Build up list of default ports in use
            for (int i = 0; i < portsUsed.length; i++) {
                // Stored as strings to match the lookups in assignUniquePortValue.
                usedPorts.add(String.valueOf(portsUsed[i]));
            }
        }

        // determine template File
        File template =
                new File(PropertiesUtil.expandDynamicVariables(templatePath, null,
                        System.getProperties()));

        // error if template does not exist
        if (!template.exists()) {
            throw new FileNotFoundException(RB.getString(ServerManagement.class, "ServerManagement.ServerTemplateNotFound", templatePath));
        }

        // determine root dir for server
        File serverDirectory =
                new File(PropertiesUtil.expandDynamicVariables(serverPath, null,
                        System.getProperties()));

        // copy or unzip template
        if (template.isDirectory()) {
            // The copy happens before the metadata entry is created; if the copy or unzip fails,
            // servers.xml is left unchanged, but files already written stay on disk.
            FileUtils.copyDir(template, serverDirectory);
        } else if (template.isFile()) {
            // Anything that is a plain file is treated as a ZIP archive.
            ZipTool.unZipToPath(template.getAbsolutePath(),
                    serverDirectory.getAbsolutePath());
        } else {
            throw new IOException(RB.getString(ServerManagement.class, "ServerManagement.ServerTemplateInvalid", templatePath));
        }

        // create new metadata entry for server
        new ServerMetaData(serversMetaData, serverName, serverPath);

        // save servers.xml metadata
        saveServersMetaData();

        // -- set unique ports for the copied server --

        String port = "";
        // Ports can only be read and rewritten offline once the server is registered, so this step
        // must follow saveServersMetaData.
        String prop = null;

        // Set unique JNDI port set as a URL
        if ((prop = JNDIProperties.getOfflineJNDIProperty(serverName, "java.naming.provider.url")) != null) {
            // Only the text after the last colon is taken as the port, so "host:2908" yields
            // "2908"; the URL is then rewritten with host "localhost", dropping whatever host the
            // template had.
            int index = prop.lastIndexOf(":");
            if (index != -1) {
                String jndiPort = prop.substring(index + 1);
                port = assignUniquePortValue(jndiPort, usedPorts);
                JNDIProperties.setOfflineJNDIProperty(serverName, "java.naming.provider.url", "localhost" + ":" + port);
            }
        }

        // And web connector port
        JRunAdminService admin = new JRunAdminService();
        prop = admin.getOfflineServiceProperty(serverName, "WebService", "port");
        // A server without a WebService port keeps no web port, and none is reserved for it.
        if (prop != null) {
            port = assignUniquePortValue(prop, usedPorts);
            admin.setOfflineServiceProperty(serverName, "WebService", "port", port);
        }

        // And proxy connector port
        prop = admin.getOfflineServiceProperty(serverName, "ProxyService", "port");
        // Same as the web port: the proxy port is only reassigned when the template configures
        // one.
        if (prop != null) {
            port = assignUniquePortValue(prop, usedPorts);
            admin.setOfflineServiceProperty(serverName, "ProxyService", "port", port);
        }

    }

    /** addServer adds an existing server.
     * The <code>serverPath</code> parameter specifies the
     * path of the server's root directory.
     *
     * @throws  solberel.xml.MetaDataException -- if there is a problem with the servers.xml metadata
     * @throws  java.io.FileNotFoundException -- if the server directory does not exist
     * @throws  IllegalArgumentException -- if a server with serverName already exists.
     */
    public static void addServer(String serverName, String serverPath)
            throws Exception {

        // cache current servers.xml metadata, and error if server already exists
        refreshServersMetaData();

        // error if a server with this name already exists
        for (Iterator it = serversMetaData.getServers(); it.hasNext();) {
            // Duplicate names are rejected before the directory is checked, so an existing name is
            // reported even when its path is bad.
            String svr = ((ServerMetaData) it.next()).getName();
            if (svr.equals(serverName)) {
                throw new IllegalArgumentException(RB.getString(ServerManagement.class, "ServerManagement.ServerAlreadyExists", serverName));
            }
        }

        // determine root dir for server
        File serverDirectory =
                new File(PropertiesUtil.expandDynamicVariables(serverPath, null,
                        System.getProperties()));

        // error if server directory does not exist
        if (!serverDirectory.exists()) {
            // Only existence is checked, so a plain file at serverPath is also accepted.
            throw new FileNotFoundException(RB.getString(ServerManagement.class, "ServerManagement.ServerDirDoesNotExist", serverPath));
        }

        // create new metadata entry for server
        new ServerMetaData(serversMetaData, serverName, serverPath);

        // save servers.xml metadata
        saveServersMetaData();
    }

    /** deleteServer removes an existing server from the <code>servers.xml</code> file,
     * and optionally removes all files (all files recursively) from the filesystem.
     * 
     * @param serverName -- name of the server to remove
     * @param removeDirectory -- if true, remove all files
     * @throws solberel.xml.MetaDataException -- if there is a problem with the servers.xml metadata
     * @throws java.io.IOException -- if there is an problem deleting files from the filesystem
     */
    public static void deleteServer(String serverName, boolean removeDirectory)
            throws Exception {
        // refresh servers.xml metadata
        refreshServersMetaData();

        // if we are removing files, determine root dir for server
        if (removeDirectory) {
            // The directory is resolved while the entry still exists; once the entry is removed
            // below the path could no longer be found.
            String rootDirPath = getServerRootDirectory(serverName);

            // error if server does not exist
            if (rootDirPath == null) {
                // Files are deleted before the metadata entry is removed, so a delete failure
                // leaves the server still listed.
                throw new IllegalArgumentException(RB.getString(ServerManagement.class, "ServerManagement.ServerDoesNotExist", serverName));
            }

            // remove all files recursively
            FileUtils.deleteDirectory(new File(rootDirPath));
        }

        // delete the ServerMetaData dom element
        ServerMetaData serverMetaData = serversMetaData.getServer(serverName);
        // Without removeDirectory there is no existence check, so an unknown name fails here with
        // a NullPointerException.
        serverMetaData.remove();

        // save servers.xml metadata
        saveServersMetaData();
    }

    /** Assigns a unique port */
    private static String assignUniquePortValue(String port, Set usedPorts) {
        // A non-numeric port throws NumberFormatException, which escapes createServer after the
        // server has already been copied and recorded in servers.xml.
        int portNum = Integer.parseInt(port);

        // find port that has not been used yet
        while (usedPorts.contains(port)) {
            portNum++;
            port = String.valueOf(portNum);
        }

        // Recording the chosen port keeps later calls in the same createServer run from handing it
        // out again, so the web and proxy ports never collide with the JNDI port.
        usedPorts.add(port);

        return port;
    }

    /** listServerPortsUsed returns an array of the various ports used during
     * the execution of a server.  Specifically, the JNDI port, the Proxy port,
     * and the Web port, where configured.
     */
    public static int[] listServerPortsUsed(String serverName)
            throws Exception {
        // A set, so a port shared by two services is reported once.
        Set usedPorts = new HashSet();

        // Get JNDI port as a URL
        String prop = null;
        // Each lookup is guarded separately so a missing or malformed property for one service
        // does not hide the ports of the others.
        try {
            if ((prop = JNDIProperties.getOfflineJNDIProperty(serverName, "java.naming.provider.url")) != null) {
                int index = prop.lastIndexOf(":");
                if (index != -1) {
                    String jndiPort = prop.substring(index + 1);
                    // A non-numeric value throws NumberFormatException here, which the catch below
                    // swallows, leaving that port out of the result.
                    usedPorts.add(new Integer(jndiPort));
                }
            }
        } catch (Exception e) {
            // swallow....
        }

        JRunAdminService admin = new JRunAdminService();

        // Get web connector port
        try {
            prop = admin.getOfflineServiceProperty(serverName, "WebService", "port");
            if (prop != null) {
                usedPorts.add(new Integer(prop));
            }
        } catch (Exception e) {
            // swallow
        }

        // Get proxy connector port
        try {
            prop = admin.getOfflineServiceProperty(serverName, "ProxyService", "port");
            if (prop != null) {
                usedPorts.add(new Integer(prop));
            }
        } catch (Exception e) {
            // swallow
        }

        // Convert to int[] for return
        Integer[] portInts = (Integer[]) usedPorts.toArray(new Integer[0]);
        // Set order is not defined, so the ports come back in no particular order.
        int[] ports = new int[portInts.length];
        for (int i = 0; i < ports.length; i++) {
            ports[i] = portInts[i].intValue();
        }

        return ports;
    }

}
