package jrun.jms.core.config;

import solberel.persistence.JDBCMappingsMetaData;

public class DestinationSQLMetaData extends JDBCMappingsMetaData {
  /**
   * Mapping classes are looked up under the solberel.persistence package.
   */
  public DestinationSQLMetaData() {
    addPackagePrefix("solberel.persistence");
    addAcronym("JDBC");
  }
}
