package com.meltatra.server.http.session;

import com.meltatra.server.http.util.LogUtil;
import com.meltatra.server.http.util.ResUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

/**
 * This is the default implementation of the <i>HttpSession</i>
 * interface that is handed out by the session managers.
 *
 * @see com.meltatra.server.http.session.IWSHttpSessionManager 
 */

class IWSHttpSession implements HttpSession, Serializable {

    private String _id = null;
    private String _mangledId = null;
    private long   _creationTime = 0L;
    private long   _lastAccessedTime = 0L;
    /**
     * Time of the request in progress; it becomes _lastAccessedTime at the next updateAccessTime.
     */
    private long   _currentAccessTime = 0L;
    private boolean _isNew = false;
    /**
     * In milliseconds; Long.MAX_VALUE means the session never times out.
     */
    private long    _maxInactiveInterval;
    private boolean _isValid = true;
    private Hashtable _values = new Hashtable();
    /**
     * Number of bound values that implement HttpSessionBindingListener; removeAllObjects stops
     * once it reaches zero.
     */
    private int    _numObjectsToBeUnbound = 0;
    /**
     * Set only when isInvalid detects an expired interval; removeAttribute still works in that
     * state.
     */
    private boolean _timingOut = false;

    private IWSHttpSessionManager _mgr = null;
    private ServletContext        _context = null;

    private static ResUtil _res = ResUtil.getDefaultResUtil();

    /**
     * This constructor is used to create an <i>IWSHttpSession</i>
     * object when a new session is to be created.
     *
     * @param id The session ID.
     * @param timeOut The default timeOut value.
     * @param manager The handle to the session manager.
     * @param context The handle to the servlet context that is
     * creating this session.
     */

    public IWSHttpSession(String id, int timeOut,
			  IWSHttpSessionManager manager,
			  ServletContext context) {
	_id = id;
	// Zero skips setMaxInactiveInterval because its zero path calls _mgr.deleteSession, and _mgr
	// is not yet assigned here. With an interval of 0 the elapsed time is never below it, so the
	// first validity check marks the session timed out.
	if (timeOut != 0) {
	    setMaxInactiveInterval(timeOut);
	}
	else {
	    _maxInactiveInterval = 0L;
	}
	_mgr = manager;
	_context = context;
	_values = new Hashtable();
	_creationTime = System.currentTimeMillis();
	_lastAccessedTime = _creationTime;
	_currentAccessTime = _creationTime;
    }

    /**
     * This is an internal method that checks, against the current
     * time, whether the session is invalid or has timed out.
     *
     * @see com.meltatra.server.http.session.IWSHttpSession#isInvalid 
     */

    protected boolean _isInvalid() {
	// Besides answering, this permanently marks the session invalid once the interval has passed.
	return isInvalid(System.currentTimeMillis());
    }

    /**
     * Set internal objects to null so that the server can reclaim
     * the memory.
     */

    protected void close() {
	_values               = null;
	_mgr                  = null;
	_context              = null;
    }

    /**
     * Return the value for the specified <i>HttpSession</i> attribute.
     *
     * @param name The name of the attribute.
     *
     * @return If the <i>HttpSession</i> attribute is found,
     * the handle to the <i>HttpSession</i> attribute is returned.
     * If the attribute is not found, <b>null</b> is returned.
     *
     * @see com.meltatra.server.http.session.IWSHttpSession#getAttributeNames 
     * @see com.meltatra.server.http.session.IWSHttpSession#setAttribute 
     * @see com.meltatra.server.http.session.IWSHttpSession#removeAttribute 
     */

    public Object getAttribute(String name) {

	// Checking validity first also expires the session when its interval has run out.
	if (_isInvalid()) {
	    throw new IllegalStateException();
	}
	if (name == null) {
	    throw new NullPointerException(_res.getProp("session.IWSHttpSession.msg_namevalueNull"));
	}
	return _values.get(name);
    }

    /**
     * List the attribute names that are currently bound to the
     * <i>HttpSession</i> instance.
     *
     * @return This method returns an <i>Enumeration</i> object
     * whose elements are object instances of the <i>String</i> class.
     *
     * @see com.meltatra.server.http.session.IWSHttpSession#getAttribute 
     * @see com.meltatra.server.http.session.IWSHttpSession#setAttribute 
     * @see com.meltatra.server.http.session.IWSHttpSession#removeAttribute  
     */

