package demo;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Example servlet for a server-parsed page: prints its "text" init parameter, which the page's
 * PARAM line gives, and tries to change the page's status (which an SSI request can't).
 */
public class SsiServlet extends HttpServlet {

    protected void service(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        res.setStatus(HttpServletResponse.SC_NOT_FOUND);
        res.getWriter().print("<b>" + getInitParameter("text") + "</b>");
    }
}
