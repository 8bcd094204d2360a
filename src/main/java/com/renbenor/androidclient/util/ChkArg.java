package com.renbenor.androidclient.util;

public class ChkArg {

	/**
	 * @param tag The object being checked.
	 * @param name The name of the checked parameter, used in the error message.
	 * @throws RenbenorException If the object is null.
	 */
	public static void IsNotNull(Object tag, String name) throws RenbenorException {
		if (tag == null) {
			RenbenorException.throwException(701, "Function parameter \"%s \"is null", name);
		}	
	}

	public static Boolean IsNullOrEmpty(String tag)
	{
		// Both null and "" count as empty; a string of only spaces does not.
		if (tag == null || tag.isEmpty()) return true;
		
		return false;
	}
}
