package solberel.persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.sql.DataSource;

import jrun.naming.JndiSecurityHelper;

import solberel.util.RB;

/**
 * The JDBC store: runs the statements of its named JDBC mappings on the data sources they name,
 * a connection per statement, so that work joins the transaction the data source enlists it in.
 * Values fill the "?" of a statement by the names of its fields. The tables are created on init
 * and dropped on destroy when the mappings say so. It keeps fields, not serialized objects.
 */
public class JDBCPersistenceStore implements PersistenceStore
{
  /** The mapping whose statement takes the data source a deployer sets on every statement (the RI factories). */
  public static final String SOURCE = "jrunSource";

  private JDBCMappingsMetaData mappings;

  public JDBCPersistenceStore(JDBCMappingsMetaData mappings)
  {
    this.mappings = mappings;
    // Every store adds this mapping to the metadata it was given, replacing any jrunSource mapping
    // already there.
    JDBCMappingMetaData source = new JDBCMappingMetaData();
    source.setName(SOURCE);
    source.addStatement(new StatementMetaData());
    mappings.addJDBCMapping(source);
  }

  public JDBCMappingsMetaData getMappings()
  {
    return mappings;
  }

  /** Creates the tables if the mappings say so; tables that exist are kept. */
  public void init() throws Exception
  {
    // Does nothing unless createTable is set and a createTable mapping exists.
    if (mappings.isCreateTable() && mappings.getJDBCMapping(Constants.CREATE_TABLE) != null)
    {
      for (Iterator i = mappings.getJDBCMapping(Constants.CREATE_TABLE).getStatements(); i.hasNext();)
      {
        StatementMetaData statement = (StatementMetaData) i.next();
        Connection con = getConnection(statement);
        try {
          // Extracts the table name; for example, 'create table "ORDERS" (ID int)' gives ORDERS.
          // Case is ignored, and the statement may span lines. If the action does not start with
          // CREATE TABLE, the whole action is used as the name.
          String table = statement.getAction().replaceFirst("(?is)^CREATE TABLE\\s+\"?([^\"\\s(]+).*$", "$1");
          // The name is passed as written, with no change of case.
          ResultSet rs = con.getMetaData().getTables(null, null, table, null);
          boolean exists = rs.next();
          rs.close();
          // Existing tables are kept, so init can run again on each deployment.
          if (!exists)
            run(con, statement, new HashMap(), false);
        } finally {
          // One connection per statement, closed even when the statement fails.
          con.close();
        }
      }
    }
  }

  public void destroy() throws Exception
  {
    if (mappings.isDeleteTable() && mappings.getJDBCMapping(Constants.DELETE_TABLE) != null)
      execute(Constants.DELETE_TABLE, new HashMap());
  }

  /**
   * Runs the statements of the mapping with the values named by their fields.
   *
   * @return the update count of the last statement.
   */
  public int execute(String name, Map values) throws Exception
  {
    // Stays 0 when the mapping has no statements.
    int count = 0;
    for (Iterator i = mapping(name).getStatements(); i.hasNext();)
    {
      StatementMetaData statement = (StatementMetaData) i.next();
      Connection con = getConnection(statement);
      try {
        // Counts of the earlier statements are discarded.
        count = ((Integer) run(con, statement, values, false)).intValue();
      } finally {
        con.close();
      }
    }
    return count;
  }

  /**
   * Runs the statements of the mapping; the rows of the last, each an Object[] of its columns.
   */
  public List query(String name, Map values) throws Exception
  {
    List rows = new ArrayList();
    for (Iterator i = mapping(name).getStatements(); i.hasNext();)
    {
      StatementMetaData statement = (StatementMetaData) i.next();
      Connection con = getConnection(statement);
      try {
        // Only the last statement runs as a query; earlier ones run as updates, and their counts
        // are discarded.
        Object result = run(con, statement, values, !i.hasNext());
        if (!i.hasNext())
          rows = (List) result;
      } finally {
        con.close();
      }
    }
    // Empty when the mapping has no statements.
    return rows;
  }

