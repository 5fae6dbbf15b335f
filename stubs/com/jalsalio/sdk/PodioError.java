/*
 * Stand-in for the maker's SDK (com.jalsalio.sdk): the base of its errors.
 */
package com.jalsalio.sdk;

public class PodioError extends RuntimeException {

	public PodioError(String message) {
		super(message);
	}
}
