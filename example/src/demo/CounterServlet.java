package demo;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Example servlet: counts the requests of a session; "invalidate" ends the session. The link it
 * prints carries the session id when the client sends no cookie.
 */
public class CounterServlet extends HttpServlet {

    protected void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        HttpSession session = req.getSession(true);
        res.setContentType("text/plain");
        PrintWriter out = res.getWriter();
        if (req.getParameter("invalidate") != null) {
            session.invalidate();
            out.println("invalidated");
            return;
        }
        Integer count = (Integer) session.getAttribute("count");
        count = Integer.valueOf(count == null ? 1 : count.intValue() + 1);
        session.setAttribute("count", count);
        out.println("count=" + count + " new=" + session.isNew() + " id=" + session.getId());
        out.println("next=" + res.encodeURL(req.getRequestURI()));
    }
}
