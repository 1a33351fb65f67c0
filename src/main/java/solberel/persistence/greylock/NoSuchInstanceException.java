package solberel.persistence.greylock;

/**
* Thrown when no instance with the given id exists.
*/

public class NoSuchInstanceException extends DBException{

	/**
	 * The id is kept both in the message and for getId.
	 */
	public NoSuchInstanceException(String id){
		super( "No such instance: " + id);
		_id = id;
	}

	public String getId(){
		return _id;
	}

	String _id;
}
