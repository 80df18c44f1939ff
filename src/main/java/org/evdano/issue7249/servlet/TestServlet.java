/*
 * Handles each GET by looking up four JNDI data sources into per-thread slots, then runs one of
 * eight connection scenarios chosen by the "test" request parameter and redirects to ok.jsp or
 * ko.jsp depending on its boolean result. Scenarios 1, 2, 5 and 7 open and close one or two
 * connections with no transaction, while 3, 4, 6 and 8 do the same inside a UserTransaction that
 * is committed or rolled back in a finally block. initDatasources must run before any scenario,
 * because each scenario reads the slots with get(). The session attribute "exception" carries the
 * failure message to the JSP, or an empty string on success.
 */
package org.evdano.issue7249.servlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;
import javax.transaction.UserTransaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.evdano.issue7249.exceptions.TechnicalException;

public class TestServlet extends HttpServlet {

	/**
	 * Le serial uid
	 */
	private static final long serialVersionUID = 239797250861048720L;

	/**
	 * Le logger
	 */
	private Log logger = LogFactory.getLog(TestServlet.class);

	// Held per request thread, so one request's cleanDatasources leaves another's in place.
	private final ThreadLocal<DataSource> myUnshareableNonXADatasource = new ThreadLocal<DataSource>();
	/**
	 * Shareable non-XA source, read only by use cases 5 and 6.
	 */
	private final ThreadLocal<DataSource> myShareableNonXADatasource = new ThreadLocal<DataSource>();
	/**
	 * Second shareable non-XA source, read only by use cases 7 and 8.
	 */
	private final ThreadLocal<DataSource> myShareableNonXA2Datasource = new ThreadLocal<DataSource>();
	/**
	 * XA source, taken as the first connection in every use case except 1 and 3.
	 */
	private final ThreadLocal<DataSource> myXADatasource = new ThreadLocal<DataSource>();

	/**
	 * ThreadLocal.remove on an already empty slot has no further effect, so the repeated calls
	 * along one request's error paths do no harm.
	 */
	public void cleanDatasources() {
		// Clears this request's four data sources so that no partial set survives a failed lookup or the end
		// of a use case.
		this.myUnshareableNonXADatasource.remove();
		this.myShareableNonXADatasource.remove();
		this.myShareableNonXA2Datasource.remove();
		this.myXADatasource.remove();
	}

