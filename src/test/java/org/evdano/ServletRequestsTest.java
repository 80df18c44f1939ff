/*
 * Calls both servlets' service methods directly, passing proxy requests, responses and sessions.
 * JNDI lookups are answered from a static map through a factory installed as the initial context
 * factory. bind puts one shared data source proxy under the given names, and get runs a request on
 * the calling thread and returns the redirect it sent. startHeld parks one request inside its
 * first data source call, using the held field and two latches. A test can then run a second
 * request on the same servlet instance before releasing the first.
 */
package org.evdano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Requests both servlets outside a container, with JNDI names served from {@link #bindings}: an
 * unbound name takes the servlets' lookup failure path, and a bound data source gives H2
 * connections.
 */
public class ServletRequestsTest {

	/**
	 * Static because the JNDI factory is created by class name and cannot reach the test instance;
	 * unbind clears it after each test so no binding carries into the next.
	 */
	static final Map<String, Object> bindings = new HashMap<String, Object>();

	public static class Jndi implements InitialContextFactory {
		@Override
		public Context getInitialContext(Hashtable<?, ?> environment) {
			// Only lookup is answered; every other Context method returns null.
			return proxy(Context.class, (proxy, method, args) -> {
				if (method.getName().equals("lookup")) {
					// Any unbound name throws NameNotFoundException, and when bind was not called
					// every name is unbound.
					if (!bindings.containsKey(args[0])) {
						throw new NameNotFoundException((String) args[0]);
					}
					return bindings.get(args[0]);
				}
				return null;
			});
		}
	}

	private final Map<String, Object> sessionAttributes = new HashMap<String, Object>();
	/** The thread whose first getConnection waits until {@link #resume} opens. */
	private volatile Thread held;
	/**
	 * JUnit creates a new instance for each test, so every test gets fresh one-shot latches:
	 * entered opens when the held thread arrives, resume when the test lets it go on.
	 */
	private final CountDownLatch entered = new CountDownLatch(1);
	private final CountDownLatch resume = new CountDownLatch(1);
	/**
	 * Written by the held thread and read by the test only after join.
	 */
	private volatile String heldRedirect;

	@BeforeClass
	public static void serveJndi() {
		// An InitialContext built without its own factory setting then gets its Context from Jndi.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
	}

	@After
	public void unbind() {
		bindings.clear();
	}

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(ServletRequestsTest.class.getClassLoader(), new Class<?>[] {type}, handler);
	}

	private void bind(String... names) {
		DataSource dataSource = proxy(DataSource.class, (proxy, method, args) -> {
			// Only the held thread waits, and only once. Clearing held before counting down lets
			// its later calls, and those of every other thread, go straight through.
			if (Thread.currentThread() == held) {
				held = null;
				entered.countDown();
				resume.await();
			}
			// Each call opens a fresh connection to an unnamed H2 in-memory database.
			return DriverManager.getConnection("jdbc:h2:mem:");
		});
		for (String name : names) {
			bindings.put("java:comp/env/jdbc/" + name, dataSource);
		}
	}

	/** Requests the servlet and returns where it redirects. */
	private String get(HttpServlet servlet, String test) throws Exception {
		// A one-element array because the lambda can only capture effectively final locals; it
		// stays null if the servlet sends no redirect.
		String[] redirect = new String[1];
		HttpSession session = proxy(HttpSession.class, (proxy, method, args) -> {
			if (method.getName().equals("setAttribute")) {
				sessionAttributes.put((String) args[0], args[1]);
			}
			return null;
		});
		HttpServletRequest req = proxy(HttpServletRequest.class, (proxy, method, args) -> {
			switch (method.getName()) {
			// Answering GET makes HttpServlet.service dispatch to doGet.
			case "getMethod": return "GET";
			case "getSession": return session;
			// An empty context path means redirect targets are bare paths such as /ok.jsp.
			case "getContextPath": return "";
			// Every parameter name gets the same value, test.
			case "getParameter": return test;
			default: return null;
			}
		});
		HttpServletResponse resp = proxy(HttpServletResponse.class, (proxy, method, args) -> {
			if (method.getName().equals("sendRedirect")) {
				// A later sendRedirect would overwrite an earlier one.
				redirect[0] = (String) args[0];
			}
			return null;
		});
		servlet.service(req, resp);
		return redirect[0];
	}

	/** Starts a request that waits in its first getConnection, and returns once it is there. */
	private Thread startHeld(HttpServlet servlet, String test) throws InterruptedException {
		Thread thread = new Thread(() -> {
			try {
				heldRedirect = get(servlet, test);
			} catch (Exception e) {
				// A failed request leaves heldRedirect null, so the test's final assertion fails.
				throw new RuntimeException(e);
			}
		});
		// Set before start so the new thread's first data source call cannot miss it.
		held = thread;
		thread.start();
		entered.await();
		return thread;
	}

	@Test
	public void issue7249ServletShowsTheFirstFailedLookupOnKoPage() throws Exception {
		assertEquals("/ko.jsp", get(new org.evdano.issue7249.servlet.TestServlet(), "1"));
		assertEquals("Naming Exception when binding the Unshareable non XA datasource.", sessionAttributes.get("exception"));
	}

	@Test
	public void testServletShowsTheNamingFailureOnKoPageOfNoTest() throws Exception {
		assertEquals("/ko/ko_testnone.jsp", get(new TestServlet(), "12a"));
		assertNotNull(sessionAttributes.get("exception"));
	}

	@Test
	public void issue7249UseCaseKeepsItsDataSourcesWhileAnotherRequestEnds() throws Exception {
		bind("Datasource_UnshareableNonXA", "Datasource_ShareableNonXA1", "Datasource_ShareableNonXA2", "Datasource_XA");
		org.evdano.issue7249.servlet.TestServlet servlet = new org.evdano.issue7249.servlet.TestServlet();
		// Use case 2 stays parked in its first data source call while use case 1 runs to
		// completion on this thread with the same servlet.
		Thread useCase2 = startHeld(servlet, "2");
		assertEquals("/ok.jsp", get(servlet, "1"));
		resume.countDown();
		useCase2.join();
		assertEquals("/ok.jsp", heldRedirect);
	}

	@Test
	public void testCase12aKeepsItsDataSourceWhileAnotherRequestEnds() throws Exception {
		bind("Datasource_NonTX_S");
		TestServlet servlet = new TestServlet();
		Thread testCase12a = startHeld(servlet, "12a");
		assertEquals("/ko/ko_testxyz.jsp", get(servlet, "xyz"));
		resume.countDown();
		// Cuts the 20 s pause short once the test case reaches it.
		while (testCase12a.isAlive() && testCase12a.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(10);
		}
		// The loop ends once the thread is in a timed wait or has finished; the interrupt ends
		// that wait, and the held request must still reach its ok page.
		testCase12a.interrupt();
		testCase12a.join();
		assertEquals("/ok/ok_test12a.jsp", heldRedirect);
	}
}
