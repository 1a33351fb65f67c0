/*
 * Copies the servers, users and shared libraries of a JRun 3.1 installation into the running
 * installation, and reports every step through a MigrationView. The constructor runs the whole
 * job. migrate normalizes both root paths and checks the old home, then calls migrateServers,
 * migrateUsersProp and migrateServersLib in that order. Each server is created from the template
 * archive and then gets its ports, data sources, web applications and EJB jars. Its final name is
 * recorded in the migrated list, which migrateUsersProp reads later. Edited XML files are first
 * copied to a .old backup, and failures are reported to the view rather than thrown to the caller.
 */
package solberel.migration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import jrun.deployment.resource.DataSourceMetaData;
import jrun.deployment.resource.JRunResourcesMetaData;
import jrun.security.JRunCrypterImpl;
import jrun.security.metadata.JRunUsersMetaData;
import jrun.security.metadata.RoleMetaData;
import jrun.security.metadata.UserMetaData;
import jrun.servlet.metadata.jrunweb.JRunWebAppMetaData;

import solberel.kernel.JRun;
import solberel.server.ServerManagement;
import solberel.server.metadata.ServerMetaData;
import solberel.server.metadata.ServersMetaData;
import solberel.util.FileUtils;
import solberel.util.OrderedProperties;
import solberel.util.PropertiesUtil;
import solberel.util.RB;
import solberel.xml.MetaDataException;
import solberel.xml.XMLScript;

/**
 * Tool to migrate a JRun 3.1 installation into the current JRun installation.
 */
public class JRun31Migration {
    /**
     * Root of the current installation, always ending in "/" with forward slashes (see
     * fixDirectoryStr), so paths are built by plain concatenation such as jrunLoc + "servers/".
     */
    private String jrunLoc;
    /**
     * Reader for the old installation; it supplies the server list, per-server properties, users,
     * groups and roles.
     */
    private JRun31 jrun31;
    private String jrun31Loc;
    /**
     * Receives every heading, message, warning and error; begin and end bracket one whole run.
     */
    private MigrationView view;
    /**
     * Set to true once migrateServerPorts has copied a server's jrun.xml to its .old backup.
     */
    private boolean backupJRunXml = false;
    /**
     * Names of the servers that were created successfully, after any renaming; migrateUsersProp
     * writes users only into these servers.
     */
    private ArrayList migrated = new ArrayList();

    /**
     * Construction performs the entire migration synchronously, so callers need no further calls.
     */
    public JRun31Migration(String oldJRunLoc) {
        migrate(oldJRunLoc);
    }

    private void migrate(String oldJRunStr) {
        // Both roots are normalized first because every later path is formed by appending to them.
        jrun31Loc = fixDirectoryStr(oldJRunStr);
        jrunLoc = fixDirectoryStr(JRun.getRootDirectory());

        // An exception that escapes one of the three steps skips the remaining steps but is still
        // reported, and view.end runs after the catch in either case.
        try {
            view = new MigrationView(jrunLoc);
            view.begin();

            jrun31 = new JRun31(jrun31Loc, view);
            // An invalid old home is only reported; nothing is copied or edited.
            if (!jrun31.isValid()) {
                view.error(RB.getString(this, "JRun31Migration.Invalid31Home", jrun31Loc));

            } else {
                // migrateServers must run before migrateUsersProp, because it fills the migrated
                // list that the user step iterates.
                migrateServers();
                migrateUsersProp();
                migrateServersLib();
            }

        } catch (Exception e) {
            view.error(e);
        }
        view.end();
    }

