<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>OK test <%= session.getAttribute("whichTest") %></title></head>
<body>
<h1>OK test <%= session.getAttribute("whichTest") %></h1>
<p>Exception: <%= session.getAttribute("exception") %></p>
</body>
</html>
