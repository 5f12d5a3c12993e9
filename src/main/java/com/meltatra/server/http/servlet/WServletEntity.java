/*
 * Pairs a servlet configuration with its web application, and loads, instantiates and initializes
 * that servlet on demand. The result is registered as the application's wrapper for the servlet
 * name. The named dispatcher calls loadAndInitServlet when the application has no wrapper yet, and
 * stores any ServletException it throws on the request. Each failure saves its message in
 * lExceptionMsg, which getExceptionMsg exposes, logs it under the virtual-server id and then
 * throws.
 */
package com.meltatra.server.http.servlet;

import com.meltatra.server.http.util.LogUtil;
import com.meltatra.server.http.util.ResUtil;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;

public class WServletEntity  {

    private WebApplication app;
	private WServletConfig sc;
	private String lExceptionMsg;

    public static ResUtil _res = ResUtil.getDefaultResUtil();

	public WServletEntity(WebApplication c, WServletConfig config) {
	sc = config;
	app = c;
	}


	public void destroy(){
	app = null;
	sc = null;
	} 

	String getExceptionMsg() {
	return lExceptionMsg;
	}

	public WServletConfig getServletConfig() { return sc; }
    public String getServletName() { 
	return sc.getServletName(); 
   }



public synchronized NSServletWrapper loadAndInitServlet()
                                                 throws ServletException
{

        String cname = sc.getClassName();
        // With no class name the method returns null instead of throwing. Because the config falls
        // back to the servlet name, this only happens when that name is null as well.
        if ( cname == null ) {
             return null;
        }

	if (!sc.isAvailable()) {
		lExceptionMsg = _res.getProp("servlet.WServletEntity.msg_servletUnavailable",  
			app.getContextPath(), sc.getServletName());
		throw new UnavailableException( lExceptionMsg);
	}

    // A wrapper already registered under this servlet name is reused, so the servlet is not loaded
    // a second time.
    NSServletWrapper loadedServlet = app.getServletWrapper (sc.getServletName());
        
     if (loadedServlet != null)
                return loadedServlet;

  	Class c = null;
    try {
      	c = app.getClassLoader().loadClass(cname, true);
    } catch (Exception ex) {

        lExceptionMsg =  _res.getProp("servlet.WServletEntity.msg_exceptionLoadClass", 
			app.getContextPath() , sc.getServletName(), 
			cname, LogUtil.getStackTrace(ex));
        LogUtil.logWarning ((app.getVS()).getVSId(), lExceptionMsg);
        
        throw new ServletException(lExceptionMsg, ex);
    }
        
    Servlet s = null;
    try {
      s = (Servlet)c.newInstance();
      LogUtil.logInfo ((app.getVS()).getVSId(), _res.getProp("servlet.WServletEntity.msg_servletLoaded", 
			sc.getServletName(), cname, app.getContextPath()));      
    } catch (Exception ex) {
		lExceptionMsg = _res.getProp("servlet.WServletEntity.msg_exceptionNewInstance",  
			   app.getContextPath(), sc.getServletName(), 
			   cname, LogUtil.getStackTrace(ex));
		LogUtil.logWarning ((app.getVS()).getVSId(), lExceptionMsg);
		c = null;
		// When instantiation fails, the class is invalidated in the application's class loader
		// before the exception is thrown.
		app.getClassLoader().invalidate(cname);
		throw new ServletException(lExceptionMsg, ex);
      }

        ClassLoader classLoader;
	if (s != null) {
		// init runs with the servlet's own class loader set as the thread's context loader. The
		// finally block restores the caller's loader whether init succeeds or throws.
		classLoader = Thread.currentThread().getContextClassLoader ();
        	try {
            		Thread.currentThread().setContextClassLoader(s.getClass().getClassLoader());
        		s.init(sc);
            	} catch (ServletException se) {
			lExceptionMsg = _res.getProp("servlet.WServletEntity.msg_servletExceptionInitFunc", 
                            app.getContextPath(), sc.getServletName(), 
				LogUtil.getStackTrace(se), 
				LogUtil.getStackTrace(se.getRootCause()));
	    		LogUtil.logWarning ((app.getVS()).getVSId(), lExceptionMsg);
                        // A ServletException from init, including an UnavailableException, is
                        // rethrown unchanged, and the class is not invalidated as it is for other
                        // init failures.
                        throw se;
        	} catch (Exception ex) {

        		lExceptionMsg = _res.getProp("servlet.WServletEntity.msg_exceptionInitFunc", 
                         app.getContextPath(), sc.getServletName(), 
                         cname, LogUtil.getStackTrace(ex));
			LogUtil.logWarning ((app.getVS()).getVSId(), lExceptionMsg);
			s = null;
			c = null;
			app.getClassLoader().invalidate(cname);
        		throw new ServletException(lExceptionMsg, ex);
            	} finally {
			Thread.currentThread().setContextClassLoader(classLoader);
		}
	}
	// Only a servlet that finished init is registered. The wrapper returned by addServletWrapper
	// is given this config and returned to the caller.
	loadedServlet = app.addServletWrapper( sc.getServletName(), new NSServletWrapper(app, s, sc.getServletName()));
	loadedServlet.setServletConfig(sc);
        return loadedServlet;
}


}
