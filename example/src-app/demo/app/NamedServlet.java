/*
 * Writes "before", dispatches by servlet name to the servlet given in "target" (or "greet" when
 * none is given) as an include or, when "mode" is "forward", as a forward, and then writes
 * "after".
 */
package demo.app;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Example web application servlet: includes or forwards ("mode") to the servlet that "target"
 * names, through the application's named dispatcher.
 */
public class NamedServlet extends HttpServlet {

    protected void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        res.setContentType("text/plain");
        PrintWriter out = res.getWriter();
        String target = req.getParameter("target");
        // The dispatcher is looked up by servlet name, not by path, so "target" must be a servlet
        // name known to this application.
        RequestDispatcher rd = getServletContext().getNamedDispatcher(target == null ? "greet" : target);
        out.println("before");
        // Any other value of mode, including none, takes the include path.
        if ("forward".equals(req.getParameter("mode")))
            rd.forward(req, res);
        else
            rd.include(req, res);
        out.println("after");
    }
}
