/*
 * Stand-in for the maker's SDK (com.jalsalio.sdk): the server could not be reached.
 */
package com.jalsalio.sdk;

public class ConnectionError extends PodioError {

	public ConnectionError(String message) {
		super(message);
	}
}
