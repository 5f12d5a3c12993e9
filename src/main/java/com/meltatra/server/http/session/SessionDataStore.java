package com.meltatra.server.http.session;

import java.util.Properties;

/**
   Base class for storing session data.
*/
public abstract class SessionDataStore {
  
    public static final String IWS_SERVLET_CLASSLOADER =
        "com.meltatra.server.http.servlet.classloader";
    
    /*
       Reference to session manager.
    */
    protected IWSHttpSessionManager _sessionMgr;

    /**
     * The manager stays null until setManager() is called.
     */
    public SessionDataStore() {
        this._sessionMgr = null;
    }

    /**
     * The store keeps this manager reference; it is not copied.
     */
    public SessionDataStore(IWSHttpSessionManager sm) {
        this._sessionMgr = sm;
    }

    /**
       Returns true if successfully initialies, false otherwise.
    */
    public abstract boolean init(Properties props);

    /**
       Update the session object with session's data.
     */
    public abstract IWSHttpSession load(IWSHttpSession session);

    /**
       Reap the sessions that stored here.
       Default does nothing.
    */
    public void reap(long now) {
    }

    /**
       Remove the session data from store.
       @return true if the operation succeeded, false if it failed
    */
    public abstract boolean remove(IWSHttpSession sess);

    /**
       Save the session object in the store.
    */
    public abstract boolean save(IWSHttpSession sess);

    /**
     * Final so subclasses attach the manager only through this field assignment.
     */
    protected final void setManager(IWSHttpSessionManager mgr) {
        _sessionMgr = mgr;
    }
}
