package com.valvivan.javaeng;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 *	A classloader implementation which can dynamically generate classes from a list
 *	of directories and zipfiles.
 */
public class SambarClassLoader extends ClassLoader {

  private SambarContext scontext;
  private Vector classRepository;
  private Hashtable classCache;

  /**
   *  Constructs a classloader out of the specified classpath vector.
   *  @param  repository The repository elements
   *  @param  validate True to validate the paths, false otherwise
   *  @exception IllegalArgumentException "Thrown if repository generation fails due
   *                                       to erroneous values in the repository
   *                                       vector"
   */
  public SambarClassLoader(SambarContext sambarcontext, Vector repository, boolean validate) throws IllegalArgumentException {
    // The parent loader is whichever loader loaded this class itself.
    super(SambarClassLoader.class.getClassLoader());
    //Set the context class loader to this one
    Thread.currentThread().setContextClassLoader(this);
    
    //Constuct the class cache
    classCache = new Hashtable();
    scontext = sambarcontext;
    classRepository = repository;
    
    // Without validation the repository is stored unchecked. reinstantiate relies on this, so a
    // rebuilt loader never fails on paths that have since disappeared.
    if(!validate)
      return;
    
    //Run through the repository
    Enumeration e = repository.elements();
    while(e.hasMoreElements()){
      
      //Obtain the path element
      String pathElement = (String)e.nextElement();
      File pathElementFile;
      try{
        pathElementFile = new File(pathElement);
        if(pathElementFile==null){
          scontext.log(SambarAPI.LOG_WARN,"SambarClassLoader - Element " + pathElement + " is not a valid \"File\" instance");
          throw new IllegalArgumentException("Element " + pathElement + " is not a valid \"File\" instance");
        }
      }
      catch(Exception ex){
        scontext.log(SambarAPI.LOG_WARN,"SambarClassLoader - Element " + pathElement + " is not a valid \"File\" instance");
        throw new IllegalArgumentException("Element " + pathElement + " is not a valid \"File\" instance");
      }
      if(!pathElementFile.exists()){
        scontext.log(SambarAPI.LOG_ERROR,"SambarClassLoader - Classpath element " + pathElementFile.getAbsolutePath() + " doesn't exist!");
        throw new IllegalArgumentException("Classpath element " + pathElementFile.getAbsolutePath() + " doesn't exist!");
      }
      if(!pathElementFile.canRead()){
        scontext.log(SambarAPI.LOG_ERROR,"SambarClassLoader - Don't have read access for file " + pathElementFile.getAbsolutePath());
        throw new IllegalArgumentException("Don't have read access for file " + pathElementFile.getAbsolutePath());
      }
      /**
       *	If this File object represents the root directory of a classpath element, or
       *	a zip/jar archive, that should be fine...otherwise, it's not a valid classpath
       *	element.
       */
      if(!pathElementFile.isDirectory() && !isZipOrJarArchive(pathElementFile)){
        scontext.log(SambarAPI.LOG_ERROR,"SambarClassLoader - " + pathElementFile.getAbsolutePath() + " is not a directory or zip/jar file.");
        throw new IllegalArgumentException(pathElementFile.getAbsolutePath() + " is not a directory or zip/jar file.");
      }
    }
  }

  /**
   *  Reinstantiates this classloader, using precisely the same parameters
   *	as those used to construct this object. This is useful for reinstantiating
   *	classes which have been modified.
   *  @return A clone of this object
   *  @exception IllegalArgumentException "Thrown if repository generation fails due
   *                                       to erroneous values in the repository
   *                                       vector"
   */
  public SambarClassLoader reinstantiate() throws IllegalArgumentException {
    // The same repository Vector is handed over, so both loaders see later changes to it. The
    // constructor also makes the new loader the current thread's context loader.
    return new SambarClassLoader(scontext,classRepository,false);
  }
  
  /**
   *  Checks if the specified pathelement is a zipfile or jarfile
   */
  private boolean isZipOrJarArchive(File pathElement){
    // Any file that ZipFile can open counts as an archive, whatever its extension. Any
    // ZipException or IOException while opening means it is not one.
    boolean isZip = true;
    ZipFile zipFile = null;
    try{
      zipFile = new ZipFile(pathElement);
    }
    catch(ZipException ze){
      isZip = false;
    }
    catch(IOException ioe){
      isZip = false;
    }
    finally{
      if(zipFile != null){
        try{
          zipFile.close();
        }
        catch(IOException ex){
        }
      }
    }
    return isZip;
  }

