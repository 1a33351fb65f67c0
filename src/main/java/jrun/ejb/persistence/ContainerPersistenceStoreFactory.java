package jrun.ejb.persistence;

import java.io.File;

import jrun.ejb.EJBContainerFactory;
import jrun.ejb.metadata.EJBMetaData;
import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.metadata.jrun.EJBContainerMetaData;

import solberel.persistence.FilePersistenceStore;
import solberel.persistence.JDBCPersistenceStore;
import solberel.persistence.PersistenceStore;

/**
 * Makes the persistence store of a container: for a stateful session bean, a file store in a
 * folder of its own under the container file store folder, caching the configured number of
 * states; for a CMP entity, the JDBC store of its mappings (jdbc-mappings in jrun-ejb-jar.xml).
 */
public class ContainerPersistenceStoreFactory
{
  public static PersistenceStore createPersistenceStore(EJBContainerFactory factory, ClassLoader loader,
      EJBContainerMetaData containerMetaData, EJBMetaData meta)
  {
    // Entities get a JDBC store, and beans that are neither entity nor session get no store.
    if (meta.isEntity())
      return new JDBCPersistenceStore(((EntityMetaData) meta).getStoreMetaData());
    if (!meta.isSession())
      return null;
    // Characters other than letters, digits, "_", "." and "-" become "_", so "a/b" becomes "a_b".
    // The hex identity hash keeps apart beans whose names map alike, e.g. "a_b-1f2e3d".
    File dir = new File(containerMetaData.getFileStoreDirectory(), "sessions" + File.separator
        + meta.getEJBName().replaceAll("[^A-Za-z0-9_.-]", "_") + "-" + Integer.toHexString(System.identityHashCode(meta)));
    return new FilePersistenceStore(dir, containerMetaData.getFileCacheSize());
  }
}
