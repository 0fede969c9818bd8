/*
 * Wraps a parsed vCard with a display name, image, account and selection flag for showing and
 * picking contacts. It is not Serializable, so it is not stored the way the metadata classes are.
 */
package com.milavio.data.backup;

import android.graphics.Bitmap;

import ezvcard.VCard;

public class BackupContact {

	private String _displayName;
	private Bitmap _image;
	private VCard _vcard;
	private AccountMetaData account;
	private boolean _checked;
	
	/**
	 * Only the vCard is set here; name, image and account stay null until their setters run.
	 */
	public BackupContact(VCard vcard) {
		_vcard = vcard;
		_checked = false;
	}
	
	public AccountMetaData getAccount() {
		return account;
	}
	
	public String getDisplayName() {
		return _displayName;
	}
	
	public Bitmap getImage() {
		return _image;
	}
	
	public VCard getVcard() {
		return _vcard;
	}
	
	public boolean isChecked() {
		return _checked;
	}

	public void setAccount(AccountMetaData account) {
		this.account = account;
	}
	
	public void setChecked(boolean checked) {
		_checked = checked;
	}
	
	public void setDisplayName(String name) {
		_displayName = name;
	}
	
	public void setImage(Bitmap image) {
		_image = image;
	}
	
}
