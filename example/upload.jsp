<%@ page import="java.io.File, java.util.Enumeration, com.valvivan.multipart.MultipartFile, com.valvivan.multipart.MultipartRequest" %>
<%-- Saves the files of a multipart/form-data POST in the engine's temp folder. --%>
<html><body>
<% if ("POST".equals(request.getMethod())) {
       MultipartRequest upload = new MultipartRequest(request, ((File) application.getAttribute("javax.servlet.context.tempdir")).getPath());
       for (Enumeration names = upload.getParameterNames(); names.hasMoreElements(); ) {
           String name = (String) names.nextElement(); %>
field <%= name %>: <%= upload.getParameter(name) %><br>
<%     }
       for (Enumeration names = upload.getFileNames(); names.hasMoreElements(); ) {
           MultipartFile file = upload.getFile((String) names.nextElement()); %>
file <%= file.getFilename() %> (<%= file.getContentType() %>, <%= file.length() %> bytes) saved as <%= file.getPath() %><br>
<%     }
   } %>
<form method="post" enctype="multipart/form-data">
  <input name="title"> <input name="note"> <input type="file" name="first"> <input type="file" name="second">
  <input type="submit" value="Upload">
</form>
</body></html>
