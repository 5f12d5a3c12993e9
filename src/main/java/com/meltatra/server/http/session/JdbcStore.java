/*
 * Keeps HTTP session objects as serialized bytes in one database table, one row per mangled
 * session id, with access time and timeout stored in whole minutes. init reads the configuration,
 * opens a connection and builds four pools of prepared statements (lookup, insert, update, delete)
 * plus one unpooled reaper statement. It must succeed before load, reap or remove do anything.
 * save tries an UPDATE first and falls back to an INSERT when no row matched. load deserializes a
 * row back into a session. reap deletes rows whose access time plus timeout has passed.
 */
package com.meltatra.server.http.session;

import com.meltatra.server.http.util.LogUtil;
import com.meltatra.server.http.util.ResUtil;
import com.meltatra.server.http.util.misc.ResourcePool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.servlet.ServletContext;

/**
 *  Class: JdbcStore
 *
 *  This Class keeps the session data in a database.  It is up to the
 *  system admin/DBA to create the database that will contain the 
 *  Session information.  By default the table is named "sessions" and
 *  has the columns SessionID, AccessTime, TimeOut and Value.
 *
 **/
public class JdbcStore extends SessionDataStore {
    //****************************************
    // P r i v a t e    V a r i a b l e s
    //****************************************
    /** 
     * Localization support.  Each class (or group of class e.g. 
     * Package should have their own ResUtil).
     */
    private static ResUtil _res = ResUtil.getDefaultResUtil();

    /**
     * The only connection init opens directly, and only the reaper statement is prepared on it;
     * each pooled statement gets its own connection in StatementsPool.
     */
    private Connection _connection;
    
    //
    // Configurable Parameter Values
    //
    private static final String prop_jdbcDriver      = "provider"; 
    private static final String prop_jdbcUrl         = "url"; 
    private static final String prop_tableName       = "table"; 
    private static final String prop_username        = "username"; 
    private static final String prop_password        = "password"; 
    private static final String prop_reaperActive    = "reaperActive";

    // Sizes of the prepared statement pools
    private static final String prop_lookupPool = "lookupPool";
    private static final String prop_insertPool = "insertPool";
    private static final String prop_updatePool = "updatePool";
    private static final String prop_deletePool = "deletePool";

    /**
     * Defaults that stay in force when a pool-size property is absent, not an integer, or outside
     * 1 to 100.
     */
    private int    _lookupPoolSize = 4;
    private int    _insertPoolSize = 4;
    private int    _updatePoolSize = 4;
    private int    _deletePoolSize = 2;

    private String _username  = null;
    private String _password  = null;

    /**
     * Used when the "provider" or "url" property is absent; the driver class named here is loaded
     * by name in init.
     */
    private String _jdbcDriver  = "sun.jdbc.odbc.JdbcOdbcDriver";
    private String _jdbcUrl     = "jdbc:odbc:LocalServer";

    private StatementsPool _stmt_lookup;

    private StatementsPool _stmt_insert;

    private StatementsPool _stmt_update;

    private StatementsPool _stmt_delete;

    /**
     * Shared by every reap call rather than pooled, so concurrent reaps would use the same
     * statement and parameter.
     */
    private PreparedStatement   _stmt_reaper;

    /**
     * Table and column names are spliced verbatim into the SQL text, not bound as parameters, so
     * they must be identifiers the database accepts as written.
     */
    private String _table = "sessions";
    private String _accessTimeCol = "AccessTime";
    private String _timeOutCol = "TimeOut";
    private String _sessionIdCol = "SessionID";
    private String _valueCol = "Value";

    /**
     * Becomes true only after the connection and all five statements are prepared; load, reap and
     * remove return their empty result while it is false.
     */
    private boolean _initialized = false;
    private boolean _reaper_active = true;
    
    //****************************************
    // P u b l i c   M e t h o d s
    //****************************************


