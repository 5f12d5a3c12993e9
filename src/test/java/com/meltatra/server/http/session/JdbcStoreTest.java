/*
 * Runs session managers backed by JdbcStore against an in-memory H2 database. The table is built
 * once from sessions.sql, and the test reads the Value column directly to see when rows are
 * inserted, rewritten and deleted. A JdbcStore is also created on its own to call save and reap
 * directly.
 */
package com.meltatra.server.http.session;

import static org.junit.Assert.*;

import java.sql.*;
import java.util.*;
import javax.servlet.http.HttpSession;
import org.junit.*;

public class JdbcStoreTest {
  // H2 2.x reserves VALUE, the default name of the value column, unless told otherwise
  private static final String URL = "jdbc:h2:mem:sessions;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE";
  private static Connection _db;

  @BeforeClass
  public static void createTable() throws Exception {
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after connections close, so the table
    // outlives this connection.
    _db = DriverManager.getConnection(URL, "sa", "");
    Scanner in = new Scanner(JdbcStoreTest.class.getResourceAsStream("sessions.sql"), "UTF-8");
    // The \A delimiter reads the whole resource as one token. Splitting on semicolons leaves a
    // blank piece after the last statement, which the loop skips.
    String[] sql = in.useDelimiter("\\A").next().split(";");
    for (int i = 0; i < sql.length; i++)
      if (sql[i].trim().length() > 0)
        _db.createStatement().execute(sql[i]);
  }

  private static Properties props() {
    Properties p = new Properties();
    p.setProperty("session-data-store", "com.meltatra.server.http.session.JdbcStore");
    p.setProperty("provider", "org.h2.Driver");
    p.setProperty("url", URL);
    p.setProperty("username", "sa");
    p.setProperty("password", "");
    p.setProperty("table", "sessions");
    return p;
  }

  private static IWSHttpSessionManager manager() throws Exception {
    IWSHttpSessionManager m = (IWSHttpSessionManager)
        Class.forName("com.meltatra.server.http.session.IWSSessionManager").newInstance();
    m.init(props());
    return m;
  }

  /**
   * Returns the stored bytes for the id, or null when there is no row.
   */
  private static byte[] value(String id) throws Exception {
    PreparedStatement st = _db.prepareStatement("SELECT Value FROM sessions WHERE SessionID = ?");
    st.setString(1, id);
    ResultSet rs = st.executeQuery();
    return rs.next() ? rs.getBytes(1) : null;
  }

  @Test
  public void sessionRowIsInsertedUpdatedLoadedAndRemoved() throws Exception {
    IWSHttpSessionManager m1 = manager();
    HttpSession s = m1.createSession("s1");
    // A row exists as soon as the session is created, before any update.
    byte[] inserted = value("s1");
    assertNotNull(inserted);
    s.setAttribute("user", "alice");
    m1.update(s);
    // update rewrites the row, so the stored bytes change once an attribute is added.
    assertFalse(Arrays.equals(inserted, value("s1")));
    HttpSession t = manager().getSession("s1");
    assertEquals("alice", t.getAttribute("user"));
    t.invalidate();
    // Invalidating the session loaded by the second manager deletes its row.
    assertNull(value("s1"));
  }

  @Test
  public void saveOfAValueThatCannotBeWrittenFails() throws Exception {
    HttpSession s = manager().createSession("bad");
    // ArrayList is Serializable, so setAttribute accepts it. The plain Object inside makes the
    // later serialization fail.
    s.setAttribute("x", new ArrayList(Arrays.asList(new Object())));
    JdbcStore store = new JdbcStore();
    assertTrue(store.init(props()));
    // save reports the failure by returning false.
    assertFalse(store.save((IWSHttpSession) s));
  }

  @Test
  public void reapDeletesOnlyRowsPastTheirTimeOut() throws Exception {
    IWSHttpSessionManager m = manager();
    m.createSession("old");
    HttpSession kept = m.createSession("kept");
    // A day's interval keeps kept alive at the reap time given below.
    kept.setMaxInactiveInterval(24 * 3600);
    m.update(kept);
    JdbcStore store = new JdbcStore();
    assertTrue(store.init(props()));
    // sessions time out after 30 minutes by default: two hours on, only "old" has expired
    store.reap(System.currentTimeMillis() + 2 * 3600 * 1000L);
    assertNull(value("old"));
    assertNotNull(value("kept"));
  }
}
