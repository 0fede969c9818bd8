package com.milavio.data.backup;

import java.io.Serializable;

/**
 * Serializable metadata for one contacts backup, which points to its VCF file.
 */
public class BackupInformation implements Serializable {
	private static final long serialVersionUID = 1L;

	private int _count;				// # of contacts backed-up
	private String _vcfPath;		// Path to the VCF file
	private long _byteSize;			// Size of backup file
	private String _accountName;	// The account name of contacts
	/**
	 * New objects default to backup format version 1 unless a caller sets another.
	 */
	private int _version = 1;		// Version of the backup

	public BackupInformation() { }

	public String getAccountName() {
		return _accountName;
	}
	
	public void setAccountName(String accountName) {
		_accountName = accountName;
	}
	
	public int getCount() {
		return _count;
	}
	
	public void setCount(int count) {
		_count = count;
	}
	
	public String getVcfPath() {
		return _vcfPath;
	}
	
	public void setVcfPath(String vcfPath) {
		_vcfPath = vcfPath;
	}

	public long getByteSize() {
		return _byteSize;
	}

	public void setByteSize(long byteSize) {
		_byteSize = byteSize;
	}

	public int getVersion() {
		return _version;
	}

	public void setVersion(int version) {
		this._version = version;
	} 
}
