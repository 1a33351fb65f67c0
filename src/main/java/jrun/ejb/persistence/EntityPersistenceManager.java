/*
 * init must run once before any other call: for a CMP entity it fixes the field order that
 * everything else indexes by, with fields[i] matching columns[i] for the column fields and
 * fields[columns.size() + i] matching collectionFields[i], and then registers the JDBC mappings.
 * The instance methods turn a bean into a map of values keyed by field name (values, keyValues)
 * and hand that map, with a mapping name, to the store's query or execute. Rows come back as
 * arrays in column order and are written into the fields with type conversion. Primary keys move
 * between a key object and a map through keyValues and toKey. For a bean-managed entity cmp is
 * false, so the store is skipped and only the bean callbacks run.
 */
package jrun.ejb.persistence;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.ObjectNotFoundException;

import jrun.deployment.DeploymentException;
import jrun.ejb.EntityContainer;
import jrun.ejb.EntityInstance;
import jrun.ejb.EntityInstanceContext;
import jrun.ejb.EntityInstanceFactory;
import jrun.ejb.Instance;
import jrun.ejb.ejbql.EjbQLDriver;
import jrun.ejb.ejbql.EjbQLParseException;
import jrun.ejb.ejbql.EjbQLQuery;
import jrun.ejb.ejbql.SQLGenerator;
import jrun.ejb.metadata.CMPFieldMetaData;
import jrun.ejb.metadata.CMRFieldMetaData;
import jrun.ejb.metadata.EJBRelationMetaData;
import jrun.ejb.metadata.EJBRelationshipRoleMetaData;
import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.metadata.QueryMetaData;

import solberel.persistence.Constants;
import solberel.persistence.FieldsMetaData;
import solberel.persistence.JDBCMappingMetaData;
import solberel.persistence.JDBCMappingsMetaData;
import solberel.persistence.JDBCPersistenceStore;
import solberel.persistence.JRunDBMetaData;
import solberel.persistence.StatementMetaData;
import solberel.util.RB;

/**
 * Moves entity state between bean instances and the container's store. A bean-managed entity
 * is only called back (ejbLoad, ejbStore, its ejbFind methods). For a CMP entity the JDBC
 * mappings its store runs are made here unless the descriptor gives them: the table (named
 * after the abstract schema name, or the EJB name for CMP 1.x) with a column per CMP field and
 * per single valued CMR field, a table per collection valued CMR field, insert, load, store,
 * remove and the EJB-QL finders and ejbSelect methods of CMP 2.0. The finders of a CMP 1.x
 * entity come from the descriptor's mappings, named after the finder, with the input parameters
 * "1", "2", ... as their fields.
 */
public class EntityPersistenceManager
{
  private static final String KEY = "jrunKey";
  /**
   * Field name under which storeCollections passes each collection element to an "add" mapping,
   * after the key values.
   */
  private static final String VALUE = "jrunValue";

  private EntityContainer container;
  private EntityMetaData metaData;
  /**
   * CMP fields in descriptor order, then single valued CMR fields, then collection valued CMR
   * fields; the first columns.size() entries line up with columns.
   */
  private Field[] fields;
  /**
   * Column names, each equal to its field name: CMP fields first, then single valued CMR fields.
   */
  private List columns = new ArrayList();
  /**
   * Primary key field names in descriptor order; they give the order of every WHERE clause and of
   * the key columns in rows that finders return.
   */
  private List keyFields = new ArrayList();
  /**
   * Collection valued CMR field names; entry i belongs to fields[columns.size() + i] and to the
   * mappings named "clear", "add" and "load" plus that name.
   */
  private List collectionFields = new ArrayList();
  /**
   * Set by init; when false, load, store, insert and remove leave the store alone.
   */
  private boolean cmp;

  public EntityPersistenceManager(EntityContainer container)
  {
    this.container = container;
  }

  /** The persistent fields of a CMP bean (CMP fields, then CMR fields); null if bean-managed. */
  public Field[] getFields()
  {
    return fields;
  }

