package demo.app;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Example servlet of the application's protected area: tells who is logged in and whether the
 * role reference "boss" (linked to the role "staff") holds.
 */
public class WhoAmIServlet extends HttpServlet {

    protected void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        res.setContentType("text/plain");
        res.getWriter().println("user=" + req.getRemoteUser() + " boss=" + req.isUserInRole("boss"));
    }
}
