package psdi.util;

/**
 * This exception is intended as a catch-all exception for application-based errors.
 */
public class MXApplicationException extends MXException
{
	/**
	 * constructor.
	 * 
	 * @param errorGroup group of the error.
	 * @param errorKey key of the error message.
	 */
	public MXApplicationException(String errorGroup, String errorKey)
	{
		// With no params, the message is just group#key.
		super(errorGroup, errorKey);
	}

	/**
	 * constructor.
	 * 
	 * @param errorGroup group of the error.
	 * @param errorKey key of the error message.
	 * @param params message parameters.
	 */
	public MXApplicationException(String errorGroup, String errorKey, Object[] params)
	{
		// Null or empty params leave the message as group#key.
		super(errorGroup, errorKey, params);
	}
    
}
