package solberel.persistence;

/**
 * Names of the JDBC mappings a CMP entity's store runs besides its finders and ejbSelect
 * methods, whose mappings are named after the method.
 */
public interface Constants
{
  /**
   * Run by JDBCPersistenceStore's init and destroy when the mappings' createTable or deleteTable
   * flag is set.
   */
  String CREATE_TABLE = "createTable";
  String DELETE_TABLE = "deleteTable";
  String INSERT = "insert";
  String LOAD = "load";
  String STORE = "store";
  String REMOVE = "remove";
}
