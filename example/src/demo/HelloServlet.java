package demo;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Example servlet: greets the "name" parameter of a GET or a POST with its init argument
 * "greeting" and the context's init parameter "site"; "fail" makes it throw.
 */
public class HelloServlet extends HttpServlet {

    protected void service(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        if (req.getParameter("fail") != null)
            throw new ServletException("failed on request");
        res.setContentType("text/plain");
        res.setHeader("X-Method", req.getMethod());
        PrintWriter out = res.getWriter();
        out.println(getInitParameter("greeting") + ", " + req.getParameter("name") + "!");
        out.println("method=" + req.getMethod() + " site=" + getServletContext().getInitParameter("site"));
        out.println("servletPath=" + req.getServletPath() + " pathInfo=" + req.getPathInfo()
                + " query=" + req.getQueryString());
    }
}
