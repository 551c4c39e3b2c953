package com.valvivan.javaeng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

/**
 * Implements the interfaces of client request and response.
 * Used as the base for translating Servlet based requests/responses
 * to Sambar functions.
 *
 */

public class SambarConnection implements HttpServletRequest, HttpServletResponse {

    /**
     * Current request handle.
     */
    protected long                   sreq;
    protected SambarContext          scontext;
 
    /**
     * True if the session id was sent within a Cookie header
     */
    private boolean                  sessionFromCookie = false;
    /**
     * True if the session id was sent within a request parameter.
     */
    private boolean                  sessionFromUrl = false;

    /**
     * Current session id.
     */
    private String                   sessionid = null;

    /**
     * Cookies sent in request header.
     */
    private Cookie[]                 cookiesIn = null;

    /**
     * Buffer size
     */
    private int                      bufferSize = 0;

    private Locale                   locale = null;

    /**
     * Current response status to be sent.
     */
    private int                      status;

    /**
     * Current response content-length.
     */
    private int                      contentLength;

    /**
     * Current response status message.
     */
    private String                   statusString = null;

    /**
     * Set PathInfo, used by forwarding requests.
     */
    private String                   pathInfo = null;

    /**
     * Current content-type.
     */
    private String                   contentType = null;

    /**
     * Current response character encoding.
     */
    private String                   characterEncoding = null;

    /**
     * True if headers have been sent.
     */
    private boolean                  sentHeader;

    /**
     * If we are streaming an existing file, do not
     * allow outgoing headers to be set after
     * they have already been sent.
     */
    private boolean                  fileStream;

    /**
     * Parent connection if this is a sub request; most calls
     * are delegated to it.
     */
    private SambarConnection         parent = null;

    /**
     * Cached input stream.
     */
    private SambarInputStream        istream = null;

    /**
     * Cached output stream.
     */
    private SambarOutputStream       ostream = null;

    /**
     * The BufferedReader.
     */
    private BufferedReader           reader = null;

    /**
     * The PrintWriter for sending content.
     */
    private PrintWriter              swriter = null;

    /**
     * Outgoing response headers, stored as name-value pairs.
     */
    private Hashtable           headersOut = new Hashtable(15, 0.9f);

    /**
     * Cached cookies
     */
    private ArrayList                cookiesOut = new ArrayList(5);

    /**
     * Cached request parameters.
     */
    private Hashtable             params = null;
    /**
     * Sets and gets attributes for this request.
     */
    private Hashtable             attributes = null;
  
    /**
     * Saved locales list.
     */
    private HashMap                locales = null;

    private static final Collection   defaultLocale
                                   = Collections.singleton(Locale.getDefault());

    public static final long INVALID_HANDLE = -1;

    public SambarConnection( long sreq, SambarContext scontext ) {
       this.sreq = sreq;
       this.scontext = scontext;

       status = SC_OK;
       contentLength = 0;
       sentHeader = false;
       fileStream = false;

       // see if we have a parent request - sub request
       parent = (SambarConnection)SambarAPI.getParent( sreq );

       // the server may already have sent the headers
       if( SambarAPI.wasHeaderSent( sreq ) > 0 )
           sentHeader = true;

       // Dont allow headers if streaming a file, but allow
       // ability to write to outgoing stream.
       if( SambarAPI.isFileStream( sreq ) > 0 )
           fileStream = true;

       // see if we have a session ID
       sessionid = getUrlSessionId();
       if( sessionid != null ) {
           sessionFromUrl = true;
       } else {
           sessionid = getCookieSessionId();
           if( sessionid != null )
               sessionFromCookie = true;
       }
    }

    // release the writer and invalidate the request handle
    public void close() {
       if( swriter != null ) {
           swriter.close();
           swriter = null;
       }

       // no longer need request handle
       sreq = INVALID_HANDLE;
    }

    public long getRequestHandle() {
       if( sreq == INVALID_HANDLE )
           throw new IllegalStateException( "Client connection closed." );
       return sreq;
    }

    /**
     * Return the value of the specified request attribute, if any;
     * otherwise, return <code>null</code>.
     *
     * @param name Name of the request attribute to return
     */
    public Object getAttribute( String name ) {

       if( ( name == null ) || ( sreq == INVALID_HANDLE ) )
           return null;

       if( name.equalsIgnoreCase( "isSambarAdmin" ) ) {
           if( SambarAPI.isSambarAdmin( sreq ) > 0 )
               return new String( "true" );
       } else if( name.equalsIgnoreCase( "isSambarUser" ) ) {
           if( SambarAPI.isSambarUser( sreq ) > 0 )
               return new String( "true" );
       } else if( name.startsWith( "RCE" ) )
           // return RCE variables
           return SambarAPI.envtProp( sreq, name.substring( 3 ) );
       else if( parent != null )
           // return parent attributes
           return parent.getAttribute( name );
       else if( attributes != null ) {
           // return user supplied
           Object val = attributes.get( name );
           if( val != null )
               return val;
       }

       return null;
    }

    /**
     * Return the names of all request attributes for this request, or an
     * empty array if there are no attributes.
     */
    public Enumeration getAttributeNames() {

       if( parent != null ) 
           return parent.getAttributeNames();

       // get attributes from hash if it exists
       if( attributes != null )
           return attributes.keys();

       // none avaliable
       return scontext.emptyVector.elements();
    }

    /**
     * Return the level of this request.  Returns 0 if
     * accessed directly, or 1-n if this request is a sub
     * request of a top-level request.
     */
    public int getRequestLevel() {
  
       if( sreq == INVALID_HANDLE )
           return 0;

       return SambarAPI.getRequestLevel( sreq );
    }

    public boolean wasHeaderSent() {
       return( sentHeader );
    }

    /**
     * Return the content length for this Request, if known;
     * otherwise return 0.
     */
    public int getContentLength() {

       if( sreq == INVALID_HANDLE )
           return 0;

       return SambarAPI.getContentLength( sreq );
    }

    /**
     * Return the content type for this Request, if known;
     * otherwise return <code>null</code>.
     *
     */
    public String getContentType() {

       if( sreq == INVALID_HANDLE )
           return null;

       return SambarAPI.getContentType( sreq );
    }

