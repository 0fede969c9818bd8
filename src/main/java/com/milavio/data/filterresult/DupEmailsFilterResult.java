/*
 * A filter result titled by its name and subtitled by the joined contact names, which also carries
 * one duplicated value string.
 */
package com.milavio.data.filterresult;

public class DupEmailsFilterResult extends FilterResult{
	
	private static final long serialVersionUID = 1L;
	
	private String _dupValue;
	
	public void setDupValue(String dupValue)
	{
		_dupValue = dupValue;
	}
	
	public String getDupValue()
	{
		return _dupValue;
	}

	@Override
	public String getTitle() {
		return getName();
	}

	@Override
	public String getSubtitle() {
		return _contactsNames;
	}
}
