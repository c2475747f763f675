/*
 * Declares a package-private, single-method callback receiving an int result.
 */
package com.quanetro.stargate;

interface ConnectionCallback
{
	public void connectionSuccess( int result );
}
