package com.meltatra.server.http.servlet;

import com.meltatra.server.http.util.LogUtil;
import com.meltatra.server.http.util.ResUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * This class provides access to web resources via a filtered 
 * view of the internal-dispatching level of the NES web-server.
 * The object is the result of a RequestDispatcher request from
 * another servlet.
 */
public class NSRequestDispatcher extends WRequestDispatcher {

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////
    
    /** 
     * Constructor
     * @param uri The target of the resource the constructor refers to. 
     * @param context The servlet context providing the access context of this 
     * request.
     */ 
    public NSRequestDispatcher(String uri, WServletContext context) {
        // The URI is stored unchanged and handed to internalRedirect. This class does no checking.
        // getRequestDispatcher accepts only paths starting with '/', and getNamedDispatcher passes
        // the URI the runner maps the name to.
        super(context);
        _uri = uri;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Forward a request from a servlet to the target resource
     * @param request incoming request to be modified.
     * @param response the outgoing response to send the client.
     */
    public void forward(ServletRequest request, ServletResponse response)
            throws ServletException, IOException {
        if (LogUtil.enableTrace)
            LogUtil.TRACE(5, "forward (): uri=" + _uri);
        // dispatch mode 2 = forward
        NSHttpServletRequest httpReq = getHttpServletRequest(2, request);
        // Forward order: prepareDispatch, then clear the output, then save the session status,
        // then start the response, then redirect. The dispatch state is restored straight after
        // the redirect, whether or not it succeeded.
        NSHttpServletResponse httpRes = getHttpServletResponse(response);
        // if no native session, create a new one to satisfy
		// native internalRedirect too
        NSServletSession nativeSession = checkNativeSession(2, httpReq);
        // save previous request & response in stack.
        prepareDispatch(2, httpReq, httpRes);
        // clear the output stream.
        httpRes.clearOutputStream();
        // save native session status
        saveNativeSessionStatus(nativeSession);
        // Start response before doing redirect.
        nativeSession.startResponse();
        // forward the request in inline fashion (without returning)
        boolean status = nativeSession.internalRedirect(_uri, true);
        // restore request & response from stack.
        restoreDispatchState(2, httpReq, httpRes);
        // throw an exception if forward failed.
        if (!status) {
            // On failure, the session status saved before the redirect is put back, and the
            // caller's request and response are already restored. The logged warning and the
            // thrown exception use the same message key.
            restoreNativeSessionStatus(nativeSession);
            handleIncludeForwardException(httpReq);
            LogUtil.logWarning(_res
                    .getProp("servlet.NSRequestDispatcher.msg_forwardFailed"));
            throw new ServletException(_res
                    .getProp("servlet.NSRequestDispatcher.msg_forwardFailed"));
        }
        // This point is reached only after a successful forward. Output is flushed with writeEOR=true
        // and then marked closed, so the forwarding servlet cannot add to the response afterwards.
        boolean writeEOR = true;
        httpRes.flushOutputStream(writeEOR);
        httpRes.markOutputStreamClosed();
    } // forward()
    
    /**
     * Include a resource from the target in the output stream of the servlet.
     * @param request incoming request.
     * @param response the return path for the information.
     */
    public void include(ServletRequest request, ServletResponse response)
            throws ServletException, IOException {
        if (LogUtil.enableTrace)
            LogUtil.TRACE(5, "include (): uri=" + _uri);
        // dispatch mode 1 = include
        NSHttpServletRequest httpReq = getHttpServletRequest(1, request);
        NSHttpServletResponse httpRes = getHttpServletResponse(response);
        // Unlike forward, include starts the response and flushes what has been buffered so far
        // (writeEOR=false) before the dispatch state is pushed. Nothing is cleared beforehand, and
        // the stream is not closed afterwards.
        NSServletSession nativeSession = checkNativeSession(1, httpReq);        
     // Start response before doing include
        nativeSession.startResponse();
        // flush the output stream before include.
        boolean writeEOR = false;
        httpRes.flushOutputStream(writeEOR);
    	// save native session status
    	saveNativeSessionStatus(nativeSession);
    	// save previous request & response in stack.
    	prepareDispatch(1, httpReq, httpRes);
        // include the resource in inline fashion (without returning)
        boolean status = nativeSession.internalRedirect(_uri, true);
        // restore request & response from stack.
        restoreDispatchState(1, httpReq, httpRes);
        // Reset all request dispatcher attributes
        httpReq.resetRequestDispatcherAttrs();
    	// throw an exception if include failed.
        if (!status) {
            // By this point the dispatch state has been restored and the dispatcher attributes
            // reset, on both success and failure.
            restoreNativeSessionStatus(nativeSession);
            handleIncludeForwardException(httpReq);
            LogUtil.logWarning(_res
                    .getProp("servlet.NSRequestDispatcher.msg_includeFailed"));
            throw new ServletException(_res
                    .getProp("servlet.NSRequestDispatcher.msg_includeFailed"));
        }

    } // include()
    
    ///////////////////////////////////////////////////////////////////////////
    // Private data members
    ///////////////////////////////////////////////////////////////////////////
    private static ResUtil _res = ResUtil.getDefaultResUtil();

    private String _uri;

}// NSRequestDispatcher
