package jrun.jms.core.config;

import solberel.persistence.JDBCMappingsMetaData;

public class ConsumerSQLMetaData extends JDBCMappingsMetaData {
  /**
   * Mapping classes are looked up under the solberel.persistence package.
   */
  public ConsumerSQLMetaData() {
    addPackagePrefix("solberel.persistence");
    addAcronym("JDBC");
  }
}
