package com.meltatra.server.http.servlet;

import com.meltatra.server.http.util.LogUtil;
import com.meltatra.server.http.util.SrvUtil;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringBufferInputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.Cookie;

/**
 * Java side of one native request/response exchange. The native handle lives in _d_ptr. Once
 * invalidate() runs, header and remote-user setters do nothing and write() throws IOException.
 */
public class NSServletSession {

/* received from constructor */
    private long    _d_ptr;

    /**
     * Set by startResponse() and by any write() that sends data. After that, startResponse() no
     * longer pushes the status.
     */
    private boolean     _responseStarted = false;
    private int         _statusCode = 200;
    private String      _statusMessage = null;
    private boolean     _valid = true;
    private boolean     _error = false;
    private NSHttpServletRequest _req = null;
    private NSHttpServletResponse _res = null;
    private static SimpleDateFormat nscpCookieFormat = null;

    static {
        // Used only for the Version 0 "expires" attribute. US locale and GMT keep day names, month
        // names and the zone independent of the server's default locale and time zone.
        nscpCookieFormat  = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss z", Locale.US);
        nscpCookieFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

/* scratch variables */
    private Date _date = null;
    /**
     * Highest "$Version" seen in a request Cookie header, recorded by getCookies(). addCookie()
     * upgrades version 0 cookies to it.
     */
    private int  _cookieVersion = 0;
    /**
     * Minimum version for outgoing cookies, set by setHttpServletResponse(). addCookie() resets it
     * to 0 once it sees a client older than HTTP/1.1, so later cookies in the same response stay
     * version 0.
     */
    private int  _respondCookieVersion = 0;
    private boolean _encodeCookies = true;
    private boolean _isSSI = false;
    
    
    public NSServletSession (long priv) {
        _d_ptr = priv;
        // isSSIRequest() is native and reads the handle, so _d_ptr must be assigned first. The
        // result is cached for the life of the session.
        _isSSI = isSSIRequest();
    };

    native boolean Authorize(String serverrealm, String authtype, String id);
    
    /**
        add a Cookie with a given name and value to the HTTPResponse header 
        with proper Version handling
    */
    void addCookie(Cookie cookie){

            String cookieName = cookie.getName();
            String cookieValue = cookie.getValue();
            String cookieDomain = cookie.getDomain();
            String cookiePath = cookie.getPath();
            String cookieComment = cookie.getComment();
            int cookieMaxAge = cookie.getMaxAge();
            int cookieVersion = cookie.getVersion();
            
            // A cookie without a name is dropped silently and no header is added.
            if(cookieName==null) {
                return;
            }
                            
            //check response Version
            //since RFC2109, a "Version" Attribute is required
            //Version="1" w/o Max-Age,Comment, non domain cookie URI is backward compatable with Version="0"
            
            if(cookieVersion < _respondCookieVersion) {
                // Raises the cookie version to at least the configured response version.
                cookieVersion = _respondCookieVersion;
            }
            
            //check to see if version==0 needs to be upgraded because of an old "$Version" received
            if(cookieVersion==0) { 
               // A version 0 cookie is answered in the version the client announced with
               // "$Version", so it can be read back in that form.
               if(_cookieVersion>cookieVersion) {
                   cookieVersion = _cookieVersion;
               }
            }

            //check to see if client understand version
            if(cookieVersion>0) {
                String httpProtocol = getProtocol();
                //if client doesn't understand version bump down to 0
                if(httpProtocol!=null) {
                    try {
                        // Reads single digits at fixed positions of "HTTP/x.y" ('0' is 48). For
                        // example, "HTTP/1.0" gives major 1 and minor 0. A shorter string throws
                        // StringIndexOutOfBoundsException, which is caught below and leaves the
                        // version unchanged.
                        int httpMajor = httpProtocol.charAt(5)-48;
                        int httpMinor = httpProtocol.charAt(7)-48;
                        
                        //invalid HTTP/?.? string
                        //   lower httpVersion
                        if(httpMajor<1) { 
                            _respondCookieVersion = cookieVersion = 0;
                        }
                        //if lower than HTTP/1.1
                        else if(httpMajor==1 && httpMinor==0) {
                            // Only HTTP/1.0 is downgraded here; majors below 1 are handled above,
                            // and HTTP/1.1 and later keep the version.
                            _respondCookieVersion = cookieVersion = 0;
                        }
                        //HTTP/1.1..HTTP/9.9
                        else {
                            //ok
                        }
                    }
                    catch(StringIndexOutOfBoundsException x) {
                    }
                }
            }            
            
            StringBuffer strBuf = new StringBuffer();
        
            // The name and value are URI-encoded only when _encodeCookies is set. getCookies()
            // decodes each name and value, once split, under the same flag.
            if(_encodeCookies)
                strBuf.append(SrvUtil.encodeURI(cookie.getName())+"=");
            else
                strBuf.append(cookie.getName()+"=");

            if(cookieValue!=null)   {
                if(_encodeCookies) 
                    strBuf.append(SrvUtil.encodeURI(cookieValue));
                else
                    strBuf.append(cookieValue);
            }
            
            // Comment is a version 1 attribute and is never sent for version 0 cookies. An
            // unquoted comment is wrapped in double quotes.
            if(cookieComment!=null && cookieVersion>0) {
                //per RFC-2109 "A comment MAY be included in a Set-Cookie response"
                if(cookieComment.charAt(0) != '\"')
                    cookieComment = '\"'+cookieComment+'\"';
                strBuf.append("; Comment="+cookieComment);
            }
            
            // Version 0 attributes use the lowercase ";name=" form. Versioned cookies use the RFC
            // 2109 "; Name=" form.
            if(cookieDomain!=null) {
                //for Version0
                if(cookieVersion==0)
                   strBuf.append(";domain="+cookieDomain);
                else
                   strBuf.append("; Domain="+cookieDomain);
            }
            if(cookiePath!=null) {
                //for Version0
                if(cookieVersion==0)
                    strBuf.append(";path="+cookiePath);
                else
                    strBuf.append("; Path="+cookiePath);
            }
            // -1 means no max age, so no expiry attribute is written. Version 0 has no Max-Age, so
            // the value becomes an absolute "expires" time. For example, 3600 gives the current
            // time plus one hour, and 0 gives the current time.
            if(cookieMaxAge!=-1) {
                if(cookieVersion==0) {
                    if(_date==null) {
                        _date = new Date();
                    }
                    // The long cast keeps the product from overflowing an int for ages above about
                    // 2147483 seconds.
                    _date.setTime((long)cookieMaxAge*1000+System.currentTimeMillis());
                    // The format is shared by all requests' threads, and SimpleDateFormat is not
                    // safe for concurrent use.
                    synchronized(nscpCookieFormat) {
                        strBuf.append(";expires="+nscpCookieFormat.format(_date));
                    }
                }
                else {
                    strBuf.append("; Max-Age="+cookieMaxAge);                    
                }
            }
            if(cookie.getSecure()) {
                if(cookieVersion==0)
                    strBuf.append(";secure");
                else
                    strBuf.append("; Secure");
            }
            //for RFC-2109
            if(cookieVersion>0) {
                // Versioned cookies carry an explicit Version attribute; its absence is what marks
                // a version 0 cookie.
                strBuf.append("; Version="+cookieVersion);
            }
                                                
            
            String nscpCookieString = strBuf.toString();

            if(LogUtil.enableTrace) 
                LogUtil.TRACE(5,"addCookie(): cookie="+nscpCookieString);

            // Added rather than set, so several Set-Cookie headers can coexist. Going through
            // addHeader() keeps the _valid check and the response-encoding handling.
            addHeader("set-cookie", nscpCookieString);
    }
    
    /*
        add a Header with a given name and value to the HTTPResponse header
    */
    void addHeader(String name, String value)
    {
        // After invalidate(), _res is null. The _valid check keeps header calls from reaching it.
        // A null name or value is ignored.
        if (_valid) {
            if (name == null || value == null)
                return;
            
            // When the response's content type governs headers, the value is passed to the native
            // side as bytes in the response character encoding.
            if (_res.useResponseCTforHeaders()) {
                addHeaderPrivateBytes(name, getBytesUsingResponseEncoding(value));
            } else {
                addHeaderPrivate(name, value);
            }
        }
    }
    
    private native void addHeaderPrivate(String name, String value);
    private native void addHeaderPrivateBytes(String name, byte[] value);
    native int available(int num_to_read);
    
    void flush() throws IOException
    {
        // Pushes the status to the native layer before anything is flushed, so headers can go out
        // even when no body data was written.
        startResponse();
        
        ostream_flush();
    }

/**
    Gets the names of all request headers
    @return a String array containing all header names
*/
    native String[] getAllHeaderNames();
    
    native String[] getAllParameterNames();
    
    native String[] getAllResponseCharacterEncodings();
    
    native String[] getAllResponseHeaders(String name);
    
/**
	Returns the authentication type
	@return the authentication type
*/
    native String getAuthType();
    
    // The character encoding is taken from the associated
    // NSServletResponse object, falling back to ISO-8859-1
    byte[] getBytesUsingResponseEncoding(String value) {
        // A null value returns null. An encoding the JVM does not support falls back to
        // ISO-8859-1, which every Java runtime provides.
        byte[] valueBytes = null;
        if (value != null) {
            try {
                valueBytes =
                    value.getBytes(_res.getCharacterEncoding());
            } catch (UnsupportedEncodingException e) {
            }
            if (valueBytes == null) {
                try {
                    valueBytes = value.getBytes("ISO-8859-1");
                } catch (UnsupportedEncodingException ex) {
                }
            }
        }
        return valueBytes;
    }

/**
	Returns the value for an internal (CGI) variable if null - if no variable has that name or is not initialized
	
	@param cginame CGI variable name, for example "SERVER_SOFTWARE"
	@return the CGI variable value
*/
    native String getCgiVariable(String cginame);
    
/**
	Returns a ClientOption value for a requested Name, if null - if not initialized
	@param nsapiname option name - no guaranteed to be define
	@return the ClientOption value
*/
    native String getClientOption(String nsapiname);
    
/**
	Gets the length of a request
	@return the length of a request -1 if not indeterminate
*/
    native int getContentLength();
    
/**
	Returns the MIME type of the body of a request
	@return MIME type of the body of a request
*/
    native String getContentType();
    
/**
        Returns the first/last cookie with the given name from the request
        @param name 
        @return cookie if a cookie with the specificed name exists; null otherwise
*/
    Cookie getCookie(String name) {
        return getCookie(name, true);
    }

    /**
     * With getFirst, the first cookie of that name wins; otherwise the last one does. Returns null
     * when no cookie matches, including when name is null. The Cookie header is parsed again on
     * every call.
     */
    Cookie getCookie(String name, boolean getFirst) {            
    
        Cookie[] requestCookie = getCookies();
       
        Cookie selectedCookie = null;
        
        //on mutiple matches, if(getFirst) return the first matched cookie; on last matched otherwise
        for(int i=0;i<requestCookie.length;i++) {
            if(requestCookie[i].getName().equals(name)) {
                selectedCookie = requestCookie[i];
                if(getFirst) 
                    break;
            }
        }

        return selectedCookie;
    }

/**
  	Gets cookies in the request header
	@return the cookies in the request header
*/
    
    Cookie[] getCookies() {
            
        // Always returns an array, empty when there is no Cookie header. The result is not cached;
        // each call re-reads and re-parses the header.
        String cookiePairs = getHeader("Cookie");
        Vector cookieVector = new Vector();
        Cookie cookie = null;
    
        if(cookiePairs!=null) {

             boolean done = false;

            try {
                int cookieVersion = 0;
 
                // Only a header starting with "$Version=" (any case) is treated as versioned. One
                // digit is read, skipping an opening quote. For example, "$Version=\"1\"; a=b"
                // reads index 10 and gives 1. A header that is exactly "$Version=" throws on
                // charAt(9); the exception is caught below and an empty array is returned.
                if(cookiePairs.length() >= 9 && cookiePairs.substring(0,9).equalsIgnoreCase("$Version=")) {
                    cookieVersion = cookiePairs.charAt(cookiePairs.charAt(9)=='\"'?10:9)-48;
                }

                if(LogUtil.enableTrace) 
                    LogUtil.TRACE(5,"getCookies (): version="+cookieVersion);

                if(cookieVersion>0) {
                    // Keeps the highest version seen so addCookie() can answer in the same
                    // version.
                    if(cookieVersion>_cookieVersion) 
                        _cookieVersion=cookieVersion;
        
                    StreamTokenizer streamTokenizer = 
                        new StreamTokenizer(new StringBufferInputStream(cookiePairs));
            
                    // Printable ASCII and the range 0xA0 to 0xFF form words. Double quotes delimit
                    // quoted values, and sval holds the value without its quotes. '=', ';', ','
                    // and control or space characters are separators, so the header becomes a flat
                    // stream of tokens read in name/value pairs.
                    streamTokenizer.resetSyntax();
                    streamTokenizer.slashSlashComments(false);
                    streamTokenizer.slashStarComments(false);
                    streamTokenizer.wordChars('!','~');
                    //french accent
                    streamTokenizer.wordChars('\u00a0','\u00ff');
                    streamTokenizer.quoteChar('\"');
                    streamTokenizer.commentChar(-1);
                    streamTokenizer.whitespaceChars(0, ' ');
                    streamTokenizer.whitespaceChars('=','=');
                    streamTokenizer.whitespaceChars(';',';');
                    streamTokenizer.whitespaceChars(',',',');
            
                    String   nameSeen = null;
            

                    do {
                        switch(streamTokenizer.nextToken()) {
                            case StreamTokenizer.TT_EOF:
                                done = true;
                                if(cookie!=null)
                                    cookieVector.addElement(cookie);
                                break;
                            case StreamTokenizer.TT_WORD:
                            case '\"':
                                // The first token of each pair is held as the name and the next
                                // token is its value. A name left without a value at end of input
                                // is dropped.
                                if(nameSeen == null) {
                                    nameSeen = streamTokenizer.sval;
                                    break;
                                }
                                // Tokens starting with '$' are attributes of the most recent
                                // cookie; only $Path and $Domain are applied. The leading $Version
                                // pair arrives here while cookie is still null, so it is skipped.
                                if(nameSeen.charAt(0)=='$') {
                                    //attributes seen before any cookie are ignored
                                    if(cookie !=null) {
                                        if(nameSeen.equalsIgnoreCase("$Path"))
                                            cookie.setPath(streamTokenizer.sval);
                                        else if(nameSeen.equalsIgnoreCase("$Domain"))
                                            cookie.setDomain(streamTokenizer.sval);
                                    }
                                }
                                else {
                                    // A new cookie name closes the previous cookie. The last
                                    // cookie is added on TT_EOF.
                                    if(cookie != null) 
                                        cookieVector.addElement(cookie);
                                    cookie = _encodeCookies
                                        ? new Cookie(SrvUtil.decodeURI(nameSeen),SrvUtil.decodeURI(streamTokenizer.sval))
                                        : new Cookie(nameSeen,streamTokenizer.sval);
                                    cookie.setVersion(cookieVersion);
                                }
                                nameSeen = null;
                                break;
                            default:
                                break;
                        }
                    } while(!done);

                }
                else {
                    // Version 0 headers are split on ';' only. Each entry is split at its first
                    // '=' and both sides are trimmed. For example, "a=1; b" gives a="1" and b="".
                    StringTokenizer st = new StringTokenizer(cookiePairs,";");
                
                    while (st.hasMoreElements()) {
                        
                        String nvPair = st.nextToken();
                        int eqIndex;
                        
                        // An index above 0 is required, so an entry starting with '=' is not
                        // split; it is handed whole to the no-value branch below.
                        if((eqIndex = nvPair.indexOf('='))>0) {
                            String name = nvPair.substring(0,eqIndex).trim();
                            String value = nvPair.substring(eqIndex+1).trim();
                            if(_encodeCookies) {
                                name = SrvUtil.decodeURI(name);
                                value = SrvUtil.decodeURI(value);
                            }
                            try {
                                cookie = new Cookie(name,value);
                                cookie.setVersion(0);
                                cookieVector.addElement(cookie);
                            }
                            catch(IllegalArgumentException ie) {
                            }
                        }
                        else {
                            try {
                               cookie = new Cookie(_encodeCookies ? SrvUtil.decodeURI(nvPair) : nvPair,"");
                                cookie.setVersion(0);
                                cookieVector.addElement(cookie);
                            }
                            catch(IllegalArgumentException ie) {
                            }
                        }
                    }
                }
            }
            catch(StringIndexOutOfBoundsException x) {
            }
            catch(IOException io) {
            }
        }
        
        Cookie[] cookieArray = new Cookie[cookieVector.size()];
              
        for(int i=0; i<cookieArray.length; i++) {
            cookieArray[i] = (Cookie)cookieVector.elementAt(i);
            if(LogUtil.enableTrace) 
                LogUtil.TRACE(5,"getCookies (): cookie["+i+"]= "+cookieArray[i].getName()+","+cookieArray[i].getValue());
        }
        
        return cookieArray;
    }



/**
    Gets the error message for the last stream error
    @return error message of the last stream error
*/
    native String getErrorMessage();

/**
    Gets a header value
    @return value of header_name
*/
    native String getHeader(String header_name);
    
    NSHttpServletRequest getHttpServletRequest() {
        return(_req);
    }
    
    NSHttpServletResponse getHttpServletResponse() {
        return(_res);
    }

    /**
     * The session id carried in the URL is read from the native request variable "JSESSIONID".
     */
    String getHttpSessionIdFromURL() {
        return(getRequestVariable("JSESSIONID"));
    }

/**
    Gets a response header value
    @return the value associated with the named header, or NULL for a header of that name
*/
    native String getLocation(String location);

/**
	Get the Method Name
	@return the method name currently being processed (e.g., GET or POST)
*/
    native String getMethodName();

/**
	Get the name of the NSAPI service function of a request
	@return the name of the NSAPI service function of a request
*/
    native String getObjectType();

/**
	Gets original request uri
	@return original request uri before Service Functions have effect (e.g. NameTransalation Functions)
*/
    native String getOrigReqUri();

/**
	Gets original response status message
	@return the original response status message before Service Functions are called
*/
    native String getOrigReqStatusMsg();
    
/**
    Gets the query string of the first occurrence of a parameter
    @return the query string of the first occurrence of a parameter
*/
    native String getParameter(String pname);
    
    native byte[][] getParameterByteValues(String pname);
    
    native byte[] getParameterBytes(String pname);
    
    native String[] getParameterValues(String pname);

/**
	Get the extra path information following the servlet name
	@return extra path information of request following the servlet name, NULL if not there
*/
    native String getPathInfo();

/**
	Gets the extra path information translated to a real path
	@return extra path information translated to a real path
*/
    native String getPathTranslated();
    
/**
 * returns the internal session pointer
 *
 * @return pointer to internal session data
 */
    long getPrivate() {
        return(_d_ptr);
    }

/**
    Gets the protocol this request is using
    @return protocol this request is using
*/
    native String getProtocol();

/**
    Get the query string the request client supplied to access this servlet
    @return the query string the request client supplied to access this servlet
    
*/
    native String getQueryString();

/**
    Gets context based real path (template root ...) of a (virtual) path.
    Please use NSServlet specific API only if you know the behavior of native NSAPI functions, 
    for example getPathTranslated() is better to understand than getRealPath("/")
    @param return real path of a virtual path
*/
    native String getRealPath(String vpath);

/**
    Gets the IP address of the client that sent the request
    @return the IP address of the client that sent the request
*/
    native String getRemoteAddr();

/**
    Gets the host name of the client that sent the request
    @return the host name of the client that sent the request
*/
    native String getRemoteHost();
    
/**
    Gets the name of the client that sent the request
    @return the name of the client that sent the request
*/
    native String getRemoteUser();

/**
    Gets request character ecoding, null if no character encoding
    @return the request character ecoding
*/
    native String getRequestCharacterEncoding();

/**
    Get path in the URI (non-decoded) of the request initiated from the client
    @return returns a part of the URI that is without protocol, server, port, query param
*/
    native String getRequestPath();

/**
    Get the path in the URI (non-decoded) of the request initiated from the client without protocol, server, port
    @return returns a part of the URI that is without protocol, server, port
*/
    native String getRequestURI();
    
/**
    Get the URI in the URI (non-decoded) of the request initiated from the client with protocol, server, port
    @return returns a part of the URI that is with protocol, server, port
*/
    native String getRequestURL();

/**
	Gets internal request variable
	@return the value of the internal request variable
*/
    native String getRequestVariable(String key);

    native String getResponseCharacterEncoding();
    
    boolean getResponseError() {
        return(_error);
    }
    
    native String getResponseHeader(String key);
    
    String getResponseMessage() {
        return(_statusMessage);
    }
    
    int getResponseStatus() { 
        return(_statusCode); 
    }

/**
  Gets SSI servlet code attribute value
  @return SSI servlet code attribute value
*/
    native String getSSIServletCode();
    native String getSSIServletCodebase();
    native String[] getSSIServletInitParams();
    /**
     * The native result is a flat array of alternating names and values: [name0, value0, name1,
     * value1, ...]. Always returns a Properties object, empty when there are no init params.
     */
    Properties getSSIServletInitProperties() {
        Properties props = new Properties();
        String[] initArgs = getSSIServletInitParams();
        if(initArgs != null) {
            for(int i=0; i<initArgs.length; i+=2) {
                String initArgName = initArgs[i];
                String initArgValue = initArgs[i+1];
                // Properties is a Hashtable, so a null name or value throws NullPointerException.
                // That pair is then skipped.
                try {
                    props.put(initArgName, initArgValue);
                }
                catch (Exception ex) {
                }
            }
            return(props);
        }
        else {
            return(props);
        }
    }
    
    native String getSSIServletName();

/**
    Get current script name(Servlet mapping)
    @return script name request was initiated from the client w/o TI; e.g.  /servlet/default
*/
    native String getScriptName();

/**
    Gets the server name
    @return the server name
*/
    String getServerName() {
        return(getServerNamePrivate());
    }
    private native String getServerNamePrivate();

/**
    Get a ServerOption for requested name
    @return a ServerOption for requested name - no guaranteed to be defined and initialized
*/
    native String getServerOption(String nsapiname);

/**
    Get the number of the port the server is listening to
    @return the number which is the port the server is listening to
*/
    native int getServerPort();

/**
    Get the servlet path of the request
    @return the servlet path of the request
*/
    native String getServletPath();

/**
    Redirects the request internally to another URI
*/
    native boolean internalRedirect(String uri, boolean retainCGIVariables);

/**
    Invalidate the NSAPI structures.
*/
    void invalidate()
    {
        // Detaches the request, the response and the native handle. After this, header setters are
        // no-ops and write() throws IOException.
        _req = null;
        _res = null;
        setPrivate(0);
        _valid = false;
    }

/**
    Is Authentication required?
*/
    native boolean isAuthRequired(String name, String password);

/**
	Is request generated by the server itself?
*/
    native boolean isInternalRequest();

/**
  	Is this an SSI request
	@return true if this is an SSI request, false otherwise
*/
    native boolean isSSIRequest();
    boolean isSSI() {
        return _isSSI;
    }



/**
	Is the connection secure?
*/
    native boolean isSecure();

/**
  	Is the authenticated user in a role?
	@return true if the user is in the specified role
*/
    native boolean isUserInRole(String serverrealm, int authmethod, String userid, String role);
    native boolean ostream_canWrite(int length);

/**
      Flushes ALL response headers then data.  This causes headers
      to be written even if there is no data.  This is different
      from the default streaming as headers are sent when some
      data is finally received.  This allows headers to be written
      when servlets need them.  If a servlet never wants any data,
      without this method, headers would never be sent.
*/
    native void ostream_flush();
    native int ostream_getSize();
    native void ostream_reset();
    native void ostream_setFlushTimer(int miliseconds);
    native void ostream_setSize(int size);
    native boolean ostream_wasFlushed();
    native int read(byte[] data, int offset, int length);
    native int readByte();
    
/**
	Read chars until the line is read
	@return an int value which can be interpreted as below:
	-1: internal error (must call getErrorMessage() for more information)
	-2: maximum read length succeeded.  Stream is still open with more data to read
	-3: connection closed
	status can be from [-3..len]
*/
    native int readLine(byte[] data, int offset, int length);

    boolean responseStarted() {
        return(_responseStarted);
    }
    void setContentLength(int len) {
        // Goes through setHeader(), so it does nothing after invalidate().
        setHeader("Content-length", Integer.toString(len));
    }
    
/**
    Sets a header
    @return void
*/
    void setHeader(String name, String value)
    {
        if (_valid) {
            if (name == null || value == null)
                return;
        
            if (_res.useResponseCTforHeaders()) {
                setHeaderPrivateBytes(name, getBytesUsingResponseEncoding(value));
            } else {
                setHeaderPrivate(name, value);
            }
        }
    }
    
    private native void setHeaderPrivate(String name, String value);
    private native void setHeaderPrivateBytes(String name, byte[] value);

/**
  	Set the NSHttpServletRequest
	@return void
*/
    void setHttpServletRequest(NSHttpServletRequest req) {
        _req = req;
    }

/**
	Set the NSHttpServletResponse

	@return void
*/
    void setHttpServletResponse(NSHttpServletResponse res, int respondCookieVersion, boolean encodeCookies) {
        _res = res;
        _respondCookieVersion = respondCookieVersion;
        _encodeCookies = encodeCookies;
    }

/**
	Set the extra path information following the servlet name
	@return void
*/
    native void setPathInfo(String pathInfo);

/**
	Sets the internal data structure as a private point - based on the native implementation.
	@return void
*/
    void setPrivate(long priv) {
        _d_ptr = priv;
    }

/**
	Sets remote user
	@return void
*/
    void setRemoteUser(String login)
    {
        if (_valid) {
            if (login == null)
                return;
            setRequestVariable("auth-user", login);
        }
    }
/**
	Sets a request variable
	@param name Name of the variable to set
	@param value string to set the variable to
	@return void
*/
    native void setRequestVariable(String name, String value);
    void setResponseError(boolean hasError) {
        _error = hasError;
    }

/**
	Sets the response status
	@return void
*/
/*
 * No! if a headers/data is already sent
 */
    void setResponseStatus(int status, String message) {
        setResponseStatus(status, message, null);
    }

    void setResponseStatus(int status, String message, String message_en)
    {
        // The status cannot change once output has been flushed, and it is never changed for SSI
        // requests.
        if (ostream_wasFlushed() || _isSSI) 
            return;
        _statusCode = status;
        _statusMessage = message;
        // message_en is sent as bytes in the response encoding; null passes null.
        setStatusPrivate(_statusCode, _statusMessage, getBytesUsingResponseEncoding(message_en));
    }
    
/**
	Set the name of the servlet using *wildcard
	@return void
*/
/*
 * The planet server converts the 'wildcard' to a servlet name.  Changing it
 * dynamically can then change which servlet is called.
 */
    native void setScriptName(String scriptName);
    private native void setStatusPrivate(int status, String message, byte[] messageBytes);

    native boolean skip(int length);

/**
	Start response if no start has yet been done
	@return void
*/
    void startResponse() throws IOException
    {
        if (!_responseStarted) {
            _responseStarted = true;
            // Status only, sent at most once. The body and headers stream separately.
            setStatusPrivate(_statusCode, _statusMessage, null);
        }
    }
    private native boolean startResponsePrivate();

  
    //strip off outermost pair of double quotes, and blank spaces on the very ends
    //for examle ' "atr1" ' = ' "atr1" ' = 'atr1'
    public static String unquote(String pString) {
        if(pString != null) {
            pString = pString.trim(); 
            int len = pString.length();
            // Only a string longer than 2 characters is unwrapped, so a bare pair of quotes stays
            // as is. For example, ' "atr1" ' becomes 'atr1'. Null is returned unchanged.
            if(len > 2  && pString.startsWith("\"") && pString.endsWith("\""))
                pString = pString.substring(1, len-1).trim();
        }
        return pString;
        
    }
    
/**
	Write a single byte to the HTTP response stream
	@param c the byte to be written
*/
    void write(byte c) throws IOException
    {
        // A false return from the native write is reported with the native error message.
        if (!_valid) throw new IOException();
        _responseStarted = true;
        if (!writeBytePrivate(c)) throw new IOException(getErrorMessage());
    }

/**
	Write a basic Java byte array to the HTTP response stream
	@param data information to be written out the stream
	@param offset where in the array it should start
	@param len lenth of the data to send
	@return void
*/
    void write(byte[] data, int offset, int len) throws IOException
    {
        if (!_valid) throw new IOException();
		// A length of zero or less writes nothing and does not mark the response as started. A
		// short native write counts as a failure.
		if(len > 0) {
			_responseStarted = true;
			if (writePrivate(data, offset, len) != len) {
				throw new IOException(getErrorMessage());
			}
		}
    }
    private native boolean writeBytePrivate(byte c);
    private native int     writePrivate(byte[] data, int offset, int len);
}
