/*
 * Serves a request body as a ServletInputStream from a single byte array, fetched from the native
 * request handle at construction. Reads and skips move one cursor, head, through that array, and
 * close does nothing.
 */
package com.valvivan.javaeng;

import java.io.IOException;

import javax.servlet.ServletInputStream;

class SambarInputStream extends ServletInputStream
{
	private int head;
	private SambarConnection sconn;
	private byte data[]=null;

	public SambarInputStream(SambarConnection sconn)
	{
		this.sconn=sconn;
		this.data=SambarAPI.getContent(sconn.getRequestHandle());
		// head stays -1 only when there is no body; every read then reports end of stream through
		// the null check.
		this.head=-1;
		if (this.data!=null)
		     this.head=0;
	}

	public int read() throws IOException {
		if ((this.data==null) || (this.head>= this.data.length))
	    		return -1;
		
		this.head++;
		// Masking returns 0 to 255, which keeps -1 free to mean end of stream.
		return this.data[this.head-1] & 0xFF;
    	}
	
    	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

    	public int read(byte[] b, int off, int len) throws IOException {
		if ((this.data==null) || (this.head>= this.data.length))
	    	return -1;

		// Clamps len to the bytes left: with 10 left and len 64, it copies 10 and returns 10.
		if ((this.data.length-this.head)<len)
	   	 len=this.data.length-this.head;
		for(int i=0;i<len;i++) 
			b[off+i]=this.data[head+i];
		head+=len;

		return len;
	}

    	public long skip(long n) throws IOException {
		if (this.data==null)
			return 0;
		if ((head+n)>data.length) {
	    		n=data.length-head;
	    		head=data.length;
		}
		else
	    		head+=n;
		return n;
   	}

	public void close() throws IOException {
		return;
	}

}
