package com.meltatra.server.http.servlet;

import com.meltatra.server.http.util.LogUtil;
import com.meltatra.server.http.util.ResUtil;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;

    /**
     * This class serves as the base class for RequestDispatchers such as
     * <code>WNamedDispatcher</code>.
     * This contains the basic semantics and exception handling required to
     * handle forwards and includes. Dispatch type 2 is a forward and
     * type 1 is an include.
     */

public abstract class WRequestDispatcher implements RequestDispatcher  {
  private static ResUtil _res = ResUtil.getDefaultResUtil();
  protected WServletContext _context;

  /**
   * These fields carry the state of one dispatch from prepareDispatch to restoreDispatchState and
   * restoreNativeSessionStatus. Callers must pair each prepare with a restore on the same
   * instance.
   */
  protected int saveStatusCode;
  protected String saveStatusMessage;
  protected String saveQuery;
  protected WServletContext saveContext;
  protected int saveType;
  protected NSServletWrapper saveWrapper;
  protected boolean saveRespIncludeMode;


  public WRequestDispatcher(WServletContext ctx) {
    super();
    _context = ctx;
  }


  /**
   * It returns the native session of the incoming request and if the type
   * is a forward, it checks if the output stream was already flushed. If so,
   * it throws an IllegalStateException.
   */

  NSServletSession checkNativeSession( int type, 
                                       NSHttpServletRequest request ) throws
                                                                      IllegalStateException  {

    NSServletSession nativeSession = request.getNSServletSession();  
    // Only a forward is refused after a flush. An include may follow output that has already been
    // sent.
    if ( (type == 2) &&  nativeSession.ostream_wasFlushed ()  ) {
      throw  new IllegalStateException (); 
    }
    return nativeSession;
  }


  /**
   * Get the NSHttpServlet Request and check the recursion depth. This can 
   * be called as a prior call in a forward or include and this will check
   * recursion counts. If the depth is not within limits, a ServletException
   * is thrown.
   */

  NSHttpServletRequest getHttpServletRequest( int type, ServletRequest req ) throws 
                                                                    ServletException {

     ServletRequest request = req;
     NSHttpServletRequest httpReq;

     // Only one wrapper layer is removed. A request wrapped more than once fails the cast below
     // and is reported as a ServletException.
     if (request instanceof ServletRequestWrapper) {
       request = ((ServletRequestWrapper)request).getRequest();
     }
     try {
       httpReq = (NSHttpServletRequest) request;
     } catch (ClassCastException e) {
       LogUtil.logWarning(_res.getProp("servlet.WRequestDispatcher.msg_invalidReqClass"));
       throw new ServletException (_res.getProp("servlet.WRequestDispatcher.msg_invalidReqClass"));
     }
     // The depth check runs before prepareDispatch increments the nest counter, so it sees the
     // depth of the calling level.
     if ( ! httpReq.checkRecursionDepth() ) {
        String msg = null;
        if ( type == 2) {
          msg = _res.getProp("servlet.WRequestDispatcher.msg_tooManyNestedDispatchesForward");
        }
        else {
          msg = _res.getProp("servlet.WRequestDispatcher.msg_tooManyNestedDispatchesInclude");
        }
        LogUtil.logWarning( msg );
        throw new ServletException( msg );
     }
     return httpReq;
  }


  /**
   * Get the NSHttpServletResponse and return. This must a prior call
   * in a forward or include. If a ClassCastException occurs then it is
   * wrapped in a Servlet Exception and thrown.
   */

  NSHttpServletResponse getHttpServletResponse(ServletResponse res) throws
                                                                 ServletException {  
    NSHttpServletResponse response;
    ServletResponse resp = res;

    // As with requests, only one wrapper layer is removed before the cast.
    if (resp instanceof ServletResponseWrapper) {
      resp = ((ServletResponseWrapper)resp).getResponse();
    }
    try {
      response = (NSHttpServletResponse) resp;
    } catch (ClassCastException e) {
      LogUtil.logWarning(_res.getProp("servlet.NSRequestDispatcher.msg_invalidResClass"));
      throw new ServletException (_res.getProp("servlet.NSRequestDispatcher.msg_invalidResClass"));
    }
    return response;
  }


