/*
 * Plain holder that ties a contact id to one raw contact id and that raw contact's account name
 * and type. It has public mutable fields.
 */
package com.milavio.data.contact;

public class RawContactInfo {

	public long contactId;
	public long rawId;
	public String accountName;
	public String accountType;
	
	public RawContactInfo(long contactId, long rawId, String accountName, String accountType) {
		this.contactId = contactId;
		this.rawId = rawId;
		this.accountName = accountName;
		this.accountType = accountType;
	}

	@Override
	public String toString() {
		// Produces text such as "[7] -> [12] [name] [type]", with null fields shown as "null".
		return String.format("[%s] -> [%s] [%s] [%s]", contactId, rawId, accountName, accountType);
	}

}
