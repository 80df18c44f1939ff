<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>OK</title></head>
<body>
<h1>OK</h1>
<p>Exception: <%= session.getAttribute("exception") %></p>
</body>
</html>