  private JDBCPersistenceStore store()
  {
    return (JDBCPersistenceStore) container.getPersistenceStore();
  }

  /**
   * Finds the persistent fields in the container's bean class and completes the store's
   * mappings; for CMP 2.0 parses, checks and translates the EJB-QL queries.
   */
  public void init() throws Exception
  {
    // Bean-managed entities stop here, so fields stays null and the mappings are not touched.
    metaData = (EntityMetaData) container.getEJBMetaData();
    cmp = metaData.isContainerManaged();
    if (!cmp)
      return;
    // Without a source of their own, the mappings take the source of the first statement of the
    // SOURCE mapping, so that mapping must then exist.
    JDBCMappingsMetaData mappings = store().getMappings();
    if (mappings.getSource() == null)
      mappings.setSource(((StatementMetaData) mappings.getJDBCMapping(JDBCPersistenceStore.SOURCE).getStatements().next()).getSource());
    List fieldList = new ArrayList();
    for (Iterator i = metaData.getCMPFields(); i.hasNext();)
    {
      CMPFieldMetaData field = (CMPFieldMetaData) i.next();
      // field throws DeploymentException when neither the bean class nor any superclass declares
      // the field.
      fieldList.add(field(field.getFieldName()));
      columns.add(field.getFieldName());
    }
    for (Iterator i = metaData.getPrimaryKeyFields(); i.hasNext();)
      keyFields.add(((CMPFieldMetaData) i.next()).getFieldName());
    List relationTables = new ArrayList();
    List collections = new ArrayList();
    for (Iterator i = metaData.getRelationships().iterator(); i.hasNext();)
    {
      EJBRelationMetaData relation = (EJBRelationMetaData) i.next();
      for (int side = 0; side < 2; side++)
      {
        EJBRelationshipRoleMetaData role = side == 0 ? relation.getSourceEJBRelationshipRoleMetaData()
            : relation.getSinkEJBRelationshipRoleMetaData();
        CMRFieldMetaData cmr = role.getCMRFieldMetaData();
        // Skips roles of the other entity, roles without a CMR field, and a CMR field already
        // taken, as when both roles of a self relation name the same field; contains works because
        // Field.equals compares declaring class, name and type.
        if (role.getOwner() != metaData || cmr == null || fieldList.contains(field(cmr.getCMRFieldName()))
            || collections.contains(field(cmr.getCMRFieldName())))
          continue;
        // A CMR field with a field type set goes to a table of its own; one without a type is
        // stored as a column.
        if (cmr.getCMRFieldType() != null)
        {
          // collection valued: a table of its own, its field after the columns' fields
          collections.add(field(cmr.getCMRFieldName()));
          collectionFields.add(cmr.getCMRFieldName());
          // Keeps the partner entity so that the relation table's value column can be typed with
          // the partner's primary key class.
          relationTables.add(new Object[] {cmr.getCMRFieldName(), role.getPartner().getOwner()});
        }
        else
        {
          fieldList.add(field(cmr.getCMRFieldName()));
          columns.add(cmr.getCMRFieldName());
        }
      }
    }
    // Appending collections after every column field keeps the fields[columns.size() + i] indexing
    // valid.
    fieldList.addAll(collections);
    fields = (Field[]) fieldList.toArray(new Field[fieldList.size()]);
    // Query mappings are added before the generated ones, and add keeps the first mapping of any
    // name.
    if (metaData.isCMP20())
      initQueries(mappings);

    String table = quote(getTableName(metaData));
    // For key fields a and b this gives the quoted a = ? AND the quoted b = ?, shared by LOAD,
    // STORE, exists and every remove.
    String where = condition(keyFields);
    String vendor = null;
    // The probe only lets the store pick a connection from the source; the statement is not run
    // here.
    StatementMetaData probe = statement("SELECT 1", mappings, new ArrayList());
    Connection con = store().getConnection(probe);
    try {
      // The database product name picks the vendor whose type mappings turn Java types into column
      // types; the connection is closed in finally even if this fails.
      vendor = JRunDBMetaData.createJRunDBMetaData().getODBName(con.getMetaData().getDatabaseProductName());
    } finally {
      con.close();
    }
    JRunDBMetaData.TypeMappingMetaData types = JRunDBMetaData.createJRunDBMetaData().getTypeMappingMetaData(vendor);

    StringBuffer create = new StringBuffer("CREATE TABLE " + table + " (");
    StringBuffer names = new StringBuffer();
    StringBuffer marks = new StringBuffer();
    StringBuffer sets = new StringBuffer();
    List nonKeys = new ArrayList();
    // One pass in column order builds the CREATE TABLE columns, the INSERT name and mark lists,
    // and the UPDATE SET list of non-key columns.
    for (int i = 0; i < columns.size(); i++)
    {
      String column = (String) columns.get(i);
      create.append(quote(column) + " " + sqlType(types, column) + ", ");
      names.append(i > 0 ? ", " : "").append(quote(column));
      marks.append(i > 0 ? ", ?" : "?");
      if (!keyFields.contains(column))
      {
        sets.append(nonKeys.isEmpty() ? "" : ", ").append(quote(column) + " = ?");
        nonKeys.add(column);
      }
    }
    // Every column already ends with ", ", so the primary key clause closes the list.
    create.append("PRIMARY KEY (" + list(keyFields) + "))");
    // An UPDATE needs at least one SET term; when all columns are keys the first key is set to
    // itself, e.g. columns [id] gives SET id = ? WHERE id = ? with fields [id, id].
    if (nonKeys.isEmpty())
    {
      sets.append(quote((String) keyFields.get(0)) + " = ?");
      nonKeys.add(keyFields.get(0));
    }
    List createTable = new ArrayList();
    List deleteTable = new ArrayList();
    List remove = new ArrayList();
    createTable.add(statement(create.toString(), mappings, new ArrayList()));
    deleteTable.add(statement("DROP TABLE " + table, mappings, new ArrayList()));
    remove.add(statement("DELETE FROM " + table + " WHERE " + where, mappings, keyFields));
    // STORE parameters run non-key values first, then key values, matching the SET part before the
    // WHERE part.
    List setFields = new ArrayList(nonKeys);
    setFields.addAll(keyFields);
    add(mappings, Constants.INSERT, statement("INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")", mappings, columns));
    add(mappings, Constants.LOAD, statement("SELECT " + names + " FROM " + table + " WHERE " + where, mappings, keyFields));
    add(mappings, Constants.STORE, statement("UPDATE " + table + " SET " + sets + " WHERE " + where, mappings, setFields));
    // exists selects only the key columns; insert treats any row as a duplicate key.
    add(mappings, "exists", statement("SELECT " + list(keyFields) + " FROM " + table + " WHERE " + where, mappings, keyFields));
    for (Iterator i = columns.iterator(); i.hasNext();)
    {
      String column = (String) i.next();
      // Each single valued CMR column gets a "jrun" mapping that finds this entity's keys by the
      // partner key held in that column, passed as parameter "1".
      if (!metaData.isCMPField(column))
        add(mappings, "jrun" + column, statement("SELECT " + list(keyFields) + " FROM " + table + " WHERE " + quote(column) + " = ?", mappings, list("1")));
    }
    for (Iterator i = relationTables.iterator(); i.hasNext();)
    {
      Object[] relation = (Object[]) i.next();
      String field = (String) relation[0];
      String rel = quote(SQLGenerator.getRelationTableName(metaData, field));
      // A relation table holds this entity's key columns, typed from its key fields, plus one
      // column named after the CMR field, typed from the partner's key class.
      createTable.add(statement("CREATE TABLE " + rel + " (" + columns(types, keyFields) + ", " + quote(field) + " "
          + sqlType(types, ((EntityMetaData) relation[1]).getPrimaryKeyClass()) + ")", mappings, new ArrayList()));
      deleteTable.add(statement("DROP TABLE " + rel, mappings, new ArrayList()));
      // Inserting at index 0 puts each relation table delete before the main table delete, so the
      // entity's own row goes last.
      remove.add(0, statement("DELETE FROM " + rel + " WHERE " + where, mappings, keyFields));
      List addFields = new ArrayList(keyFields);
      // The add statement takes the key values, then the element under VALUE, in the order of its
      // column list.
      addFields.add(VALUE);
      add(mappings, "clear" + field, statement("DELETE FROM " + rel + " WHERE " + where, mappings, keyFields));
      add(mappings, "add" + field, statement("INSERT INTO " + rel + " (" + list(keyFields) + ", " + quote(field) + ") VALUES ("
          + marks(keyFields.size() + 1) + ")", mappings, addFields));
      add(mappings, "load" + field, statement("SELECT " + quote(field) + " FROM " + rel + " WHERE " + where, mappings, keyFields));
      add(mappings, "jrun" + field, statement("SELECT " + list(keyFields) + " FROM " + rel + " WHERE " + quote(field) + " = ?", mappings, list("1")));
    }
    // These three may hold several statements each; as with the single ones, a descriptor mapping
    // of the same name wins.
    add(mappings, Constants.CREATE_TABLE, createTable);
    add(mappings, Constants.DELETE_TABLE, deleteTable);
    add(mappings, Constants.REMOVE, remove);
    // Statements given by the descriptor may lack a source; each one takes the mappings' source.
    for (Iterator i = mappings.getJDBCMappings(); i.hasNext();)
    {
      for (Iterator s = ((JDBCMappingMetaData) i.next()).getStatements(); s.hasNext();)
      {
        StatementMetaData statement = (StatementMetaData) s.next();
        if (statement.getSource() == null)
          statement.setSource(mappings.getSource());
      }
    }
  }

  /** Parses, checks and translates each EJB-QL query into the mapping named after its method. */
  private void initQueries(JDBCMappingsMetaData mappings) throws Exception
  {
    // Each query is found by its method name, checked against the Java method, and turned into SQL
    // whose parameter names are the input parameter indexes as strings, so findBy can match
    // arguments by position.
    EjbQLDriver driver = new EjbQLDriver(metaData.getEJBJarMetaData());
    for (Iterator i = metaData.getQueries(); i.hasNext();)
    {
      QueryMetaData queryMetaData = (QueryMetaData) i.next();
      String name = queryMetaData.getQueryMethodMetaData().getMethodName();
      try {
        EjbQLQuery query = driver.parse(metaData, name);
        driver.validate(query, queryMethod(name, queryMetaData));
        SQLGenerator generator = new SQLGenerator();
        String sql = (String) driver.generate(query, generator);
        List parameters = new ArrayList();
        for (Iterator p = generator.getParameterIndexes().iterator(); p.hasNext();)
          parameters.add(p.next().toString());
        // The parsed query is kept on the metadata under its method name.
        metaData.getParsedEJBQLQueries().put(name, query);
        add(mappings, name, statement(sql, mappings, parameters));
      } catch (EjbQLParseException e) {
        // Only parse errors become deployment errors; other failures pass through unchanged.
        throw new DeploymentException(e.toString(), e);
      }
    }
  }

  /** The finder of a home or the ejbSelect method of the bean class that a query is for. */
  private Method queryMethod(String name, QueryMetaData query) throws DeploymentException
  {
    // The descriptor's parameter count; with no parameter list it stays 0.
    int count = 0;
    for (Iterator i = query.getQueryMethodMetaData().getMethodParamsMetaData() == null ? null
        : query.getQueryMethodMetaData().getMethodParamsMetaData().getMethodParams(); i != null && i.hasNext(); i.next())
      count++;
    // Home, then local home, then bean class (for ejbSelect methods); a null class, such as a
    // missing local home, is skipped.
    Class[] classes = {container.getHomeClass(), container.getLocalHomeClass(), container.getBeanClass()};
    for (int c = 0; c < classes.length; c++)
    {
      Method[] methods = classes[c] == null ? new Method[0] : classes[c].getMethods();
      for (int m = 0; m < methods.length; m++)
      {
        // The first public method with the same name and arity wins; overloads differing only in
        // parameter types are not told apart.
        if (methods[m].getName().equals(name) && methods[m].getParameterTypes().length == count)
          return methods[m];
      }
    }
    throw new DeploymentException(RB.getString(this, "EntityPersistenceManager.NoQueryMethod", name, new Integer(count), metaData.getEJBName()));
  }

  //--Instances

  /** An instance of the entity of that key, given its context and activated. */
  public Instance activate(Object id, boolean local, Object securityID, Object home) throws Exception
  {
    // The instance takes the key as its ID and as its context's primary key before the container
    // sets its objects and ejbActivate is called.
    Instance instance = EntityInstanceFactory.createInstance(container, local, false, home);
    instance.setID(id);
    ((EntityInstanceContext) instance.getInstanceContext()).setPrimaryKey(id);
    container.setObjects(instance, id, securityID);
    container.invokeBean(instance, 5, "ejbActivate", null);
    return instance;
  }

  public void load(EntityInstance instance)
  {
    try {
      if (cmp)
      {
        // LOAD takes the key values and returns rows as arrays in column order; only the first row
        // is used.
        List rows = store().query(Constants.LOAD, keyValues(instance.getID()));
        if (rows.isEmpty())
          throw new NoSuchEntityException(metaData.getEJBName() + ":" + instance.getID());
        Object[] row = (Object[]) rows.get(0);
        Object bean = instance.getEnterpriseBean();
        // row[i] goes to fields[i], since both follow columns.
        for (int i = 0; i < columns.size(); i++)
          set(bean, fields[i], row[i]);
        for (int i = 0; i < collectionFields.size(); i++)
        {
          List keys = new ArrayList();
          // Each collection field is replaced by a new ArrayList of the partner keys, the first
          // value of each row of its relation table.
          for (Iterator r = store().query("load" + collectionFields.get(i), keyValues(instance.getID())).iterator(); r.hasNext();)
            keys.add(((Object[]) r.next())[0]);
          fields[columns.size() + i].set(bean, keys);
        }
      }
      // ejbLoad runs after the fields are filled, so the bean sees the loaded state.
      container.invokeBean(instance, 8, "ejbLoad", null);
    } catch (EJBException e) {
      // EJBExceptions, including NoSuchEntityException, pass through; any other failure is
      // wrapped.
      throw e;
    } catch (Exception e) {
      throw new EJBException(e);
    }
  }

  public void store(EntityInstance instance)
  {
    try {
      // ejbStore runs first, so changes the bean makes in it are written.
      container.invokeBean(instance, 8, "ejbStore", null);
      if (cmp)
      {
        store().execute(Constants.STORE, values(instance));
        storeCollections(instance);
      }
    } catch (EJBException e) {
      throw e;
    } catch (Exception e) {
      throw new EJBException(e);
    }
  }

  /** Inserts the row of a CMP instance just created; DuplicateKeyException if its key exists. */
  public void insert(EntityInstance instance) throws Exception
  {
    if (!cmp)
      return;
    // The exists query runs before the insert, so a duplicate key is reported as
    // DuplicateKeyException rather than as a database error.
    if (exists(instance.getID()))
      throw new DuplicateKeyException(metaData.getEJBName() + ":" + instance.getID());
    store().execute(Constants.INSERT, values(instance));
    storeCollections(instance);
  }

  public void remove(EntityInstance instance) throws Exception
  {
    // REMOVE runs the relation table deletes, then the main row delete.
    if (cmp)
      store().execute(Constants.REMOVE, keyValues(instance.getID()));
  }

  public boolean exists(Object key) throws Exception
  {
    return !store().query("exists", keyValues(key)).isEmpty();
  }

  /** The primary key of a CMP instance, from its fields. */
  public Object getPrimaryKey(Instance instance) throws Exception
  {
    // toKey reads only the key entries, so putting every column in the map is harmless.
    Map values = new HashMap();
    for (int i = 0; i < columns.size(); i++)
      values.put(columns.get(i), fields[i].get(instance.getEnterpriseBean()));
    return toKey(values);
  }

  //--Finders

  /** Runs a single-object finder or ejbSelect for the instance, which takes the key found. */
  public void findEntity(Instance instance, Method method, Object[] args) throws Exception
  {
    // No instance is passed, so the finder works from its arguments alone; none found gives
    // ObjectNotFoundException, more than one gives FinderException with the count.
    Collection keys = findEntityCollection(null, method, args);
    if (keys.isEmpty())
      throw new ObjectNotFoundException(metaData.getEJBName() + "." + method.getName());
    if (keys.size() > 1)
      throw new FinderException(metaData.getEJBName() + "." + method.getName() + ": " + keys.size());
    Object key = keys.iterator().next();
    instance.setID(key);
    ((EntityInstanceContext) instance.getInstanceContext()).setPrimaryKey(key);
  }

  /** The keys, or the values, that a CMP finder or ejbSelect query gives. */
  public Collection findEntityCollection(EntityInstance instance, Method method, Object[] args) throws Exception
  {
    // findBy runs the mapping named after the method; anything not starting with "find", an
    // ejbSelect, returns its rows unchanged.
    Collection found = store().findBy(method.getName(), args);
    if (!method.getName().startsWith("find"))
      return found;
    List keys = new ArrayList();
    for (Iterator i = found.iterator(); i.hasNext();)
    {
      Object row = i.next();
      // A row is an array or a single value; its first keyFields.size() values are taken as the
      // key in key field order, e.g. keys [a, b] and row {1, "x"} give a = 1, b = "x".
      Object[] values = row instanceof Object[] ? (Object[]) row : new Object[] {row};
      Map byName = new HashMap();
      for (int k = 0; k < keyFields.size(); k++)
        byName.put(keyFields.get(k), values[k]);
      keys.add(toKey(byName));
    }
    return keys;
  }

  //--Values

  private void storeCollections(EntityInstance instance) throws Exception
  {
    for (int i = 0; i < collectionFields.size(); i++)
    {
      String field = (String) collectionFields.get(i);
      // One map per collection field, reused for every element: the key values stay and VALUE is
      // overwritten each time.
      Map values = keyValues(instance.getID());
      // Clearing then re-adding replaces the whole relation table content; a null collection
      // leaves it empty.
      store().execute("clear" + field, values);
      Collection keys = (Collection) fields[columns.size() + i].get(instance.getEnterpriseBean());
      for (Iterator k = keys == null ? null : keys.iterator(); k != null && k.hasNext();)
      {
        values.put(VALUE, k.next());
        store().execute("add" + field, values);
      }
    }
  }

  /** The column values of the instance, by column name. */
  private Map values(EntityInstance instance) throws Exception
  {
    Map values = new HashMap();
    for (int i = 0; i < columns.size(); i++)
      values.put(columns.get(i), fields[i].get(instance.getEnterpriseBean()));
    return values;
  }

  private Map keyValues(Object key) throws Exception
  {
    Map values = new HashMap();
    // With a prim-key field the key object is the value itself; otherwise each key field is read
    // by name as a public field of the key class.
    if (metaData.getPrimKeyField() != null)
    {
      values.put(metaData.getPrimKeyField(), key);
      return values;
    }
    for (Iterator i = keyFields.iterator(); i.hasNext();)
    {
      String name = (String) i.next();
      values.put(name, metaData.getPrimaryKeyClass().getField(name).get(key));
    }
    return values;
  }

  private Object toKey(Map values) throws Exception
  {
    Class keyClass = metaData.getPrimaryKeyClass();
    if (metaData.getPrimKeyField() != null)
      return convert(values.get(metaData.getPrimKeyField()), keyClass);
    // A compound key class needs a public no-argument constructor and public fields named after
    // the key fields.
    Object key = keyClass.newInstance();
    for (Iterator i = keyFields.iterator(); i.hasNext();)
    {
      String name = (String) i.next();
      Field f = keyClass.getField(name);
      f.set(key, convert(values.get(name), f.getType()));
    }
    return key;
  }

  private static void set(Object bean, Field field, Object value) throws IllegalAccessException
  {
    // A null column value is not written into a primitive field, which keeps its current value.
    value = convert(value, field.getType());
    if (value != null || !field.getType().isPrimitive())
      field.set(bean, value);
  }

  /** A column value as a value of the field's type. */
  private static Object convert(Object value, Class type)
  {
    if (value == null)
      return null;
    Class t = wrapper(type);
    // Numbers become booleans by their int value, e.g. 0 gives false and 2 gives true.
    if (t == Boolean.class && value instanceof Number)
      return Boolean.valueOf(((Number) value).intValue() != 0);
    // A string becomes a character by its first character.
    if (t == Character.class && value instanceof String)
      return new Character(((String) value).charAt(0));
    // Numbers of another class are narrowed or widened by the standard Number methods, e.g. a
    // BigDecimal 42.7 into an int field gives 42; other target classes fall through unchanged.
    if (value instanceof Number && Number.class.isAssignableFrom(t) && !t.isInstance(value))
    {
      Number n = (Number) value;
      if (t == Integer.class) return new Integer(n.intValue());
      if (t == Long.class) return new Long(n.longValue());
      if (t == Short.class) return new Short(n.shortValue());
      if (t == Byte.class) return new Byte(n.byteValue());
      if (t == Float.class) return new Float(n.floatValue());
      if (t == Double.class) return new Double(n.doubleValue());
    }
    // Any Date subclass, such as java.sql.Timestamp, becomes a plain java.util.Date of the same
    // milliseconds when the field is declared as java.util.Date.
    if (t == java.util.Date.class && value instanceof java.util.Date)
      return new java.util.Date(((java.util.Date) value).getTime());
    return value;
  }

  private static Class wrapper(Class type)
  {
    // Mapping primitives to wrappers lets conversion and SQL type lookup treat int and Integer
    // alike; char is the remaining case.
    if (!type.isPrimitive()) return type;
    if (type == int.class) return Integer.class;
    if (type == long.class) return Long.class;
    if (type == boolean.class) return Boolean.class;
    if (type == double.class) return Double.class;
    if (type == float.class) return Float.class;
    if (type == short.class) return Short.class;
    if (type == byte.class) return Byte.class;
    return Character.class;
  }

  //--Mappings

  public static String getTableName(EntityMetaData entity)
  {
    // An entity with abstract schema name Order gets table Order; without one, its EJB name is
    // used.
    return entity.getAbstractSchemaName() != null ? entity.getAbstractSchemaName() : entity.getEJBName();
  }

  /** The field of the bean class or its superclasses. */
  private Field field(String name) throws DeploymentException
  {
    // Walks up from the bean class so inherited fields are found; setAccessible lets private
    // fields be read and written.
    for (Class c = container.getBeanClass(); c != null; c = c.getSuperclass())
    {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
      }
    }
    throw new DeploymentException(RB.getString(this, "EntityPersistenceManager.NoField", name, container.getBeanClass().getName()));
  }

