/*
 * Holds the details of one stored vCard file: path and filename, owning account, account name and
 * key, byte size and contact count. It uses default Java serialization with no readObject or
 * writeObject, so every non-transient field, including _account, is written.
 */
package com.milavio.data.backup;

import com.milavio.data.filterresult.ContactAccount;

import java.io.Serializable;

public class BackupInformationV2 implements Serializable {

	/**
	 * Default serialization matches classes by this id, so changing it breaks reading objects
	 * written before.
	 */
	private static final long serialVersionUID = 5663041355209370836L;
	
	private int _version = 1;
	
	/**
	 * Serializing throws NotSerializableException if this holds an instance whose class is not
	 * Serializable.
	 */
	private ContactAccount _account;
	
	private String _vcfPath, _accountName, _accountKey, _filename;
	private long _byteSize;
	private int _count;
	
	//////////////// VERSION 1 ////////////////////
	
	public ContactAccount getAccount() {
		return _account;
	}

	public String getAccountKey() {
		return _accountKey;
	}
	
	public String getAccountName() {
		return _accountName;
	}
	
	public long getByteSize() {
		return _byteSize;
	}
	
	public int getCount() {
		return _count;
	}
	
	public String getFilename() {
		return _filename;
	}

	public String getVcfPath() {
		return _vcfPath;
	}

	public int getVersion() {
		return _version;
	}

	public void setAccount(ContactAccount account) {
		_account = account;
	}

	public void setAccountKey(String accountKey) {
		_accountKey = accountKey;
	}
	
	public void setAccountName(String accountName) {
		_accountName = accountName;
	}
	
	public void setByteSize(long size) {
		_byteSize = size;
	}
	
	public void setCount(int count) {
		_count = count;
	}
	
	public void setFilename(String filename) {
		_filename = filename;
	}

	public void setVcfPath(String vcfPath) {
		_vcfPath = vcfPath;
	}

	public void setVersion(int version) {
		_version = version;
	}
}
