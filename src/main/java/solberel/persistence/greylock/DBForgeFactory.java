package solberel.persistence.greylock;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Makes and keeps one InstanceForge per type, reads type metadata and owns the id sequencer of
 * its data source.
 */
public class DBForgeFactory{

	private DataSource _ds;
	private Map _forges = new HashMap();
	private Sequencer _sequencer;

	public DBForgeFactory(DataSource ds){
		_ds = ds;
	}

	/**
	 * Read afresh on every call; an unknown type is a NoSuchTypeException.
	 */
	public CFODBMetaData getMetaData(String type, Connection con) throws Exception{
		// Called only to fail on an unknown type before any metadata is built; its result is
		// unused.
		TypeForge.getTypeID(type, con);
		return new MetaData(type, con);
	}

	public synchronized InstanceForge getInstanceForge(String type, Connection con) throws Exception{
		InstanceForge forge = (InstanceForge)_forges.get(type);
		if (forge == null){
			// Made under the lock, so each type gets one forge per factory, which keeps the
			// metadata read now until removeInstanceForge.
			forge = new InstanceForge(this, con, type, getMetaData(type, con));
			_forges.put(type, forge);
		}
		return forge;
	}

	/**
	 * Forgets the type's forge, so the next use reads the type again.
	 */
	public synchronized void removeInstanceForge(String type){
		_forges.remove(type);
	}

	public void removeObjectPersistence(String type){
		removeInstanceForge(type);
	}

	/**
	 * One sequencer gives the ids of types and instances alike.
	 */
	public synchronized Sequencer getSequencer() throws Exception{
		if (_sequencer == null){
			// Ids are reserved from the "jrun_ids" row in blocks of 10.
			_sequencer = SequencerFactory.getSequencer(DBStoreManager.getDBVendor(), "jrun_ids", _ds, 10, false);
		}
		return _sequencer;
	}
}
