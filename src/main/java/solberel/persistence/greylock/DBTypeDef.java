package solberel.persistence.greylock;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The definition of a user type: its name, id, parent type and its own properties by name (the
 * parent's properties stay with the parent).
 */
public class DBTypeDef{

	private String _name;
	private long _typeID;
	private String _parentName;
	/**
	 * LinkedHashMap keeps properties in the order they were first set; setting an existing name
	 * again replaces its definition in its old place.
	 */
	private Map _properties = new LinkedHashMap();

	public DBTypeDef(String name){
		_name = name;
	}

	public String getName(){
		return _name;
	}

	public Name getNameObject(){
		return new Name(this);
	}

	public long getTypeID(){
		return _typeID;
	}

	public void setTypeID(long typeID){
		_typeID = typeID;
	}

	public String getParentName(){
		return _parentName;
	}

	public void setParentName(String parentName){
		_parentName = parentName;
	}

	public DBPropertyDef getProperty(String name){
		return (DBPropertyDef)_properties.get(name);
	}

	/**
	 * The map itself, so changes to it change this definition.
	 */
	public Map getProperties(){
		return _properties;
	}

	public void setProperty(String name, DBPropertyDef property){
		_properties.put(name, property);
	}

	/**
	 * Every type's table keys its rows by the internal id that the instance store writes.
	 */
	public boolean requiresInternalID(){
		// Constant true for every type.
		return true;
	}
}
