/*
 * Result of fetching remote backups: the backup list, or error text and code, with a success flag.
 */
package com.milavio.data.backup;

import java.util.ArrayList;

public class MyRemoteBackups {

    public static final int NO_TOKEN_ERROR_CODE = -11;
	
    public ArrayList<BackupMetaData> backups;
    public String error;
    public int errorCode;
    public boolean success;
}
