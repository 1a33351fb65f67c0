/*
 * Sets up JDBC mapping metadata, registering the solberel.persistence package prefix and the JDBC
 * acronym at construction.
 */
package jrun.jms.core.config;

import solberel.persistence.JDBCMappingsMetaData;

public class MessageSQLMetaData extends JDBCMappingsMetaData {

    public MessageSQLMetaData() {
        addPackagePrefix("solberel.persistence");
        addAcronym("JDBC");
    }

}
