/*
 * Describes one contact account for a backup: type, email, name and unique id as @Expose fields,
 * plus local account and user ids. Java serialization goes through the private readObject and
 * writeObject pair, which stream the fields in one fixed order.
 */
package com.milavio.data.backup;

import com.google.gson.annotations.Expose;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class AccountMetaData implements Serializable{
	
	/**
	 * Changing this value makes streams of this class written earlier unreadable, with an
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Written first and read back from the stream, so this initializer only applies to newly
	 * constructed objects.
	 */
	private int version = 1;

	//Account
	@Expose
	private String account_type;
	@Expose
	private String email;
	@Expose
	private String name;
	@Expose
	private String unique_id;
	
	//Local
	private long account_id;
	
	private long user_id;
	
	
	

	/**
	 * Must read exactly what writeObject writes, in the same order: an int, four strings, then two
	 * longs. A field added to one method has to be added at the same spot in the other.
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		version = ois.readInt();
		account_type = (String) ois.readObject();
		email = (String) ois.readObject();
		name = (String) ois.readObject();
		unique_id = (String) ois.readObject();
		account_id = ois.readLong();
		user_id = ois.readLong();
	}
	
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeInt(version);
		oos.writeObject(account_type);
		oos.writeObject(email);
		oos.writeObject(name);
		oos.writeObject(unique_id);
		oos.writeLong(account_id);
		oos.writeLong(user_id);
	}
	
	
	
	public long getAccountId() { 
		return account_id;
	}

	
	public String getAccountType() {
		return account_type;
	}
	
	public String getEmail() {
		return email;
	}
	
	public String getName() {
		return name;
	}

	public String getUniqueId() {
		return unique_id;
	}
	
	public long getUserId() { 
		return user_id;
	}

	public void setAccountId(long account_id) {
		this.account_id = account_id;
	}

	public void setAccountType(String account_type) {
		this.account_type = account_type;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUniqueId(String unique_id) {
		this.unique_id = unique_id;
	}
	
	public void setUserId(long user_id) {
		this.user_id = user_id;
	}
	
	

}
