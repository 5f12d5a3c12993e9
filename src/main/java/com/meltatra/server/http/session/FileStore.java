package com.meltatra.server.http.session;

import com.meltatra.server.http.util.FileFilterImpl;
import com.meltatra.server.http.util.LogUtil;
import com.meltatra.server.http.util.ResUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

import javax.servlet.ServletContext;

/**
 * FileStore is a session data store backed by the file system.
 * When a session has to be stored, FileStore stores the session
 * object in a file. Each session would have a separate file for
 * the session object and it's timeout information.
 * The session object is stored in .iws file and it's timeout is
 * stored in a -timeout file
 */
class FileStore extends SessionDataStore {

    /**
     * A session id "abc" is stored as "abc.iws" and its timeout as "abc-timeout.iws".
     */
    private static final String _ext = ".iws";
    private static final String _timeoutSuffix = "-timeout";

    private String _dir = null;
    /**
     * reap lists the directory through this filter and treats every file it returns as a timeout
     * file.
     */
    private FileFilterImpl _timeoutFilesFilter = 
	new FileFilterImpl(null, _timeoutSuffix, _ext);

    private static ResUtil _res = ResUtil.getDefaultResUtil();

    public FileStore() {
        super();
    }

    public FileStore(IWSHttpSessionManager mgr) {
        super(mgr);
    }

    /**
     * Get session file for the session identified by the passed id.
     */
    private String getExistingSessionFile(String id) {
	// Returns null when the path would lie outside the data directory or no regular file exists
	// there.
	String file = getSessionFilename(id);
	if (file != null) {
	    if (!(new File(file)).isFile()) 
		file = null;
	}
	return file;
    }

    /**
     * Get session file for the session identified by the passed id.
     */
    private String getSessionFilename(String id) {
	// Relies on _dir having been set, with a trailing separator, by a successful init. For
	// example, _dir "/s/" and id "abc" give "/s/abc.iws".
	StringBuffer sb = new StringBuffer(_dir);
	sb.append(id).append(_ext);
	return pathInDir(sb.toString());
    }

    /**
     * Returns the passed path if it denotes a file inside the
     * session data directory, null otherwise.
     */
    private String pathInDir(String path) {
	// Both sides are canonicalized, so ids containing ".." or separators that resolve outside the
	// directory yield null. The trailing separator keeps "/s/data2/x" from matching base
	// "/s/data". An IOException also yields null.
	try {
	    String base = new File(_dir).getCanonicalPath();
	    if (!base.endsWith(File.separator)) {
		base = base.concat(File.separator);
	    }
	    if (new File(path).getCanonicalPath().startsWith(base)) {
		return path;
	    }
	} catch (IOException e) { }
	return null;
    }

    /**
     * Get the session id from the passed session file name.
     */
    private String getSessionId(String filename) {
	// segregate the session id from filename :)
	int tmoIndx = filename.indexOf(_timeoutSuffix);
	if (tmoIndx != -1) {   // this is a -timeout file
	    return filename.substring(0, tmoIndx);
	} else 
	    return filename;
    }


    /**
     * Get timeout file for the session identified by the passed id.
     */
    private String getSessionTimeoutFilename(String id) {
	// _dir "/s/" and id "abc" give "/s/abc-timeout.iws".
	StringBuffer sb = new StringBuffer(_dir);
	sb.append(id).append(_timeoutSuffix).append(_ext);
	return pathInDir(sb.toString());
    }

    /*
     * Returns the timeout value of a session which is stored in
     * a file.
     * @param - String path of the file containing
     * timeout of the session.
     * @returns int timeout of the session in seconds.
     * 0 if the file could not be read.
     */
    private int getTimeout(String file) {
	// Any failure returns 0. In reap that makes the session expire as soon as its timeout file is
	// older than the reap time.
	int timeout_val = 0;
	if(file != null){
	    ObjectInputStream obj_stream = null;
	    try {
		obj_stream = new ObjectInputStream (new FileInputStream (file));
		// Must match save, which writes a single int through an ObjectOutputStream.
		timeout_val = obj_stream.readInt ();
	    }
	    catch (FileNotFoundException fe) {
		// next request could have come before we save the session
		if (LogUtil.enableTrace) {
                    LogUtil.TRACE(7, _res.getProp("session.FileStore.msg_FileNotFound",
				     file));
                }
	    }
	    catch (SecurityException se) {
		// It is not possible to recover from this error
		LogUtil.logInfo(_res.getProp("session.FileStore.msg_AccessError",
				    file, LogUtil.getStackTrace(se)));
	    }
	    catch (Exception e) {
		LogUtil.logInfo(LogUtil.getStackTrace(e));
	    }
	    finally {
		try {
		    if (obj_stream != null) {
			obj_stream.close();
		    }
		}
		catch (IOException e) { }
	    }
	}
	return timeout_val;
    }

