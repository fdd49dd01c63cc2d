/*
 * Checked exception carrying a message plus a Boolean flag, false unless the two-argument
 * constructor sets it.
 */
package com.obrono.plugins.lockpoint;

public class LE extends Exception{
	private Boolean isCode;
	
	public LE(String in_message, Boolean in_isCode) {
		super(in_message);
		isCode = in_isCode;
	}
	public LE(String in_message) {
		super(in_message);
		isCode = false;
	}
	

}
