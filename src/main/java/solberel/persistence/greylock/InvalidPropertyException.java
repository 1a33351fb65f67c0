package solberel.persistence.greylock;

/**
 * A property of an instance that cannot be stored as given: holds the property's name and the
 * reason next to the instance id and type name.
 */
public class InvalidPropertyException extends ObjectPersistenceException{

	private String _propName;
	private String _reason;

	/**
	 * Leaves the property name and the reason null.
	 */
	public InvalidPropertyException(){
	}

	public InvalidPropertyException(String id, String typeName, String propName, String reason){
		super(id, typeName);
		_propName = propName;
		_reason = reason;
	}

	/**
	 * The cause goes on to ObjectPersistenceException with the id and type name.
	 */
	public InvalidPropertyException(String id, String typeName, String propName, String reason, Throwable cause){
		super(id, typeName, cause);
		_propName = propName;
		_reason = reason;
	}

	public String getPropertyName(){
		return _propName;
	}

	public String getReason(){
		return _reason;
	}
}