    /**
     * Return a ServletInputStream for reading binary data from the
     * request body, if available.  If available, the servlet can
     * retrieve an input stream for the POST request.
     *
     */
    public ServletInputStream getInputStream() throws IOException {

       if( sreq == INVALID_HANDLE )
           throw new IOException( "Client connection closed." );

       if( istream == null )
           istream = new SambarInputStream( this );

       return istream;
    }

    protected void getParameters() {

       if( ( params != null ) || ( sreq == INVALID_HANDLE ) )
           return;

       String   pname, pvalue;
       Object   onames;

       // get parameters from Sang and store in memory.
       params = new Hashtable();

       int pcount = SambarAPI.getParameterCount( sreq );
       for( int i = 0; i < pcount; i++ ) {

           byte[] pval;
           pname = new String( SambarAPI.getParameterName( sreq, i + 1 ) );
           pval = SambarAPI.getParameterValue( sreq, i + 1 );
           if( pval == null )
              pvalue = new String( "" );
           else
              pvalue = new String( pval );

           onames = params.get( pname );
           if( onames == null )
               // if we have not received this name yet,
               // store the value as a string.
               params.put( pname , pvalue );
           else if( onames instanceof String ) {
               // if we get more than one value, create
               // a vector of strings.
               Vector vect = new Vector();
               vect.addElement( onames );
               vect.addElement( pvalue );
               params.put( pname , vect );
           } else
              ( (Vector)onames ).addElement( pvalue );
       }
    }

    /**
     * Return the value of a particular request parameter for the request.
     * If there is more than one value, only the first is returned.
     *
     * If there are no values of the requested parameter,
     * <code>null</code> is returned.
     *
     * @param name Name of the desired request parameter
     */
    public String getParameter( String name ) {

       if( sreq == INVALID_HANDLE )
           return null;

       byte[] val = SambarAPI.getParameter( sreq, name );
       if( val == null )
          return null;

       return new String( val );
    }

    /**
     * Add parameter to list of request parameters associated with
     * this connection.
     *
     * @param name Parameter name
     * @param value Parameter value
     */
    public void setParameter( String name, String value ) {

       if( sreq == INVALID_HANDLE )
           return;

       if( name == null )
           return;

       getParameters();

       // translate to Sang memory table
       SambarAPI.setParameter( sreq, name, value );

       // add to copy of param table
       if( value == null )
           params.remove( name );
       else
           params.put( name, value );
    }

    /**
     * Return the names of all request parameters for this connection.
     * If there are no parameters, an empty <code>Enumeration</code>
     * will be returned.
     */
    public Enumeration getParameterNames() {

       if( sreq == INVALID_HANDLE )
           return null;

       getParameters();
       return params.keys();
    }

    /**
     * Return the defined values of a particular request parameter for this request.
     * If there are no such values, a zero-length array is returned.<p>
     *
     * @param name Name of the desired request parameter
     */
    public String[] getParameterValues( String name ) {

       if( sreq == INVALID_HANDLE )
           return null;

       getParameters();
       Object onames = params.get( name );
       if( onames == null )
           return new String[0];
       else if( onames instanceof String ) {
           // single value
           String[] sarr = new String[1];
           sarr[0] = (String)onames;
           return sarr;
       } else {

           Vector vlist = (Vector)onames;
           String sarr[] = new String[vlist.size()];
           for( int i = 0; i < sarr.length; i++ )
               sarr[i] = (String)vlist.elementAt( i );
           return sarr;
       }
    }

    /**
     * Obtain the request parameters.
     *
     */
    public Map getParameterMap() {

       if( sreq == INVALID_HANDLE )
           return null;

       // each name maps to its values as a String[]
       getParameters();
       Map map = new HashMap();
       for( Enumeration names = params.keys(); names.hasMoreElements(); ) {
           String name = (String)names.nextElement();
           map.put( name, getParameterValues( name ) );
       }
       return map;
    }

    /**
     * Return the protocol and version used to make this Request.
     * <p>e.g., HTTP/1.1</p>
     *
     */
    public String getProtocol() {

       if( sreq == INVALID_HANDLE )
           return null;

       return SambarAPI.getProtocol( sreq );
    }

    /**
     * Return the scheme used to make this Request.
     * For example, <code>http</code> or <code>https</code>.
     *
     */
    public String getScheme() {

       if( sreq == INVALID_HANDLE )
           return null;

       return SambarAPI.getScheme( sreq );
    }

    /**
     * Return the CGI HOST variable.
     */ 
    public String getHostname() {

       if( sreq == INVALID_HANDLE )
           return null;

       return SambarAPI.getHostname( sreq );
    }

    /**
     * Return the host name of the server to which this request was sent.
     */
    public String getServerName() {

       if( sreq == INVALID_HANDLE )
           return null;

       return SambarAPI.getServerName( sreq );
    }

    /**
     * Return the port number of the server to which this request was sent.
     */
    public int getServerPort() {

       if( sreq == INVALID_HANDLE )
           return 0;

       return SambarAPI.getServerPort( sreq );
    }

    public void setCharacterEncoding( String characterEncoding )
                                     throws UnsupportedEncodingException {
       this.characterEncoding = characterEncoding;
    }

    /**
     * Return a BufferedReader for reading text from the
     * request body.  If available, the servlet can
     * retrieve a buffered reader for the POST request.
     *
     */
    public BufferedReader getReader() throws IOException {

       if( sreq == INVALID_HANDLE )
           throw new IOException( "Client connection closed." );

       if( reader == null ) {
           try {
               // the request's own charset, not the response's
               String charset = characterEncoding != null ? characterEncoding
                   : SambarUtils.parseCharacterEncoding( getContentType() );
               if( charset == null )
                   charset = SambarAPI.defaultEncoding( sreq );
               if( charset == null )
                   charset = "ISO-8859-1";
               reader = new BufferedReader( new InputStreamReader( getInputStream(), charset ) );
           } catch( UnsupportedEncodingException e ) {
               reader = new BufferedReader( new InputStreamReader( getInputStream() ) );
           }
       }
       return reader;
    }

    /**
     * Return the Internet Protocol (IP) address of the client
     * that sent this request.
     */
    public String getRemoteAddr() {

       if( sreq == INVALID_HANDLE )
           return null;

       return SambarAPI.getRemoteAddr( sreq );
    }