    /**
     * Initializes the FileStore property. Gets the session-data-dir
     * property from the Properties object. If the directory does not
     * exist, it creates the directory and all parent
     * directories.
     * @param Properties props Properties containing
     * session-data-dir property.
     * @return boolean If the FileStore is sucessfully initialized,
     * returns true; false otherwise.
     */
    public boolean init(Properties props) {
	// Fails with no session-data-dir, when the directory cannot be created, or when it is not both
	// readable and writable.
	boolean initialized = false;

	// Get the configured data dir.
	_dir = props.getProperty("session-data-dir");
	if (_dir != null) {
	    initialized = true;
	    File sDir = new File(_dir);
	    if (!sDir.isDirectory()) {
		if (!sDir.mkdirs()) {
		    initialized = false;
		    LogUtil.logInfo(_res.getProp("session.FileStore.msg_MkdirError", _dir));
		}
	    }
	    if (initialized) {
		if (!sDir.canWrite() || !sDir.canRead()) {
		    initialized = false;
		    LogUtil.logInfo(_res.getProp("session.FileStore.msg_DirPermsError", _dir));
		}
	    }
	    if (!initialized) {
		// A null _dir makes reap do nothing and makes save and remove return false.
		_dir = null;
	    } else {
		// The trailing separator lets file names be built by plain concatenation.
		if (!_dir.endsWith(File.separator)) {
		    _dir = _dir.concat(File.separator);
		}
		if (LogUtil.enableTrace) {
		    LogUtil.TRACE(7, "FileStore: dir="+_dir);
		}
	    }
	} else {
	    LogUtil.logWarning(_res.getProp("session.FileStore.msg_DirError"));
	}
	return initialized;
    }

    /**
     * Returns the session object that is stored in an file.
     * the caller is responsible for locking the session associated
     * with this id.
     * @param HttpSession session object for which user is requesting to load.
     * @return IWSHttpSession returns Session object if the session is present in
     * the system otherwise returns null.
     */

    public IWSHttpSession load(IWSHttpSession session)
    {
	// Returns null when no file exists or it cannot be read. The caller holds the session lock.
	IWSHttpSession value = null;
	String id = session.getMangledId();
	String file = getExistingSessionFile(id);
	if (file != null) {
	    ServletContext ctx = session.getServletContext();
	    if (LogUtil.enableTrace) {
		LogUtil.TRACE(7, "FileStore: loading from " + file);
	    }
	    value = loadFromFile(file, ctx);
        }
        return value;
    }


    /**
     * Returns the session object stored in file passed as a parameter.
     * @param file File containing a serialized session object
     * @return HttpSession session object obtained from a file.
     * or null if no session object exists in the file.
     */
    private IWSHttpSession loadFromFile (String file, 
					 ServletContext ctx) 
    {
	IWSHttpSession session = null;
	ObjectInputStream stream = null;
	try {
            if (ctx != null) {
                // The class loader that the context stores under this attribute is handed to the
                // stream that deserializes the session.
                ClassLoader loader = (ClassLoader)
		    ctx.getAttribute("com.meltatra.server.http.servlet.classloader");
                stream = new IWSHttpSessionInputStream
		(new BufferedInputStream(new FileInputStream(file)), loader);
            } else {
                stream = new ObjectInputStream
		(new BufferedInputStream(new FileInputStream(file)));
            }
	    // Any read or cast failure is logged and gives null rather than an exception.
	    session = (IWSHttpSession)stream.readObject();
	    if (LogUtil.enableTrace) {
		LogUtil.TRACE(7, "FileStore: loaded from " + file);
	    }
	}
	catch (FileNotFoundException fe) {
	    // next request could have come before we save the session
	    if (LogUtil.enableTrace) {
                LogUtil.TRACE(7, _res.getProp("session.FileStore.msg_FileNotFound", file));
	    }
	}
	catch (SecurityException se) {
	    // It is not possible to recover from this error
	    LogUtil.logInfo(_res.getProp("session.FileStore.msg_AccessError", file,
					 LogUtil.getStackTrace(se)));
	}
	catch (Exception e) {
	    LogUtil.logInfo(LogUtil.getStackTrace(e));
	}
	finally {
	    try {
		if (stream != null) {
		    stream.close();
		}
	    }
	    catch (IOException e) { }
	}
	return session;
    }


    /**
     * Goes through all of the sessions stored, and checks their
     * time remaining.  If the time remaining is negative, the session
     * is removed from the store.
     * @param time A long number representing the time to check against
     */
    public void reap(long time) {
	if (_dir == null) {
	    return;
	}

	File dir = new File(_dir);
	File[] files = dir.listFiles(_timeoutFilesFilter);
	// null when the directory can no longer be read.
	if (files == null) {
	    return;
	}
	for (int i=0; i < files.length; i++) {
	    String id = getSessionId(files[i].getName());
	    // The id is locked before its timeout is read and its files are deleted, so a save or load
	    // under the same lock cannot interleave. Both branches unlock, and reaped is called only
	    // after the unlock.
	    _sessionMgr.lock(id);
	    // Age in ms is measured from the timeout file's last write, which each save renews. The
	    // timeout is in seconds, and the 1000L multiply is done in long so large values do not
	    // overflow int. Example: timeout 1800 expires once age exceeds 1,800,000 ms.
	    // Integer.MAX_VALUE never expires.
	    long age = time - files[i].lastModified();
	    int timeout = getTimeout(files[i].getAbsolutePath());
	    if (age > timeout * 1000L && // if modified time diff > timeout
		(timeout != Integer.MAX_VALUE)) {// and is not MAXINT

		if (LogUtil.enableTrace) {
		    LogUtil.TRACE(7, "FileStore: reaped " + id);
		}
		removeFiles(id);
		_sessionMgr.unlock(id);
		_sessionMgr.reaped(id);
	    } else {
		_sessionMgr.unlock(id);
	    }
	}
    }

