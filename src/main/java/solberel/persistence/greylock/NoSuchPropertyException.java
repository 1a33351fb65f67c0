/*
 * Signals a property that does not exist. Each constructor passes its arguments unchanged to
 * InvalidPropertyException and adds no state of its own.
 */
package solberel.persistence.greylock;

public class NoSuchPropertyException extends InvalidPropertyException{

	public NoSuchPropertyException(){
	}

	public NoSuchPropertyException(String id, String typeName, String propName, String reason){
		super(id, typeName, propName, reason);
	}
	
	public NoSuchPropertyException(String id, String typeName, String propName, String reason, Throwable cause){
		super(id, typeName, propName, reason, cause);
	}
	

}