    /**
     * Return the fully qualified host name of the client
     * that sent this request.
     */
    public String getRemoteHost() {

       if( sreq == INVALID_HANDLE )
           return null;

       return SambarAPI.getRemoteHost( sreq );
    }

    /**
     * Add an attribute to the request.  Since we may have valid sub request,
     * allow for parent delegation or local storage if necessary.
     */
    public void setAttribute(String name, Object value) {

       if( parent != null )
           parent.setAttribute( name, value );
       else {
           if( attributes == null )
               attributes = new Hashtable();

           // store attribute
           attributes.put( name, value );
       }
    }

    /**
     * Remove an attribute from the request.  Since we may have valid sub request,
     * allow for parent delegation to remove the attribute if necessary.
     */
    public void removeAttribute( String name ) {

       if( parent != null )
           parent.removeAttribute( name );
       else {
           if( attributes == null )
                return;

           attributes.remove( name );
       }
    }

    /**
     * Returns the real path of a virtual path.
     *
     * @param path path
     */
    public String getRealPath( String path ) {
       if( sreq == INVALID_HANDLE )
           return null;

       return SambarAPI.getRealPath( sreq, path );
    }

    public String getContextPath() {
       if( sreq == INVALID_HANDLE )
          return null;

       return SambarAPI.getContextPath( sreq );
    }

    /**
     * Returns true if the remote user is in the specified
     * role.
     */
    public boolean isRemoteUserInRole( String role ) {

       if( sreq == INVALID_HANDLE )
           return false;

       return isUserInRole( role );
    }

    /**
     * Return all locales available to the JVM.
     */
    public Enumeration getLocales() {

       if( sreq == INVALID_HANDLE )
           return null;

       if( locales == null ) {
           // create hash of all locales for reference
           Locale[] languages = Locale.getAvailableLocales();
           locales = new HashMap( languages.length );
           for( int i = 0; i < languages.length; i++ )
                // store locale by the country and language code separated
                // by an underscore: ja_JP, en_US, etc.
                locales.put( languages[i].toString().toLowerCase(), languages[i] );
       }
       return Collections.enumeration( locales.values() );
    }

    /**
     * Return true if this request was made over a secure channel.
     */
    public boolean isSecure() {

       if( sreq == INVALID_HANDLE )
           return false;
 
       if( SambarAPI.isSecure( sreq ) > 0 )
           return true;

       return false;
    }

    /**
     * Return the authorization type used on this request (basic
     * or digest) if known, otherwise return <code>null</code>.
     */
    public String getAuthType() {
       if( sreq == INVALID_HANDLE )
           return null;

       return SambarAPI.getAuthType( sreq );
    }

    /**
     * Returns the authentication password
     */
    public String getAuthPass() {
       if( sreq == INVALID_HANDLE )
           return null;

       return SambarAPI.getAuthPass( sreq );
    }

    /**
     * Return the set of Cookies received with this Request.
     * The parsed array is cached for later calls.
     */     
    public Cookie[] getCookies() {

       if( sreq == INVALID_HANDLE )
           return null;

       if( cookiesIn == null )
           cookiesIn = SambarUtils.parseCookies( SambarAPI.getHeader( sreq, "HTTP_COOKIE" ) );
       return cookiesIn;
    }

