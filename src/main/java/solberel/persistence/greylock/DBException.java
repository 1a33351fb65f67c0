package solberel.persistence.greylock;

/**
 * Base of the persistence layer's checked errors; a database failure travels as its cause.
 */
public class DBException extends Exception{

	public DBException(){
	}

	public DBException(String message){
		super(message);
	}

	/**
	 * Keeps the failure as the cause, so its stack trace travels with it.
	 */
	public DBException(Throwable cause){
		super(cause);
	}
}