  /**
   *  Determines if the specified class has changed since it
   *  was read by this classloader.
   *  @param  className The name of the class to test for reloadability
   */
  public synchronized boolean shouldReload(String className) {
    
    //Obtain the class entry from the cache
    ClassEntry ce;
    synchronized(classCache){
      ce = (ClassEntry)classCache.get(className);
    }
    // A class this loader never loaded is reported as not needing a reload.
    if(ce == null){
      return false;
    }
    // System classes are stored with a null origin, so they never ask for a reload.
    if(ce.origin == null){
      return false;
    }
    else{
      // Any difference counts, earlier as well as later, not only a newer file.
      return ce.origin.lastModified() != ce.lastModified;
    }
  }

  /**
   *  Resolves the specified name to a Class.
   */
  protected synchronized Class loadClass(String name,boolean resolve) throws ClassNotFoundException {
    
    //If this class is in the class cache, return it
    Class loadedClass = null;
    ClassEntry ce;
    synchronized(classCache){
      ce = (ClassEntry)classCache.get(name);
    }
    // A cache hit never looks at the file again. Picking up a changed class takes a new loader,
    // for example from reinstantiate.
    if(ce != null){
      loadedClass = ce.loadedClass;
      //Resolve the class
      if(resolve)
        resolveClass(loadedClass);
      return loadedClass;
    }
    //If that isn't the case, see if this classname is known to the systemloader
    ce = new ClassEntry();
    try{
      // The system loader is asked first, so a repository class can never shadow a class it can
      // see.
      loadedClass = findSystemClass(name);
      if(loadedClass != null){
        ce.loadedClass = loadedClass;
        ce.origin = null;
        // Long.MAX_VALUE and a null origin mark a system entry. shouldReload only checks the null
        // origin.
        ce.lastModified = Long.MAX_VALUE;
        synchronized(classCache){
          classCache.put(name,ce);
        }
        //Resolve the class
        if(resolve)
          resolveClass(loadedClass);
        return loadedClass;
      }
    }
    catch(Exception e){
      //Wasn't known as system class
    }
    
    //Run through the repository, and try to resolve the class using each element
    byte[] classBytes;
    Enumeration e = classRepository.elements();
    while(e.hasMoreElements()){
      // Cleared for each element so bytes from an earlier element are never defined under this
      // name.
      classBytes = null;
      try{
        String pathElement = (String)e.nextElement();
        File pathElementFile = new File(pathElement);
        if(pathElementFile != null){
          if(pathElementFile.isDirectory())
            classBytes = loadClassFromDirectory(pathElementFile,name,ce);
          else
            classBytes = loadClassFromZipfile(pathElementFile,name,ce);
        }
      }
      catch(IOException ioe){
        // An unreadable or broken element is skipped and the search goes on with the next one.
        classBytes = null;
      }
      catch(ClassCastException cce){
        classBytes = null;
      }
      if(classBytes != null){
        //Read in a class.
        loadedClass = defineClass(name,classBytes,0,classBytes.length);
        ce.loadedClass = loadedClass;
        // This replaces the time set by the helper with the origin file's own time. For an archive
        // it is the archive's time, not the entry's, which is the same value shouldReload later
        // compares.
        ce.lastModified = ce.origin.lastModified();
        synchronized(classCache){
          classCache.put(name,ce);
        }
        //Resolve the class
        if(resolve)
          resolveClass(loadedClass);
        return loadedClass;
      }
    }
    //Couldn't find class in any classrepository element
    throw new ClassNotFoundException(name);
  }

  private byte[] loadClassFromDirectory(File pathElement, String name, ClassEntry ce) throws IOException {
    
    //Generate the filename
    String filename = name.replace('.',File.separatorChar) + ".class";
    
    //Check if file exists
    File classfile = new File(pathElement,filename);
    if(classfile == null)
      return null;
    if(classfile.exists()){
      ce.origin = classfile; 
      ce.lastModified = classfile.lastModified();

      //Read in the raw class bytes
      InputStream in = new FileInputStream(classfile);
      try{
        // The buffer is sized from the file length, cast to int.
        return loadBytesFromStream(in,(int)classfile.length());
      }
      finally{
        in.close();
      }
    }
    else{
      return null;
    }
  }

