/*
 * Unchecked exception that wraps a caught exception with a message, so callers need not declare
 * it.
 */
package org.evdano.issue7249.exceptions;

public class TechnicalException extends RuntimeException {

	
	private static final long serialVersionUID = -5147614422420055583L;

	public TechnicalException(String message,Exception e){
 		// Passing e as the cause keeps its stack trace.
 		super(message,e);
	}
	
}
