package solberel.persistence.greylock;

public class NoSuchTypeException extends Exception{

	public NoSuchTypeException(String tname){
		super("No such type: " + tname);
		_typeName = tname;
	}

	/**
	 * The cause is passed on, so getCause() returns it.
	 */
	public NoSuchTypeException(String tname, Throwable cause){
		super("No such type: " + tname, cause);
		_typeName = tname;
	}

	public String getTypeName(){
		return _typeName;
	}

	String _typeName;
}
