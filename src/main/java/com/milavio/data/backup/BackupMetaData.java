/*
 * Carries the metadata of one backup: @Expose fields (app, OS, date, type, schedule, device and
 * vCard list) plus local ids, titles, size, status, counts and states. Java serialization is
 * custom: writeObject streams a fixed sequence of primitives and objects, and readObject must
 * consume the same sequence. The nested DeviceMetaData and each VcardMetaData in the list
 * serialize through their own readObject and writeObject.
 */
package com.milavio.data.backup;

import com.google.gson.annotations.Expose;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class BackupMetaData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Serialized first, before any other value; like the other fields it is restored from the
	 * stream, not from this initializer.
	 */
	private int version = 1;
	private String additional_data;
	@Expose
	private int app_id;
	@Expose
	private String app_version;
	@Expose
	private String backup_date;
	private String backup_details_title;
	private long backup_id;
	private String backup_title;
	private long backup_size;
    @Expose
	private int backup_type;
	@Expose
	private DeviceMetaData device;
	private long device_id;
	private int extraction_status;
	@Expose
	private String os_version;
	@Expose
	private int schedule_type;
	private int status;
	private long user_id;
	@Expose
	private ArrayList<VcardMetaData> vcards;
	
	//Local
	private int num_of_contacts;
	/**
	 * Kept next to the backup_date string, but each has its own setter, so nothing keeps the two
	 * in step.
	 */
	private long backup_date_millis;
	private boolean initial;
    
    /**
     * Both states start at 0 and are written last in the stream, after the initial flag.
     */
    private int onCloudState = 0;
    private int onDeviceState = 0;
    
    /**
     * Plain int codes; setBackupType accepts any int, and nothing here limits backup_type to these
     * values.
     */
    public static final int BACKUP_TYPE_FULL = 0, BACKUP_TYPE_DELETE = 1, BACKUP_TYPE_MERGE = 2, BACKUP_TYPE_INITIAL = 4;
	
	/**
	 * Mirrors writeObject step by step; reading one value out of order shifts the reads around it.
	 * For example, swapping the two readInt calls for num_of_contacts and schedule_type would
	 * exchange their values. A new field must go into both methods at the same position.
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		version = ois.readInt();
		additional_data = (String) ois.readObject();
		backup_details_title = (String) ois.readObject();
		backup_size = ois.readLong();
		backup_title = (String) ois.readObject();
		backup_type = ois.readInt();
		num_of_contacts = ois.readInt();
		schedule_type = ois.readInt();
		backup_date = (String) ois.readObject();
		backup_date_millis = ois.readLong();
		backup_id = ois.readLong();
		device_id = ois.readLong();
		extraction_status = ois.readInt();
		status = ois.readInt();
		user_id = ois.readLong();
		device = (DeviceMetaData) ois.readObject();
		// The cast is unchecked: only the ArrayList type is verified here, and each element is
		// checked as a VcardMetaData only when it is used.
		vcards = (ArrayList<VcardMetaData>) ois.readObject();
		initial = ois.readBoolean();
		onCloudState = ois.readInt();
		onDeviceState = ois.readInt();
	}
	
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeInt(version);
		oos.writeObject(additional_data);
		oos.writeObject(backup_details_title);
		oos.writeLong(backup_size);
		oos.writeObject(backup_title);
		oos.writeInt(backup_type);
		oos.writeInt(num_of_contacts);
		oos.writeInt(schedule_type);
		oos.writeObject(backup_date);
		oos.writeLong(backup_date_millis);
		oos.writeLong(backup_id);
		oos.writeLong(device_id);
		oos.writeInt(extraction_status);
		oos.writeInt(status);
		oos.writeLong(user_id);
		oos.writeObject(device);
		oos.writeObject(vcards);
		oos.writeBoolean(initial);
		oos.writeInt(onCloudState);
		oos.writeInt(onDeviceState);
	}
	
	
	
	public String getAdditionalData() {
		return additional_data;
	}

	public int getApp_id() {
		return app_id;
	}
	
	public String getApp_version() {
		return app_version;
	}

	public String getBackupDate() {
		return backup_date;
	}
	
	public long getBackupDateMillis() {
		return backup_date_millis;
	}
	
	public String getBackupDetailsTitle() {
		return backup_details_title;
	}
	
	public long getBackupId() {
		return backup_id;
	}
	
	public long getBackupSize() {
		return backup_size;
	}
	
	public String getBackupTitle() {
		return backup_title;
	}

	public int getBackupType() {
		return backup_type;
	}
	
	public DeviceMetaData getDevice() {
		return device;
	}
	
	public long getDeviceId() {
		return device_id;
	}
	
	public int getExtractionStatus() {
		return extraction_status;
	}

    /**
     * Not derived from the vcards list; it changes only through setNumOfContacts or
     * deserialization.
     */
    public int getNumOfContacts() {
        return num_of_contacts;
    }
	
	public int getOnCloudState() {
		return onCloudState;
	}
	
	public int getOnDeviceState() {
		return onDeviceState;
	}
	
	public String getOs_version() {
		return os_version;
	}
	
	public int getScheduleType() {
		return schedule_type;
	}
	
	public int getStatus() {
		return status;
	}
	
	public long getUserId() {
		return user_id;
	}
	
	/**
	 * Returns the held list, not a copy, so changes made by the caller show up in this object and
	 * in later serialization.
	 */
	public ArrayList<VcardMetaData> getVcards() {
		return vcards;
	}
	
	public boolean isInitial() {
		return initial;
	}
	
	public void setAdditionalData(String additional_data) {
		this.additional_data = additional_data;
	}

	public void setApp_id(int app_id) {
		this.app_id = app_id;
	}
	
	public void setApp_version(String app_version) {
		this.app_version = app_version;
	}

	public void setBackupDate(String backup_date) {
		this.backup_date = backup_date;
	}
	
	public void setBackupDateMillis(long backup_date_millis) {
		this.backup_date_millis = backup_date_millis;
	}
	
	public void setBackupDetailsTitle(String backup_details_title) {
		this.backup_details_title = backup_details_title;
	}
	
	public void setBackupId(long backup_id) {
		this.backup_id = backup_id;
	}
	
	public void setBackupSize(long backup_size) {
		this.backup_size = backup_size;
	}
	
	public void setBackupTitle(String backup_title) {
		this.backup_title = backup_title;
	}

	public void setBackupType(int backup_type) {
		this.backup_type = backup_type;
	}
	
	public void setDevice(DeviceMetaData device) {
		this.device = device;
	}
	
	public void setDeviceId(long device_id) {
		this.device_id = device_id;
	}
	
	public void setExtractionStatus(int extraction_status) {
		this.extraction_status = extraction_status;
	}
	
	public void setInitial(boolean initial) {
		this.initial = initial;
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
	
	public void setOs_version(String os_version) {
		this.os_version = os_version;
	}
	
	public void setScheduleType(int schedule_type) {
		this.schedule_type = schedule_type;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setUserId(long user_id) {
		this.user_id = user_id;
	}
	
	public void setVcards(ArrayList<VcardMetaData> vcards) {
		this.vcards = vcards;
	}
	
	
}
