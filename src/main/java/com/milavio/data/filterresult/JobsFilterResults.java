/*
 * A filter result titled by its name, with the joined contact names as its subtitle.
 */
package com.milavio.data.filterresult;

public class JobsFilterResults extends FilterResult {

	private static final long serialVersionUID = 1L;

	@Override
	public String getTitle() {
		return getName();
	}

	@Override
	public String getSubtitle() {
		return _contactsNames;
	}
}
