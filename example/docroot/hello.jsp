<%@ page import="java.util.Date" contentType="text/html;charset=UTF-8" %>
<%-- Example JSP 1.x page: a parameter, an expression and a scriptlet loop. --%>
<%! int visits = 0; %>
<html><body>
<h1>Hello, <%= request.getParameter("name") == null ? "world" : request.getParameter("name") %>!</h1>
<p>Visit <%= ++visits %> at <%= new Date() %></p>
<ul>
<% for (int i = 1; i <= 3; i++) { %>  <li>Item <%= i %></li>
<% } %></ul>
</body></html>