  /**
   * This method is a common method called by the include and forward
   * methods whenever a failure occurs. It checks
   * the storedException from the request object. If there is a stored
   * exception, it is cleared  and the exception is thrown to the next
   * level, depending on the type of it.
   */

  void handleIncludeForwardException(NSHttpServletRequest request) throws 
                                                                   IOException,
                                                                   ServletException {
    // Cleared before rethrowing, so an enclosing dispatch on the same request does not rethrow the
    // same exception. Other exception types fall through, and the method returns normally; the
    // caller then throws its own ServletException.
    Exception ex = request.getStoredException();
    if (ex != null) {
      request.setStoredException( null );
      if ( ex instanceof IOException) {
        throw (IOException) ex;
      }
      if ( ex instanceof ServletException) {
        throw (ServletException) ex;
      }
      if ( ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
    } // if null (normal case) do nothing
  }


  public abstract void forward(ServletRequest req, ServletResponse res) throws
                                                                        ServletException,
                                                                        IOException;

  public abstract void include(ServletRequest req, ServletResponse res) throws 
                                                                        ServletException,
                                                                        IOException;


  /**
   * This method prepares the request and response objects for either 
   * a forward or an include. It increments the nesting counter, saves the
   * aggregated query string, the request context, the request type and the
   * servlet wrapper, then sets the dispatcher's context and the new request
   * type on the request. For an include, it also saves the response's
   * include flag and sets it to true.
   */

  void prepareDispatch( int type, 
                        NSHttpServletRequest request,
                        NSHttpServletResponse response ) {

    /* incr recursion counter in request */
    request.incrnestCounter();
    // Each value saved here is restored by restoreDispatchState in the same order of fields.
    saveQuery = request.getAggregatedQueryString();
    saveContext = request.getWServletContext();
    request.setWServletContext(_context);

    /* Set the new request type in request and save the old type */
    saveType = request.getRequestType();
    // The type is 2 for a forward and 1 for an include.
    request.setRequestType(type);
    /* Save old servlet wrapper */
    saveWrapper = request.getServletWrapper();

    // Only an include changes the response's include flag; a forward leaves it untouched.
    if (type == 1) {
      /* Save current include Mode in response and set it to true here */
      saveRespIncludeMode = response.getIncludeFlag();
      response.setIncludeFlag( true );
    }
  }


  /**
   * It restores the request and response to the state prior to the start
   * of the RequestDispatcher.include() or RequestDispatcher.forward().
   * For the request, it decrements the nesting counter and sets the
   * aggregated query string, the context, the request type and the servlet
   * wrapper back to the values saved in prepareDispatch. For responses,
   * if the type is an include, it resets the include flag to its saved value.
   */
   
  void restoreDispatchState( int type, 
                             NSHttpServletRequest request,
                             NSHttpServletResponse response ) {


    request.decrnestCounter();
    request.setAggregatedQueryString(saveQuery);
    request.setWServletContext(saveContext);
    request.setRequestType(saveType);
    request.setServletWrapper(saveWrapper);
    if (type == 1) {
      /* reset the include flag in the response object */
      response.setIncludeFlag( saveRespIncludeMode );
    }
  }


  /**
   * It sets the response status of a session object to that was saved
   * prior to the dispatch.
   */
   
  void restoreNativeSessionStatus (NSServletSession session) {
    // Called only on the failure path, with the values saved by saveNativeSessionStatus.
    session.setResponseStatus( saveStatusCode, saveStatusMessage);
  }

  /**
   * Save the Native Session response parameters.
   */

  void saveNativeSessionStatus( NSServletSession session ) {
    saveStatusCode = session.getResponseStatus ();
    saveStatusMessage = session.getResponseMessage ();
  }
}
