<%-- The BASIC-protected page: who the host let in, how, and whether the role "staff" holds.
--%><%@ page contentType="text/plain" %>user=<%= request.getRemoteUser() %> type=<%= request.getAuthType() %> staff=<%= request.isUserInRole("staff") %>