    /**
     * Initializes the Store Providers with the given configuration
     *
     * @return <code>true</code> if initialization is successful
     */
    public boolean init(Properties prop) {
        // With a null Properties every default above is kept, and the username and password stay
        // null.
        if (prop != null) {
            String poolSize = prop.getProperty(prop_lookupPool);
            try {
                if (poolSize != null) {
                    int val = Integer.parseInt(poolSize);
                    // For example "0" or "101" logs a warning and keeps 4, and "abc" reaches the
                    // NumberFormatException branch with the same warning; the three blocks below
                    // apply the same 1 to 100 rule.
                    if (val >= 1 && val <= 100)
                        _lookupPoolSize = val;
                    else
                        LogUtil.logWarning(_res.getProp("session.JdbcStore.msg_poolNotValid", prop_lookupPool));
                }
            } catch (NumberFormatException nfe) {
                // Prints out error message 
                LogUtil.logWarning(_res.getProp("session.JdbcStore.msg_poolNotValid",prop_lookupPool));
            }

            poolSize = prop.getProperty(prop_updatePool);
            try {
                if (poolSize != null) {
                    int val = Integer.parseInt(poolSize);
                    if (val >= 1 && val <= 100)
                        _updatePoolSize = val;
                    else
                        LogUtil.logWarning(_res.getProp("session.JdbcStore.msg_poolNotValid", prop_updatePool));
                }
            } catch (NumberFormatException nfe) {
                // Prints out error message 
                LogUtil.logWarning(_res.getProp("session.JdbcStore.msg_poolNotValid",prop_updatePool));
            }

            poolSize = prop.getProperty(prop_insertPool);
            try {
                if (poolSize != null) {
                    int val = Integer.parseInt(poolSize);
                    if (val >= 1 && val <= 100)
                        _insertPoolSize = val;
                    else
                        LogUtil.logWarning(_res.getProp("session.JdbcStore.msg_poolNotValid", prop_insertPool));
                }
            } catch (NumberFormatException nfe) {
                // Prints out error message 
                LogUtil.logWarning(_res.getProp("session.JdbcStore.msg_poolNotValid",prop_insertPool));
            }

            // The delete pool defaults to 2 rather than 4 when this property is not used.
            poolSize = prop.getProperty(prop_deletePool);
            try {
                if (poolSize != null) {
                    int val = Integer.parseInt(poolSize);
                    if (val >= 1 && val <= 100)
                        _deletePoolSize = val;
                    else
                        LogUtil.logWarning(_res.getProp("session.JdbcStore.msg_poolNotValid", prop_deletePool));
                }
            } catch (NumberFormatException nfe) {
                // Prints out error message 
                LogUtil.logWarning(_res.getProp("session.JdbcStore.msg_poolNotValid",prop_deletePool));
            }

            // Obtain the JDBC Driver
            String val = prop.getProperty(prop_jdbcDriver);
            if (val != null)
                _jdbcDriver = val; 

            // Obtain the JDBC Url
            val = prop.getProperty(prop_jdbcUrl);
            if (val != null)
                _jdbcUrl = val; 

            // Assigned whether or not the property exists, so an absent one passes null
            // credentials to DriverManager.
            _username = prop.getProperty(prop_username);
            _password  = prop.getProperty(prop_password);

            val = prop.getProperty(prop_tableName);
            if (val != null)
                _table = val;

            val = prop.getProperty("accessTimeColumn");
            if (val != null)
                _accessTimeCol = val;

            val = prop.getProperty("timeOutColumn");
            if (val != null)
                _timeOutCol = val;

            val = prop.getProperty("sessionIdColumn");
            if (val != null)
                _sessionIdCol = val;

            val = prop.getProperty("valueColumn");
            if (val != null)
                _valueCol = val;

            // Boolean.valueOf is true only for "true" in any letter case, so a value such as "yes"
            // or "1" turns the reaper off.
            val = prop.getProperty(prop_reaperActive);
            if (val != null)
                _reaper_active  = Boolean.valueOf(val).booleanValue();

        }
        // Any failure from here on, such as a missing driver class or a refused connection, is
        // logged and leaves _initialized false, so init returns false.
        try {
            // Load jdbc driver
            Class.forName(_jdbcDriver);
            _connection = DriverManager.getConnection(_jdbcUrl, _username, _password);
            // Each statement commits on its own, so the update and insert in save run as two
            // separate transactions.
            _connection.setAutoCommit(true);

            // Prepare the statement pools
            _stmt_lookup = new StatementsPool(this, _lookupPoolSize, 
                                    new StringBuffer("SELECT ").append(_valueCol).append(" FROM ").append(_table)
                                    .append(" WHERE ").append(_sessionIdCol).append(" = ?").toString());

            _stmt_delete = new StatementsPool(this, _deletePoolSize, 
                                    new StringBuffer("DELETE FROM ").append(_table).append(" WHERE ")
                                    .append(_sessionIdCol).append(" = ?").toString());

            // Parameter order is access time, timeout, value, then id, and save binds them in
            // exactly that order.
            _stmt_update = new StatementsPool(this, _updatePoolSize, 
                                       new StringBuffer("UPDATE ").append(_table).append(" SET ")
                                       .append(_accessTimeCol).append(" = ?, ").append(_timeOutCol).append(" = ?, ")
                                       .append(_valueCol).append(" = ? WHERE ").append(_sessionIdCol).append(" = ?").toString());

            // Parameter order differs from the update: id, access time, timeout, value.
            _stmt_insert = new StatementsPool(this, _insertPoolSize, 
                                       new StringBuffer("INSERT INTO ").append(_table).append(" (")
                                       .append(_sessionIdCol).append(",").append(_accessTimeCol).append(",")
                                       .append(_timeOutCol).append(",")
                                       .append(_valueCol).append(") VALUES (?,?,?,?)").toString());

            // Removes rows whose access minute plus timeout minutes is at or before the bound
            // minute, but never rows whose id begins with the literal prefix in the LIKE pattern.
            _stmt_reaper = _connection.prepareStatement(new StringBuffer("DELETE FROM ").append(_table)
                                                                         .append(" WHERE (").append(_accessTimeCol)
                                                                         .append(" + ").append(_timeOutCol).append(") <= ? AND (")
                                                                         .append(_sessionIdCol).append(" NOT LIKE '")
                                                                         .append("NSContextSession1.0")
                                                                         .append("%')").toString());

            _initialized = true;
            LogUtil.logInfo(_res.getProp("session.JdbcStore.msg_jdbcStoreInit", _jdbcUrl, _jdbcDriver));
        } catch (Exception e) {
            //Prints out the error message
            LogUtil.logFailure(_res.getProp("session.JdbcStore.msg_jdbcStoreFailed", e));
        }
        return _initialized;
    }

