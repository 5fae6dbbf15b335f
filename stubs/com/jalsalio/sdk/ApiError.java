/*
 * Stand-in for the maker's SDK (com.jalsalio.sdk): an error answer of the platform.
 */
package com.jalsalio.sdk;

public class ApiError extends PodioError {

	private final boolean propagate;
	private final boolean authError;

	/**
	 * @param propagate true when the description is meant for the user
	 * @param authError true for refused credentials or tokens
	 */
	public ApiError(String description, boolean propagate, boolean authError) {
		super(description);
		this.propagate = propagate;
		this.authError = authError;
	}

	public boolean doPropagate() {
		return propagate;
	}

	public String getErrorDescription() {
		return getMessage();
	}

	public boolean isAuthError() {
		return authError;
	}
}