	/**
	 * Looks up the four sources in a fixed order from one InitialContext under java:comp/env. The
	 * first NamingException clears whatever this call already set, logs it and rethrows it as
	 * TechnicalException, so the caller sees either all four slots filled or none.
	 */
	public void initDatasources() {
		Context ctx = null;
		try {
			// Nothing has been set yet in this call, so this failure rethrows without clearing.
			ctx = new InitialContext();
		} catch (NamingException e) {
			logger.error("Naming Exception.", e);
			throw new TechnicalException("Naming Exception.", e);	
		}

		try {
			myUnshareableNonXADatasource.set((DataSource)ctx.lookup("java:comp/env/jdbc/Datasource_UnshareableNonXA"));
		} catch (NamingException e) {
			cleanDatasources();
			logger.error("Naming Exception when binding the Unshareable non XA datasource.", e);
			throw new TechnicalException("Naming Exception when binding the Unshareable non XA datasource.", e);	
		}

		try {
			myShareableNonXADatasource.set((DataSource)ctx.lookup("java:comp/env/jdbc/Datasource_ShareableNonXA1"));
		} catch (NamingException e) {
			cleanDatasources();
			logger.error("Naming Exception when binding the Shareable non XA datasource.", e);
			throw new TechnicalException("Naming Exception when binding the Shareable non XA datasource.", e);	
		}

		try {
			myShareableNonXA2Datasource.set((DataSource)ctx.lookup("java:comp/env/jdbc/Datasource_ShareableNonXA2"));
		} catch (NamingException e) {
			cleanDatasources();
			logger.error("Naming Exception when binding the Shareable non XA datasource.", e);
			throw new TechnicalException("Naming Exception when binding the Shareable non XA datasource.", e);	
		}
		try {
			myXADatasource.set((DataSource)ctx.lookup("java:comp/env/jdbc/Datasource_XA"));
		} catch (NamingException e) {
			cleanDatasources();
			logger.error("Naming Exception when binding the XA datasource.", e);
			throw new TechnicalException("Naming Exception when binding the XA datasource.", e);	
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
		logger.info("TestServlet - Get request ...");

		// getSession() creates a session when none exists, so every branch below can write the
		// "exception" attribute.
		HttpSession session = req.getSession();

		try {
			// Must come before dispatch; an empty slot would make a scenario's get() return null
			// and its getConnection call throw NullPointerException.
			initDatasources();
		} catch (TechnicalException te) {
			// The message goes into the session rather than the request, because sendRedirect
			// makes the browser issue a new request that would not see request attributes.
			session.setAttribute("exception", te.getMessage());
			resp.sendRedirect(req.getContextPath() + "/ko.jsp");
			return;
		}

		String whichTest = req.getParameter("test");
		// A missing parameter and an empty one are both rejected here, before any scenario runs.
		if (whichTest == null || "".equals(whichTest)) {
			logger.error("No parameter test defined !");
			session.setAttribute("exception", "No parameter test defined !");
			resp.sendRedirect(req.getContextPath() + "/ko.jsp");
			return;
		}

		boolean result;
		// Exact string match, so values such as " 1" or "01" reach the invalid-value branch and
		// lead to ko.jsp.
		if ("1".equals(whichTest)) {
			result = testUseCase_1(req);
		} else if ("2".equals(whichTest)) {
			result = testUseCase_2(req);
		} else if ("3".equals(whichTest)) {
			result = testUseCase_3(req);
		} else if ("4".equals(whichTest)) {
			result = testUseCase_4(req);
		} else if ("5".equals(whichTest)) {
			result = testUseCase_5(req);
		} else if ("6".equals(whichTest)) {
			result = testUseCase_6(req);
		} else if ("7".equals(whichTest)) {
			result = testUseCase_7(req);
		} else if ("8".equals(whichTest)) {
			result = testUseCase_8(req);
		} else {
			logger.error("Invalid value for the parameter test found !");
			session.setAttribute("exception", "Invalid value for the parameter test found !");
			// Forcing false routes this case to ko.jsp with the message just stored.
			result = false;
		}

		if (result) {
			resp.sendRedirect(req.getContextPath() + "/ok.jsp");
		} else {
			resp.sendRedirect(req.getContextPath() + "/ko.jsp");
		}
	}

	/**
	 * Takes one connection from the unshareable source with no transaction and closes it. It
	 * returns true only when both steps succeed; a getConnection failure returns at once, while a
	 * close failure is recorded and the slots are still cleared.
	 */
	private boolean testUseCase_1(HttpServletRequest req) throws IOException {
		logger.info("Use case: One unshareable non XA connection without UserTransaction");
		HttpSession session = req.getSession();

		Connection conn1 = null;
		try {
			conn1 = myUnshareableNonXADatasource.get().getConnection();
			logger.info("myUnshareableNonXADatasource.getConnection() OK ...");
		} catch (SQLException e) {
			cleanDatasources();
			logger.error("myUnshareableNonXADatasource.getConnection() KO ..." + "\n" + e.getMessage(), e);
			session.setAttribute("exception", e.getMessage());
			return false;
		}
		// True once a failure message is in the session; from then on the method can only return
		// false.
		boolean responseDefined = false;
		if (conn1 != null) {
			try {
				conn1.close();
				logger.info("myUnshareableNonXADatasource.close() OK ..." + "\n");
			} catch (SQLException e) {
				logger.error("myUnshareableNonXADatasource.close() KO ..." + "\n" + e.getMessage(), e);
				session.setAttribute("exception", e.getMessage());
				responseDefined = true;
			}
		}
		cleanDatasources();

		if (!responseDefined) {
			// The session outlives the request, so writing an empty string removes a failure
			// message left by an earlier request.
			session.setAttribute("exception", "");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Begins a UserTransaction, takes and closes one unshareable connection, and then commits in
	 * finally if it got that far, or otherwise rolls back.
	 */
	private boolean testUseCase_3(HttpServletRequest req) throws IOException {
		logger.info("Use case: One unshareable non XA connection with UserTransaction");
		HttpSession session = req.getSession();

		UserTransaction utx = userTransactionLookUp();
		// A null here means the lookup failed; no transaction has begun, so the method returns
		// before the try and nothing is rolled back.
		if (utx == null) {
			session.setAttribute("exception", "userTransactionLookUp() failed ...");
			return false;
		}
		boolean toCommit = false;
		boolean responseDefined = false;
		try {
			// If begin throws, the outer catch records the message, and finally rolls back because
			// toCommit is still false.
			utx.begin();

			Connection conn1 = null;
			try {
				conn1 = myUnshareableNonXADatasource.get().getConnection();
				logger.info("myUnshareableNonXADatasource.getConnection() OK ...");
			} catch (SQLException e) {
				cleanDatasources();
				logger.error("myUnshareableNonXADatasource.getConnection() KO ..." + "\n" + e.getMessage(), e);
				session.setAttribute("exception", e.getMessage());
				// Returning from inside the try still runs finally, which rolls back since
				// toCommit was never set.
				return false;
			}
			if (conn1 != null) {
				try {
					conn1.close();
					logger.info("myUnshareableNonXADatasource.close() OK ..." + "\n");
				} catch (SQLException e) {
					cleanDatasources();
					logger.error("myUnshareableNonXADatasource.close() KO ..." + "\n" + e.getMessage(), e);
					session.setAttribute("exception", e.getMessage());
					responseDefined = true;
				}
			}
			// Set even when close failed, so a close failure still leads to a commit, but the
			// method returns false.
			toCommit = true;
		} catch (Exception e) {
			cleanDatasources();
			logger.error("Exception raised ..." + "\n" + e.getMessage(), e);
			if (!responseDefined) {
				session.setAttribute("exception", e.getMessage());
			}
			responseDefined = true;
			return false;
		} finally {
			if (toCommit) {
				try {
					utx.commit();
					logger.info("utx.commit() OK ...");
				} catch (Exception e) {
					logger.error("utx.commit() KO..." + "\n" + e.getMessage(), e);
					// In this use case a commit or rollback failure writes its message without the
					// responseDefined guard, replacing any close-failure message already stored.
					session.setAttribute("exception", e.getMessage());
					responseDefined = true;
				}
			} else {
				try {
					utx.rollback();
					logger.info("utx.rollback() OK ...");
				} catch (Exception e) {
					logger.error("utx.rollback() KO..." + "\n" + e.getMessage(), e);
					session.setAttribute("exception", e.getMessage());
					responseDefined = true;
				}
			}
		}
		cleanDatasources();

		if (!responseDefined) {
			session.setAttribute("exception", "");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Takes an XA connection and then an unshareable non-XA connection with no transaction, and
	 * closes both.
	 */
	private boolean testUseCase_2(HttpServletRequest req) throws IOException {
		logger.info("Use case: One shareable XA connection and one unshareable nonXA connection");
		HttpSession session = req.getSession();
		boolean responseDefined = false;

		Connection conn1 = null;
		try {
			conn1 = myXADatasource.get().getConnection();
			logger.info("myXADatasource.getConnection() OK ...");
		} catch (SQLException e) {
			cleanDatasources();
			logger.error("myXADatasource.getConnection() KO ..." + "\n" + e.getMessage(), e);
			session.setAttribute("exception", e.getMessage());
			return false;
		}
		Connection conn2 = null;
		try {
			conn2 = myUnshareableNonXADatasource.get().getConnection();
			logger.info("myUnshareableNonXADatasource.getConnection() OK ...");
		} catch (SQLException e) {
			cleanDatasources();
			logger.error("myUnshareableNonXADatasource.getConnection() KO ..." + "\n" + e.getMessage(), e);
			session.setAttribute("exception", e.getMessage());
			// This failure does not return, so conn1 is still closed below before the method
			// answers false.
			responseDefined = true;
		}

		if (conn1 != null) {
			try {
				conn1.close();
				logger.info("myXADatasource.close() OK ..." + "\n");
			} catch (SQLException e) {
				logger.error("myXADatasource.close() KO ..." + "\n" + e.getMessage(), e);
				// The guard keeps the first failure's message. For example, if getConnection on
				// conn2 failed with message A and conn1.close then fails with B, the session still
				// shows A, and B only appears in the log.
				if (!responseDefined) {
					session.setAttribute("exception", e.getMessage());
				}
				responseDefined = true;
			}
		}
		if (conn2 != null) {
			try {
				conn2.close();
				logger.info("myUnshareableNonXADatasource.close() OK ..." + "\n");
			} catch (SQLException e) {
				logger.error("myUnshareableNonXADatasource.close() KO ..." + "\n" + e.getMessage(), e);
				if (!responseDefined) {
					session.setAttribute("exception", e.getMessage());
				}
				responseDefined = true;
			}
		}
		cleanDatasources();

		if (!responseDefined) {
			session.setAttribute("exception", "");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same pair of connections as use case 2, but taken and closed between begin and commit of a
	 * UserTransaction.
	 */
	private boolean testUseCase_4(HttpServletRequest req) throws IOException {
		logger.info("Use case: One shareable XA connection and one unshareable nonXA connection");
		HttpSession session = req.getSession();

		UserTransaction utx = userTransactionLookUp();
		if (utx == null) {
			session.setAttribute("exception", "userTransactionLookUp() failed ...");
			return false;
		}
		boolean toCommit = false;
		boolean responseDefined = false;
		try {
			utx.begin();
			Connection conn1 = null;
			try {
				conn1 = myXADatasource.get().getConnection();
				logger.info("myXADatasource.getConnection() OK ...");
			} catch (SQLException e) {
				cleanDatasources();
				logger.error("myXADatasource.getConnection() KO ..." + "\n" + e.getMessage(), e);
				session.setAttribute("exception", e.getMessage());
				return false;
			}
			Connection conn2 = null;
			try {
				conn2 = myUnshareableNonXADatasource.get().getConnection();
				logger.info("myUnshareableNonXADatasource.getConnection() OK ...");
			} catch (SQLException e) {
				cleanDatasources();
				logger.error("myUnshareableNonXADatasource.getConnection() KO ..." + "\n" + e.getMessage(), e);
				session.setAttribute("exception", e.getMessage());
				// Marks the failure but stays inside the try, so conn1 is closed, toCommit becomes
				// true and the transaction is committed.
				responseDefined = true;
			}

			if (conn1 != null) {
				try {
					conn1.close();
					logger.info("myXADatasource.close() OK ..." + "\n");
				} catch (SQLException e) {
					logger.error("myXADatasource.close() KO..." + "\n" + e.getMessage(), e);
					if (!responseDefined) {
						session.setAttribute("exception", e.getMessage());
					}
					responseDefined = true;
				}
			}
			if (conn2 != null) {
				try {
					conn2.close();
					logger.info("myUnshareableNonXADatasource.close() OK ..." + "\n");
				} catch (SQLException e) {
					logger.error("myUnshareableNonXADatasource.close() KO..." + "\n" + e.getMessage(), e);
					if (!responseDefined) {
						session.setAttribute("exception", e.getMessage());
					}
					responseDefined = true;
				}
			}
			toCommit = true;
		} catch (Exception e) {
			cleanDatasources();
			logger.error("Exception raised ..." + "\n" + e.getMessage(), e);
			if (!responseDefined) {
				session.setAttribute("exception", e.getMessage());
			}
			responseDefined = true;
			// After this return, finally tries a rollback; if begin itself failed there may be no
			// transaction, and that rollback error is only logged because the guard keeps the
			// first message.
			return false;
		} finally {
			if (toCommit) {
				try {
					utx.commit();
					logger.info("utx.commit() OK ...");
				} catch (Exception e) {
					logger.error("utx.commit() KO..." + "\n" + e.getMessage(), e);
					// Unlike use case 3, the guard here keeps an earlier connection or close
					// message in place of the commit error.
					if (!responseDefined) {
						session.setAttribute("exception", e.getMessage());
					}
					responseDefined = true;
				}
			} else {
				try {
					utx.rollback();
					logger.info("utx.rollback() OK ...");
				} catch (Exception e) {
					logger.error("utx.rollback() KO..." + "\n" + e.getMessage(), e);
					if (!responseDefined) {
						session.setAttribute("exception", e.getMessage());
					}
					responseDefined = true;
				}
			}
		}
		cleanDatasources();

		if (!responseDefined) {
			session.setAttribute("exception", "");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Takes an XA connection and a shareable non-XA connection with no transaction; otherwise it
	 * follows use case 2 step for step.
	 */
	private boolean testUseCase_5(HttpServletRequest req) throws IOException {
		logger.info("Use case: One shareable XA connection and one shareable nonXA connection without UserTransaction");
		HttpSession session = req.getSession();
		boolean responseDefined = false;

		Connection conn1 = null;
		try {
			conn1 = myXADatasource.get().getConnection();
			logger.info("myXADatasource.getConnection() OK ...");
		} catch (SQLException e) {
			cleanDatasources();
			logger.error("myXADatasource.getConnection() KO ..." + "\n" + e.getMessage(), e);
			session.setAttribute("exception", e.getMessage());
			return false;
		}
		Connection conn2 = null;
		try {
			conn2 = myShareableNonXADatasource.get().getConnection();
			logger.info("myShareableNonXADatasource.getConnection() OK ...");
		} catch (SQLException e) {
			cleanDatasources();
			logger.error("myShareableNonXADatasource.getConnection() KO ..." + "\n" + e.getMessage(), e);
			session.setAttribute("exception", e.getMessage());
			// Falls through to close conn1 rather than returning, so the XA connection is not left
			// open.
			responseDefined = true;
		}

		if (conn1 != null) {
			try {
				conn1.close();
				logger.info("myXADatasource.close() OK ..." + "\n");
			} catch (SQLException e) {
				logger.error("myXADatasource.close() KO ..." + "\n" + e.getMessage(), e);
				if (!responseDefined) {
					session.setAttribute("exception", e.getMessage());
				}
				responseDefined = true;
			}
		}
		if (conn2 != null) {
			try {
				conn2.close();
				logger.info("myShareableNonXADatasource.close() OK ..." + "\n");
			} catch (SQLException e) {
				logger.error("myShareableNonXADatasource.close() KO ..." + "\n" + e.getMessage(), e);
				if (!responseDefined) {
					session.setAttribute("exception", e.getMessage());
				}
				responseDefined = true;
			}
		}
		cleanDatasources();

		if (!responseDefined) {
			session.setAttribute("exception", "");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Takes an XA connection and a shareable non-XA connection inside a UserTransaction. Here a
	 * close failure also clears the slots immediately.
	 */
	private boolean testUseCase_6(HttpServletRequest req) throws IOException {
		logger.info("Use case: One shareable XA connection and one shareable nonXA connection with UserTransaction");
		HttpSession session = req.getSession();

		UserTransaction utx = userTransactionLookUp();
		if (utx == null) {
			session.setAttribute("exception", "userTransactionLookUp() failed ...");
			return false;
		}
		boolean toCommit = false;
		boolean responseDefined = false;
		try {
			utx.begin();
			Connection conn1 = null;
			try {
				conn1 = myXADatasource.get().getConnection();
				logger.info("myXADatasource.getConnection() OK ...");
			} catch (SQLException e) {
				cleanDatasources();
				logger.error("myXADatasource.getConnection() KO ..." + "\n" + e.getMessage(), e);
				session.setAttribute("exception", e.getMessage());
				return false;
			}
			Connection conn2 = null;
			try {
				conn2 = myShareableNonXADatasource.get().getConnection();
				logger.info("myShareableNonXADatasource.getConnection() OK ...");
			} catch (SQLException e) {
				cleanDatasources();
				logger.error("myShareableNonXADatasource.getConnection() KO ..." + "\n" + e.getMessage(), e);
				session.setAttribute("exception", e.getMessage());
				responseDefined = true;
			}
			if (conn1 != null) {
				try {
					conn1.close();
					logger.info("myXADatasource.close() OK ..." + "\n");
				} catch (SQLException e) {
					// Clearing here does not affect conn2, which was already obtained and is still
					// closed below.
					cleanDatasources();
					logger.error("myXADatasource.close() KO ..." + "\n" + e.getMessage(), e);
					if (!responseDefined) {
						session.setAttribute("exception", e.getMessage());
					}
					responseDefined = true;
				}
			}
			if (conn2 != null) {
				try {
					conn2.close();
					logger.info("myShareableNonXADatasource.close() OK ..." + "\n");
				} catch (SQLException e) {
					cleanDatasources();
					logger.error("myShareableNonXADatasource.close() KO ..." + "\n" + e.getMessage(), e);
					if (!responseDefined) {
						session.setAttribute("exception", e.getMessage());
					}
					responseDefined = true;
				}
			}
			toCommit = true;
		} catch (Exception e) {
			cleanDatasources();
			logger.error("Exception raised ..." + "\n" + e.getMessage(), e);
			if (!responseDefined) {
				session.setAttribute("exception", e.getMessage());
			}
			responseDefined = true;
			return false;
		} finally {
			// When commit or rollback fails, the slots are cleared here, because no later step in
			// this method clears them.
			if (toCommit) {
				try {
					utx.commit();
					logger.info("utx.commit() OK ...");
				} catch (Exception e) {
					cleanDatasources();
					logger.error("utx.commit() KO..." + "\n" + e.getMessage(), e);
					if (!responseDefined) {
						session.setAttribute("exception", e.getMessage());
					}
					responseDefined = true;
				}
			} else {
				try {
					utx.rollback();
					logger.info("utx.rollback() OK ...");
				} catch (Exception e) {
					cleanDatasources();
					logger.error("utx.rollback() KO..." + "\n" + e.getMessage(), e);
					if (!responseDefined) {
						session.setAttribute("exception", e.getMessage());
					}
					responseDefined = true;
				}
			}
		}

		// This success path does not call cleanDatasources; the fields keep their values until the
		// next request on this thread replaces them in initDatasources.
		if (!responseDefined) {
			session.setAttribute("exception", "");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Takes an XA connection and a connection from the second shareable non-XA source with no
	 * transaction, closing both; otherwise it follows use case 5.
	 */
	private boolean testUseCase_7(HttpServletRequest req) throws IOException {
		logger.info("Use case: One shareable XA connection and one shareable nonXA (nonXA2) connection without UserTransaction");
		HttpSession session = req.getSession();
		boolean responseDefined = false;

		Connection conn1 = null;
		try {
			conn1 = myXADatasource.get().getConnection();
			logger.info("myXADatasource.getConnection() OK ...");
		} catch (SQLException e) {
			cleanDatasources();
			logger.error("myXADatasource.getConnection() KO ..." + "\n" + e.getMessage(), e);
			session.setAttribute("exception", e.getMessage());
			return false;
		}
		Connection conn2 = null;
		try {
			conn2 = myShareableNonXA2Datasource.get().getConnection();
			logger.info("myShareableNonXA2Datasource.getConnection() OK ...");
		} catch (SQLException e) {
			cleanDatasources();
			logger.error("myShareableNonXA2Datasource.getConnection() KO ..." + "\n" + e.getMessage(), e);
			session.setAttribute("exception", e.getMessage());
			// As in the other two-connection cases, this only marks the failure, so conn1 is still
			// closed.
			responseDefined = true;
		}

		if (conn1 != null) {
			try {
				conn1.close();
				logger.info("myXADatasource.close() OK ..." + "\n");
			} catch (SQLException e) {
				logger.error("myXADatasource.close() KO ..." + "\n" + e.getMessage(), e);
				if (!responseDefined) {
					session.setAttribute("exception", e.getMessage());
				}
				responseDefined = true;
			}
		}
		if (conn2 != null) {
			try {
				conn2.close();
				logger.info("myShareableNonXA2Datasource.close() OK ..." + "\n");
			} catch (SQLException e) {
				logger.error("myShareableNonXA2Datasource.close() KO ..." + "\n" + e.getMessage(), e);
				if (!responseDefined) {
					session.setAttribute("exception", e.getMessage());
				}
				responseDefined = true;
			}
		}
		cleanDatasources();

		if (!responseDefined) {
			session.setAttribute("exception", "");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Takes an XA connection and a connection from the second shareable non-XA source inside a
	 * UserTransaction, with the same commit, rollback and clearing rules as use case 6.
	 */
	private boolean testUseCase_8(HttpServletRequest req) throws IOException {
		logger.info("Use case: One shareable XA connection and one shareable nonXA (nonXA2) connection with UserTransaction");
		HttpSession session = req.getSession();

		UserTransaction utx = userTransactionLookUp();
		if (utx == null) {
			session.setAttribute("exception", "userTransactionLookUp() failed ...");
			return false;
		}
		boolean toCommit = false;
		boolean responseDefined = false;
		try {
			utx.begin();

			Connection conn1 = null;
			try {
				conn1 = myXADatasource.get().getConnection();
				logger.info("myXADatasource.getConnection() OK ...");
			} catch (SQLException e) {
				cleanDatasources();
				logger.error("myXADatasource.getConnection() KO ..." + "\n" + e.getMessage(), e);
				session.setAttribute("exception", e.getMessage());
				return false;
			}
			Connection conn2 = null;
			try {
				conn2 = myShareableNonXA2Datasource.get().getConnection();
				logger.info("myShareableNonXA2Datasource.getConnection() OK ...");
			} catch (SQLException e) {
				cleanDatasources();
				logger.error("myShareableNonXA2Datasource.getConnection() KO ..." + "\n" + e.getMessage(), e);
				session.setAttribute("exception", e.getMessage());
				// Marks the failure but stays in the try, so toCommit is still set and the
				// transaction is committed rather than rolled back.
				responseDefined = true;
			}
			if (conn1 != null) {
				try {
					conn1.close();
					logger.info("myXADatasource.close() OK ..." + "\n");
				} catch (SQLException e) {
					cleanDatasources();
					logger.error("myXADatasource.close() KO ..." + "\n" + e.getMessage(), e);
					if (!responseDefined) {
						session.setAttribute("exception", e.getMessage());
					}
					responseDefined = true;
				}
			}
			if (conn2 != null) {
				try {
					conn2.close();
					logger.info("myShareableNonXA2Datasource.close() OK ..." + "\n");
				} catch (SQLException e) {
					cleanDatasources();
					logger.error("myShareableNonXA2Datasource.close() KO ..." + "\n" + e.getMessage(), e);
					if (!responseDefined) {
						session.setAttribute("exception", e.getMessage());
					}
					responseDefined = true;
				}
			}
			toCommit = true;
		} catch (Exception e) {
			cleanDatasources();
			logger.error("Exception raised ..." + "\n" + e.getMessage(), e);
			if (!responseDefined) {
				session.setAttribute("exception", e.getMessage());
			}
			responseDefined = true;
			return false;
		} finally {
			// Commit when both connections were handled inside the try; otherwise roll back, for
			// example after an early return or an exception.
			if (toCommit) {
				try {
					utx.commit();
					logger.info("utx.commit() OK ...");
				} catch (Exception e) {
					cleanDatasources();
					logger.error("utx.commit() KO..." + "\n" + e.getMessage(), e);
					if (!responseDefined) {
						session.setAttribute("exception", e.getMessage());
					}
					responseDefined = true;
				}
			} else {
				try {
					utx.rollback();
					logger.info("utx.rollback() OK ...");
				} catch (Exception e) {
					cleanDatasources();
					logger.error("utx.rollback() KO..." + "\n" + e.getMessage(), e);
					if (!responseDefined) {
						session.setAttribute("exception", e.getMessage());
					}
					responseDefined = true;
				}
			}
		}

		if (!responseDefined) {
			session.setAttribute("exception", "");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds a fresh InitialContext on each call and looks up the container's UserTransaction
	 * under java:comp/UserTransaction. Any NamingException, including one from creating the
	 * context, is logged and turned into null, which each transactional use case checks before
	 * calling begin.
	 */
	private UserTransaction userTransactionLookUp() {
		UserTransaction utx = null;
		try {
			Context ctx = new InitialContext();
			utx = (UserTransaction)ctx.lookup("java:comp/UserTransaction");
			logger.info("UserTransaction lookup OK !");
			return utx;
		} catch (NamingException e) {
			logger.error("Naming Exception when binding the XA datasource.", e);
			return null;
		}
	}
}
