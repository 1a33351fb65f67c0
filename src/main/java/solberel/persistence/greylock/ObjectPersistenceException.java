/*
 * Abstract base for persistence errors that carries an instance id and a type name. Constructors
 * set the cause, the id and type name, or both. The no-argument and cause-only forms leave id and
 * type name null until the setters fill them.
 */
package solberel.persistence.greylock;

public abstract class ObjectPersistenceException extends DBException{

	public ObjectPersistenceException(){
	}
	public ObjectPersistenceException(Throwable cause){
		super(cause);
	}

	public ObjectPersistenceException(String id, String typeName){
		_id = id;
		_typeName = typeName;
	}
	
	public ObjectPersistenceException(String id, String typeName, Throwable cause){
		super(cause);
		_id = id;
		_typeName = typeName;
	}
	

	public String getId(){
		return _id;
	}

	public String getTypeName(){
		return _typeName;
	}

	public void setId(String id){
		_id = id;
	}
	
	public void setTypeName(String typeName){
		_typeName = typeName;
	}

	private String _id;
	private String _typeName;

}
