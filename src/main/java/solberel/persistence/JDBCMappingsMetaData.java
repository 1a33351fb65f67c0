package solberel.persistence;

import solberel.xml.XMLMetaData;

/**
 * A set of named JDBC mappings (&lt;jdbc-mapping&gt; elements), the base of the SQL mapping sets
 * of the JMS store configuration. Nothing of it is read yet beyond the import of its document.
 */
public class JDBCMappingsMetaData extends XMLMetaData {
}
