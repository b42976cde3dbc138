/*
 * Something that can be torn down with a single destroy call.
 */
package com.torbefen.core.lifecycle;

public interface Destroyable
{
	void destroy();
}
