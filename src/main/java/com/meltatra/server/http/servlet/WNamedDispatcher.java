package com.meltatra.server.http.servlet;

import com.meltatra.server.http.util.LogUtil;
import com.meltatra.server.http.util.ResUtil;
import com.meltatra.server.http.util.SlashUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Dispatches to a servlet by its configured name. The servlet wrapper is looked up, or loaded, on
 * each call rather than held by the dispatcher.
 */
public class WNamedDispatcher extends WRequestDispatcher {

  private WServletEntity se;
  private static ResUtil _res = ResUtil.getDefaultResUtil();
  private NSServletRunner runner;

  WNamedDispatcher(NSServletRunner r, WServletContext ctx, WServletEntity se) {
    super(ctx);
    this.se = se;
    runner = r;
  }

  /*
  This method invokes the checkNativeSession and prepares the initial
  Request, Response objects and state members. Then it gets the servlet
  and calls Service on it. The method restoreDispatchState is called to restore
  the state changes to the original request and response objects.
  On failure, a stored IOException, ServletException or RuntimeException
  is rethrown as is; otherwise a ServletException is thrown.
  Dispatch type 2 is a forward.
  */
  public void forward(ServletRequest req, ServletResponse res) 
    throws ServletException, IOException {
      
    int result;
    NSHttpServletRequest request = getHttpServletRequest( 2, req); 
    NSHttpServletResponse response = getHttpServletResponse( res );
    NSServletSession session = checkNativeSession( 2, request );
    prepareDispatch( 2, request, response );
    // Saved after prepareDispatch, so a failed forward can put the response status back to its
    // value before the target ran.
    saveNativeSessionStatus( session );
    session.startResponse();
    // A forward discards output the caller buffered. checkNativeSession has already refused the
    // forward if that output was flushed.
    response.clearOutputStream();
    result = service( request, response, session);
    // Runs before the result check, so the request is put back whether or not the target
    // succeeded.
    restoreDispatchState( 2, request, response );
    if ( result != 0 ) {
      restoreNativeSessionStatus( session );
      handleIncludeForwardException( request );
      LogUtil.logWarning(_res.getProp("servlet.WNamedDispatcher.msg_forwardFailed"));
      throw new ServletException( _res.getProp("servlet.WNamedDispatcher.msg_forwardFailed") );
    }
    boolean writeEOR = true;
    // A forward ends the response: flush with the end-of-response marker, then mark the stream
    // closed.
    response.flushOutputStream( writeEOR );
    response.markOutputStreamClosed();
    return;
  }

  /* Dispatch type 1 is an include. */
  public void include(ServletRequest req, ServletResponse res) 
    throws ServletException, IOException {

    int result;
    NSHttpServletRequest request = getHttpServletRequest( 1, req ); 
    NSHttpServletResponse response = getHttpServletResponse( res );
    NSServletSession session = checkNativeSession( 1, request );
    prepareDispatch( 1, request, response );
    session.startResponse();  
    boolean writeEOR = false;
    // The caller's output is flushed without an end-of-response marker before the target runs, so
    // it comes ahead of the included output.
    response.flushOutputStream( writeEOR ); 
    saveNativeSessionStatus( session );
    result = service( request, response, session);
    restoreDispatchState( 1, request, response );
    if ( result != 0 ) {
      restoreNativeSessionStatus( session );
      handleIncludeForwardException( request );
      LogUtil.logWarning(_res.getProp("servlet.WNamedDispatcher.msg_includeFailed"));
      throw new ServletException( _res.getProp("servlet.WNamedDispatcher.msg_includeFailed") );
    }
    return;
  }

  /**
   * Returns 0 on success and -1 on failure. The runner's result is passed through unchanged.
   */
  private int service(NSHttpServletRequest req, 
                      NSHttpServletResponse res,
                      NSServletSession session ) {

    WebApplication ctxt = (WebApplication) se.getServletConfig().getServletContext();
    NSServletWrapper sw;

    if (se.getServletConfig().getJspFile() != null) {
      /* This is a servlet dispatch via a jsp-file servlet entry;
       * the page is executed through an internal redirect. */
      String jfile = se.getServletConfig().getJspFile();
      // The length check keeps charAt(0) from throwing on an empty path. For example, "index.jsp"
      // becomes "/index.jsp" and "" becomes "/".
      if (jfile.length() == 0 || jfile.charAt(0) != '/') {
        jfile = "/" + jfile;
      }
      // For example, context path "/app" and "/index.jsp" give "/app/index.jsp".
      String uri = SlashUtil.de_slashes(super._context.getContextPath() + jfile);
      LogUtil.TRACE(5, "WNamedDispatcher service : uriPath = " + uri);
      if (session.internalRedirect(uri, true) == false) {
        return -1;
      }
      return 0;
    }

    // A wrapper already registered under the servlet name is reused; loading happens only when
    // none is found.
    sw = ctxt.getServletWrapper( se.getServletConfig().getServletName());
    if ( sw == null ) {
      try {
        sw = se.loadAndInitServlet();
      } catch (ServletException ex) {
        // Stored so handleIncludeForwardException rethrows this exception instead of the generic
        // dispatch failure.
        req.setStoredException( ex );
        return -1;
      }
    }
    req.setServletWrapper(sw);

    return runner.invokeServletService(req._getRequestURI(), sw, req, res, session, ctxt, false);
  }
}
