package solberel.migration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import solberel.util.PropertiesUtil;
import solberel.util.RB;

/**
 * Reads an older (3.1) installation: <code>lib/global.properties</code> (its presence marks the
 * installation), one folder per server under <code>servers/</code> holding the server's
 * <code>local.properties</code>, and the users, groups and roles of <code>lib/users.properties</code>
 * (<code>user.&lt;name&gt;=&lt;password&gt;</code>, <code>group.&lt;name&gt;=&lt;user&gt;,...</code>,
 * <code>role.&lt;name&gt;=&lt;user or group&gt;,...</code>).
 */
public class JRun31 {
  private File home;
  private MigrationView view;
  private Properties users;

  public JRun31(String oldHome, MigrationView view) {
    this.home = new File(oldHome);
    this.view = view;
  }

  public boolean isValid() {
    // Only the file's presence is checked here.
    return new File(home, "lib/global.properties").isFile();
  }

  /** Server name to server folder, for each folder of servers/ that holds a local.properties. */
  public Properties getServers() {
    Properties servers = new Properties();
    // listFiles gives null when servers/ is missing or is not a folder, which leaves no servers.
    File[] dirs = new File(home, "servers").listFiles();
    // Folders without a local.properties are skipped; the folder name becomes the server name.
    for (int i = 0; dirs != null && i < dirs.length; i++)
      if (new File(dirs[i], "local.properties").isFile())
        servers.setProperty(dirs[i].getName(), dirs[i].getPath());
    return servers;
  }

  /**
   * The installation's global.properties overlaid by the server's local.properties; ${name} in a
   * value is replaced by jrun.rootdir (the installation), jrun.server.rootdir (the server's folder)
   * or another of these properties.
   */
  public Properties getServerProperties(String oldServerPath) throws IOException {
    Properties props = load(new File(home, "lib/global.properties"));
    // Local values replace global ones of the same key.
    props.putAll(load(new File(oldServerPath, "local.properties")));
    Map vars = new HashMap();
    vars.put("jrun.rootdir", home.getPath());
    vars.put("jrun.server.rootdir", new File(oldServerPath).getPath());
    for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
      String key = (String) e.nextElement();
      // Only the values of existing keys change, so the set of keys being walked stays the same.
      props.setProperty(key, PropertiesUtil.expandDynamicVariables(props.getProperty(key), vars, props));
    }
    return props;
  }

  /** User name to password. */
  public Hashtable getUsers() throws IOException {
    return new Hashtable(PropertiesUtil.getChildren(users(), "user"));
  }

  /** Group name to the List of its user names. */
  public Hashtable getGroups() throws IOException {
    return lists("group");
  }

  /** Role name to the List of its user and group names. */
  public Hashtable getRoles() throws IOException {
    return lists("role");
  }

  private Hashtable lists(String prefix) throws IOException {
    Hashtable lists = new Hashtable();
    Properties props = PropertiesUtil.getChildren(users(), prefix);
    for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
      String name = (String) e.nextElement();
      List names = new ArrayList();
      // For example, "group.admins=alice, bob, ,carol" gives [alice, bob, carol]: members are
      // trimmed and empty ones dropped.
      for (StringTokenizer st = new StringTokenizer(props.getProperty(name), ","); st.hasMoreTokens();) {
        String member = st.nextToken().trim();
        if (member.length() > 0)
          names.add(member);
      }
      // A key with no members maps to an empty list.
      lists.put(name, names);
    }
    return lists;
  }

  private Properties users() throws IOException {
    // Loaded once per instance and shared by users, groups and roles. A missing file gives a
    // warning and empty results, not an error.
    if (users == null) {
      File file = new File(home, "lib/users.properties");
      if (!file.isFile())
        view.warning(RB.getString(this, "JRun31.NoUsers", file));
      users = load(file);
    }
    return users;
  }

  private static Properties load(File file) throws IOException {
    Properties props = new Properties();
    // A missing file gives empty properties.
    if (file.isFile()) {
      InputStream in = new FileInputStream(file);
      try {
        props.load(in);
      } finally {
        in.close();
      }
    }
    return props;
  }
}
