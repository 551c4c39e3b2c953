package com.valvivan.multipart;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletInputStream;

/**
 * A class to simplify the reading of parts from a
 * multipart MIME encoded stream.  This stream is effectively
 * a state machine, and should not be shared.
 */

class MultipartStream {

  ServletInputStream bufInput;
  byte[] bufBytes;
  int bufPos;
  int bufLen;
  int bufLeft;   // bytes left to read, not bytes left in buffer
  
  /**
   * Constructs a MultipartStream to read the given
   * ServletInputStream up until the number of bytes specified
   * by the contentLength param.
   */
  public MultipartStream(ServletInputStream input, int contentLength) {
    bufInput = input;
    bufPos = 0;
    bufLen = 0;
    bufLeft = contentLength;
    bufBytes = new byte[4 * 1024];
  }

  /**
   * Read the next line of input.  Will reuse bytes from a previous
   * readLine call.
   *
   * @param  eatCRLF  Should the line and its terminal CR and LF be consumed?
   * @return A String containing the next line of input.
   */
  public String readLine(boolean eatCRLF) throws IOException {
    String line = null;
    // Are there enough chars in buffer to check CRLF?
    if (bufLen - bufPos < 256) {
      // Need more chars, shift existing and read new
      System.arraycopy(bufBytes, bufPos, bufBytes, 0, bufLen-bufPos);
      bufLen -= bufPos;
      bufPos = 0;
      fillBuffer();
    }
    if (bufPos == bufLen) return null;  // no more
    
    int crlf = 0;
    for (crlf = bufPos; crlf < bufPos + 255 && crlf < bufLen; crlf++) {
      if (bufBytes[crlf] == '\r' && bufBytes[crlf + 1] == '\n') {
        line = new String(bufBytes, bufPos, crlf-bufPos);
        if (eatCRLF) {
          bufPos = crlf + 2;  // eat '\r' '\n'
        }
        return line;
      }
    }
    // No CRLF within the first 255 bytes, return what we have
    line = new String(bufBytes, bufPos, crlf-bufPos);
    if (eatCRLF) {
      // Skip the rest of the line, up to and including its CRLF
      boolean foundCR = false;
      bufPos = crlf;
      while (true) {
        if (bufPos >= bufLen) {
          bufPos = 0;
          bufLen = 0;
          if (!fillBuffer()) {
            return line;
          }
        }
        if (bufBytes[bufPos] == '\r') {
          foundCR = true;
        }
        else if (bufBytes[bufPos] == '\n' && foundCR) {
          bufPos++;
          return line;
        }
        else {
          foundCR = false;
        }
        bufPos++;
      }
    }
    return line;
  }

  /**
   * Read from the stream into the output stream until the
   * boundary is reached.
   * <p>
   * A line counts as the boundary if it is exactly the boundary
   * or the boundary followed by {@code --}.
   * The boundary line itself is not consumed.
   *
   * @param out The OutputStream to send data to
   * @param boundary The expected boundary to read to
   * @return The number of bytes written, or -1 if the stream ended first
   */
  public int readUntilBoundary(OutputStream out, String boundary) throws IOException {
    boolean firstline = true;
    int read = 0;
    int boundarylen = boundary.length();
    String line = null;
    
    while ((line = readLine(false)) != null) {
      // Stop at the boundary, allowing for it to have a trailing --.
      if (line.startsWith(boundary)) {
        int nline = line.length();
        if (nline == boundarylen ||
            (nline == boundarylen + 2 && line.charAt(boundarylen) == '-' && line.charAt(boundarylen + 1) == '-')) {
          break;
        }
      }
      
      // Otherwise, write it out (every line until we get to the ending boundary)
      if (firstline) {
        firstline = false; // no CRLF before the first line
      }
      else {
        // Print the CRLF    
        out.write('\r');
        out.write('\n');
        read = read + 2;  // and count those two chars
      }
      
      // Print the line
      read = read + readLineFully(out);
    }
    
    // If we didn't find a boundary, return -1 because we
    // have found a stream boundary rather than a data boundary.
    if (line == null) {
      return -1;
    }
        
    return read;
  }
  
  private int readLineFully(OutputStream out) throws IOException {
    boolean foundCR = false;
    
    int startpos = bufPos;
    int read = 0;
    while (true) {
      // Check if we need more bytes
      if (bufPos >= bufLen) {
        // Need more chars, write out existing and read new. A CR at the end is kept back, as
        // the first byte of the buffer, until the next byte shows whether it starts the CRLF.
        if (foundCR)
          bufPos--;
        if (startpos < bufPos) {
          out.write(bufBytes, startpos, bufPos - startpos);
          read = read + bufPos - startpos;
        }
        startpos = 0;
        bufPos = 0;
        bufLen = 0;
        if (foundCR) {
          bufBytes[0] = '\r';
          bufPos = bufLen = 1;
        }
        
        if (!fillBuffer()) {
          // end of stream encountered; a CR kept back is data after all
          out.write(bufBytes, 0, bufLen);
          read = read + bufLen;
          break;
        }
      }
      
      if (bufBytes[bufPos] == '\r') {
        foundCR = true;
      }
      else if (bufBytes[bufPos] == '\n' && foundCR) {
        // Found the CRLF, don't print these chars (though exclude prev CR)
        if (startpos < bufPos-1) {
          out.write(bufBytes, startpos, (bufPos-1) - startpos);
          read = read + (bufPos-1) - startpos;
        }
        bufPos++;  // but move past the CRLF
        break;
      }
      else {
        foundCR = false;
      }
      
      bufPos++;
    }
    return read;
  }  
  
  /**
   * Reads bytes into the internal buffer, returns true if any bytes were read
   */
  private boolean fillBuffer() throws IOException {
    boolean readSomeBytes = false;
    while (bufLeft > 0 && bufLen < bufBytes.length) {  // more bytes to read, more space in buf
      int bufmax = Math.min(bufBytes.length - bufLen, bufLeft);
      // Math.min() ensures that read() is not called more often than content length
      int read = bufInput.read(bufBytes, bufLen, bufmax);
      if (read >= 0) {
        bufLen = bufLen + read;
        bufLeft = bufLeft - read;
        readSomeBytes = true;
      }
      else {
        // end of input before the announced content length
        break;
      }
    }
    return readSomeBytes;
  }

}
