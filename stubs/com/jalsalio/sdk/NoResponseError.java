/*
 * Stand-in for the maker's SDK (com.jalsalio.sdk): the server did not answer in time.
 */
package com.jalsalio.sdk;

public class NoResponseError extends PodioError {

	public NoResponseError(String message) {
		super(message);
	}
}
