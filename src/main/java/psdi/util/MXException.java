/*
 * MXException carries an error group, key and optional parameters, and builds the exception
 * message from them. MXApplicationException passes its arguments straight to these constructors.
 */
package psdi.util;

import java.util.Arrays;

/**
 * This class holds the basic information about a Maximo message:
 * its group, key and parameters.
 */
public class MXException extends Exception {

	private final String errorGroup;
	private final String errorKey;
	private final Object[] params;

	public MXException(String errorGroup, String errorKey) {
		this(errorGroup, errorKey, null);
	}

	public MXException(String errorGroup, String errorKey, Object[] params) {
		// Example: group "g", key "k" and params {1, 2} give "g#k [1, 2]"; null or empty params
		// add nothing after the key.
		super(errorGroup + "#" + errorKey + ( params == null || params.length == 0 ? "" : " " + Arrays.toString(params)));
		this.errorGroup = errorGroup;
		this.errorKey = errorKey;
		this.params = params;
	}

	public String getErrorGroup() {
		return errorGroup;
	}
	public String getErrorKey() {
		return errorKey;
	}
	public Object[] getParameters() {
		return params;
	}
	
}
