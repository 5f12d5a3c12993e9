package demo;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Example servlet loaded when the engine starts: tells when that was and how many requests it
 * served since.
 */
public class StartupServlet extends HttpServlet {

    private long _started;
    private int _requests;

    public void init() {
        _started = System.currentTimeMillis();
        log("StartupServlet loaded at start-up");
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        res.setContentType("text/plain");
        res.getWriter().println("loaded at start-up " + (System.currentTimeMillis() - _started)
                + " ms ago; requests=" + (++_requests));
    }
}
