/*
 * Presents a filter result by its name alone: the title is getName() and the subtitle is always
 * null.
 */
package com.milavio.data.filterresult;

public class DupContatcsFilterResult extends FilterResult {
	private static final long serialVersionUID = 1L;


	public DupContatcsFilterResult() {
		super();
	}

	@Override
	public String getTitle() {
		return getName();
	}

	@Override
	public String getSubtitle() {
		return null;
	}
}