    /**
     * Return the value of the specified date header, if any; otherwise
     * return -1.
     */
    public long getDateHeader( String name ) {

       if( sreq == INVALID_HANDLE )
           return 0;

       String date = SambarAPI.getHeader( sreq, name );
       if( date == null )
           return -1;

       // try to parse date from formatted date string
       SimpleDateFormat HTTP_RESPONSE_DATE_HEADER =
                        new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
       Date d;
       try {
           d = HTTP_RESPONSE_DATE_HEADER.parse( date );
           return d.getTime();
       } catch( ParseException e1 ) {
           // old RFC 850 date format
           HTTP_RESPONSE_DATE_HEADER =
                         new SimpleDateFormat("EEEEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US);
           try {
               d = HTTP_RESPONSE_DATE_HEADER.parse( date );
               return d.getTime();
           } catch( ParseException e2 ) {
               // ANSI C's asctime() format
               HTTP_RESPONSE_DATE_HEADER =
                             new SimpleDateFormat("EEE  MMMM d HH:mm:ss yyyy", Locale.US);
               try {
                   d = HTTP_RESPONSE_DATE_HEADER.parse( date );
                   return d.getTime();
               } catch( ParseException e3 ) {
                   throw new IllegalArgumentException( date );
               }
           }
       }
    }

    /**
     * Return the value of the specified header as a String.  If there
     * is no such header, return <code>null</code>.
     *
     * @param name Name of the desired HTTP header
     *
     */
    public String getHeader( String name ) {

       if( sreq == INVALID_HANDLE )
           return null;

       return SambarAPI.getHeader( sreq, name );
    }

    /**
     * Returns all the values of the request header as an {@link Enumeration}
     * of {@link String} objects.    <p>
     *
     * If the request did not include a header of the specified
     * name, this method returns an empty Enumeration.
     *
     * @param name  a <code>String</code> specifying the
     * 			header name
     *
     * @return		an <code>Enumeration</code> containing the
     *		value of the requested header. If
     *		the request does not have any headers of
     * 		that name return an empty enumeration.  
     * 		If the connection is closed, return null
     *  @see        #getHeader
     */
    public Enumeration getHeaders( String name ) {

       if( sreq == INVALID_HANDLE )
           return null;

       String value = getHeader( name );
       if( value == null )
           return scontext.emptyVector.elements();
   
       // create temporary *single* value vector
       Vector reply = new Vector();
       reply.addElement( value );
       return reply.elements();
    }

    /**
     * Returns an <code>Enumeration</code> of all the header names
     * this request contains. If the request has no
     * headers, this method returns an empty enumeration. 
     * If the connection is closed, this method returns null.
     *
     */
    public Enumeration getHeaderNames() {

       if( sreq == INVALID_HANDLE )
           return null;

       String[] reply = SambarAPI.getHeaderNames( sreq );
       if( reply == null )
           return scontext.emptyVector.elements();

       // create temporary vector
       Vector temp = new Vector();
       for( int i = 0; i < reply.length; i++ )
           temp.addElement( reply[ i ] );

       // convert to enumeration
       return temp.elements();
    }

    /**
     * Return the value of the specified header as an integer,
     * or -1 if there is no such header for this request.
     *
     * @param name Name of the requested header
     *
     * @exception NumberFormatException if the header value
     *  can't be converted to an int
     */
    public int getIntHeader( String name ) {

       if( sreq == INVALID_HANDLE )
           return -1;

       String value = SambarAPI.getHeader( sreq, name );
       if( value == null )
           return -1;

       return Integer.parseInt( value );
    }

    /**
     * Return the HTTP method used in this Request.
     */
    public String getMethod() {

       if( sreq == INVALID_HANDLE )
           return null;

       return SambarAPI.getMethod( sreq );
    }

    public void setPathInfo( String pathInfo ) {
       this.pathInfo = pathInfo;
    }

    /**
     * Return any extra path information associated with
     * the URI path we are servicing.  This is the part
     * of the path that appears after the servlet name
     * but before any query parameters.  If there is
     * no extra path information, return <code>null</code>.
     *
     */
    public String getPathInfo() {

       if( sreq == INVALID_HANDLE )
           return null;

       if( pathInfo != null )
           return pathInfo;

       return SambarAPI.getPathInfo( sreq );
    }

    /**
     * Return path translated path info.
     */
    public String getPathTranslated() {

       if( sreq == INVALID_HANDLE )
           return null;

       return SambarAPI.getPathTranslated( sreq );
    }

    /**
     * Return the query string of this Request.
     *
     */
    public String getQueryString() {

       if( sreq == INVALID_HANDLE )
           return null;

       return SambarAPI.getQueryString( sreq );
    }

    /**
     * Return the name of the remote user that has been authenticated
     * for this Request.  If no user has been authenticated, return
     * <code>null</code>.
     */
    public String getRemoteUser() {

       if( sreq == INVALID_HANDLE )
           return null;

       return SambarAPI.getRemoteUser( sreq );
    }

    /**
     * Return the request URI of this Request.
     *
     */
    public String getRequestURI() {

       if( sreq == INVALID_HANDLE )
           return null;

       return SambarAPI.getRequestURI( sreq );
    }

    /**
     * Obtain the complete URL of this Request.
     *
     */
    public StringBuffer getRequestURL() {

       if( sreq == INVALID_HANDLE )
           return null;

       return new StringBuffer( SambarAPI.getRequestURL( sreq ) );
    }

    /**
     * Return a servlet-specific prefix of the request URI that is used to select
     * this servlet
     */
    public String getServletPath() {

       if( sreq == INVALID_HANDLE )
           return null;

       return SambarAPI.getServletPath( sreq );
    }

    /**
     * Returns the session ID specified by the client.  This may
     * not be the same as the ID of the currently valid session
     * for this Request.  If the client did not specify a
     * SessionID, this method returns <code>null</code>.
     */
    public String getRequestedSessionId() {
       return sessionid;
    }

    /**
     * Return the session associated with this Request.
     * If no valid session exists, return <code>null</code>.
     *
     * @param create Create a new session if one does not exist
     *
     */
    public HttpSession getSession( boolean create ) {

       if( sreq == INVALID_HANDLE )
           return null;

       SambarSession newSession = null;

       // look up session if we have a session id
       if( sessionid != null ) {
           SambarSession session = (SambarSession)scontext.getSession( sessionid );
           if( session != null )
               return session;
       }

       // create new session if none exist
       if( create ) {
           newSession = scontext.createSession( this );
           sessionid = newSession.id;
           return newSession;
       }

       return null;
    }

    /**
     * Return the session associated with this Request.
     * If there is no such session, one is created.
     */
    public HttpSession getSession() {
       return getSession( true );
    }

    /**
     * Checks the validity of the requested session ID for this
     * request.  The requested session is valid if a session exists
     * with this ID (not necessary the current valid session for this
     * request).
     *
     */
    public boolean isRequestedSessionIdValid() {

       if( sessionid == null )
           return false;

       // check session hash for ID
       if( scontext.getSession( sessionid ) == null )
           return false;

       // we have a valid session
       return true;
    }

    /**
     * Checks whether the requested session ID came in as a
     * cookie.
     *
     */
    public boolean isRequestedSessionIdFromCookie() {
       return sessionFromCookie;
    }

    /**
     * Checks whether the requested session ID came in as a
     * path parameter.
     *
     */
    public boolean isRequestedSessionIdFromUrl() {
       return sessionFromUrl;
    }

    /**
     * Checks whether the requested session ID came in as a
     * path parameter.
     *
     */
    public boolean isRequestedSessionIdFromURL() {
       return isRequestedSessionIdFromUrl();
    }

    /**
     * Returns a RequestDispatcher object that acts
     * as a wrapper for the resource located at the given path.
     * A RequestDispatcher object
     * can be used forward a request to the resource
     * or to include the resource in a response.
     * The resource can be dynamic or static.
     */
    public RequestDispatcher getRequestDispatcher( String path ) {

       if( sreq == INVALID_HANDLE )
           return null;

       // if path is relative, create a path prefix
       // using current request
       if( path == null )
           return null;

       if( !path.startsWith( "/" ) ) {
           String    aref = getRequestURI();
           if( aref == null )
               aref = "/";
           int    query = aref.indexOf( "?" );
           if( query > -1 )
               aref = aref.substring( 0, query );
           if( aref.length() < 1 )
               aref = "/";
           path = SambarUtils.catPath( aref, path );
           if( path == null )
               return null;
       }
       return scontext.getRequestDispatcher( path );
    }

    /**
     * Return <code>true</code> if the authenticated user principal
     * possesses the specified role name.
     *
     * @param role Role name to be validated
     *
     */
    public boolean isUserInRole( String role ) {

       if( sreq == INVALID_HANDLE )
           return false;

       if( SambarAPI.isSambarUser( sreq ) == 0 )
           return false;

       // role checks are not supported
       return false; 
    }

    /**
     * Return the principal that has been authenticated
     * for this Request.
     *
     */
    public Principal getUserPrincipal() {
       return null;
    }

    /**
     * Return the character encoding for this Request.
     */
    public String getCharacterEncoding() {

       if( characterEncoding != null )
           return characterEncoding;

       if( contentType == null )
           contentType = "text/plain";

       return SambarUtils.parseCharacterEncoding( contentType );
    }

    /**
     *  If available, the servlet can retrieve an output stream,
     *  implementing the ServletOutputStream interface, for the
     *  response.  Using this interface the servlet can directly
     *  write bytes to the page.
     *
     */
    public ServletOutputStream getOutputStream() throws IOException {

       if( sreq == INVALID_HANDLE )
           throw new IOException( "Client connection closed." );

       if( parent != null )
           return parent.getOutputStream();

       if( ostream == null )
           ostream = new SambarOutputStream( this );

       return ostream;
    }

    /**
     * Return a PrintWriter for sending content to the
     * client, writing to the output stream with the
     * response character encoding.
     */
    public PrintWriter getWriter() throws IOException {

       if( sreq == INVALID_HANDLE )
           throw new IOException( "Client connection closed." );

       if( parent != null )
           return parent.getWriter();

       if( swriter == null ) {
           // set default encoding if possible
           String charset = getCharacterEncoding();
           if( charset == null )
               charset = "ISO-8859-1";
           OutputStreamWriter osw = new OutputStreamWriter( getOutputStream(), charset );
           swriter = new PrintWriter( osw );
       }
       return swriter;
    }

    /**
     * Set the content length for this response.
     *
     */
    public void setContentLength( int len ) {

       if( parent != null ) {
           // store parent's length if appropriate
           parent.setContentLength( len );
       } else
           contentLength = len;
    }

    /**
     * Set the content type for this response.
     *
     */
    public void setContentType( String type ) {

       if( parent != null )
           // store parent's content type if appropriate
           parent.setContentType( type );
       else
           contentType = type;
    }

    /**
     * Set the buffer size for this response
     *
     * @param size Buffer size in bytes
     *
     */
    public void setBufferSize( int size ) {

       if( parent != null )
           // store parent's buffer size if appropriate
           parent.setBufferSize( size );
       else
           bufferSize = size;
    }

    /**
     * Returns the output buffer size.
     */
    public int getBufferSize() {

       if( parent != null )
           return parent.getBufferSize();

       return bufferSize;
    }

    /**
     * Resetting is not supported; always throws an IllegalStateException.
     */
    public void reset() {
       // once flushed, you can't reset it.
       throw new IllegalStateException( "Data already delivered." );
    }

    /**
     * Returns if the response has been commited.
     */
    public boolean isCommitted() {

       if( sreq == INVALID_HANDLE )
           return true;

       return wasHeaderSent();
    }

    /**
     * Force any cached data to be flushed.
     */
    public void flushBuffer() {

       if( sreq == INVALID_HANDLE )
           return;

       if( parent != null ) {
           // force parent to flush buffer if appropriate
           parent.flushBuffer();
           return;
       }

       // flush writer if streaming text
       if( swriter != null )
           swriter.flush();
    }

    /*
     * Set the locale of the response.
     */
     public void setLocale( Locale loc ) {

        if( parent != null )
            // store parent's locale if appropriate
            parent.setLocale( loc );
        else
            locale = loc;
    }

    /**
     * Returns the locale set for this request based on location and preferences.
     * If no locale is available, system default locale is returned.
     */
    public Locale getLocale() {

       if( parent != null )
           return parent.getLocale();

       // send locale if already determined
       if( locale != null )
           return locale;

       // parse "accept-language" header field:
       // accept-language = 1#language-range
       // language-range  = ( ( 1*8ALPHA *( "-" 1*8ALPHA ) ) / "*" )
       String field = getHeader( "Accept-Language" );
       if( field == null ) {
           // if none set, assume locale for JVM is default
           locale = Locale.getDefault();
           return locale;
       }

       // create locales hash if none already
       if( locales == null ) {
           // create hash of all locales for reference
           Locale[] languages = Locale.getAvailableLocales();
           locales = new HashMap( languages.length );
           for( int i = 0; i < languages.length; i++ )
                // store locale by the country and language code separated
                // by an underscore: ja_JP, en_US, etc.
                locales.put( languages[i].toString().toLowerCase(), languages[i] );
       }

       // break into accept language fields
       StringTokenizer atoken = new StringTokenizer( field, "," );
       while( atoken.hasMoreTokens() ) {
          // trim individual tokens
          String lfield = atoken.nextToken().trim();
          // drop a quality value: fr;q=0.8 --> fr
          if( lfield.indexOf( ';' ) != -1 )
              lfield = lfield.substring( 0, lfield.indexOf( ';' ) ).trim();
          if( lfield.equals( "*" ) )
              // not sure of any basic fallbacks
              continue;

          // en-US --> en_us
          String lang = lfield.replace( '-', '_' ).toLowerCase();
          locale = (Locale)locales.get( lang );
          if( locale != null )
              return locale;
       }

       // else, return the default system locale
       locale = Locale.getDefault();
       return locale;
    }

    /**
     * Add the specified cookie to the response.  This can be called multiple
     * times to set more than one cookie.
     *
     */
    public void addCookie( Cookie cookie ) {

       if( parent != null ) {
           // store parent's cookie if appropriate
           parent.addCookie( cookie );
           return;
       }

       if( sentHeader ) {
           if( fileStream )
              return;
           throw new IllegalStateException( "Response has already been sent." );
       }

       // add cookie
       cookiesOut.add( cookie );
    }

    /**
     * Checks to see if we have already set a particular header.
     */
    public boolean containsHeader( String name ) {

       if( parent != null )
           return parent.containsHeader( name );

       // header names are case insensitive
       Enumeration hkeys = headersOut.keys();
       while( hkeys.hasMoreElements() )
           if( ( (String)hkeys.nextElement() ).equalsIgnoreCase( name ) )
               return true;
       return false;
    }

    /**
     * If the servlet container uses cookies to maintain
     * sessions, it will always return <code>url</code>
     *
     * @param url URL to be encoded with a session ID
     *
     */
    public String encodeURL( String url ) {
       if( isRequestedSessionIdFromCookie() )
           return url;

       SambarSession session = (SambarSession)getSession( false );
       if( session == null )
           return url;

       if( url.indexOf( '?' ) == -1 )
           return url + '?' + SambarAPI.SESSION_ID + '=' + session.id;
       else
           return url + '&' + SambarAPI.SESSION_ID + '=' + session.id;
    }

    /**
     * If the servlet container uses cookies to maintain
     * sessions, it will always return <code>url</code>
     *
     * @param url URL to be encoded with a session ID
     *
     */
    public String encodeUrl( String url ) {
       return encodeURL( url );
    }

    /**
     * URLs that do not contain this host are returned unchanged;
     * others are encoded with <code>encodeURL</code>.
     *
     * @param url URL to be encoded with a session ID
     *
     */
    public String encodeRedirectURL( String url ) {
       if( sreq == INVALID_HANDLE )
           return null;

       String host = SambarAPI.getHostname( sreq );
       if( url.indexOf( host ) == -1 )
           return url;
       else
           // if this URL is within this servlet context
           // use session wrapper
           return encodeURL( url );
    }

    /**
     * URLs that do not contain this host are returned unchanged;
     * others are encoded with <code>encodeURL</code>.
     *
     * @param url URL to be encoded with a session ID
     *
     */
    public String encodeRedirectUrl( String url ) {
       return encodeRedirectURL( url );
    }

    /**
     * Called by Sang to send out error response with optional message.
     *
     * @param status Status code
     * @param msg Optional message to send to user.
     */
    public void sendError( int status, String msg ) {

       if( sreq == INVALID_HANDLE )
           return;

       if( parent != null ) {
           parent.sendError( status, msg );
           return;
       }

       // let the server render internal errors if configured
       boolean flushErrors = false;
       if( !sentHeader && status == SC_INTERNAL_SERVER_ERROR ) {
           String prop = System.getProperty( "sambarInternalErrors" );
           if( ( prop != null ) && ( prop.equalsIgnoreCase( "true" ) ) )
               flushErrors = true;
       }

       if( !sentHeader && status == SC_NOT_FOUND ) {
           sentHeader = true;
           SambarAPI.sendNotfound( sreq );
       } else if( !sentHeader && flushErrors ) {
           sentHeader = true;
           SambarAPI.sendError( sreq, msg );
       } else if( !sentHeader ) {
           this.status = status;
           contentType = "text/html";
           sendHttpHeaders();
           SambarAPI.puts( sreq, "<HTML><HEAD>\n" );
           SambarAPI.puts( sreq, "<TITLE>" + this.status + " Servlet Error</TITLE>\n" );
           SambarAPI.puts( sreq, "<link rel=\"stylesheet\" " );
           SambarAPI.puts( sreq, "type=\"text/css\" " );
           SambarAPI.puts( sreq, "href=\"/syshelp/style.css\">" );
           SambarAPI.puts( sreq, "</HEAD><BODY BGCOLOR=#FFFFFF>\n" );
           SambarAPI.puts( sreq, "<TABLE BORDER=0 WIDTH=500 " );
           SambarAPI.puts( sreq, "CELLPADDING=10 CELLSPACING=10>\n" );
           SambarAPI.puts( sreq, "<TR><TD BGCOLOR=#990033 ALIGN=LEFT>\n" );
           SambarAPI.puts( sreq, "<FONT COLOR=#FFFFFF><B>" + this.status );
           SambarAPI.puts( sreq, " " + statusString + "</B></FONT>\n" );
           SambarAPI.puts( sreq, "</TR></TD><TR><TD><BR>\n" );
           SambarAPI.puts( sreq, "<PRE CLASS=\"jspError\">\n" );
           SambarAPI.puts( sreq, escapeHtml( msg ) );
           SambarAPI.puts( sreq, "</PRE><BR><BR>\n" );
           SambarAPI.puts( sreq, "<A HREF=\"http://www.webserver-vendor.example\">" );
           SambarAPI.puts( sreq, "<FONT SIZE=2>Powered By Sambar</FONT></A>" );
           SambarAPI.puts( sreq, "</TD></TR></TABLE></BODY></HTML>\n" );
       } else {
           SambarAPI.puts( sreq, "\n\n<!------ Servlet error...\n" );
           SambarAPI.puts( sreq, escapeHtml( msg ) );
           SambarAPI.puts( sreq, "------------------------->\n" );
       }
       SambarAPI.flush( sreq );
       // this closes the request for all purposes, should return from servlet
       SambarAPI.close( sreq );
    }

    // escape markup characters so a message is shown as plain text
    static String escapeHtml( String text ) {
       if( text == null )
           return null;
       StringBuffer buf = new StringBuffer( text.length() );
       for( int i = 0; i < text.length(); i++ ) {
           char c = text.charAt( i );
           if( c == '<' )
               buf.append( "&lt;" );
           else if( c == '>' )
               buf.append( "&gt;" );
           else if( c == '&' )
               buf.append( "&amp;" );
           else
               buf.append( c );
       }
       return buf.toString();
    }

    /**
     * Called by Sang to send out message for specified status.
     *
     * @param status Status code
     */
    public void sendError( int status ) {
       sendError( status, getStatusString( status ) );
    }

    /**
     * Called by Sang to send out error response for specified message.
     *
     * @param e Exception to be reported
     */
    public void sendError( Throwable e ) {
       sendError( SC_INTERNAL_SERVER_ERROR, e.toString() + ": "
	  + e.getMessage() );
    }

    /**
     * Send a redirect to the specified "location URI".  Sets the
     * status and Location header and sends the headers.
     *
     * @param location Location to be encoded into the appropriate Location header
     *
     */
    public void sendRedirect( String location ) throws IOException, IllegalArgumentException {

       if( sreq == INVALID_HANDLE )
           throw new IllegalStateException( "Response has already been sent." );

       if( parent != null ) {
           // delegate to parent request
           parent.sendRedirect( location );
           return;
       }

       if( sentHeader ) {
           if( fileStream )
              return;
           throw new IllegalStateException( "Response has already been sent." );
       }

       setStatus( SC_MOVED_TEMPORARILY );
       setHeader( "Location", location );

       // send http headers
       sendHttpHeaders();
    }

    /**
     * Sets a date header.
     *
     * @param name Date-header name
     * @param date Date in milliseconds
     *
     */
    public void setDateHeader( String name, long date ) {
       addDateHeader( name, date );
    }

    /**
     * Sets a date header, formatted in GMT.
     *
     * @param name Date-header name
     * @param date Date in milliseconds
     *
     */
    public void addDateHeader( String name, long date ) {
  
       if( sreq == INVALID_HANDLE )
           throw new IllegalStateException( "Response has already been sent." );

       if( parent != null ) {
           // delegate to parent request
           parent.addDateHeader( name, date );
           return;
       }

       if( sentHeader ) {
           if( fileStream )
              return;
           throw new IllegalStateException( "Response has already been sent." );
       }

       SimpleDateFormat HTTP_RESPONSE_DATE_HEADER =
                        new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US );
       HTTP_RESPONSE_DATE_HEADER.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
       headersOut.put( replaceLineBreaks( name ), HTTP_RESPONSE_DATE_HEADER.format( new Date( date ) ) );
    }

