/*
 * Declares a single Finalize method taking a file path; it may throw.
 */
package com.torridor.zorder;

public interface FinalizableInterface {
	public void Finalize(String strFilePathToAppendOutputDataTo) throws Exception;
}
