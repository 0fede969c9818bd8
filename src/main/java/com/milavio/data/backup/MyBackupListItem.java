/*
 * Models one row of a backup list, either a headline with a title or a backup entry marked remote
 * or local. A backup row carries its icon, subtitle, count, device flag and BackupMetaData list.
 */
package com.milavio.data.backup;

import java.util.ArrayList;

public class MyBackupListItem {

	public static final int TYPE_HEADLINE = 0;
	public static final int TYPE_BACKUP_REMOTE = 1;
	public static final int TYPE_BACKUP_LOCAL = 2;
	
	private int _type, _iconResId, _count;
	private String _title, _subtitle;
	private boolean _thisDevice;
	private ArrayList<BackupMetaData> _backups;
	

	/**
	 * Sets only the type; title and subtitle stay null and the icon id stays 0 until set.
	 */
	public MyBackupListItem(int type) {
		_type = type;
		// Both constructors start the count at -1, which keeps it distinct from a real count of
		// zero.
		_count = -1;
	}
	
	public MyBackupListItem(String title) {
		_type = TYPE_HEADLINE;
		_title = title;
		_count = -1;
	}
	
	public ArrayList<BackupMetaData> getBackups() {
		return _backups;
	}
	
	public int getCount() {
		return _count;
	}
	
	public int getIconResId() { 
		return _iconResId;
	}
	
	public String getSubtitle() {
		return _subtitle;
	}
	
	public String getTitle() {
		return _title;
	}
	
	public int getType() {
		return _type;
	}
	
	public boolean isThisDevice() {
		return _thisDevice;
	}
	
	public void setBackups(ArrayList<BackupMetaData> backups) {
		_backups = backups;
	}
	
	public void setCount(int count) {
		_count = count;
	}
	
	public void setIconResId(int iconResId) {
		_iconResId = iconResId;
	}

	public void setSubtitle(String subtitle) {
		_subtitle = subtitle;
	}
	
	public void setThisDevice(boolean thisDevice) {
		_thisDevice = thisDevice;
	}
	
	public void setTitle(String title) {
		_title = title;
	}
	
	
}