  private String sqlType(JRunDBMetaData.TypeMappingMetaData types, String column) throws DeploymentException
  {
    Field f = field(column);
    // CMP fields are typed by their Java type; anything else must be a single valued CMR field of
    // this entity.
    if (metaData.isCMPField(column))
      return sqlType(types, f.getType());
    // a single valued CMR field holds the key of the other entity
    for (Iterator i = metaData.getRelationships().iterator(); i.hasNext();)
    {
      EJBRelationMetaData relation = (EJBRelationMetaData) i.next();
      EJBRelationshipRoleMetaData role = relation.getSourceEJBRelationshipRoleMetaData();
      // Takes the source role unless it is not this entity's role for the column, in which case
      // its partner is checked.
      if (role.getOwner() != metaData || role.getCMRFieldMetaData() == null || !column.equals(role.getCMRFieldMetaData().getCMRFieldName()))
        role = role.getPartner();
      if (role.getOwner() == metaData && role.getCMRFieldMetaData() != null && column.equals(role.getCMRFieldMetaData().getCMRFieldName()))
        return sqlType(types, role.getPartner().getOwner().getPrimaryKeyClass());
    }
    throw new DeploymentException(RB.getString(this, "EntityPersistenceManager.NoSQLType", column));
  }

  private String sqlType(JRunDBMetaData.TypeMappingMetaData types, Class type) throws DeploymentException
  {
    // A type the vendor mapping does not know is a deployment error rather than a column without a
    // type.
    String sql = types.getSQLTypeForJavaType(wrapper(type));
    if (sql == null)
      throw new DeploymentException(RB.getString(this, "EntityPersistenceManager.NoSQLType", type.getName(), metaData.getEJBName()));
    return sql;
  }

