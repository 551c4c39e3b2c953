/*
 * Writes servlet response bytes to the native request handle. Every write first calls
 * sendHttpHeaders on the connection so the headers go out before the body. A FAIL from any native
 * call becomes an IOException.
 */
package com.valvivan.javaeng;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

class SambarOutputStream extends ServletOutputStream
{
	private boolean noHeaders = true;
	private SambarConnection sconn;

	public SambarOutputStream(SambarConnection sconn) 
	{
		super();
		this.sconn=sconn;
	}
	
	public void write(int b) throws IOException 
	{
		sconn.sendHttpHeaders();
		if (SambarAPI.putb(sconn.getRequestHandle(), b)==SambarAPI.FAIL)
			throw new IOException("Failure to write on socket.");
			
		return;
	}

	public void write(byte[] b, int off, int len) throws IOException 
	{
		sconn.sendHttpHeaders();

		long reqHandle=sconn.getRequestHandle();
		// Up to 1024 bytes pass straight through; larger writes are copied into a 1024-byte buffer
		// and sent in pieces, so 2500 bytes go out as 1024, 1024 and 452.
		if (len<=1024) {
			if (SambarAPI.puta(reqHandle, b, off, len)==SambarAPI.FAIL)
				throw new IOException("Failure to write on socket.");
		} else {
			int i=0, chunkLen=0;
			byte [] dup = new byte[1024];
			while (i < len) {
				chunkLen = Math.min(1024,len-i);
				System.arraycopy(b,off+i,dup,0,chunkLen);
				if (SambarAPI.puta(reqHandle,dup,0,chunkLen)==SambarAPI.FAIL) 
					throw new IOException("Failure to write on socket.");
				i += chunkLen;
			}
		}
	}

	public void flush() throws IOException
	{
		if (SambarAPI.flush(sconn.getRequestHandle())==SambarAPI.FAIL) 
			throw new IOException("Failure to write on socket.");
	}

	/**
	 * Only calls sendHttpHeaders; it neither flushes nor releases the handle.
	 */
	public void close() throws IOException
	{
		sconn.sendHttpHeaders();
	}	
}
