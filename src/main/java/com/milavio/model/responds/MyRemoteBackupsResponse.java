/*
 * Adds the list of backups, read from the backups key, to the base result code and error message.
 */
package com.milavio.model.responds;

import com.google.gson.annotations.SerializedName;
import com.milavio.model.common.BackupModel;

import java.util.ArrayList;

public class MyRemoteBackupsResponse extends BaseResponse {
    @SerializedName("backups")
    ArrayList<BackupModel> backups;

    public MyRemoteBackupsResponse(ArrayList<BackupModel> backups, int resultCode, String message) {
        super(resultCode, message);
        this.backups = backups;
    }

    public ArrayList<BackupModel> getBackups() {
        return backups;
    }

    @Override
    public String toString() {
        return "MyRemoteBackupsResponse{" +
                "backups=" + backups +
                ", resultCode=" + resultCode +
                ", message='" + errorMessage + '\'' +
                '}';
    }

    /**
     * Leaves both the backup list and the error message null, so getBackups returns null for
     * responses built this way.
     */
    public MyRemoteBackupsResponse(int resultCode) {
        super(resultCode, null);
    }
}