    public Enumeration getAttributeNames() {
	if (_isInvalid()) {
	    throw new IllegalStateException();
	}
	return _values.keys();
    }

    /**
     * Return the time when the session was created.
     *
     * @return This method returns the time that the session
     * was created measured in milliseconds since midnight
     * January 1, 1970 GMT.
     */
      
    public long getCreationTime() {
	if (_isInvalid()) {
	    throw new IllegalStateException();
	}
	return _creationTime;
    }
      
    /**
     * Return a string holding the unique identifier of this session.
     *
     * @return If an Id exists for this session, the Id is returned.
     * Otherwise, <b>null</b> is returned.
     */

    public String getId() {
	// No validity check, so the ID is still readable after the session is invalidated.
	return _id;
    }

    /**
     * Return the last time that the client accessed the session.
     * "Last" means prior to the current access meaning that this
     * method does <b>not</b> return the current time.
     *
     * @return This method returns the last time the client
     * accessed the session. The time is measured in milliseconds
     * since midnight January 1, 1970 GMT.
     */

    public long getLastAccessedTime() {
	// No validity check. This is the access before the current one, as shifted by
	// updateAccessTime.
	return _lastAccessedTime;
    }

    /**
     * Return the session ID with every character that is not a
     * letter or a digit replaced by the underscore character.
     * The result is computed once and cached.
     * 
     * @return The converted ID, or <b>null</b> if the session has no ID.
     * @see com.meltatra.server.http.session.IWSHttpSession#getMangledString 
     */

    protected final String getMangledId() {
	if (_id == null) {
	    return null;
	}
	if (_mangledId == null) {
	    // Cached on first use. It is not serialized, so a deserialized session computes it again.
	    _mangledId = getMangledString(_id);
	}
	return _mangledId;
    }

    /**
     * This method replaces every character that is not a letter
     * or a digit in the given string with the underscore character.
     *
     * @param str The string to be converted.
     *
     * @return The converted string is returned, or <b>null</b>
     * if the given string is null.
     */

    protected static final String getMangledString(String str) {
	if (str == null) {
	    return null;
	}
	final StringBuffer sid = new StringBuffer(str);
	int len = str.length();
	for (int i = 0; i < len; i++) {
	    // The length never changes, so positions map one to one; "ab-12.x" becomes "ab_12_x".
	    // Letters and digits outside ASCII are kept.
	    if (!Character.isLetterOrDigit(sid.charAt(i))) {
		sid.setCharAt(i,'_');
	    }
	}
	return sid.toString();
    }

    /**
     * Return the maximum time interval (in seconds) that the
     * session may stay inactive before it times out.
     *
     * @return The timeout interval is returned, or -1 if the
     * session never times out.
     *
     * @see com.meltatra.server.http.session.IWSHttpSession#setMaxInactiveInterval  
     */

    public int getMaxInactiveInterval() {
	int timeout = getTimeout();
	// Integer.MAX_VALUE from getTimeout marks a session that never times out.
	return (timeout == Integer.MAX_VALUE ? -1 : timeout);
    }

    /**
     * Return the parent servlet context for this session.
     *
     * @return Handle to the servlet context or <b>null</b>
     * if the session is not associated with a servlet context.
     */

    public final ServletContext getServletContext() {
	return _context;
    }

    /**
     * Return the handle to the instance of the class that
     * implements the <i>HttpSessionContext</i> interface.
     *
     * @return Handle to the instance of the class that
     * implements the <i>HttpSessionContext</i> interface.
     *
     * @deprecated
     */

    public HttpSessionContext getSessionContext() {

	if (_isInvalid()) {
	    throw new IllegalStateException();
	}
	return _mgr.getContext();
    }

    /**
     * Return the timeout interval (in seconds).
     *
     * @return The timeout interval is returned.
     *
     * @see com.meltatra.server.http.session.IWSHttpSession#getMaxInactiveInterval 
     */

    protected final int getTimeout() {
	// Converts milliseconds to seconds, e.g. 1,800,000 gives 1800. Long.MAX_VALUE, meaning no
	// timeout, becomes Integer.MAX_VALUE.
	return (int) ((_maxInactiveInterval == Long.MAX_VALUE ?
		       Integer.MAX_VALUE : (_maxInactiveInterval/1000L)));
    }

