/*
 * Holds what KarismaBridge.OpenResource returns: asset descriptor, byte span and status code.
 */
package com.quanonia.bc2;

import java.io.FileDescriptor;

class RawResource
{
	public FileDescriptor jfd;
	public long len;
	public long offset;
	public int status;
}
