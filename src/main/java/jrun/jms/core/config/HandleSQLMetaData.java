package jrun.jms.core.config;

import solberel.persistence.JDBCMappingsMetaData;

public class HandleSQLMetaData extends JDBCMappingsMetaData {
  /**
   * Mapping classes are looked up under the solberel.persistence package.
   */
  public HandleSQLMetaData() {
    addPackagePrefix("solberel.persistence");
    addAcronym("JDBC");
  }
}
