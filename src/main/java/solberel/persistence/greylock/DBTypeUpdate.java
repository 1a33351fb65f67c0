package solberel.persistence.greylock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A change of a type from its old definition to its new one; the added and removed properties are
 * the names found in only one of the two.
 */
public class DBTypeUpdate{

	private DBTypeDef _oldDef;
	private DBTypeDef _newDef;

	public DBTypeUpdate(DBTypeDef oldDef, DBTypeDef newDef){
		_oldDef = oldDef;
		_newDef = newDef;
	}

	public DBTypeDef getDBTypeDef(){
		return _newDef;
	}

	public DBTypeDef getOldDBTypeDef(){
		return _oldDef;
	}

	public String getOldName(){
		return _oldDef.getName();
	}

	public Iterator getRemovedPropertyNames(){
		return namesOnlyIn(_oldDef, _newDef);
	}

	public Iterator getAddedPropertyNames(){
		return namesOnlyIn(_newDef, _oldDef);
	}

	/**
	 * Only names are compared, so a property kept under the same name but redefined is neither
	 * added nor removed. The order follows def's properties.
	 */
	private static Iterator namesOnlyIn(DBTypeDef def, DBTypeDef other){
		List names = new ArrayList(def.getProperties().keySet());
		names.removeAll(other.getProperties().keySet());
		return names.iterator();
	}
}