  private String columns(JRunDBMetaData.TypeMappingMetaData types, List names) throws DeploymentException
  {
    StringBuffer buffer = new StringBuffer();
    for (Iterator i = names.iterator(); i.hasNext();)
    {
      String name = (String) i.next();
      // Gives each quoted name followed by its SQL type, comma separated, e.g. for the key columns
      // of a relation table.
      buffer.append(quote(name) + " " + sqlType(types, name)).append(i.hasNext() ? ", " : "");
    }
    return buffer.toString();
  }

  private static String quote(String name)
  {
    return SQLGenerator.quote(name);
  }

  private static String list(List names)
  {
    StringBuffer buffer = new StringBuffer();
    for (Iterator i = names.iterator(); i.hasNext();)
      buffer.append(quote((String) i.next())).append(i.hasNext() ? ", " : "");
    return buffer.toString();
  }

  private static List list(String name)
  {
    List names = new ArrayList();
    names.add(name);
    return names;
  }

  private static String condition(List names)
  {
    StringBuffer buffer = new StringBuffer();
    for (Iterator i = names.iterator(); i.hasNext();)
      buffer.append(quote((String) i.next()) + " = ?").append(i.hasNext() ? " AND " : "");
    return buffer.toString();
  }

  private static String marks(int count)
  {
    StringBuffer buffer = new StringBuffer();
    // marks(3) gives "?, ?, ?".
    for (int i = 0; i < count; i++)
      buffer.append(i > 0 ? ", ?" : "?");
    return buffer.toString();
  }

