package org.evdano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/**
 * Outside a container no JNDI name can be looked up, so both servlets take their lookup failure
 * path: the ko page, with the failure in the session.
 */
public class ServletLookupFailureTest {

	private final Map<String, Object> sessionAttributes = new HashMap<String, Object>();
	private String redirect;

	private void get(HttpServlet servlet, String test) throws Exception {
		HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {HttpSession.class}, (proxy, method, args) -> {
					if (method.getName().equals("setAttribute")) {
						sessionAttributes.put((String) args[0], args[1]);
					}
					return null;
				});
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getMethod": return "GET";
					case "getSession": return session;
					case "getContextPath": return "";
					case "getParameter": return test;
					default: return null;
					}
				});
		HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> {
					if (method.getName().equals("sendRedirect")) {
						redirect = (String) args[0];
					}
					return null;
				});
		servlet.service(req, resp);
	}

	@Test
	public void issue7249ServletShowsTheFirstFailedLookupOnKoPage() throws Exception {
		get(new org.evdano.issue7249.servlet.TestServlet(), "1");
		assertEquals("/ko.jsp", redirect);
		assertEquals("Naming Exception when binding the Unshareable non XA datasource.", sessionAttributes.get("exception"));
	}

	@Test
	public void testServletShowsTheNamingFailureOnKoPageOfNoTest() throws Exception {
		get(new TestServlet(), "12a");
		assertEquals("/ko/ko_testnone.jsp", redirect);
		assertNotNull(sessionAttributes.get("exception"));
	}
}
