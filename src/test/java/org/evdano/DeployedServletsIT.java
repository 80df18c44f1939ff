/*
 * Drives the deployed webapp over HTTP. Each test requests a servlet and expects a 302, then
 * follows the Location by hand, sending the cookie the server set. It then checks the path and
 * body of the page it lands on. request stores the cookie in an instance field, so requests within
 * one test share it. follow and assertOk build on request and redirectPath.
 */
package org.evdano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;

/**
 * Requests both servlets on the webapp that the jetty-maven-plugin deploys for the integration
 * tests, keeping the session cookie as a browser does.
 */
public class DeployedServletsIT {

	private static final String BASE = "http://localhost:" + System.getProperty("jetty.port", "8080");

	/**
	 * Holds only the name=value part of a Set-Cookie header; it stays null until a response sets
	 * one.
	 */
	private String cookie;

	private HttpURLConnection request(String path) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(new URL(BASE), path).openConnection();
		// Redirects are left unfollowed so the 302 and its Location header can be asserted.
		conn.setInstanceFollowRedirects(false);
		if (cookie != null) {
			conn.setRequestProperty("Cookie", cookie);
		}
		// Reading a header sends the request, so the cookie has to be set before this line; a
		// cookie in a later response replaces the stored one.
		String setCookie = conn.getHeaderField("Set-Cookie");
		if (setCookie != null) {
			// Drops cookie attributes, for example id=abc; Path=/ becomes id=abc.
			cookie = setCookie.split(";")[0];
		}
		return conn;
	}

	private static String redirectPath(HttpURLConnection conn) throws IOException {
		// Resolves a relative or absolute Location against BASE and keeps only the path, so any
		// query string is dropped.
		return new URL(new URL(BASE), conn.getHeaderField("Location")).getPath();
	}

	/**
	 * Requests a servlet, checks that it redirects, and returns the path of the page it redirects
	 * to followed by that page's text.
	 */
	private String follow(String path) throws IOException {
		HttpURLConnection conn = request(path);
		assertEquals(path, 302, conn.getResponseCode());
		String location = redirectPath(conn);
		HttpURLConnection page = request(location);
		assertEquals(location, 200, page.getResponseCode());
		// The \A delimiter matches only at the start of input, so next() returns the whole body as
		// one token.
		try (Scanner scanner = new Scanner(page.getInputStream(), "UTF-8").useDelimiter("\\A")) {
			// Putting the path first lets callers check both with startsWith and contains on one
			// string, which also serves as the assertion message.
			return location + "\n" + scanner.next();
		}
	}

	private void assertOk(String test) throws IOException {
		String page = follow("/issue7249/TestServlet?test=" + test);
		assertTrue(test + ": " + page, page.startsWith("/ok.jsp\n"));
		// The label followed directly by the closing tag means the page showed no exception text.
		assertTrue(test + ": " + page, page.contains("Exception: </p>"));
	}

	@Test
	public void useCasesWithoutUserTransactionEndOnOkPage() throws IOException {
		for (String test : new String[] {"1", "2", "5", "7"}) {
			assertOk(test);
		}
	}

	@Test
	public void useCasesInsideUserTransactionEndOnOkPage() throws IOException {
		for (String test : new String[] {"3", "4", "6", "8"}) {
			assertOk(test);
		}
	}

	@Test
	public void missingOrEmptyTestParameterEndsOnKoPage() throws IOException {
		for (String path : new String[] {"/issue7249/TestServlet", "/issue7249/TestServlet?test="}) {
			String page = follow(path);
			assertTrue(page, page.startsWith("/ko.jsp\n"));
			assertTrue(page, page.contains("No parameter test defined !"));
		}
	}

	@Test
	public void testCase12aEndsOnItsOkPage() throws IOException {
		String page = follow("/TestServlet?test=12a");
		assertTrue(page, page.startsWith("/ok/ok_test12a.jsp\n"));
		assertTrue(page, page.contains("OK test 12a"));
		assertTrue(page, page.contains("Exception: none"));
	}

	@Test
	public void unknownOrMissingTestCase() throws IOException {
		HttpURLConnection unknown = request("/TestServlet?test=xyz");
		assertEquals(302, unknown.getResponseCode());
		// Here the redirect is not followed and only its target path is checked. A request with no
		// test parameter must fail with 500 instead of redirecting.
		assertEquals("/ko/ko_testxyz.jsp", redirectPath(unknown));
		assertEquals(500, request("/TestServlet").getResponseCode());
	}
}