    /**
     * Set specified header name-value pair.
     */
    public void setHeader( String name, String value ) {
       addHeader( name, value );
    }

    /**
     * Used to set any HTTP header value.
     *
     * @param name Header name
     * @param value Header value
     *
     */
    public void addHeader( String name, String value ) {
  
       if( sreq == INVALID_HANDLE )
           throw new IllegalStateException( "Response has already been sent." );

       if( parent != null ) {
           // delegate to parent request
           parent.addHeader( name, value );
           return;
       }

       if( sentHeader ) {
           if( fileStream )
              return;
           throw new IllegalStateException( "Response has already been sent." );
       }

       // newlines would break the header, so replace them with spaces
       name = replaceLineBreaks( name );
       value = replaceLineBreaks( value );

       // store Header pair in hashtable
       headersOut.put( name, value );

       if( name.equalsIgnoreCase( "Connection" ) ) {
           if( value.equalsIgnoreCase( "close" ) )
               SambarAPI.setKeepAlive( sreq, 0 );
       }
    }

    /**
     * Sets the specified integer header.
     *
     * @param name Name to be set
     * @param value Value to be set
     *
     */
    public void setIntHeader( String name, int value ) {
       addIntHeader( name, value );
    }

    /**
     * Sets the specified integer header.
     *
     * @param name Name to be set
     * @param value Value to be set
     *
     */
    public void addIntHeader( String name, int value ) {
  
       if( sreq == INVALID_HANDLE )
           throw new IllegalStateException( "Response has already been sent." );

       if( parent != null ) {
           // delegate to parent request
           parent.addIntHeader( name, value );
           return;
       }

       if( sentHeader ) {
           if( fileStream )
              return;
           throw new IllegalStateException( "Response has already been sent." );
       }

       // store Header pair in hashtable
       headersOut.put( replaceLineBreaks( name ), Integer.toString( value ) );
    }

