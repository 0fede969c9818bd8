/*
 * Describes the device a backup came from: type, name, OS and unique id as @Expose fields, plus
 * local device and user ids. Custom readObject and writeObject stream the fields in one fixed
 * order, and BackupMetaData writes and reads an instance through them.
 */
package com.milavio.data.backup;

import com.google.gson.annotations.Expose;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class DeviceMetaData implements Serializable {

	/**
	 * Changing this id makes streams of this class written earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private int version = 1;

	//Device
	@Expose
	private String device_type;
	@Expose
	private String name;
	@Expose
	private String os;
	@Expose
	private String unique_id;
	
	//Local
	private long device_id;
	
	private long user_id;
	
	
	

	/**
	 * Must read exactly what writeObject writes, in order: an int, four strings, then two longs.
	 * Adding a field means adding it at the same position in both methods.
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		version = ois.readInt();
		device_type = (String) ois.readObject();
		name = (String) ois.readObject();
		os = (String) ois.readObject();
		unique_id = (String) ois.readObject();
		device_id = ois.readLong();
		user_id = ois.readLong();
	}
	
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeInt(version);
		oos.writeObject(device_type);
		oos.writeObject(name);
		oos.writeObject(os);
		oos.writeObject(unique_id);
		oos.writeLong(device_id);
		oos.writeLong(user_id);
	}
	
	
	
	public long getDeviceId() { 
		return device_id;
	}

	
	public String getDeviceType() {
		return device_type;
	}
	
	public String getName() {
		return name;
	}

	public String getOs() {
		return os;
	}
	
	public String getUniqueId() {
		return unique_id;
	}
	
	public long getUserId() { 
		return user_id;
	}

	public void setDeviceId(long device_id) {
		this.device_id = device_id;
	}

	public void setDeviceType(String device_type) {
		this.device_type = device_type;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public void setUniqueId(String unique_id) {
		this.unique_id = unique_id;
	}
	
	public void setUserId(long user_id) {
		this.user_id = user_id;
	}
	
	

}
