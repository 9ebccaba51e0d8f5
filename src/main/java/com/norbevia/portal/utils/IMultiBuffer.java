/*
 * Declares operations to create, select, count and discard buffers by integer index, leaving the
 * meaning of the returned ints to implementers.
 */
package com.norbevia.portal.utils;

public interface IMultiBuffer {

	public int getActiveBuffer();

	public int setActiveBuffer(int index);

	public int createBuffer(int initSize);

	public void discardBuffer(int index);

	public void discardBuffers(int from, int until);

	public int countBuffers();
}