    // replace carriage returns and line feeds with spaces
    private static String replaceLineBreaks( String text ) {
       if( text == null )
           return null;
       return text.replace( '\r', ' ' ).replace( '\n', ' ' );
    }

    /**
     * Sets the status code for this response.  This method is
     * used to set the return status code when there is no error (for
     * example, for the status codes SC_OK or SC_MOVED_TEMPORARILY).
     *
     * @param status Status code
     * @param statusString optional status string message
     *
     */
    public void setStatus( int status, String statusString ) {
  
       if( sreq == INVALID_HANDLE )
           throw new IllegalStateException( "Response has already been sent." );

       if( parent != null ) {
           // delegate to parent request
           parent.setStatus( status, statusString );
           return;
       }

       this.status = status;
       this.statusString = replaceLineBreaks( statusString );
    }

    /**
     * Sets the status code for this response.  This method is
     * used to set the return status code when there is no error (for
     * example, for the status codes SC_OK or SC_MOVED_TEMPORARILY).
     *
     * @param status Status code
     *
     */
    public void setStatus( int status ) {
       setStatus( status, null );
    }

    /**
     * Send out HTTP client headers.
     *
     */
    protected void sendHttpHeaders() {

       boolean chunk = false;
       boolean compress = false;

       if( sreq == INVALID_HANDLE )
           throw new IllegalStateException( "Response has already been sent." );

       if( parent != null ) {
           // delegate to parent request
           parent.sendHttpHeaders();
           return;
       }

       // set proper status text
       if( statusString == null )
           statusString = getStatusString( status );

       // set status in Sambar before sending headers
       SambarAPI.setStatus( sreq, status );

       // the server may already have sent the headers
       if( SambarAPI.wasHeaderSent( sreq ) > 0 )
           sentHeader = true;

       // only send header if not already sent (sendRedirect)
       if( sentHeader )
           return;

       // begin HTTP headers
       String line = "HTTP/1.1 " + status + " " + statusString;

       // send status and first line of header
       SambarAPI.puts( sreq, line + "\r\n" );

       // send default header if application supplied
       if( contentType == null )
           line = "Content-Type: text/plain";
       else
           line = "Content-Type: " + contentType;

       // send output to stream
       SambarAPI.puts( sreq, line + "\r\n" );

       if( ( contentLength > 0 ) && ( parent == null ) ) {
           // announce the known content length
           line = "Content-length: " + contentLength;
           SambarAPI.puts( sreq, line + "\r\n" );

           // do we want to keep-alive?
           if( SambarAPI.canKeepAlive( sreq ) == 1 ) {
               SambarAPI.setKeepAlive( sreq, 1 );
               if( !containsHeader( "Connection" ) )
                   setHeader( "Connection", "Keep-Alive" );
               if( !containsHeader( "Keep-Alive" ) )
                   setHeader( "Keep-Alive", "timeout=" + SambarAPI.getKeepAlive( sreq ) );
           } else if( !containsHeader( "Connection" ) )
               setHeader( "Connection", "close" );
       } else {
           // unknown content length: use chunked transfer encoding
           // if the client allows chunking and keep-alive
           if( ( status == SC_OK )
               && ( SambarAPI.canChunk( sreq ) != 0 )
               && ( SambarAPI.canKeepAlive( sreq ) != 0 ) ) {

               chunk = true;

               // keep the connection open
               SambarAPI.setKeepAlive( sreq, 1 );
   
               if( !containsHeader( "Connection" ) )
                   setHeader( "Connection", "Keep-Alive" );

               if( !containsHeader( "Keep-Alive" ) )
                   setHeader( "Keep-Alive", "timeout=" + SambarAPI.getKeepAlive( sreq ) );

               setHeader( "Transfer-Encoding", "chunked" );
           } else if( !containsHeader( "Connection" ) )
               setHeader( "Connection", "close" );

           // compress successful responses if the client supports it
           if( ( status == SC_OK ) && ( SambarAPI.canCompress( sreq ) == 1 ) ) {

               compress = true;
               setHeader( "Content-Encoding", "gzip" );
           }
       }

       // enable date
       if( !containsHeader( "Date" ) )
           setDateHeader( "Date", System.currentTimeMillis() );

       // enable default server name if none set
       if( !containsHeader( "Server" ) )
           setHeader( "Server", "SAMBAR/JavaEngine" );

       // set MIME version
       if( !containsHeader( "MIME-version" ) )
           setHeader( "MIME-version", "1.0" );

       // set sent status
       sentHeader = true;

       // send list of remaining header lines to client
       String name = null;
       Enumeration hkey = null;
       if( headersOut != null ) {

           hkey = headersOut.keys();
           while( hkey.hasMoreElements() ) {
              name = (String)hkey.nextElement();
              SambarAPI.puts( sreq, name + ": " + headersOut.get( name ) + "\r\n" );
           }
       }

       // send all cookie lines to client
       for( int i = 0; i < cookiesOut.size(); i++ )
          SambarAPI.puts( sreq, "Set-Cookie: " + SambarUtils.encodeCookie( (Cookie)cookiesOut.get( i ) ) + "\r\n" );

       // flush data to confirm headers were sent
       SambarAPI.flush( sreq );

       // send http headers to browser client
       SambarAPI.sendHttpHeaders( sreq );

       // end headers
       SambarAPI.puts( sreq, "\r\n" );
       SambarAPI.flush( sreq );

       // if we are able to chunk the output
       if( chunk )
           SambarAPI.setChunk( sreq, 1 );
       // if compress
       if( compress )
           SambarAPI.setCompress( sreq, 1 );
    }