    /**
     * Loads a session respresented by the given IWSHttpSession (not deserialized)
     *
     * @param proxySession the IWSHttpSession representation
     * @return the deserialized IWSHttpSession if successful
     */
    public IWSHttpSession load(IWSHttpSession proxySession) {
        IWSHttpSession result = null;

        // Returns null when not initialized, when the proxy is null, when no row or a null value
        // column is found, or when any exception occurs.
        if (_initialized && proxySession != null) {
            PreparedStatement pStmt = null;
            ServletContext context = proxySession.getServletContext();
            ObjectInputStream oin=null;

            // The row key is the mangled id, the same key save and remove use.
            String id = proxySession.getMangledId();
            try {
                pStmt = _stmt_lookup.acquireStatement();

                pStmt.setString(1, id);
                ResultSet rs = pStmt.executeQuery();
                if (rs.next()) {
                    byte[] data = rs.getBytes(1);
                    if (data != null) {
                        if (context != null) {
                            // Deserializing through the class loader stored in the servlet context
                            // lets the application's own attribute classes resolve; without a
                            // context the default ObjectInputStream resolution is used.
                            ClassLoader cl = (ClassLoader)context.getAttribute("com.meltatra.server.http.servlet.classloader");
                            oin = new IWSHttpSessionInputStream(new BufferedInputStream(new ByteArrayInputStream(data)), cl);
                        } else {
                            oin = new ObjectInputStream(new BufferedInputStream(new ByteArrayInputStream(data)));
                        }

                        result = (IWSHttpSession)oin.readObject();
                        // The object just read came from storage, so it is marked as no longer
                        // new.
                        result.unsetNew();
                    }
                }
                rs.close();
            } catch (SQLException e) {
                LogUtil.logWarning(_res.getProp("session.JdbcStore.msg_exceptionThrown", "load()", id, e));
            } catch (Exception ex) {
                // Non-SQL failures such as ClassNotFoundException or a failed cast during
                // deserialization are logged only as a stack trace, and the method still returns
                // null.
                LogUtil.logInfo(LogUtil.getStackTrace(ex));
            } finally {
                // Releasing in finally returns the statement to the pool on every path, so
                // failures do not shrink the pool.
                if (pStmt != null)
                    _stmt_lookup.release(pStmt);
                try {
                    if (oin != null)
                        oin.close();
                } catch (IOException ioe) {
                    // Ignore
                }
            }
        }
        return result;
    }

