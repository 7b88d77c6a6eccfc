package mellevex.exception;

/** A failure of the program's own logic, such as a record or group that is not there. */
public class IMException extends Exception{
	public IMException(String msg){
		super(msg);
	}
}
