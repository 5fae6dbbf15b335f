/*
 * Stand-in for the maker's SDK (com.jalsalio.sdk): contacts, answered by the in-memory Platform.
 */
package com.jalsalio.sdk.provider;

import com.jalsalio.sdk.Platform;
import com.jalsalio.sdk.Request;
import com.jalsalio.sdk.domain.Profile;

public class ContactProvider {

	public enum ContactType {
		user
	}

	public enum Order {
		message
	}

	public enum ResultType {
		mini
	}

	/**
	 * Each setter changes this filter and returns it. Contacts are always users other than me.
	 */
	public static class ContactFilterProvider {

		private String name;
		private int limit = 20;
		private int offset;

		public ContactFilterProvider withContactType(ContactType type) {
			return this;
		}

		public ContactFilterProvider withMyselfExcluded(boolean excluded) {
			return this;
		}

		public ContactFilterProvider withOrder(Order order) {
			return this;
		}

		public ContactFilterProvider withResultType(ResultType type) {
			return this;
		}

		public ContactFilterProvider withSpan(int limit, int offset) {
			this.limit = limit;
			this.offset = offset;
			return this;
		}

		public ContactFilterProvider withField(String field, String value) {
			if ("name".equals(field)) {
				name = value;
			}
			return this;
		}

		public Request<Profile[]> get() {
			return Request.run(() -> Platform.get().contacts(name, limit, offset));
		}
	}

	public ContactFilterProvider filter() {
		return new ContactFilterProvider();
	}
}