  /**
   * Runs the query of that name with the arguments as its input parameters ("1" for the first),
   * also under the names of its statement's fields in order (the RI factories name them after the
   * primary key's fields); each row gives its value, or an Object[] when it has several columns.
   */
  public Collection findBy(String query, Object[] args) throws Exception
  {
    Map values = new HashMap();
    // Field names come from the first statement. A query mapping with no statements throws
    // NoSuchElementException here.
    FieldsMetaData fields = ((StatementMetaData) mapping(query).getStatements().next()).getFieldsMetaData();
    Iterator names = fields == null ? null : fields.getFields();
    for (int i = 0; args != null && i < args.length; i++)
    {
      // For example, args {42, "x"} with fields [id, name] give 1→42, 2→"x", id→42 and name→"x".
      values.put(String.valueOf(i + 1), args[i]);
      // Arguments beyond the field names are kept only by position.
      Object name = names != null && names.hasNext() ? names.next() : null;
      // A field named like a position ("1", "2", ...) always ends up holding that position's
      // argument.
      if (name != null && !values.containsKey(name))
        values.put(name, args[i]);
    }
    List result = new ArrayList();
    for (Iterator i = query(query, values).iterator(); i.hasNext();)
    {
      Object[] row = (Object[]) i.next();
      // A one-column row is unwrapped, so a finder that selects keys returns the keys themselves.
      result.add(row.length == 1 ? row[0] : row);
    }
    return result;
  }

  public Collection findBy(String query, Object[] args, Object context) throws Exception
  {
    // The context is not used.
    return findBy(query, args);
  }

  public void store(Object id, PersistentObject object) throws Exception
  {
    // This store keeps fields through its mappings, not serialized objects, so calls by id always
    // fail.
    throw new UnsupportedOperationException(RB.getString(this, "JDBCPersistenceStore.NotSupported", "store"));
  }

  public boolean load(Object id, PersistentObject object) throws Exception
  {
    throw new UnsupportedOperationException(RB.getString(this, "JDBCPersistenceStore.NotSupported", "load"));
  }

  public void remove(Object id) throws Exception
  {
    throw new UnsupportedOperationException(RB.getString(this, "JDBCPersistenceStore.NotSupported", "remove"));
  }

  private JDBCMappingMetaData mapping(String name)
  {
    JDBCMappingMetaData mapping = mappings.getJDBCMapping(name);
    // An unknown name fails at once. destroy checks for its mapping first and so avoids this.
    if (mapping == null)
      throw new IllegalArgumentException(RB.getString(this, "JDBCPersistenceStore.NoMapping", name));
    return mapping;
  }

  /** A connection of the data source the statement names. */
  public Connection getConnection(StatementMetaData statement) throws Exception
  {
    // Looked up for every statement, so each statement may use its own data source.
    DataSource ds = (DataSource) JndiSecurityHelper.getInitialContext(null).lookup(statement.getSource());
    return ds.getConnection();
  }

  /** The update count as an Integer, or the rows when query is set. */
  private static Object run(Connection con, StatementMetaData statement, Map values, boolean query) throws SQLException
  {
    // The action is sent as written; only its "?" are filled.
    PreparedStatement ps = con.prepareStatement(statement.getAction());
    try {
      int index = 1;
      // Fields bind to "?" from 1 in order, and a name absent from values binds null. A statement
      // without field metadata runs with no parameters.
      for (Iterator i = statement.getFieldsMetaData() == null ? null : statement.getFieldsMetaData().getFields(); i != null && i.hasNext();)
        ps.setObject(index++, toSQL(values.get(i.next())));
      // An update count is returned as an Integer so that execute and query can share this method.
      if (!query)
        return new Integer(ps.executeUpdate());
      List rows = new ArrayList();
      ResultSet rs = ps.executeQuery();
      int columns = rs.getMetaData().getColumnCount();
      while (rs.next())
      {
        Object[] row = new Object[columns];
        // JDBC columns count from 1.
        for (int c = 0; c < columns; c++)
          row[c] = rs.getObject(c + 1);
        rows.add(row);
      }
      // Closing the statement in finally also closes this result set if reading rows fails.
      rs.close();
      return rows;
    } finally {
      ps.close();
    }
  }

  /** An entity as its primary key; a boolean as 1 or 0, the columns being numbers. */
  private static Object toSQL(Object value) throws SQLException
  {
    try {
      // Entities bind by their primary key, so a relationship field stores the other bean's key.
      if (value instanceof EJBLocalObject)
        return ((EJBLocalObject) value).getPrimaryKey();
      if (value instanceof EJBObject)
        return ((EJBObject) value).getPrimaryKey();
    } catch (java.rmi.RemoteException e) {
      // A remote failure while reading the key becomes an SQLException, like the other failures of
      // run.
      throw new SQLException(e.toString());
    }
    if (value instanceof Boolean)
      return new Integer(((Boolean) value).booleanValue() ? 1 : 0);
    // A char binds as a one-character string.
    if (value instanceof Character)
      return value.toString();
    return value;
  }
}