    /**
     * This method returns the default status string associated
     * with this status code.
     *
     * @param status Status code
     *
     */
    public static final String getStatusString( int status ) {
  
       String statusString = "Response";
  
       switch( status ) {

           case SC_CONTINUE:
               statusString = "Continue"; 
               break;

           case SC_OK:
               statusString = "OK";
               break;
 
           case SC_CREATED:
               statusString = "Created";
               break;
 
           case SC_ACCEPTED:
               statusString = "Accepted";
               break;
 
           case SC_NON_AUTHORITATIVE_INFORMATION:
               statusString = "Non Authoritative Information";
               break;
 
           case SC_NO_CONTENT:
               statusString = "No Content";
               break;
 
           case SC_PARTIAL_CONTENT:
               statusString = "Partial Content"; 
               break;
 
           case SC_MULTIPLE_CHOICES:
               statusString = "Multiple Choices";
               break;
 
           case SC_MOVED_PERMANENTLY:
               statusString = "Moved Permanently";
               break;
 
           case SC_MOVED_TEMPORARILY:
               statusString = "Moved Temporarily";
               break;
 
           case SC_NOT_MODIFIED:
               statusString = "Not Modified";
               break;
 
           case SC_BAD_REQUEST:
               statusString = "Bad Request";
               break;
 
           case SC_UNAUTHORIZED:
               statusString = "Authorization Required";
               break;
 
           case SC_FORBIDDEN:
               statusString = "Forbidden";
               break;
 
           case SC_NOT_FOUND:
               statusString = "Not Found";
               break;
 
           case SC_METHOD_NOT_ALLOWED:
               statusString = "Method Not Allowed";
               break;
 
           case SC_NOT_ACCEPTABLE:
               statusString = "Not Acceptable";
               break;
 
           case SC_REQUEST_TIMEOUT:
               statusString = "Request Timeout";
               break;
 
           case SC_CONFLICT:
               statusString = "Conflict";
               break;
 
           case SC_GONE:
               statusString = "Gone";
               break;
 
           case SC_LENGTH_REQUIRED:
               statusString = "Length Required";
               break;
 
           case SC_REQUEST_ENTITY_TOO_LARGE:
               statusString = "Request Entity Too Large";
               break;

           case SC_REQUEST_URI_TOO_LONG:
               statusString = "Request URI Too Long";
               break;

           case SC_UNSUPPORTED_MEDIA_TYPE:
               statusString = "Unsupported Media Type";
               break;

           case SC_INTERNAL_SERVER_ERROR:
               statusString = "Internal Server Error";
               break;

           case SC_NOT_IMPLEMENTED:
               statusString = "Method Not Implemented";
               break;

           case SC_BAD_GATEWAY:
               statusString = "Bad Gateway";
               break;

           case SC_SERVICE_UNAVAILABLE:
               statusString = "Service Temporarily Unavailable";
               break;

           case SC_GATEWAY_TIMEOUT:
               statusString = "Gateway Timeout";
               break;

           case SC_HTTP_VERSION_NOT_SUPPORTED:
               statusString = "Version Not Supported";
               break;
       }
       return statusString;
    }

