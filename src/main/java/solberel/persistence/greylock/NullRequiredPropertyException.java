/*
 * Signals a required property that is null. Each constructor passes its arguments unchanged to
 * InvalidPropertyException and adds no state of its own.
 */
package solberel.persistence.greylock;

public class NullRequiredPropertyException extends InvalidPropertyException{

	public NullRequiredPropertyException(){
	}

	public NullRequiredPropertyException(String id, String typeName, String propName, String reason){
		super(id, typeName, propName, reason);
	}
	
	public NullRequiredPropertyException(String id, String typeName, String propName, String reason, Throwable cause){
		super(id, typeName, propName, reason, cause);
	}

}
