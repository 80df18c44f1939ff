package org.evdano;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is a utility class that contains a couple of static methods used
 * in the tests.
 * 
 */
public class TestCaseUtils {

	private static Log logger = LogFactory.getLog(TestCaseUtils.class);
	
	/**
	 * Utility Method
	 * 
	 * Log the value of the isolation level for a given connection.
	 */
	public static void logIsolationLevel(String testcase, Connection conn) {
    	// TRANSACTION_NONE is only a starting value; on a read failure the method logs and returns
    	// before the switch, so it is never reported as the connection's level.
    	int txIsolationLevel = Connection.TRANSACTION_NONE;
    	try {
			txIsolationLevel = conn.getTransactionIsolation();
		} catch (SQLException sqle) {
            logger.error(testcase + " -Database access error when retrieving the transaction isolation level");        
            return;
		}
		
		switch (txIsolationLevel) {
		case Connection.TRANSACTION_NONE:
            logger.info(testcase + " - Isolation level : TRANSACTION_NONE");        
			break;
		case Connection.TRANSACTION_READ_COMMITTED:
            logger.info(testcase + " - Isolation level : TRANSACTION_READ_COMMITTED");        
			break;
		case Connection.TRANSACTION_READ_UNCOMMITTED:
            logger.info(testcase + " - Isolation level : TRANSACTION_READ_UNCOMMITTED");        
			break;
		case Connection.TRANSACTION_REPEATABLE_READ:
            logger.info(testcase + " - Isolation level : TRANSACTION_REPEATABLE_READ");        
			break;
		case Connection.TRANSACTION_SERIALIZABLE:
            logger.info(testcase + " - Isolation level : TRANSACTION_SERIALIZABLE");        
			break;
		// Any driver-specific level outside the five JDBC constants falls through to here and is
		// logged with its raw number.
		default:
            logger.info(testcase + " - Isolation level : Unknown (" + txIsolationLevel + ")");        
			break;
		}
		return;
    }
	
	/**
	 * Utility Method
	 * 
	 * Test if the isolation level of the passed connection can be changed.
	 * 
	 * The transaction is not committed.
	 */
	public static void testChangeIsolationLevel(String testcase, Connection conn) {
		testChangeIsolationLevel(testcase, conn, false);
	}
    
	/**
	 * Utility Method
	 * 
	 * Test if the isolation level of the passed connection can be changed.
	 * 
	 * The transaction is not committed.
	 */
	public static void testChangeIsolationLevel(String testcase, Connection conn, boolean jtaEnabled) {
		// First log the value of the isolation transaction level
        logIsolationLevel(testcase, conn);
        
        // This holds the level to restore after the rollback. It is only read when jtaEnabled is
        // false, and in that case it has been overwritten before use.
        int iOrigTransIsolationLevel = Connection.TRANSACTION_NONE;
        
        // With JTA the level is neither read nor changed here, so the check below only sees
        // whatever level the connection already had.
        if (!jtaEnabled) {
	        // Now change this isolation level to Connection.TRANSACTION_SERIALIZABLE
	        try {
				iOrigTransIsolationLevel = conn.getTransactionIsolation();
			} catch (SQLException sqle) {
	            logger.error(testcase + " - Database access error when retrieving the transaction isolation level", sqle);
	            return;
			}
	        
			try {
				conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
			} catch (SQLException sqle) {
	            logger.error(testcase + " - Database access error when setting the transaction isolation level", sqle);
	            return;
			}
			
        }
        
		// This query runs after the level has been set, so the new level is in force for the work
		// the test does before the level is read back.
		try {
			testConnectionIsolationLevel(conn);
			
		} catch (SQLException sqle) {
            logger.error(testcase + " - Error during the transaction isolation level test", sqle);
			return;
		}
		
        // Then check if the isolation level is corrected changed
        int txIsolationLevel;
		try {
			txIsolationLevel = conn.getTransactionIsolation();
		} catch (SQLException sqle) {
            logger.error(testcase + " - Database access error when retrieving the transaction isolation level", sqle);
            return;
		}
        
        // With jtaEnabled true this reports OK only if the connection was already SERIALIZABLE,
        // since nothing above changed it.
        if (txIsolationLevel == Connection.TRANSACTION_SERIALIZABLE) {
            logger.info(testcase + " - Test for changing isolation level is OK");        
        }
        else {
        	logger.error(testcase + " - Test for changing isolation level is KO");
        }
        
        if (!jtaEnabled) {
	        // Do a rollback 
			try {
				// The rollback comes before the original level is restored. A failed rollback is
				// logged and the original level is still restored below.
				conn.rollback();
	            logger.info(testcase + " - Rollback OK ...");        
			} catch (SQLException sqle) {
	            logger.error("Error when making a rollback on the connection:\n", sqle);        
			}
			
	        // Check the origin isolation level is used after the rollback and set the transaction isolation level to its original value
	        logIsolationLevel(testcase, conn);
	        
			try {
				conn.setTransactionIsolation(iOrigTransIsolationLevel);
			} catch (SQLException sqle) {
	            // Unlike the other handlers, only the message is logged here and the stack trace
	            // is dropped.
	            logger.error(testcase + " - Database access error when setting back the old transaction isolation level:\n" + sqle.getMessage());
	            return;
			}
			logIsolationLevel(testcase, conn);
        }
        else {
            logger.info(testcase + " - No rollback on the transaction ...");        
        }
        
        return;
	}

