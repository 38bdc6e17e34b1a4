package com.weltero.tpcontrol.activity;

/**
 * Some constat file.
 * 
 */
public interface ActivityConst {	
	
	/**
	 * project info name
	 */
	public final String PROJECT_INFO = "_project_info";
	
}