    /**
     * Return the specified session value by name.
     *
     * @param name The name of the session value to be returned.
     *
     * @deprecated
     *
     * @return The value is returned as an object instance of the
     * <i>java.lang.Object</i> class.
     *
     * @see com.meltatra.server.http.session.IWSHttpSession#getAttribute 
     */
      
    public Object getValue(String name) {

	return getAttribute(name);
    }
      
    /**
     * List the names of all the session values that are bound to
     * the session.
     *
     * @deprecated
     *
     * @return This method returns an array of zero or more object
     * instances of the <i>String</i> class.
     *
     * @see com.meltatra.server.http.session.IWSHttpSession#getAttributeNames 
     */

    public String[] getValueNames() {
	if (_isInvalid()) {
	    throw new IllegalStateException();
	}
	String[] values = null;
	// Hashtable methods lock the table itself, so holding that lock keeps size and keys consistent
	// while the array is filled.
	synchronized (_values) {
	    values = new String[_values.size()];
	    int index = 0;
	    Enumeration valueNames = _values.keys();
	    while (valueNames.hasMoreElements()) {
		values[index] = (String) valueNames.nextElement();
		index++;
	    }
	}
	return values;
    }
    
    /**
     * Call this method to invalidate a session.
     *
     * <p>Once a session has been invalidated, the manager
     * deletes the session object associated with its ID.
     */

    public void invalidate() {

	if (_isInvalid()) {
	    throw new IllegalStateException();
	}
	// With IWSSessionManager the values are unbound and the session closed inside this call while
	// _isValid is still true; the flag is cleared only afterwards.
	_mgr.deleteSession(this);
	_isValid = false;
    }

    /**
     * Check to determine whether the current time is greater
     * than the latest access time plus the timeout interval.
     *
     * @param currentTimeInMillis The current time.
     *
     * @return This method returns true if the session is invalid
     * for any reason. If the session has expired, this method
     * will set the <code>timingOut</code> flag to indicate this.
     *
     * @see com.meltatra.server.http.session.IWSHttpSession#isValid 
     * @see com.meltatra.server.http.session.IWSHttpSession#_isInvalid  
     * @see com.meltatra.server.http.session.IWSHttpSession#getLastAccessedTime  
     */

    protected boolean isInvalid(long currentTimeInMillis) {
	if (!_isValid) {
	    return true;
	}
	else
	    if ((currentTimeInMillis - _currentAccessTime) >= _maxInactiveInterval) {
		_isValid = false;
		_timingOut = true;
		return true;
	    }
	    else {
		return false;
	    }
    }

    /**
     * Return <b>true</b> if the session has been marked as new
     * and has not been unmarked since.
     *
     * @return This method returns <b>true</b> if the session is new.
     *
     * @see com.meltatra.server.http.session.IWSHttpSession#setNew  
     * @see com.meltatra.server.http.session.IWSHttpSession#unsetNew  
     */

    public boolean isNew() {
	if (_isInvalid()) {
	    throw new IllegalStateException();
	}
	return _isNew;
    }

    /**
     * Check to determine whether the session is currently
     * valid or invalid.
     *
     * @return This method returns <b>true</b> if the session
     * is valid.
     *
     * @see com.meltatra.server.http.session.IWSHttpSession#isInvalid 
     */

    protected boolean isValid() {
	// Reports only the flag; unlike isInvalid(long) it does not check the time.
	return _isValid;
    }

    /**
     * This method is the same as <i>setAttribute()</i>.
     *
     * @param name The session value name.
     * @param obj The value being added.
     *
     * @deprecated
     *
     * @see com.meltatra.server.http.session.IWSHttpSession#setAttribute  
     */

    public void putValue(String name, Object obj) {

	setAttribute(name,obj);
    }

    /**
     * Restore the session state written by <i>writeObject()</i>.
     *
     * @param in the ObjectInputStream processed by the deserialize method
     *
     * @see com.meltatra.server.http.session.IWSHttpSession#writeObject 
     */

    private void readObject(ObjectInputStream in)
	throws IOException, ClassNotFoundException {
	// Fields are read in the order and types writeObject wrote them. Fields not read keep Java
	// defaults, since field initializers do not run on deserialization: _isValid is false, _mgr
	// and _context are null. The listener count is taken again from the values read.
	// setIWSContext must be called before the session is used.
	if (in != null) {
	    _id                = (String) in.readObject();
	    _creationTime      = in.readLong();
	    _lastAccessedTime  = in.readLong();
	    _currentAccessTime = in.readLong();
	    _maxInactiveInterval = in.readLong();
	    _values            = (Hashtable) in.readObject();
	    for (Enumeration e = _values.elements(); e.hasMoreElements();) {
		if (e.nextElement() instanceof HttpSessionBindingListener) {
		    _numObjectsToBeUnbound++;
		}
	    }
	}
    }

