<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>KO</title></head>
<body>
<h1>KO</h1>
<p>Exception: <%= session.getAttribute("exception") %></p>
</body>
</html>