    /**
     * Reaps or removes the session that exceeded their expirary dates
     *
     * @param now the reference time in milliseconds
     */
    public void reap(long now) {
        if (_initialized) 
            if (_reaper_active) {
                try {

                    // Converts to the same minute unit save writes; for example now = 150,000 ms
                    // gives 2, deleting a row with AccessTime 1 and TimeOut 1 because 1 + 1 <= 2.
                    int minutes = (int) (now / (60 * 1000));
                    _stmt_reaper.setInt(1, minutes);
                    int rowsDeleted = _stmt_reaper.executeUpdate();
                    if (rowsDeleted > 0) {
                        LogUtil.logInfo(_res.getProp("session.JdbcStore.msg_sessionsReaped", new Integer(rowsDeleted)));
                    }
                } catch (SQLException e) {
                    LogUtil.logWarning(_res.getProp("session.JdbcStore.msg_exceptionThrown", "reaper()", "none", e));
                }
            } 
    }

    /**
     * Removes the session from the data store
     *
     * @param session the IWSHttpSession representation
     */
    public boolean remove(IWSHttpSession session) {
        boolean result = false;
        if (_initialized && session != null) {
            String id = session.getMangledId();
            PreparedStatement pStmt = null;
            try {
                pStmt = _stmt_delete.acquireStatement();
                pStmt.setString(1, id);
                int rowsAffected = pStmt.executeUpdate();
                if (LogUtil.enableTrace)
                    LogUtil.TRACE(5, new StringBuffer("JdbcStore:.deleteSession(): id = ").append(id).
                                                       append(", executeUpdate = ").append(rowsAffected).toString());
                // True once the delete has run, even if it removed no row.
                result = true;
            } catch (SQLException e) {
                LogUtil.logWarning(_res.getProp("session.JdbcStore.msg_exceptionThrown", 
                              "deleteSession ()", id, e));
            } finally {
                if (pStmt != null)
                    _stmt_delete.release(pStmt);
            }
        }
        return result;
    }

