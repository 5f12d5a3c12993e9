package com.meltatra.server.http.session;

import com.meltatra.server.http.util.SrvUtil;
import com.belrovio.server.http.session.NSHttpSessionContext;

import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * This is the base class you need to extend for writing your own
 * custom implementation of session management.
 */

public abstract class IWSHttpSessionManager 
    implements com.meltatra.server.http.session.NSHttpSessionReaperListener
{	

    // default session timeout in seconds

    public static final int DEFAULT_TIMEOUT = 1800;

    // whether form-based login sessions are handled

    public boolean _handleFormLoginSessions = false;

    // session reaper
    private com.meltatra.server.http.session.SessionReaper _reaper = null;

    // session context shared by all managers

    private static NSHttpSessionContext _ctx = new NSHttpSessionContext();


    /**
     * Release any associated resources with the session manager.
     *
     * <p>To release internal resources, such as pools, locks, and
     * objects, the developer must override this method.
     */

    public void close() {

	// close internal reaper

	stopReaper();
    }

    /**
     * Create a new session with the given ID.
     *
     * <p>If the session cannot be created, the call
     * should return <b>null</b>.
     *
     * @param id The session ID.
     *
     * @return This method returns the new <i>HttpSession</i> object.
     *
     * @see com.meltatra.server.http.session.IWSHttpSessionManager#createSession  
     */
      
    public abstract HttpSession createSession(String id);

    /**
     * Create a new session with the given ID for a servlet context.
     *
     * <p>By default this delegates to <i>createSession(String)</i>.
     *
     * @param id The session ID.
     * @param context The servlet context that is creating this session.
     *
     * @return This method returns the new <i>HttpSession</i> object.
     *
     * @see com.meltatra.server.http.session.IWSHttpSessionManager#createSession  
     */
      
    public HttpSession createSession(String id, 
				       ServletContext context) {
	// A subclass that overrides only createSession(String) ignores the context.
	return createSession(id);
    }

    /**
     * Delete the session from the session manager.
     *
     * Called by <i>HttpSession.invalidate()</i>.
     *
     * @param session The <i>HttpSession</i> object.
     */

    public abstract void deleteSession(HttpSession session);

    /**
     * Generate SID.
     * 
     * @return The SID is returned.
     */

    public String generateSID() {

	return SrvUtil.generateSID();
    }

    /**
     * Get the session context associated with the session manager.
     *
     * @return The session context is returned.
     */

    public NSHttpSessionContext getContext() {

	// _ctx is static, so every manager returns the same context instance.
	return _ctx;
    }

    /**
     * Get the session time out.
     * 
     * @return The session time out is returned.
     */

    public abstract int getDefaultTimeOut();

    /**
     * Get whether the Session Manager Sessions Reaper should handle
     * form-based identity sessions.
     *
     * @return The current setting. By default, this property is
     * set to false.
     *
     * @see com.meltatra.server.http.session.IWSHttpSessionManager#setHandleFormLoginSessions  
     */

    public boolean getHandleFormLoginSessions() {
    
	return _handleFormLoginSessions;
    }

    /**
     * Get the maximum number of sessions that can be
     * managed by the session manager.
     *
     * @return Returns the maximum number of sessions
     * that the session manager is capable of handling.
     * The default implementation returns zero (0).
     *
     * @see com.meltatra.server.http.session.IWSHttpSessionManager#getSessionCount  
     */

    public int getMaxSession() {
	// Zero means this manager reports no limit.
	return 0;
    }

    /**
     * Find a session associated to this SID.
     *
     * <p>If the session is not found, this method returns <b>null</b>.
     *
     * @param id The SID.
     *
     * @return This method returns the session associated with the SID
     * or <b>null</b> if no such session exists.
     *
     * @see com.meltatra.server.http.session.IWSHttpSessionManager#getSession 
     */

    public abstract HttpSession getSession(String id);

    /**
     * Find a session associated to this SID.
     *
     * <p>By default this delegates to <i>getSession(String)</i>.
     *
     * @param id The SID.
     * @param ctx The servlet context.
     *
     * @return This method returns the session associated with the SID
     * or <b>null</b> if no such session exists.
     *
     * @see com.meltatra.server.http.session.IWSHttpSessionManager#getSession 
     */

    public HttpSession getSession(String id, 
				    ServletContext ctx) {
	// A subclass that overrides only getSession(String) ignores the context.
	return getSession(id);
    }

    /**
     * Get the number of Sessions that exist in the session manager.
     *
     * @return This method returns the number of sessions
     * that the session manager is currently handling.
     * The default implementation returns zero (0).
     *
     * @see com.meltatra.server.http.session.IWSHttpSessionManager#getMaxSession 
     * @see com.meltatra.server.http.session.IWSHttpSessionManager#getSessionReapCount  
     */

    public int getSessionCount() {
	// Zero means this manager does not count its sessions.
	return 0;
    }

    /**
     * The total number of Sessions that have been reaped
     * in the session manager.
     *
     * @return This method returns the number of sessions
     * reaped by the session manager.
     * The default implementation returns zero (0).
     *
     * @see com.meltatra.server.http.session.IWSHttpSessionManager#getMaxSession 
     * @see com.meltatra.server.http.session.IWSHttpSessionManager#getSessionCount 
     */

    public int getSessionReapCount() {
	return 0;
    }

    /**
     * Check whether the session is persistent.
     *
     * @return If the session is persistent, <b>true</b> is returned.
     * Otherwise, <b>false</b> is returned.
     *
     * @see com.meltatra.server.http.session.IWSHttpSession#setAttribute  
     */

    protected boolean hasPersistence() {
        // Defaults to true, so IWSHttpSession.setAttribute rejects values that are not
        // Serializable unless a subclass overrides this.
        return true;
    }

    /**
     * Initialize the session manager with the given properties.
     *
     * @param props The properties used to initialize the object.
     */

    public abstract void init(Properties props) throws Exception;

    /**
     * Lock the session with the mangled SID.
     *
     * @param sid Session ID (SID).
     *
     * @return If the session is successfully locked, <b>true</b> is returned.
     * Otherwise, <b>false</b> is returned.
     *
     * @see com.meltatra.server.http.session.IWSHttpSessionManager#unlock  
     */
    
    protected boolean lock(String sid) {

        // The default takes no lock and reports false. A subclass that needs per-session locking
        // overrides this together with unlock.
        return false;
    }

    /**
     * Unlock the session with the mangled SID.
     *
     * @param sid SID (session).
     *
     * @return If the session is successfully unlocked, <b>true</b> is returned.
     * Otherwise, <b>false</b> is returned.
     *
     * @see com.meltatra.server.http.session.IWSHttpSessionManager#lock  
     */

    protected boolean unlock(String sid) {

        // The default does nothing and reports false.
        return false;
    }


    /**
     * Method called for a final cleanup of session resources.
     *
     * @param sid The session ID.
     */
    protected void reaped(String sid) {
	// A hook with no default action; IWSSessionManager uses it to discard the lock kept for a
	// session ID that has no session.
	return;
    }

    /**
     * Reap old sessions and unused session stores.
     */

    abstract public void reaper();

    /**
     * Set whether the Session Manager Sessions Reaper should handle
     * form-based identity sessions.
     *
     * @param state The new setting. By default, this property is
     * set to <b>false</b>.
     *
     * @see com.meltatra.server.http.session.IWSHttpSessionManager#getHandleFormLoginSessions  
     */

    public void setHandleFormLoginSessions(boolean state) {

	// IWSSessionManager.reaper reads this to report live form-login sessions in its trace.
	_handleFormLoginSessions = state;
    }

    /**
     * Start the internal reaper to manage the sessions.
     * 
     * @param props The properties.
     *
     * @see com.meltatra.server.http.session.IWSHttpSessionManager#stopReaper 
     */

    public void startReaper(Properties props) {

	// A second call replaces the reference, so stopReaper then shuts down only the latest reaper.
	_reaper = new com.meltatra.server.http.session.SessionReaper(props, this);
    }

    /**
     * Stop the internal reaper, if one was started.
     *
     * @see com.meltatra.server.http.session.IWSHttpSessionManager#startReaper 
     * @see com.meltatra.server.http.session.IWSHttpSessionManager#close 
     */

    public void stopReaper() {

	// There is nothing to stop if startReaper was never called.
	if (_reaper != null) {
	    _reaper.shutdown();
	}
    }

    /**
     * Update the session in the data store when the servlet
     * calls <b>setAttribute()/removeAttribute()</b>.
     *
     * @param session  handle to the session
     *
     * @exception Exception thrown when an error occurs updating the session
     */

    public void update(HttpSession session)
        throws Exception
    {
    }

}
