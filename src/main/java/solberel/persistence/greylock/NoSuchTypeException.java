package solberel.persistence.greylock;

public class NoSuchTypeException extends Exception{

	public NoSuchTypeException(String tname){
		super("No such type: " + tname);
		_typeName = tname;
	}

	/**
	 * The cause is accepted but never passed on, so getCause() returns null.
	 */
	public NoSuchTypeException(String tname, Throwable cause){
		super("No such type: " + tname);
		_typeName = tname;
	}

	public String getTypeName(){
		return _typeName;
	}

	String _typeName;
}