    /**
     * Unbind all the objects contained as session data and drop
     * the session data. This method is called when the session
     * is deleted.
     *
     * @see com.meltatra.server.http.session.IWSHttpSession#setAttribute 
     * @see com.meltatra.server.http.session.IWSHttpSession#removeAttribute 
     * @see com.meltatra.server.http.session.IWSHttpSession#invalidate 
     */
      
    protected synchronized void removeAllObjects() {
	// With no listener bound there is nothing to notify, and the table is dropped directly.
	if (_numObjectsToBeUnbound > 0) {
	    String key;
	    Object obj;
	    for (Enumeration e = _values.keys(); e.hasMoreElements();) {
		key = (String) e.nextElement();
		obj = _values.get(key);
		if (obj != null) {
		    try {
			unbindObject(key,obj);
		    }
		    catch (Exception ex) {
			LogUtil.logWarning(_res.getProp("session.IWSHttpSession.msg_UnbindError", key,
							LogUtil.getStackTrace(ex)));
		    }
		    // Only listeners need a callback; once every counted one is notified, the remaining
		    // values are skipped.
		    if (_numObjectsToBeUnbound == 0) {
			break;
		    }
		}
	    }
	}
	_values = null;
    }

    /**
     * Remove a previously bound object and call the <i>valueUnbound()</i>
     * method if the object implements the <i>HttpSessionBindingListener</i>
     * interface.
     *
     * @param name The name of the object.
     *
     * @see com.meltatra.server.http.session.IWSHttpSession#getAttribute 
     * @see com.meltatra.server.http.session.IWSHttpSession#getAttributeNames 
     * @see com.meltatra.server.http.session.IWSHttpSession#setAttribute 
     * @see com.meltatra.server.http.session.IWSHttpSession#removeValue  
     */

    public void removeAttribute(String name) {
	// A session that expired by timeout may still drop values, so cleanup can remove attributes
	// after the interval has passed. An explicitly invalidated session may not.
	if (_isInvalid() && !_timingOut) {
	    throw new IllegalStateException();
	}
	if (name == null) {
	    throw new NullPointerException(_res.getProp("session.IWSHttpSession.msg_namevalueNull"));
	}
	Object obj = _values.remove(name);
	if (obj != null) {
	    unbindObject(name,obj);
	}
    }

    /**
     * Remove a previously bound object and call the <i>valueUnbound()</i>
     * method if the object implements the <i>HttpSessionBindingListener</i>
     * interface.
     *
     * @deprecated
     *
     * @param name The name of the object.
     *
     * @see com.meltatra.server.http.session.IWSHttpSession#removeAttribute 
     */
      
    public void removeValue(String name) {

	removeAttribute(name);
    }

    /**
     * Bind an attribute object to this <i>HttpSession</i> instance.
     *
     * <p>If an object is already bound under that name and implements
     * the <i>HttpSessionBindingListener</i> interface, its
     * <i>valueUnbound()</i> method is called. If the new object implements
     * that interface, its <i>valueBound()</i> method is called.
     *
     * @param name The name to which the object is to be bound.
     * @param obj The object to be bound.
     *
     * @see com.meltatra.server.http.session.IWSHttpSession#putValue  
     * @see com.meltatra.server.http.session.IWSHttpSession#removeAttribute  
     */

    public void setAttribute(String name, Object obj) {

	if (_isInvalid()) {
	    throw new IllegalStateException();
	}
	if (name == null || obj == null) {
	    throw new NullPointerException(_res.getProp("session.IWSHttpSession.msg_namevalueNull"));
	}
	// A persistent manager writes the whole value table, so every value must be Serializable.
	if ( _mgr.hasPersistence() && !(obj instanceof Serializable) ) {
	    throw new IllegalArgumentException(_res.getProp("session.IWSHttpSession.msg_badAttribute", name));
	}		
	// The old value is removed and unbound before the new one is stored, so setting the same
	// listener object again calls valueUnbound, then valueBound.
	Object previousObj = _values.remove(name);
	if (previousObj != null) {
	    unbindObject(name,previousObj);
	}
	_values.put(name,obj);
	if (obj instanceof javax.servlet.http.HttpSessionBindingListener) {
	    // The count rises before valueBound runs, so it stays in step with the table even if
	    // valueBound throws.
	    synchronized (this) {
		_numObjectsToBeUnbound++;
	    }
	    ((HttpSessionBindingListener) obj).valueBound(new HttpSessionBindingEvent(this, name));
	}
    }

