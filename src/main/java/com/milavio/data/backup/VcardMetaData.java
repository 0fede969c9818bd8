/*
 * Describes one vCard file within a backup: its name, contact count, size and account as @Expose
 * fields, plus local ids, download URL, key, path and cloud and device states. Custom readObject
 * and writeObject stream these in a fixed order that differs from declaration order. The nested
 * AccountMetaData serializes through its own pair.
 */
package com.milavio.data.backup;

import com.google.gson.annotations.Expose;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class VcardMetaData implements Serializable{
	
	/**
	 * Changing this id makes streams of this class written earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;
	
	private int version = 1;

	@Expose
	private AccountMetaData account;
	@Expose
	private String file_name;
	@Expose
	private int num_of_contacts;
	@Expose
	private long size;
	
	//Local
	private long account_id;
	private long backup_id;
	private String download_url;
	private String key;
	private String path;
	private long vcard_id;
	
    /**
     * Both default to 0 and are the last two ints in the stream.
     */
    private int onCloudState = 0;
    private int onDeviceState = 0;
	
	
	

	/**
	 * Order follows writeObject, not field declaration: path comes right after file_name. Reading
	 * in declaration order would misread every later value, and any new field needs the same
	 * position in both methods.
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		version = ois.readInt();
		file_name = (String) ois.readObject();
		path = (String) ois.readObject();
		num_of_contacts = ois.readInt();
		size = ois.readLong();
		// Goes through AccountMetaData's own readObject; a null account written by writeObject
		// comes back as null.
		account = (AccountMetaData) ois.readObject();
		account_id = ois.readLong();
		backup_id = ois.readLong();
		download_url = (String) ois.readObject();
		key = (String) ois.readObject();
		vcard_id = ois.readLong();
		onCloudState = ois.readInt();
		onDeviceState = ois.readInt();
	}
	
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeInt(version);
		oos.writeObject(file_name);
		oos.writeObject(path);
		oos.writeInt(num_of_contacts);
		oos.writeLong(size);
		oos.writeObject(account);
		oos.writeLong(account_id);
		oos.writeLong(backup_id);
		oos.writeObject(download_url);
		oos.writeObject(key);
		oos.writeLong(vcard_id);
		oos.writeInt(onCloudState);
		oos.writeInt(onDeviceState);
	}
	
	
	
	/**
	 * Returns the held object, so changes made through it alter this vCard's metadata.
	 */
	public AccountMetaData getAccount() {
		return account;
	}

	
	public long getAccountId() { 
		return account_id;
	}
	
	public long getBackupId() {
		return backup_id;
	}

	public String getDownloadUrl() {
		return download_url;
	}

	public String getFileName() {
		return file_name;
	}

	public String getKey() {
		return key;
	}

	public int getNumOfContacts() {
		return num_of_contacts;
	}
	
	public int getOnCloudState() {
		return onCloudState;
	}
	
	public int getOnDeviceState() {
		return onDeviceState;
	}
	
	public String getPath() {
		return path;
	}
	
	public long getSize() {
		return size;
	}
	
	public long getVcardId() { 
		return vcard_id;
	}

	public void setAccount(AccountMetaData account) {
		this.account = account;
	}
	
	public void setAccountId(long account_id) {
		this.account_id = account_id;
	}
	
	public void setBackupId(long backup_id) {
		this.backup_id = backup_id;
	}
	
	public void setDownloadUrl(String download_url) {
		this.download_url = download_url;
	}
	
	public void setFileName(String file_name) {
		this.file_name = file_name;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setNumOfContacts(int num_of_contacts) {
		this.num_of_contacts = num_of_contacts;
	}
	
	public void setOnCloudState(int onCloudState) {
		this.onCloudState = onCloudState;
	}
	
	public void setOnDeviceState(int onDeviceState) {
		this.onDeviceState = onDeviceState;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public void setSize(long size) {
		this.size = size;
	}
	
	public void setVcardId(long vcard_id) {
		this.vcard_id = vcard_id;
	}
	
	

}