	/**
	 * Utility Method
	 *  
	 * Test if a connection can be used ...  
	 * 
	 * @param con
	 */
    public static void testConnection(Connection con) throws SQLException {  
  	   // The query reads from dual, so the target database must provide that table.
  	   String sql = "select 1 from dual";  
  	   int count = 0;  
  	   Statement stat = null;  
  	   ResultSet rs = null;  
  	   try {
		stat = con.createStatement();
	   } catch (SQLException sqle) {
           logger.error("Error when creating the statement:\n", sqle);        
  		throw sqle;
	   }
  	   
  	   try {
		rs = stat.executeQuery(sql);
		} catch (SQLException sqle) {
            logger.error("Error when executing the statement:\n", sqle);        
            // At this point rs is still null, so only the statement is closed. The close may
            // throw, and that exception would replace sqle.
            cleaningSQLResources(stat, rs);
    		throw sqle;
		}

	   	// A failure while reading rows is logged and rethrown once the resources are cleaned, so
	   	// the caller does not take the connection as working.
	   	try {
  	      while (rs.next()) {  
  	         // find total  
  	         count += rs.getInt(1);  
  	      }  
  	   } catch (SQLException sqle) {
			logger.error("Error while browsing the result set :\n", sqle);
			throw sqle;
	   } finally {
           // Cleanup can throw. If it does, the count is never logged and the caller receives the
           // cleanup exception.
           cleaningSQLResources(stat, rs);
	   }
  	   
        logger.info("Test Connection : Result : count = " + count);                
  	   
  	   return;
    }  
	
    public static void testConnectionIsolationLevel(Connection con) throws SQLException {
   	   // Both columns are literals, so the values logged as global and session are always "1" and
   	   // "2", not real isolation levels.
   	   String sql = "SELECT 1, 2 from dual";
   	   String txLevel_global = "";  
   	   String txLevel_sessions = "";  
   	   Statement stat = null;  
   	   ResultSet rs = null;  
   	   try {
 		stat = con.createStatement();
 	   } catch (SQLException sqle) {
	            logger.error("Error when creating the statement:\n", sqle);        
		   throw sqle;
 	   }
   	   
   	   try {
 		rs = stat.executeQuery(sql);
 		} catch (SQLException sqle) {
	            logger.error("Error when executing the statement:\n", sqle);        
           cleaningSQLResources(stat, rs);
   		throw sqle;
 		}

 	   	// Unlike testConnection, errors while reading rows are swallowed here and only cleanup
 	   	// errors reach the caller.
 	   	try {
   	      while (rs.next()) {  
   	         txLevel_global = rs.getString(1);  
   	         txLevel_sessions = rs.getString(2);
   	        logger.info("Test Result : global = " + txLevel_global + " session = " + txLevel_sessions);                
   	      }  
   	   } catch (SQLException sqle) {
			logger.error("Error while browsing the result set :\n", sqle);
	   } finally {
           cleaningSQLResources(stat, rs);
	   }
   	   
   	   return;
     }  

    /**
     * Either argument may be null. Every close is attempted even if an earlier one fails, and only
     * the first exception is rethrown.
     */
    public static void cleaningSQLResources(Statement stat, ResultSet rs) throws SQLException {
	   	// Resources cleaning
	   	SQLException firstException = null;
	   	
	    if (rs != null) {
	    	try {
	    		// A failure here is recorded, but the result set is still closed below.
	    		rs.clearWarnings();
	    	} catch (SQLException sqle) {
	            logger.error("Error when clearing the result set:\n", sqle);        
	            firstException = sqle;
	    	}
	    	try {
	    		rs.close();
	    	} catch (SQLException sqle) {
	            logger.error("Error when clearing the result set:\n", sqle);        
	            if (firstException == null) {
	                firstException = sqle;            	
	            }
	    	}
	    }
	    
	    if (stat != null) {
	    	try {
	    		// The statement is closed after its result set.
	    		stat.close();
	    	} catch (SQLException sqle) {
	            logger.error("Error when closing the statement:\n", sqle);        
	            if (firstException == null) {
	                firstException = sqle;            	
	            }
	    	}
	    }
	    
	    // Throw the first exception encountered.
	    if (firstException != null) {
	    	throw firstException;
	    }
    }
    
}