    /**
     * Removes a session from the file system.
     * @param IWSHttpSession session object for which user is requesting to remove.
     * @return boolean returns true if session is removed successfully from
     * the file system, otherwise returns false.
     */

    public boolean remove(IWSHttpSession session)
    {
	if (session == null) {
	    return false;
	}
	boolean removed = false;
	String id = session.getMangledId();
	if (id != null) {
	    if (_dir != null) {
		removed = removeFiles(id);
	    }
	}
	return removed;
    }

    /*
     * Removes the session object and it's timeout files from
     * the file system.
     * @param - String representing session id.
     * @return boolean returns true if session is removed successfully from
     * the file system, otherwise returns false.
     */
    private boolean removeFiles(String id) {
	// The result is that of the last delete attempted, so when a timeout file exists its deletion
	// decides the return value. A missing file is logged at info level, not treated as an error.
	boolean removed = false;
	String filename = getSessionFilename(id);
	if (filename != null) {
	    File file = new File(filename);
	    if (file.isFile()) {
		removed = file.delete();
		if (LogUtil.enableTrace) {
		    LogUtil.TRACE(7, "FileStore: deleted " +
				  file.getAbsolutePath());
		}
	    } else {
		LogUtil.logInfo(_res.getProp("session.FileStore.msg_FileNotFound", file.getAbsolutePath()));
	    }
	}
	filename = getSessionTimeoutFilename(id);
	if (filename != null) {
	    File file = new File(filename);
	    if (file.isFile()) {
		removed = file.delete();
		if (LogUtil.enableTrace) {
		    LogUtil.TRACE(7, "FileStore: deleted " +
				  file.getAbsolutePath());
		}
	    } else {
		LogUtil.logInfo(_res.getProp("session.FileStore.msg_FileNotFound", file.getAbsolutePath()));
	    }
	}
	return removed;
    }

    /**
     * Stores the session object in a file. Also stores the session
     * timeout values in seperate file.
     *
     * @param IWSHttpSession Session to be stored
     * @return boolean returns true if the session is saved successfully,
     * otherwise returns false.
     */

    public boolean save(IWSHttpSession session) {
	if (session == null) {
	    return false;
	}
	if (_dir == null) {
	    return false;
	}

	// The caller is responsible for locking the session

	// save the session and it's timeout in the same thread
	String id = session.getMangledId();
	// Both names must resolve inside the directory. Otherwise nothing is written and false is
	// returned.
	String file = getSessionFilename(id);
	String timeoutFile = getSessionTimeoutFilename(id);
	if (file == null || timeoutFile == null) {
	    return false;
	}
	ObjectOutputStream ostream = null ;
	ObjectOutputStream timeoutStream = null;
	boolean result = false ;
	try {
	    // The object file is written before the timeout file. If writing the object fails, the
	    // timeout file is not rewritten and the result stays false.
	    ostream = new ObjectOutputStream( 
	    new BufferedOutputStream (new FileOutputStream (file)) ) ;
	    ostream.writeObject(session);
	    // Flushed here, so a failed write is reported and not lost in the close below.
	    ostream.flush();

	    // save timeout
	    timeoutStream = new ObjectOutputStream(new FileOutputStream(timeoutFile));
	    // Seconds, read back by getTimeout. Its write time becomes the age baseline for reap.
	    timeoutStream.writeInt(session.getTimeout());
	    timeoutStream.flush();
	    result = true;
	    if (LogUtil.enableTrace) {
		LogUtil.TRACE(7, "FileStore: saved to " + file);
	    }
	} catch (FileNotFoundException fe) {
	    LogUtil.logInfo(_res.getProp("session.FileStore.msg_FileNotFound", file));
	} catch (SecurityException se) {
	    // It is not possible to recover from this error
	    LogUtil.logInfo(_res.getProp("session.FileStore.msg_AccessError", file, 
					 LogUtil.getStackTrace(se)));
	} catch (Exception e) {
	    LogUtil.logInfo(LogUtil.getStackTrace(e));
	} finally {
	    try {
		if (timeoutStream != null) {
		    timeoutStream.close();
		}
		if (ostream != null) {
		    ostream.close();
		}
	    }
	    catch (IOException e) { }
	}
	return result;
    }

    
    
}
