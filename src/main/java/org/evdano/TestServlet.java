package org.evdano;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet implementation class TestServlet
 *
 */
public class TestServlet extends HttpServlet {
	/**
	 * The value is in milliseconds, so the pause is 20 seconds. The field is public and not
	 * static, so each servlet instance has its own copy.
	 */
	public final long SLEEP_TIMEOUT = 20000;

	private static final long serialVersionUID = 239797250861048720L;
	
	/**
	 * This is an instance field, unlike the static logger in TestCaseUtils.
	 */
	private Log logger = LogFactory.getLog(TestServlet.class);

	// Datasource, held per request thread, so one request's release leaves another's in place
	private final ThreadLocal<DataSource> mySNonTXDatasource = new ThreadLocal<DataSource>();

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
        logger.info("TestServlet - Get request ...");

        String whichTest = "none";
        // The session is created before any checks, so the ok and ko pages can always read the
        // whichTest and exception attributes.
        HttpSession session = req.getSession(true);

        try {
            // Look up datasource
            datasourcesLookup();
            
            // First log that right test is to be launched
            whichTest = req.getParameter("test");
            if (whichTest == null || "".equals(whichTest)) {
            	logger.error("No parameter test defined !");
                // This RuntimeException is not caught by the NamingException handler. The finally
                // block still runs, but no redirect is sent.
                throw new RuntimeException("No parameter test defined !");
            }
        	
            logger.info("---> Request for lauching test case " + whichTest + "(" + new Date() + ")");

            // Store value of the attributes into the session so that it can be reused in the concerned ok or ko page
            session.setAttribute("whichTest", whichTest);
            session.setAttribute("exception", "none");
            
            // Launch the test method
            try {
        		// getDeclaredMethods includes private methods, which is why the private
        		// testUseCase_ methods can be found. The "test" parameter chooses which one runs,
        		// so any declared method whose name starts with testUseCase_ can be reached from a
        		// request.
        		Method methods[] = TestServlet.class.getDeclaredMethods();
        		if (methods == null || methods.length == 0) {
                	logger.error("No method found for this servlet !!!");
                    throw new RuntimeException("No method found for this servlet !!!");
            	}
            	boolean foundMethod = false;
            	for (Method method : methods) {
            		if (("testUseCase_" + whichTest).equals(method.getName())) {
            			foundMethod = true;
            			// Calling a private method through reflection from inside its own class
            			// needs no setAccessible. Anything the test throws arrives wrapped in
            			// InvocationTargetException; the message stored below is the test's own.
            			method.invoke(this, req, resp);
            			break;
            		}
            	}
            	if (!foundMethod) {
                	logger.error("Invalid value for the parameter test found !");
                    throw new RuntimeException("Invalid value for the parameter test found !");
            	}
                // Launch ok page
                resp.sendRedirect(req.getContextPath() + "/ok/ok_test" + whichTest + ".jsp");            	
            } catch (Exception e) {
            	logger.error("Servlet has failed (see logs above)!");
            	// getMessage may be null, in which case the session attribute is set to null.
            	Throwable failure = (e instanceof InvocationTargetException) ? e.getCause() : e;
            	session.setAttribute("exception", failure.getMessage());
            	try {
					resp.sendRedirect(req.getContextPath() + "/ko/ko_test" + whichTest + ".jsp");
				} catch (IOException e1) {
	            	logger.error("Redirect has failed and this will be ignored ...\n" + e1.getMessage());
			   }
            }
            
        } catch (NamingException ne) {
            logger.error("A Naming Exception occurred !");
            session.setAttribute("exception", ne.getMessage());
            try {
                resp.sendRedirect(req.getContextPath() + "/ko/ko_test" + whichTest + ".jsp");
            } catch (IOException e1) {
            	logger.error("Redirect has failed and this will be ignored ...\n" + e1.getMessage());
            }
        } finally {
            // Datasources release
            datasourceRelease();

            // Output traces for end of tests
            logger.info("---> End of test case " + whichTest + "(" + new Date() + ")");
        }
	}

	/**
	 * Release the datasource.
	 */
	private void datasourceRelease() {
		// Only the reference is dropped. Connections opened by a test are closed by that test, not
		// here.
		mySNonTXDatasource.remove();
	}

	

	/**
	 * Lookup for the datasources, bind them to class members.
	 * 
	 * @throws NamingException
	 */
	private void datasourcesLookup() throws NamingException {
        // A new InitialContext is created on every request and closed once the lookup is done.
        Context ctx = new InitialContext();
        try {
        	mySNonTXDatasource.set((DataSource) ctx.lookup("java:comp/env/jdbc/Datasource_NonTX_S"));
        	logger.info("Non TX Shareable datasource lookup OK !");
        } catch (NamingException ne) {
        	logger.error("Naming Exception when binding the Non TX Shareable datasource.", ne);            
            throw ne;
        } finally {
        	ctx.close();
        }
	}

	/**
	 * Get a shareable NON TX connection.
	 * 
	 * @return 
	 * @throws SQLException
	 */
	private Connection getShareableNonTxConnection() throws SQLException {
		Connection connSNonTx = null;
		try {
			// This throws NullPointerException, not SQLException, if the lookup has not run or this
			// request's release has already cleared it.
			connSNonTx = mySNonTXDatasource.get().getConnection();
			logger.info("Get shareable Non Tx connection ... OK");
		} catch (SQLException sqle) {
			logger.error("Get shareable Non Tx connection ... KO\n", sqle);
			throw sqle;
		}
		return connSNonTx;
	}

	/**
	 * Close a Non TX connection.
	 * 
	 * @param connNonTX
	 * @throws SQLException
	 */
	private void closeNonTxConnection(Connection connNonTX)	throws SQLException {
		if (connNonTX != null) {
			try {
				connNonTX.close();
				logger.info("Close Non Tx connection ... OK");
			} catch (SQLException sqle) {
				logger.error("Close Non Tx connection ... KO\n", sqle);
    			throw sqle;
    		}
		}
	}

	/**
	 * Test case 12a: open four shareable Non TX connections, test them and close them.
	 * 
	 * @param req
	 * @param resp
	 * @throws IOException
	 * @throws SQLException
	 */
	private void testUseCase_12a(HttpServletRequest req, HttpServletResponse resp)
					throws IOException, SQLException {
		// A failure in any step still closes the connections already opened, in the finally below.
		Connection connNonTx1 = null, connNonTx2 = null, connNonTx3 = null, connNonTx4 = null;
		try {
			connNonTx1 = this.getShareableNonTxConnection();
			TestCaseUtils.testChangeIsolationLevel("Test Case 12a (NonTx1)", connNonTx1);
			TestCaseUtils.testConnection(connNonTx1);
			connNonTx2 = this.getShareableNonTxConnection();
			TestCaseUtils.testChangeIsolationLevel("Test Case 12a (NonTx2)", connNonTx2);
			TestCaseUtils.testConnection(connNonTx2);
			connNonTx3 = this.getShareableNonTxConnection();
			TestCaseUtils.testChangeIsolationLevel("Test Case 12a (NonTx3)", connNonTx3);
			TestCaseUtils.testConnection(connNonTx3);
			connNonTx4 = this.getShareableNonTxConnection();
			TestCaseUtils.testChangeIsolationLevel("Test Case 12a (NonTx4)", connNonTx4);
			TestCaseUtils.testConnection(connNonTx4);

			// Let's pause the test for a while before closing the connections.
			justSleeping();
		} finally {
			// Close the connections
			try {
				closeNonTxConnection(connNonTx1);
			} finally {
				// If an earlier close throws, the remaining connections are still closed.
				try {
					closeNonTxConnection(connNonTx2);
				} finally {
					try {
						closeNonTxConnection(connNonTx3);
					} finally {
						closeNonTxConnection(connNonTx4);
					}
				}
			}
		}
	}
	
	private void justSleeping() {
		try {
			Thread.sleep(SLEEP_TIMEOUT);
		} catch (InterruptedException ie) {
			// After an interrupt the interrupt flag stays cleared, and the test continues straight
			// to closing the connections.
			ie.printStackTrace();
		}
	}

}
