/*
 * Callback interface that receives one successful result of the given type.
 */
package com.gartavex.gartavex.utils;

public interface Finish<Type>
{
	public void success(Type object);
}