    private void migrateServers() throws FileNotFoundException, IOException {
        // Each entry maps a server name to its old directory; the directory is normalized so that
        // "lib/" and "deploy/" can be appended.
        Properties props = jrun31.getServers();
        Iterator iterator = props.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            migrateServer((String) entry.getKey(), fixDirectoryStr((String) entry.getValue()));
        }
    }

    private void migrateServer(String name, String oldServerPath) throws IOException {
        Properties serverProps = jrun31.getServerProperties(oldServerPath);
        String serverPath = null;

        boolean failure = false;
        // The admin server is never migrated. Flagging it as a failure keeps it out of migrated
        // and skips its ports, data sources and applications.
        if (name.equals("admin")) {
            view.sectionBegin(RB.getString(this, "JRun31Migration.MigratingServer", name));
            view.println(RB.getString(this, "JRun31Migration.AdminNotMigrated"));
            failure = true;
        } else {
            try {
                ServerMetaData serverData = ServerManagement.getServersMetaData().getServer(name);
                String origName = name;
                // Finds a free name by appending a number that starts at 2. Example: if "default"
                // and "default2" exist, count becomes 2 and then 3, and the server is created as
                // "default3".
                int count = 1;
                while (serverData != null) {
                    count++;
                    name = origName + count;
                    serverData = ServerManagement.getServersMetaData().getServer(name);
                }
                // An unchanged name gets a plain heading; a renamed server gets a heading naming
                // both names, plus a warning.
                if (origName.equals(name)) {
                    view.sectionBegin(RB.getString(this, "JRun31Migration.MigratingServer", name));
                } else {
                    view.sectionBegin(RB.getString(this, "JRun31Migration.MigratingRenamedServer", origName, name));
                    view.warning(RB.getString(this, "JRun31Migration.ServerExists", origName, name));
                    view.println("");
                }

                serverPath = jrunLoc + "servers/" + name + "/";
                view.println(RB.getString(this, "JRun31Migration.CreatingServer", name, serverPath));

                // Builds the new server directory from servers/template.zip; that template
                // supplies the SERVER-INF files edited below.
                ServerManagement.createServer(name, serverPath, jrunLoc + "servers/template.zip");

                // The old server's lib folder goes into SERVER-INF/lib; copyDir does nothing when
                // the old folder is not a directory.
                copyDir(oldServerPath + "lib/", serverPath + "SERVER-INF/lib");
                view.println("");
                view.println(RB.getString(this, "JRun31Migration.JavaSettingsNotMigrated"));

            } catch (Exception e) {
                failure = true;
                view.error(RB.getString(this, "JRun31Migration.ServerError", name), e);
            }
        }
        // The server section is closed before the follow-up steps so each of them opens its own
        // section.
        view.sectionEnd();
        // serverPath is non-null here, because success implies the else branch above ran. The
        // final (possibly renamed) name is recorded before the follow-up steps.
        if (!failure) {
            migrated.add(name);
            migrateServerPorts(name, serverPath, serverProps, oldServerPath);
            migrateServerDatasources(name, serverPath, serverProps, oldServerPath);
            migrateServerApps(name, serverPath, serverProps, oldServerPath);
        }
    }

    /**
     * Builds an XMLScript argument list: "-i" and the file, then one "-s", XPath, value triple for
     * each port found in the old properties.
     */
    private void migrateServerPorts(String name, String serverPath, Properties serverProps,
            String oldServerPath) {
        view.sectionBegin(RB.getString(this, "JRun31Migration.MigratingPorts", name));
        try {
          String jrunXML = serverPath + "SERVER-INF/jrun.xml";
          view.println(RB.getString(this, "JRun31Migration.Editing", jrunXML));
          // Backup precedes editing; if the copy throws, the catch below reports it and the file
          // is left unedited.
          backupDocument(jrunXML);
          backupJRunXml = true;

          ArrayList args = new ArrayList();
          args.add("-i");
          args.add(jrunXML);
          // A missing property leaves the template's WebService port as it is.
          String port = serverProps.getProperty("web.endpoint.main.port");
          if(port != null) {
              if (port.equals("8100")) {
                  port = "8099";	// port 8100 is remapped to 8099
              }
              view.println(RB.getString(this, "JRun31Migration.ChangingWebService", port));
              args.add("-s");
              args.add("//service[@name=\"WebService\"]/attribute[@name=\"port\"]/text()");
              args.add(port);
          }

          // The proxy port is copied unchanged, with no remapping.
          port = serverProps.getProperty("jcp.endpoint.main.port");
          if(port != null) {
              view.println(RB.getString(this, "JRun31Migration.ChangingProxyService", port));
              args.add("-s");
              args.add("//service[@name=\"ProxyService\"]/attribute[@name=\"port\"]/text()");
              args.add(port);
          }

          view.println("");

          // Even when neither port property exists, command is still called, with just "-i" and
          // the file.
          String[] scriptArgs = new String[args.size()];
          args.toArray(scriptArgs);
          XMLScript.command(scriptArgs);

        } catch (Exception e) {
            view.error(e);
        }
        view.sectionEnd();
    }

    /**
     * Turns jdbc properties into data-source entries in SERVER-INF/jrun-resources.xml.
     */
    private void migrateServerDatasources(String name, String serverPath, Properties serverProps,
            String oldServerPath) throws FileNotFoundException, IOException {
        view.sectionBegin(RB.getString(this, "JRun31Migration.MigratingDataSources", name));
        view.warning(RB.getString(this, "JRun31Migration.NotAutoBound"));
        view.println("");
        try {
            Hashtable dsns = new Hashtable();
            Hashtable props = new Hashtable();

            // Child keys are read as <dsname>.<field> or <dsname>.param.<name>. Example:
            // "mydb.url" sets field url of mydb, while "mydb.param.user" sets the custom entry
            // user.
            OrderedProperties initParams = PropertiesUtil.getChildren(serverProps, "jdbc");
            Enumeration paramEnum = initParams.propertyNames();
            while (paramEnum.hasMoreElements()) {
                String param = (String) paramEnum.nextElement();

                // "class" is a plain key with no data-source name, so it is skipped.
                if ("class".equals(param)) {
                    continue;
                }

                // getHead and getTail never return null. For a key without a dot, such as "mydb",
                // both return "mydb", so it is stored as a field named "mydb".
                String dsname = getHead(param);
                String dskey = getTail(param);
                // The first key seen for a name creates empty field and custom tables for it;
                // later keys add to those same tables.
                if (dsname != null && !dsns.containsKey(dsname)) {
                    dsns.put(dsname, new Properties());
                    props.put(dsname, new Properties());
                }
                Properties fields = (Properties) dsns.get(dsname);
                Properties custom = (Properties) props.get(dsname);
                if (dskey != null) {
                    if (getHead(dskey).equals("param"))
                        custom.put(getTail(dskey), initParams.getProperty(param));
                    else
                        fields.put(dskey, initParams.getProperty(param));
                }
            }
            // The resources file is opened, backed up and rewritten only when at least one data
            // source was found.
            Enumeration e = dsns.keys();
            if (e.hasMoreElements()) {
                String jrunXML = serverPath + "SERVER-INF/jrun-resources.xml";
                view.println(RB.getString(this, "JRun31Migration.Editing", jrunXML));
                backupDocument(jrunXML);
                view.println("");

                JRunResourcesMetaData resourcesData = new JRunResourcesMetaData();
                File jrunXMLFile = new File(jrunXML);
                // The existing file is loaded first, so the new data sources are added to its
                // current content before exportDocument writes it back.
                resourcesData.importXML(jrunXMLFile.toURL());
                while (e.hasMoreElements()) {
                    // Each data source has its own try block. A source missing driver or url makes
                    // equalsIgnoreCase or startsWith throw NullPointerException; that error is
                    // reported and the loop moves on to the next source.
                    try {
                        String key = (String) e.nextElement();
                        String jndiName = "jdbc/" + key;
                        Properties fields = (Properties) dsns.get(key);
                        String driver = (String) fields.get("driver");
                        String url = (String) fields.get("url");
                        Properties custom = (Properties) props.get(key);
                        // user, password and pooling are removed from custom so that only the
                        // remaining, unsupported properties reach the warning below.
                        String user = (String) custom.remove("user");
                        String pwd = (String) custom.remove("password");
                        String pooling = (String) custom.remove("pooling");
                        if (driver.equalsIgnoreCase("allaire.jrun.jdbc.JRunDriver")) {
                            driver = "macromedia.jdbc.MacromediaDriver";
                            view.println(RB.getString(this, "JRun31Migration.JRunDatasourceDriver"));
                        }
                        if (url.startsWith("jdbc:jrun")) {
                            String newUrl = "jdbc:macromedia" + url.substring(9);
                            view.println(RB.getString(this, "JRun31Migration.JRunDatasourceURL", url, newUrl));
                            url = newUrl;
                        }
                        // This check runs after the prefix rewrite. The blank line is printed here
                        // because continue skips the one at the end of the loop.
                        if (url.startsWith("jdbc:pointbase://embedded/")) {
                            view.warning( RB.getString(this, "JRun31Migration.PointbaseURL", url));
                            view.println( "");
                            // embedded PointBase datasources are not migrated
                            continue;
                        }
                        if (custom.size() > 0) {
                            view.warning(RB.getString(this, "JRun31Migration.IgnoringProperties", custom));
                        }
                        view.println(RB.getString(this, "JRun31Migration.AddingDataSource", key, jndiName, jrunXML));
                        DataSourceMetaData dataSourceMetaData = new DataSourceMetaData();
                        dataSourceMetaData.setDbname(key);
                        dataSourceMetaData.setJNDIName(jndiName);
                        dataSourceMetaData.setDriver(driver);
                        dataSourceMetaData.setURL(url);
                        dataSourceMetaData.setUserName(user);
                        dataSourceMetaData.setPassword(pwd);
                        // new Boolean(String) is true only for "true", ignoring case. So "false",
                        // "yes" or "1" all disable pooling, and only a missing value or "true"
                        // keeps it on.
                        if (pooling != null) {
                            dataSourceMetaData.setDisablePooling(!new Boolean(pooling));
                        } else { // default is on
                            dataSourceMetaData.setDisablePooling(false);
                        }
                        resourcesData.addDataSource(dataSourceMetaData);
                    } catch (Exception exception) {
                        view.error(exception);
                    }
                    view.println("");
                }
                // Written once, after all sources; a source that failed or was skipped is simply
                // absent from it.
                resourcesData.exportDocument();
            }
        } catch (Exception e) {
            view.error(e);
        }
        view.sectionEnd();
    }

    /**
     * Places the copy next to the original as <name>.old; an IOException here stops the caller's
     * edit inside its try block.
     */
    private void backupDocument(String fileName)
            throws IOException {
        String backupFileName = fileName + ".old";
        File file = new File(fileName);
        File backupFile = new File(backupFileName);
        FileUtils.copyFile(file, backupFile);
    }

    /**
     * Returns the text before the first dot, or the whole key if it has none. Example:
     * "mydb.param.user" gives "mydb".
     */
    private String getHead(String key) {
        int index = key.indexOf(".");
        if (index == -1) {
            return key;
        } else {
            return key.substring(0, index);
        }
    }

    /**
     * Returns the text after the first dot. Example: "mydb.param.user" gives "param.user", and
     * "mydb." gives "". With no dot it returns the whole key, as getHead does.
     */
    private String getTail(String key) {
        int index = key.indexOf(".");
        if (index == -1) {
            return key;
        } else if (index == key.length() - 1) {
            return "";
        } else {
            return key.substring(index + 1);
        }
    }

    private void migrateServerApps(String name, String serverPath, Properties serverProps,
            String oldServerPath) throws FileNotFoundException, IOException {

        // A server with no "servlet.webapps" entry has no web applications.
        String webapps = serverProps.getProperty("servlet.webapps", "");
        // Names are comma-separated; each token is trimmed below, so "app1, app2" yields "app1"
        // and "app2".
        StringTokenizer st = new StringTokenizer(webapps, ",");

        // Mapping entries are inverted, so that a web application name looks up the mapping key.
        // If two keys name the same application, the later one seen wins.
        OrderedProperties op = PropertiesUtil.getChildren(serverProps, "webapp.mapping");
        Properties mappings = new Properties();
        Iterator iterator = op.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String value = (String) entry.getValue();
            value = (value == null ? null : value.trim());

            String key = (String) entry.getKey();
            key = (key == null ? null : key.trim());
            mappings.setProperty(value, key);
        }

        while (st.hasMoreTokens()) {
            String webapp = st.nextToken();
            if (!webapp.equals("")) {
                webapp = webapp.trim();

                // Each application's old directory is read from the <webapp>.rootdir property.
                String webAppDir = serverProps.getProperty(webapp + ".rootdir");
                String webAppMapping = mappings.getProperty(webapp);

                migrateWebapp(webapp, webAppDir, webAppMapping, name, serverPath);
            }
        }

        // EJB jars are migrated only when the old server has deploy/deploy.properties.
        File file = new File(oldServerPath + "deploy/deploy.properties");
        if (!file.exists()) {
            return;
        }

        OrderedProperties deployProps = new OrderedProperties();
        deployProps.load(new FileInputStream(file));
        String ejbJars = deployProps.getProperty("ejipt.ejbJars");

        if (ejbJars == null) {
            return;
        }

        // Both comma and space act as separators, so "a.jar, b.jar" and "a.jar b.jar" each give
        // two jars.
        st = new StringTokenizer(ejbJars, ", ");
        while (st.hasMoreTokens()) {
            String ejbJar = st.nextToken();
            if (!ejbJar.equals("")) {
                migrateEJBJar(ejbJar, name, serverPath, oldServerPath);
            }
        }
    }

    private void migrateWebapp(String webapp, String webAppDir, String webAppMapping,
            String serverName, String serverPath) {

        view.sectionBegin(RB.getString(this, "JRun31Migration.MigratingWebApp", serverName, webapp));
        try {
            // The application is copied into the new server directory under its own name.
            String newWebAppDir = serverPath + webapp;
            copyDir(webAppDir, newWebAppDir);
            view.println("");

            // These folders are deleted from the copy only; the old installation is not touched.
            FileUtils.deleteDirectory(new File(newWebAppDir + "/WEB-INF/sessions"));
            FileUtils.deleteDirectory(new File(newWebAppDir + "/WEB-INF/jsp"));

            File jrunWeb = new File(newWebAppDir + "/WEB-INF/jrun-web.xml");
            view.println(RB.getString(this, "JRun31Migration.CreatingJRunWeb", jrunWeb, webAppMapping));

            // The jrun-web.xml written into the copy sets only the context root taken from the old
            // mapping.
            JRunWebAppMetaData jrunMetaData = new JRunWebAppMetaData();
            jrunMetaData.setContextRoot(webAppMapping);
            jrunMetaData.setMetaDataSource(jrunWeb.toURL());
            jrunMetaData.exportDocument();

            // When this application takes the root context "/", the server's default-ear directory
            // is deleted.
            if (webAppMapping.equals("/")) {
                view.println(RB.getString(this, "JRun31Migration.RemovingDefaultEar"));
                FileUtils.deleteDirectory(new File(serverPath + "default-ear/"));
            }

        } catch (Exception e) {
            view.error(e);
        }
        view.sectionEnd();
    }

    private void migrateEJBJar(String ejbJar, String serverName,
            String serverPath, String oldServerPath) {
        view.sectionBegin(RB.getString(this, "JRun31Migration.MigratingEJB", serverName, ejbJar));
        view.warning(RB.getString(this, "JRun31Migration.Warn30EJB"));
        view.println("");
        try {
            // The jar is copied from the old deploy folder to the new server's root directory,
            // keeping its file name.
            File jar = new File(oldServerPath + "deploy/" + ejbJar);
            File newJar = new File(serverPath + ejbJar);
            FileUtils.copyFile(jar, newJar);
            view.println(RB.getString(this, "JRun31Migration.CopyFile", jar, newJar));

        } catch (Exception e) {
            view.error(e);
        }
        view.sectionEnd();
    }

    private void migrateUsersProp() throws MetaDataException {
        view.sectionBegin(
            RB.getString(this, "JRun31Migration.Migrating", jrun31Loc + "lib/users.properties"));
        try {
            // Groups become roles of the same name. Roles have their group members expanded into
            // users, and the result is written into every server in migrated.
            Hashtable oldUsers = jrun31.getUsers();
            Hashtable oldGroups = jrun31.getGroups();
            Hashtable oldRoles = jrun31.getRoles();

            // These capacities are only sizing hints; the lists grow as needed.
            List newUsers = new ArrayList(oldUsers.size()*2);
            List newRoles = new ArrayList(oldGroups.size()*2);

            // convert to user and role metadata
            parseUsers(oldUsers, newUsers);
            // parseGroups must run before parseRoles. removeStar strips "*" names from the group
            // lists in oldGroups in place, so the groups that replaceGroups expands no longer hold
            // them.
            parseGroups(oldGroups, newRoles);
            parseRoles(oldRoles, oldGroups, newRoles);

            view.println("");

            // Each server has its own try block, so an unreadable jrun-users.xml on one server
            // does not stop the others.
            ServersMetaData serversData = ServerManagement.getServersMetaData();
            for (Iterator iterator = migrated.iterator(); iterator.hasNext();) {
                String serverName = (String) iterator.next();
                try {
                    ServerMetaData serverData = serversData.getServer(serverName);
                    updateJRunUsers(serverData, newUsers, newRoles);
                } catch(Exception e) {
                    view.error(RB.getString(this, "JRun31Migration.JRunUsersError", serverName), e);
                }
                view.println("");
            }

        } catch (Exception e) {
            view.error(e);
        }

        // The warning about custom authentication is printed in every case, even after an error.
        view.warning(RB.getString(this, "JRun31Migration.NoCustomAuthMigration"));
        view.sectionEnd();
    }

    private void updateJRunUsers(ServerMetaData serverData, List newUsers, List newRoles)
            throws Exception {
        // edit the server's jrun-users.xml directly
        String dir = PropertiesUtil.expandDynamicVariables(serverData.getDirectory(), null,
            System.getProperties());
        dir = fixDirectoryStr(dir);
        String fileName = dir + "SERVER-INF/jrun-users.xml";
        File file = new File(fileName);
        view.println(RB.getString(this, "JRun31Migration.Editing", fileName));
        backupDocument(fileName);

        JRunUsersMetaData jrunUsersData = new JRunUsersMetaData();
        jrunUsersData.importXML(file.toURL());
        Map usersMap = jrunUsersData.getUserMetaDataMap();
        Map rolesMap = jrunUsersData.getRoleMetaDataMap();

        JRunCrypterImpl crypt = new JRunCrypterImpl();
        // A file without encryption is switched to encryption and its existing passwords are
        // encrypted, so that all stored passwords share one form before new encrypted users are
        // added.
        if(!jrunUsersData.isEncryption()) {
            // encrypt passwords
            jrunUsersData.setEncryption(true);
            for (Iterator iterator = usersMap.values().iterator(); iterator.hasNext();) {
                UserMetaData data = (UserMetaData) iterator.next();
                String pwd = data.getPassword();
                data.setPassword(crypt.encrypt(pwd));
            }
        }

        int userCount = 0;
        for (Iterator iterator = newUsers.iterator(); iterator.hasNext();) {
            UserMetaData data = (UserMetaData) iterator.next();
            // Existing names win. A user already in the file keeps its current password, and the
            // old entry is only warned about.
            if(usersMap.containsKey(data.getUserName())) {
                view.warning(RB.getString(this, "JRun31Migration.UserExists", data.getUserName(), file));
            } else {
                userCount++;
                jrunUsersData.addUser(new UserMetaData(data.getUserName(), crypt.encrypt(data.getPassword())));
            }
        }

        int roleCount = 0;
        for (Iterator roleIterator = newRoles.iterator(); roleIterator.hasNext();) {
            RoleMetaData data  = (RoleMetaData) roleIterator.next();
            // An existing role keeps its current members; members from the old installation are
            // not merged into it.
            if (rolesMap.containsKey(data.getRoleName())) {
                view.warning( RB.getString(this, "JRun31Migration.RoleExists", data.getRoleName(), file));
            } else {
                roleCount++;
                // A fresh RoleMetaData is built from each entry instead of adding the shared one,
                // because the same newRoles list is reused for every migrated server.
                RoleMetaData roleMetaData = new RoleMetaData();
                roleMetaData.setRoleName(data.getRoleName());
                roleMetaData.setUserNames(data.getUserNameList());
                jrunUsersData.addRole(roleMetaData);
            }
        }

        // Setting the source to the same file makes exportDocument write back over the original,
        // whose .old copy was made above.
        jrunUsersData.setMetaDataSource(file);
        jrunUsersData.exportDocument();

        // The summary appears only when at least one user or role was added.
        if (userCount > 0 || roleCount > 0) {
          view.println(RB.getString(this, "JRun31Migration.AddedUsersAndRoles", "" + userCount, "" + roleCount, file));
        }
    }

    /**
     * Parse the roles, replacing any groups with users in the group.
     * Users starting with * are discarded.
     */
    private void parseRoles(Hashtable oldRoles, Hashtable oldGroups, List newRoles) {
        // Example: role "admins" = [ops, alice] and group ops = [bob, carol] gives [bob, carol,
        // alice]. "*" names are then dropped, and a role left empty is skipped with a warning.
        for(Iterator iterator = oldRoles.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iterator.next();
            RoleMetaData roleData = new RoleMetaData();

            String rolename = (String) entry.getKey();
            List usernames = replaceGroups((List) entry.getValue(), oldGroups);
            usernames = removeStar(rolename, usernames);

            if(usernames.size() == 0) {
                view.warning(RB.getString(this, "JRun31Migration.NoValidUserNames", rolename));
                continue;
            }
            roleData.setRoleName(rolename);
            roleData.setUserNames(usernames);

            newRoles.add(roleData);
        }
    }

    /**
     * Convert groups to roles that are made-up of users from that group.
     * Users starting with * are discarded.
     */
    private void parseGroups(Hashtable oldGroups, List newRoles) {
        // Each group becomes a role with the same name and the group's members, after "*" names
        // are removed.
        for(Iterator iterator = oldGroups.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iterator.next();
            RoleMetaData roleData = new RoleMetaData();

            String rolename = (String) entry.getKey();
            // removeStar changes the stored group list itself, and parseRoles relies on that
            // later.
            List usernames = removeStar(rolename, (List) entry.getValue());

            if(usernames.size() == 0) {
                view.warning(RB.getString(this, "JRun31Migration.NoValidUserNames", rolename));
                continue;
            }

            roleData.setRoleName(rolename);
            roleData.setUserNames(usernames);

            newRoles.add(roleData);
        }
    }

    /**
     * Convert users to UserMetaData.
     */
    private void parseUsers(Hashtable oldUsers, List newUsers) {
        // Passwords are taken as stored in the old file; updateJRunUsers encrypts them when it
        // adds each user.
        for(Iterator iterator = oldUsers.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iterator.next();
            UserMetaData userData = new UserMetaData();
            userData.setUserName((String) entry.getKey());
            userData.setPassword((String) entry.getValue());

            newUsers.add(userData);
        }
    }

    /**
     * Remove any usernames that start with *
     * @return changed list
     */
    private List removeStar(String rolename, List list) {
        // Removes entries through the iterator, changing the caller's list in place, and warns
        // once for each removed name.
        for(Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            String username = (String) iterator.next();
            if(username.startsWith("*")) {
                view.warning(RB.getString(this, "JRun31Migration.WildcardDiscarded", rolename));
                iterator.remove();
            }
        }

        return list;
    }

    /**
     * Replace any group names in list of users with the users from that group
     */
    private List replaceGroups(List list, Hashtable oldGroups) {
        // Builds a new list and leaves the input unchanged. Expansion is one level deep, and
        // duplicates are kept, so a user listed directly and through a group appears twice.
        ArrayList usernames = new ArrayList(list.size()*2);

        for(Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            String userOrGroup = (String) iterator.next();
            List group = (List) oldGroups.get(userOrGroup);
            if(group != null) {
                usernames.addAll(group);
            } else {
                usernames.add(userOrGroup);
            }
        }

        return usernames;
    }

    private void migrateServersLib() {
        String oldLibStr = jrun31Loc + "servers/lib/";
        String newLibStr = jrunLoc + "servers/lib/";

        view.sectionBegin(RB.getString(this, "JRun31Migration.Migrating", oldLibStr));
        try {
            // The whole old shared lib folder is copied first, and then the listed entries are
            // deleted from the new copy.
            copyDir(oldLibStr, newLibStr);
            view.println("");

            view.println(RB.getString(this, "JRun31Migration.RemoveFromLib"));
            // The result of File.delete is ignored, so a jar that is not present causes no error.
            new File(newLibStr + "jrun_drivers.jar").delete();
            new File(newLibStr + "jruntags.jar").delete();
            new File(newLibStr + "pbembedded35RE.jar").delete();
            FileUtils.deleteDirectory(new File(newLibStr + "exceptions"));

        } catch (Exception e) {
            view.error(e);
        }
        view.sectionEnd();
    }

    private void copyDir(String dirFromStr, String dirToStr)
            throws FileNotFoundException, IOException {
        File dirFrom = new File(dirFromStr);
        // A source that is missing or is not a directory is skipped without a message; the copy
        // message appears only when at least one item was reported copied.
        if (dirFrom.isDirectory()) {
            File dirTo = new File(dirToStr);
            int count = FileUtils.copyDir(dirFrom, dirTo);
            if (count > 0) {
                view.println(RB.getString(this, "JRun31Migration.CopiedDir", count + "", dirFrom, dirTo));
            }
        }
    }

    /**
     * Ensures a trailing separator, then turns backslashes into "/". Example: on Windows
     * "C:\JRun31" becomes "C:\JRun31\" and then "C:/JRun31/"; on Unix "/opt/jrun" becomes
     * "/opt/jrun/".
     */
    private String fixDirectoryStr(String dir) {
        if (!dir.endsWith("/") && !dir.endsWith("\\")) {
            dir += File.separator;
        }
        dir = dir.replace('\\', '/');
        return dir;
    }

    //-------------------------------------------------------------------------
    /**
     * Usage: JRun31Migration JRunHome
     */
    public static void main(String[] args) {
        // Arguments are joined with single spaces, so an unquoted "C:\Program Files\JRun" arrives
        // as two arguments and is rebuilt. A run of several spaces comes back as one.
        if (args.length >= 1 ) {
            // assume spaces in directory are legitimate
            StringBuffer serverHome = new StringBuffer();
            for (int i = 0; i < args.length; i++) {
                serverHome.append(args[i]);
                if(i != args.length - 1) {
                    serverHome.append(" ");
                }
            }
            // The constructor performs the whole migration; the object itself is not used
            // afterwards.
            new JRun31Migration(serverHome.toString());
        } else {
            // The static method has no instance to pass to RB.getString, so it passes the class.
            System.out.println( RB.getString(JRun31Migration.class, "JRun31Migration.SpecifyHome"));
        }
    }
};
