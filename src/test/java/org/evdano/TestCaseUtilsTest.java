/*
 * Checks TestCaseUtils' JDBC cleanup against proxies that log each call and throw or return
 * scripted results, then compares the logged call order. jdbc builds each proxy from a method-name
 * map made by answers, and all proxies in a test append to the same calls list.
 */
package org.evdano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TestCaseUtilsTest {

	/** The names of the methods called on the JDBC objects, in order. */
	private final List<String> calls = new ArrayList<String>();

	/**
	 * A JDBC object that records each call and throws the exception mapped to the method's name,
	 * or returns the object mapped to it.
	 */
	private <T> T jdbc(Class<T> type, final Map<String, Object> answers) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			// Entries look like ResultSet.close, made from the interface's simple name and the
			// method's name.
			calls.add(type.getSimpleName() + "." + method.getName());
			Object answer = answers.get(method.getName());
			if (answer instanceof SQLException) {
				throw (SQLException) answer;
			}
			// Methods with no scripted answer return null.
			return answer;
		}));
	}

	private static Map<String, Object> answers(Object... pairs) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Arguments alternate name and value; an odd count throws ArrayIndexOutOfBoundsException
		// on the last name.
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	@Test
	public void cleaningAttemptsEveryCloseAndRethrowsTheFirstFailure() {
		SQLException first = new SQLException("clearWarnings");
		// Three distinct failures are scripted so the test can tell which one is rethrown and that
		// none of them stops the later closes.
		ResultSet rs = jdbc(ResultSet.class, answers("clearWarnings", first, "close", new SQLException("rs.close")));
		Statement stat = jdbc(Statement.class, answers("close", new SQLException("stat.close")));
		try {
			TestCaseUtils.cleaningSQLResources(stat, rs);
			fail("the first failure must be rethrown");
		} catch (SQLException e) {
			assertSame(first, e);
		}
		// The result set is cleaned before the statement is closed, and every close is attempted
		// even though each one throws.
		assertEquals("[ResultSet.clearWarnings, ResultSet.close, Statement.close]", calls.toString());
	}

	@Test
	public void testConnectionRethrowsAFailingQueryAfterClosingTheStatement() {
		SQLException failure = new SQLException("no table dual");
		// executeQuery throws, so no result set is ever created and none appears in the call log.
		Statement stat = jdbc(Statement.class, answers("executeQuery", failure));
		Connection conn = jdbc(Connection.class, answers("createStatement", stat));
		try {
			TestCaseUtils.testConnection(conn);
			fail("the query's failure must be rethrown");
		} catch (SQLException e) {
			assertSame(failure, e);
		}
		// The statement must still be closed after the failed query.
		assertEquals("[Connection.createStatement, Statement.executeQuery, Statement.close]", calls.toString());
	}
}
