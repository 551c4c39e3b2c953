/*
 * Represents an uploaded file as the File at dir, separator, filename, while also keeping the bare
 * filename and the content type given at construction.
 */
package com.valvivan.multipart;

import java.io.File;

/**
 * A class to represent an uploaded file.
 * Extends java.io.File for convenience
 */
public class MultipartFile extends File {
    
    private String dir;
    private String filename;
    private String type;
    
    MultipartFile(String dir, String filename, String type) {
        // With dir "/tmp", filename "a.txt" and '/' as separator, the path is "/tmp/a.txt".
        super(dir + File.separator + filename);
        this.dir = dir;
        this.filename = filename;
        this.type = type;
    }
    
    public String getContentType() {
        return type;     
    }  
    
    public String getFilename() {
        return filename;  
    }
}
