/*
 * Orders backup metadata newest first: the larger backup time in milliseconds sorts ahead, and
 * equal times compare as equal.
 */
package com.milavio.comparator;

import com.milavio.data.backup.BackupMetaData;

import java.util.Comparator;

public class BackupDateComparator implements Comparator<BackupMetaData> {

    public int compare(BackupMetaData bmd1, BackupMetaData bmd2) {

        long time1 = bmd1.getBackupDateMillis();
        long time2 = bmd2.getBackupDateMillis();

        if(time1 > time2)
            return -1;
        else if(time1 == time2)
            return 0;
        else
            return 1;
    }
}