  private static StatementMetaData statement(String sql, JDBCMappingsMetaData mappings, List fieldNames)
  {
    StatementMetaData statement = new StatementMetaData();
    statement.setAction(sql);
    // The source is taken now; statements made before the mappings have one get it in the last
    // loop of init.
    statement.setSource(mappings.getSource());
    FieldsMetaData fieldsMetaData = new FieldsMetaData();
    // The field names are the parameter names, in placeholder order, that the store fills from the
    // value map.
    for (Iterator i = fieldNames.iterator(); i.hasNext();)
      fieldsMetaData.addField((String) i.next());
    statement.setFieldsMetaData(fieldsMetaData);
    return statement;
  }

  /** Adds the mapping unless the descriptor gives one of that name. */
  private static void add(JDBCMappingsMetaData mappings, String name, StatementMetaData statement)
  {
    List statements = new ArrayList();
    statements.add(statement);
    add(mappings, name, statements);
  }

  private static void add(JDBCMappingsMetaData mappings, String name, List statements)
  {
    // A mapping already present under this name, whether from the descriptor or added earlier, is
    // kept and the new statements are dropped.
    if (mappings.getJDBCMapping(name) != null)
      return;
    JDBCMappingMetaData mapping = new JDBCMappingMetaData();
    mapping.setName(name);
    for (Iterator i = statements.iterator(); i.hasNext();)
      mapping.addStatement((StatementMetaData) i.next());
    mappings.addJDBCMapping(mapping);
  }
}
