<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>KO test <%= session.getAttribute("whichTest") %></title></head>
<body>
<h1>KO test <%= session.getAttribute("whichTest") %></h1>
<p>Exception: <%= session.getAttribute("exception") %></p>
</body>
</html>
