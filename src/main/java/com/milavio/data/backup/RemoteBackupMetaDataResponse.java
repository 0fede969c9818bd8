/*
 * Response holding a success flag, error text, a backup id and a list of upload URLs with their
 * file names.
 */
package com.milavio.data.backup;

import java.util.ArrayList;

public class RemoteBackupMetaDataResponse {

	public boolean success;
	public String error;
	
	public Backup backup;
	public ArrayList<Upload> uploads;
	
	public class Backup {
		public long backup_id;
	}
	
	public class Upload {
		public String upload_url;
		public String file_name;
	}
}
