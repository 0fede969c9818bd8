/*
 * Groups the BackupInformationV2 entries of one backup under a type, date, total byte size,
 * contact count and selection flag. Entries are appended through addBackupInformation and sizes
 * summed with addToBytesSize; count and date are set separately.
 */
package com.milavio.data.backup;

import java.io.Serializable;
import java.util.ArrayList;

public class BackupMetaDataV2 implements Serializable {

	private static final long serialVersionUID = 3779954646670892321L;
	
	private int _version;
	
	private int _type, _count;
	private long _date, _byteSize;
	private boolean _checked;
	private ArrayList<BackupInformationV2> _backupInfoList;

	/**
	 * Sets version 1 and a zero byte size; the list stays null until the first entry is added.
	 */
	public BackupMetaDataV2(int type) {
		_type = type;
		_version = 1;
		_byteSize = 0L;
	}
	
	////////////////// VERSION 1 //////////////////
	
	public void addBackupInformation(BackupInformationV2 backupInfo) {
		// The list is created lazily, so getBackupInfoList returns null, not an empty list, while
		// no entry has been added.
		if(_backupInfoList == null) _backupInfoList = new ArrayList<BackupInformationV2>();
		_backupInfoList.add(backupInfo);
	}
	
	/**
	 * Accumulates: starting from 0, adding 1200 then 300 gives 1500, whereas setByteSize replaces
	 * the total.
	 */
	public void addToBytesSize(long size) {
		_byteSize += size;
	}
	
	public ArrayList<BackupInformationV2> getBackupInfoList() {
		return _backupInfoList;
	}
	
	public long getByteSize() {
		return _byteSize;
	}
	
	public int getCount() {
		return _count;
	}
	
	public long getDate() {
		return _date;
	}
	
	public int getType() {
		return _type;
	}

	/** The title of the type, as BackupLogic names converted backups: 722 merge, 721 delete, else full. */
	public String getTypeString() {
		return _type == 722 ? "Merge Backup" : _type == 721 ? "Delete Backup" : "Full Backup";
	}

	public int getVersion() {
		return _version;
	}

	public boolean isChecked() {
		return _checked;
	}
	
	public void setByteSize(long size) {
		_byteSize = size;
	}

	public void setChecked(boolean checked) {
		_checked = checked;
	}
	
	public void setCount(int count) {
		_count = count;
	}
	
	public void setDate(long date) {
		_date = date;
	}
	
	public void setType(int type) {
		_type = type;
	}

	public void setVersion(int version) {
		_version = version;
	}
}
