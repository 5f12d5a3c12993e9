/*
 * Exposes request data through bean-style getters that each delegate to the wrapped
 * NSHttpServletRequest. The header and parameter name lists are read straight from its session,
 * and its underscore-prefixed accessors supply the path info, translated path, query string,
 * request URI and servlet path.
 */
package com.meltatra.server.http.servlet;

/**
 * Bean-style read-only view of a request.
 */
public class RequestBean 
{
  /**
   * Only the reference is stored, and every getter reads the request at call time, so results
   * follow later changes to it.
   */
  public RequestBean (NSHttpServletRequest req)
  { this.req = req; }

  NSHttpServletRequest req;

  public String getAuthType ()
  { return req.getAuthType(); }
  public String getCharacterEncoding ()
  { return req.getCharacterEncoding(); }
  public int getContentLength ()
  { return req.getContentLength(); }
  public String getContentType ()
  { return req.getContentType(); }
  /**
   * With no argument this returns all header names; the overload taking a name returns one
   * header's value.
   */
  public String[] getHeaders ()
  { return req._session.getAllHeaderNames(); }
  public String getHeaders (String header_name)
  { return req.getHeader(header_name); }
  public String getMethod ()
  { return req.getMethod(); }
  public String[] getParams ()
  { return req._session.getAllParameterNames(); }
  public String[] getParams (String parameter_name)
  { return req.getParameterValues(parameter_name); }
  public String getPathInfo ()
  { return req._getPathInfo(); }
  public String getPathTranslated ()
  { return req._getPathTranslated(); }
  public String getProtocol ()
  { return req.getProtocol(); }
  public String getQueryString ()
  { return req._getQueryString(); }
  /**
   * Delegates to getRequestPath(), not to a real-path lookup, whatever the getter's name suggests.
   */
  public String getRealPath ()
  { return req.getRequestPath(); }
  public String getRemoteAddr ()
  { return req.getRemoteAddr(); }
  public String getRemoteHost ()
  { return req.getRemoteHost(); }
  public String getRemoteUser ()
  { return req.getRemoteUser(); }
  public String getRequestURI ()
  { return req._getRequestURI(); }
  public String getScheme ()
  { return req.getScheme(); }
  public String getServerName ()
  { return req.getServerName(); }
  public int getServerPort ()
  { return req.getServerPort(); }
  public String getServletPath ()
  { return req._getServletPath(); }
}
