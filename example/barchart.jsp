<%@ taglib uri="/barchart" prefix="chart" %>
<%-- The bar from ?percent=P, or from ?max=M&current=C; with neither the tag refuses. --%>
<html><body>
<% String percent = request.getParameter("percent");
   String max = request.getParameter("max"); %>
<% if (percent != null) { %>
<chart:barchart width="200" height="12" percent="<%= Float.parseFloat(percent) %>"/>
<% } else if (max != null) { %>
<chart:barchart width="200" height="12" max="<%= Float.parseFloat(max) %>" current="<%= Float.parseFloat(request.getParameter(\"current\")) %>"/>
<% } else { %>
<chart:barchart width="200" height="12"/>
<% } %>
</body></html>
