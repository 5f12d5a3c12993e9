<%-- Example JSP page of the web application. --%>
<html><body>
<h1>Hello, <%= request.getParameter("name") %>, from <%= request.getContextPath() %></h1>
<% for (int i = 3; i > 0; i--) { %><%= i %> <% } %>
</body></html>