    /**
     * Set the manager being used and mark the session as valid.
     * The servlet context can be null.
     *
     * @param manager handle to the Session Manager
     * @param context handle to the servlet context that is
     * to be associated with the active session
     *
     * @see com.meltatra.server.http.session.IWSHttpSession#getServletContext 
     */

    protected final void setIWSContext(IWSHttpSessionManager manager, ServletContext context) {

	// Re-attaches a session loaded from a store and marks it valid, since deserialization leaves
	// _isValid false.
	_mgr = manager;
	_context = context;
	_isValid = true;
    }

    /**
     * Set the maximum time interval (in seconds) that the session may
     * stay inactive. A negative value means the session never times
     * out; zero deletes the session immediately.
     *
     * @param timeout The timeout interval.
     *
     * @see com.meltatra.server.http.session.IWSHttpSession#getMaxInactiveInterval  
     */
      
    public void setMaxInactiveInterval(int timeout) {
	// The cast to long comes before the multiply so large values do not overflow int; 3,000,000
	// seconds gives 3,000,000,000 ms, beyond Integer.MAX_VALUE. A negative value is then replaced
	// by the never-expire marker.
	_maxInactiveInterval = (long) timeout*1000;
	if (timeout < 0) {
	    _maxInactiveInterval = Long.MAX_VALUE;
	}
	else
	    if (timeout == 0) {
		// Zero means delete now; this needs _mgr, so it must not run before a manager is attached.
		_mgr.deleteSession(this);
		_isValid = false;
	    }
    }

    /**
     * Set to indicate that the session is new.
     *
     * @see com.meltatra.server.http.session.IWSHttpSession#unsetNew  
     * @see com.meltatra.server.http.session.IWSHttpSession#isNew  
     */
      
    protected void setNew() {
	_isNew = true;
    }

    /**
     * Unbind an attribute object from this session.
     *
     * @param name name the name of this object in the Session object
     *
     * @param obj the bound object; it is notified if it implements the
     * <i>HttpSessionBindingListener</i> interface
     *
     * @see com.meltatra.server.http.session.IWSHttpSession#removeAttribute 
     * @see com.meltatra.server.http.session.IWSHttpSession#setAttribute 
     */

    private void unbindObject(String name, Object obj) {
	if (obj instanceof javax.servlet.http.HttpSessionBindingListener) {
	    // Decremented before valueUnbound, so a listener that throws is still counted as unbound.
	    // Requests of one session may bind and unbind at once, so the count changes under a lock.
	    synchronized (this) {
		_numObjectsToBeUnbound--;
	    }
	    ((HttpSessionBindingListener) obj).valueUnbound(new HttpSessionBindingEvent(this,name));
	}
    }

    /**
     * Sets the new status of the session to false.
     *
     * @see com.meltatra.server.http.session.IWSHttpSession#setNew  
     */

    protected void unsetNew() {
	_isNew = false;
    }

    /**
     * Move the current access time to the last access time and
     * record the current time as the current access time.
     */

    protected void updateAccessTime() {
	// Shifts one slot: after requests at t1 and t2, _lastAccessedTime is t1 and _currentAccessTime
	// is t2. At creation both equal the creation time.
	_lastAccessedTime = _currentAccessTime;
	_currentAccessTime = System.currentTimeMillis();
    }

    /**
     * Serialize the session ID, the access times, the timeout and
     * the session data. The manager and the servlet context are
     * not written.
     *
     * @param out The ObjectOutputStream handle.
     *
     * @see com.meltatra.server.http.session.IWSHttpSession#readObject 
     */

    private void writeObject(ObjectOutputStream out) throws IOException {

	if (out != null) {
	    // The order must match readObject. Validity, the new flag, the manager, the context, the
	    // cached mangled ID and the listener count are not written.
	    out.writeObject(_id);
	    out.writeLong(_creationTime);
	    out.writeLong(_lastAccessedTime);
	    out.writeLong(_currentAccessTime);
	    out.writeLong(_maxInactiveInterval);
	    out.writeObject(_values);
	}
    }
}
