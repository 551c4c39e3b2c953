package com.valvivan.multipart;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * A utility class to handle multipart/form-data requests,
 * the kind of requests that support file uploads.  This
 * class emulates the interface of HttpServletRequest.
 * Parts that are files are also made available as File objects.
 */
public class MultipartRequest {
        
        private static final int MAX_UPLOAD_SIZE = 1024 * 1024; // 1Mb
        
        private File dir;
        private Hashtable parameters; // name - Vector of values
        private Hashtable files; // name - MultipartFile
        
        public MultipartRequest(HttpServletRequest request, String dir) throws IOException {
                this(request, dir, MAX_UPLOAD_SIZE);
        }
                
        public MultipartRequest(HttpServletRequest request, String dirPath, int maxUploadSize) throws IOException {
                parameters = new Hashtable();
                files = new Hashtable();
                if (dirPath == null) {
                        throw new IllegalArgumentException("dirpath cannot be null");
                }
                
                dir = new File(dirPath);
                if (!dir.isDirectory()) {
                        throw new IllegalArgumentException("Not a directory: " + dirPath);
                }
                if (!dir.canWrite()) {
                        throw new IllegalArgumentException("Not writable: " + dirPath);
                }
                
                // Check content length
                int clength = request.getContentLength();
                if (clength > maxUploadSize) {
                        throw new IOException("Content length of " + clength + " exceeds " +
                                              maxUploadSize + " bytes");
                }
                
                // Check content type
                String ctype = request.getContentType();
                if (ctype == null || !ctype.toLowerCase().startsWith("multipart/form-data")) {
                        throw new IOException("Content type is not multipart/form-data");
                }
                
                // Extract boundary string
                int index = ctype.lastIndexOf("boundary=");
                if (index == -1) {
                        throw new IOException("Separation boundary was not specified");
                }
                String boundary = ctype.substring(index + 9); // 9 for "boundary="
                boundary = "--" + boundary;

                MultipartStream in = new MultipartStream(request.getInputStream(), clength);         
                String line = in.readLine(true);
                if (line == null) {
                        // Empty stream
                        throw new IOException("Corrupt form data: premature ending");
                }
                
                // The first line must be the boundary
                if (!line.startsWith(boundary)) {
                        throw new IOException("Corrupt form data: no leading boundary");
                }

                // Read boundary-delimited parts
                boolean done = false;
                while (!done) {
                        done = processForm(in, boundary);        
                }
                return;
        }    
        
        
        public Enumeration getParameterNames() {
                return parameters.keys();
        }
        
        
        public Enumeration getFileNames() {
                return files.keys();
        }    
        
        
        public String getParameter(String name) {
                try {
                        Vector v = (Vector) parameters.get(name);
                        if (v == null || v.size() == 0) {
                                return null;
                        }
                        return (String) v.elementAt(v.size()-1);
                }
                catch (Exception e) {
                        return null;
                }
        }
        
        
        public String[] getParameterValues(String name) {
                try {
                        Vector v = (Vector) parameters.get(name);
                        if (v == null || v.size() == 0) {
                                return null;
                        }
                        String[] values = new String[v.size()];
                        v.copyInto(values);
                        return values;
                }
                catch (Exception e) {
                        return null;
                }
        }
        
        
        public MultipartFile getFile(String name) {
                try {
                        return (MultipartFile) files.get(name);
                }
                catch (Exception e) {
                        return null;
                }
        }
        
        
        /**
         * Deletes all uploaded files.
         */
        public void deleteFiles() {
                Enumeration e = files.elements();
                while (e.hasMoreElements()) {
                        ((MultipartFile) e.nextElement()).delete();
                }
        }
        
        
        /**
         * Reads and processes the next form part.
         * Returns true if it was the last part of the form.
         */
        protected boolean processForm(MultipartStream in, String boundary) throws IOException {
                // Read the next line
                String line = in.readLine(true);
                if (line == null || line.length() == 0) {
                        // No parts left, we're done
                        return true;
                }
                boolean nullFile = false;
                
                // Parse the content-disposition line
                String lower = line.toLowerCase();
                
                // "content-disposition" need not be at the start of the line
                int shortstart = lower.indexOf("content-disposition: ");
                int start = lower.indexOf(";");
                if (shortstart == -1 || start == -1) {
                        throw new IOException("Content disposition corrupt: " + line);   
                }
                
                String dispo = lower.substring(shortstart+21, start);
                if (!dispo.equals("form-data")) {
                        throw new IOException("Invalid content disposition: " + dispo);
                }
                int beginName = lower.indexOf("name=\"", start);  // word "name" could be in name of file
                int endName = lower.indexOf("\"", beginName+7);
                                                               
                if (beginName == -1 || endName == -1) {
                        throw new IOException("Content disposition corrupt: " + line);   
                }
                String name = line.substring(beginName+6, endName);
                int beginFilename = lower.indexOf("filename=\"", endName+2); // filename="
                int endFilename = lower.indexOf("\"", beginFilename+10); // +10 for filename="
                
                String filename = null;
                if (beginFilename != -1 && endFilename != -1) {
                        filename = line.substring(beginFilename+10, endFilename);
                        // The filename may contain a full path.  Cut to just the filename.
                        int lastSlash =
                                Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
                        if (lastSlash > -1) {
                                filename = filename.substring(lastSlash + 1); // past last slash
                        }
                        if (filename.equals("")) {
                                // encountered 'blank'
                                nullFile = true;
                        }
                }
                
                // Get the next line
                line = in.readLine(true);
                if (line == null) {
                        return true;
                }
                
                // Parse out the content type if there is one
                String contentType = null;
                lower = line.toLowerCase();
                if (lower.startsWith("content-type")) {
                        int end = lower.indexOf(" ");
                        if (end == -1) {
                                throw new IOException("Content type corrupt: " + line);
                        }
                        contentType = line.substring(end+1);
                        
                        // Eat the next line which should be empty
                        line = in.readLine(true);
                        if (line == null || line.length() > 0) {
                                throw new IOException("No blank line after content type: " + line);
                        }
                }
                else if (line.length() != 0) {
                        // No content type, so should be empty
                        throw new IOException("No blank line after disposition: " + line);
                }
                else {
                        // Assume a default content type
                        contentType = "application/octet-stream";
                }
                
                // Now, finally, we read the content (end after reading the boundary)
                if (filename == null) {
                        // This is a parameter, add it to the vector of values
                        String value = readParameter(in, boundary);
                        
                        if (value.equals("")) {
                                value = null;   // Treat empty strings like nulls
                        }
                        
                        Vector existingValues = (Vector) parameters.get(name);
                        if (existingValues == null) {
                                existingValues = new Vector();
                                parameters.put(name, existingValues);
                        }
                        existingValues.addElement(value);
                }
                else {
                        // This is a file, go read it
                        readAndSaveFile(in, boundary, filename, contentType, nullFile);
                        if (!nullFile) {
                                files.put(name, new MultipartFile(dir.toString(), filename, contentType));
                        }
                }
                
                return false;
        }
        
        
        protected String readParameter(MultipartStream in, String boundary) throws IOException {
                StringBuffer sbuf = new StringBuffer();
                String line = null;
                
                while ((line = in.readLine(true)) != null && !line.startsWith(boundary)) {
                        sbuf.append(line + "\r\n");
                }
                
                if (sbuf.length() == 0) {
                        return null; // nothing found
                }
                
                // cut off last line's \r\n
                sbuf.setLength(sbuf.length() - 2);
                return sbuf.toString();
        }
        
        
        /**
         * Reads the next uploaded file and saves it in the upload directory.
         * The content of a file without a name is read and discarded.
         */
        protected void readAndSaveFile(MultipartStream in, String boundary, String filename, String contentType, boolean nullFile) throws IOException {
			OutputStream out = null;
			if (nullFile) { 
				out = new ByteArrayOutputStream();
			} else {
				File f = new File(dir + File.separator + filename);
				out = new BufferedOutputStream(new FileOutputStream(f), 8 * 1024);
			}
                // Read in the bytes and write them into the output stream
                try {
                        in.readUntilBoundary(out, boundary);
                        out.flush();
                } finally {
                        out.close();
                }
                // We've read until the next boundary, now consume the boundary line
                in.readLine(true);
        }
    
}