    /**
     * Persists the session into the data store. If the session already exists 
     * then it will be updated.
     *
     * @param session the IWSHttpSession representation
     */
    public boolean save(IWSHttpSession session) {
        boolean result = true;
        // The session must not be null, because this call sits outside the try block and a null
        // would throw out of save.
        String id = session.getMangledId();
        PreparedStatement stmt_update   = null;
        PreparedStatement stmt_insert    = null;

        ByteArrayOutputStream bout = null;
        ObjectOutputStream oout=null;

        try {
            // The session is serialized before any statement is acquired, so a serialization
            // failure holds no pooled statement.
            bout = new ByteArrayOutputStream();
            oout = new ObjectOutputStream(new BufferedOutputStream(bout ));
            oout.writeObject(session);
            oout.flush();

            stmt_update = _stmt_update.acquireStatement();

            // Integer division truncates; a last access at 179,999 ms gives minute 2, and a
            // timeout of 1800 gives 30, so the reaper deletes the row once its bound minute
            // reaches 32.
            int currentAccessTime = (int) (session.getLastAccessedTime() / (60 * 1000)); // in minutes
            int timeOut = session.getTimeout() / 60;  // Convert to Minutes

            stmt_update.setInt(1, currentAccessTime);
            stmt_update.setInt(2, timeOut);
            stmt_update.setBytes(3, bout.toByteArray());
            stmt_update.setString(4, id);

            int rowsAffected = stmt_update.executeUpdate();
            if (LogUtil.enableTrace)
                LogUtil.TRACE(5, new StringBuffer("JdbcStore:.save: id = ").append(id).
                                                                   append(", executeUpdate = ").
                                                                   append(rowsAffected).toString());
            // Zero rows updated means no row exists yet for this id, so the same serialized bytes
            // are inserted as a new row.
            if (rowsAffected == 0) {
                stmt_insert = _stmt_insert.acquireStatement();
                stmt_insert.setString(1, id);
                stmt_insert.setInt(2, currentAccessTime);
                stmt_insert.setInt(3, timeOut);
                stmt_insert.setBytes(4, bout.toByteArray());

                rowsAffected = stmt_insert.executeUpdate();
                if (LogUtil.enableTrace)
                    LogUtil.TRACE(5, new StringBuffer("JdbcStore:inserting session ").append(id).toString());
            } else {
                if (LogUtil.enableTrace)
                    LogUtil.TRACE(5, new StringBuffer("JdbcStore:updating session ").append(id).toString());
            }

         } catch (Exception ex) {
            LogUtil.logWarning(_res.getProp("session.JdbcStore.msg_exceptionThrown", 
                      "save", id, ex));
            // Any exception, whether from serialization or SQL, makes save return false after
            // logging.
            result = false;
        } finally {
            try {
                if (oout != null)
                    oout.close();
                if (bout != null)
                    bout.close();
            } catch (IOException e) {
                // Ignore this
            }

            // Only statements actually acquired are released; the insert statement exists only on
            // the zero-row branch.
            if (stmt_update != null)
                _stmt_update.release(stmt_update);

            if (stmt_insert != null)
                _stmt_insert.release(stmt_insert);
        }
        return result;
    }

    /**
     * A ResourcePool of PreparedStatement
     */
    private static class StatementsPool extends ResourcePool {
        private final JdbcStore jdbcStore;
        /**
         * Opens poolSize separate auto-commit connections and seeds the pool with one prepared
         * statement on each; with default sizes init opens 4 + 4 + 4 + 2 = 14 pooled connections
         * plus the one for the reaper.
         */
        StatementsPool(JdbcStore store, int poolSize, 
                                   String sql) throws SQLException {
            super(poolSize);
            jdbcStore = store;
            for (int i=0; i<poolSize; i++) {
                Connection conn = DriverManager.getConnection(store._jdbcUrl, store._username, store._password);
                conn.setAutoCommit(true);

                release(conn.prepareStatement(sql));
            }
        }

        public PreparedStatement acquireStatement() {
            // The cast holds because only PreparedStatements are ever put into this pool, by the
            // constructor and by release.
            return (PreparedStatement) super.acquire();
        }
        public void release(PreparedStatement pStmt) {
            super.release(pStmt);
        }


    }

}
