/*
 * Answers a GET with plain text built from the init parameters "greeting" and "from", the request
 * parameter "name", the context parameter "app-name", and the request's context and servlet paths.
 */
package demo.app;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Example web application servlet: answers with its init parameters and the application's
 * context parameter.
 */
public class GreetServlet extends HttpServlet {

    protected void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        res.setContentType("text/plain");
        PrintWriter out = res.getWriter();
        // A missing init or request parameter prints as the word null, because string
        // concatenation turns a null reference into that text.
        out.println(getInitParameter("greeting") + " from " + getInitParameter("from") + " to "
                + req.getParameter("name"));
        out.println("app=" + getServletContext().getInitParameter("app-name") + " contextPath="
                + req.getContextPath() + " servletPath=" + req.getServletPath());
    }
}