  private byte[] loadClassFromZipfile(File pathElement, String name, ClassEntry ce) throws IOException {
    
    //Generate the filename; archive entries always use '/'
    String filename = name.replace('.','/') + ".class";
    
    //Get access to the archive
    ZipFile zf = new ZipFile(pathElement);

    //Attempt to get a class entry
    try{
      ZipEntry ze = zf.getEntry(filename);

      //If the zipentry is null, we can't load it from this archive
      if(ze == null)
        return null;

      //If we've gotten this far, update the class entry
      ce.origin = pathElement;
      ce.lastModified = ze.getTime();

      //Load just the bytes from this archive
      return loadBytesFromStream(zf.getInputStream(ze),(int)ze.getSize());
    }
    //No matter what, close the archive
    finally{
      zf.close();
    }
  }

  /**
   * Reads until max bytes have arrived or the stream ends. If it ends early the rest of the buffer
   * stays zero. A max of 0 returns an empty array without reading.
   */
  private byte[] loadBytesFromStream(InputStream in, int max) throws IOException {

    //Allocate a buffer for the raw classfile
    byte[] classbytes = new byte[max];
    int offset = 0;
    int read = 0;
    int remaining = max;
    
    //Read in the classfile, hopefully all at once
    while(remaining > 0){
      // A single read may return fewer bytes than asked, hence the loop.
      read = in.read(classbytes,offset,remaining);
      if(read == -1)
        break;
      offset += read;
      remaining -= read;
    }

    //Return the bytes
    return classbytes;
  }
  public InputStream getResourceAsStream(String name) {
    
    //Attempt to get the resource as a system resource
    InputStream is = getSystemResourceAsStream(name);
    // System resources take precedence over repository elements.
    if(is == null){
      //Run through the repository, and try to resolve the resource using each element
      Enumeration e = classRepository.elements();
      while(e.hasMoreElements()){
        is = null;
        String pathElement = (String)e.nextElement();
        try{
          File pathElementFile = new File(pathElement);
          if(pathElementFile == null){
            scontext.log(SambarAPI.LOG_INFO,"SambarClassLoader - Resource " + pathElement + " is not a valid \"File\" instance");
          }
          else if(pathElementFile.isDirectory()){
            is = loadResourceFromDirectory(pathElementFile,name);
          }
          else{
            is = loadResourceFromZipfile(pathElementFile,name);
          }
        }
        catch(Exception ex){
          // Any failure on one element is logged and the search moves on to the next.
          scontext.log(SambarAPI.LOG_INFO,"SambarClassLoader - Resource " + pathElement + " is not a valid \"File\" instance");
        }
        if(is != null)
          break;
      }
    }
    return is;
  }
  private InputStream loadResourceFromDirectory(File directory, String name){
    
    //Generate the filename
    String filename = name.replace('/',File.separatorChar);
    
    //Get access to the resource
    File f = new File(directory,filename);
    if(f.exists()){
      try{
        return new FileInputStream(f);
      }
      catch(FileNotFoundException fnfe){
        return null;
      }
    }
    return null;
  }
  private InputStream loadResourceFromZipfile(File zipfile, String name){
    
    try{
      //Open the archive
      ZipFile zf = new ZipFile(zipfile);

      //Get access to the resource
      try{
        ZipEntry ze = zf.getEntry(name);
        if(ze == null)
          return null;
        // The entry is read whole, so the archive can be closed at once.
        return new ByteArrayInputStream(loadBytesFromStream(zf.getInputStream(ze),(int)ze.getSize()));
      }
      finally{
        zf.close();
      }
    }
    catch(IOException io){
      return null;
    }
  }
  public URL getResource(String name) {
    
    //Attempt to get the resource as a system resource
    URL url = getSystemResource(name);
    if(url != null)
      return url;
    Enumeration e = classRepository.elements();
    while(e.hasMoreElements()){
      //Get the repository element
      File pathDir = new File((String)e.nextElement());
      // Only directory elements are searched here. Archives in the repository are never consulted
      // for URLs.
      if(pathDir.isDirectory()){
        //Generate the filename
        String filename = name.replace('/',File.separatorChar);
        //Get access to the resource
        File f = new File(pathDir,filename);
        if(f.exists()){
          try{
            url = new URL("file://"+f.getAbsolutePath());
            return url;
          }
          catch(MalformedURLException me){
            me.printStackTrace();
            return null;
          }
        }
      }
    }
    return null;
  }
  /**
   *  Used for storing a <code>Class</code> object, its origin,
   *  and its origin's lastModified value.
   */
  private static class ClassEntry {
    File origin;
    Class loadedClass;
    long lastModified;
  }
}
