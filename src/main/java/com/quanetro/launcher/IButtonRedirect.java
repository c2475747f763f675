/*
 * Single-method callback handed to child list items; doRedirect receives one boolean flag.
 */
package com.quanetro.launcher;

interface IButtonRedirect {
	
	void doRedirect(boolean isDevice);
	
}