    /**
     * Resetting the buffer is not supported; always throws an
     * IllegalStateException.
     *
     */
    public void resetBuffer() {
       // once flushed, you can't reset it.
       throw new IllegalStateException( "Data already delivered." );
    }

    /**
     * Parse the URL for Session Id.  If not found, return null.
     */
    public String getUrlSessionId() {

       // see if there is a JAVAENGID named param
       String aref = getQueryString();
       if( aref == null )
           return null;

       try {
           Map params = HttpUtils.parseQueryString( aref );
           Object names = params.get( SambarAPI.SESSION_ID );
           if( names == null )
               return null;
           else if( names instanceof String )
               return (String)names;
           else
              return ( (String[])names )[ 0 ];
       } catch( IllegalArgumentException e ) {
           // ignore illegal cgi-params
           return null;
       }
    }

    /**
     * Parse the cookie array for JAVAENGID cookie.  If not found, return null.
     */
    public String getCookieSessionId() {

       Cookie[] cookies = getCookies();
       if( ( cookies == null ) || ( cookies.length == 0 ) )
           return null;

       // look thru cookie array to find JAVAENGID cookie
       for( int i = 0; i < cookies.length; i++ ) {
           String name = cookies[ i ].getName();
           if( name.equals( SambarAPI.SESSION_ID ) )
               return cookies[ i ].getValue();
       }

       // if none, return null
       return null;
    }
}
