/*
 * Decides whether the device's contacts changed since the last uploaded automatic backup and, if
 * they did, backs them up and uploads them. onReceive only gates the work on subscription, login
 * and contacts permission, then starts AutoBackupTask with this receiver. runAutoBackup builds a
 * map from contact id to summed raw-contact versions, limited to the ids QueryLogic reports, and
 * compares it with the map FilesUtils stored after the last successful upload. That stored map is
 * the only state carried from one run to the next.
 */
package com.milavio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.orhanobut.logger.Logger;
import com.milavio.data.backup.BackupMetaData;
import com.milavio.logic.BackupLogic;
import com.milavio.logic.LoginLogic;
import com.milavio.logic.QueryLogic;
import com.milavio.logic.UploadLogic;
import com.milavio.utils.DebugUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.PermissionUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * BroadcastReceiver that loads the current contacts version map and compares it with the version map
 * saved after the last uploaded auto backup.
 * If changes occurred (the maps are not the same) then we perform an auto backup.
 */
public class AutoBackupReceiver extends BroadcastReceiver
{
    // Sums the versions of all raw contacts of each known contact
    private HashMap<Long, Integer> getContactVersions(Context context) {
        // Keyed by contact id; a contact with no matching raw contact never gets an entry.
        HashMap<Long, Integer> versions = new HashMap();
        HashSet<Long> contactIds = getContactIds(context);
        String[] projection = new String[2];
        projection[0] = "contact_id";
        projection[1] = "version";

        Cursor cursor = null;
        try
        {
            // Reads every raw contact's contact id and version; the sort_key order does not change
            // the sums.
            cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection, null, null, "sort_key");
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(0);
                // Raw contacts whose contact id is not in the QueryLogic set are skipped and never
                // affect the comparison.
                if (contactIds.contains(contactId)) {
                    int version = cursor.getInt(1);
                    // Example: contact 7 with raw contacts at versions 3 and 4 is stored as 7 ->
                    // 7; a contact with a single raw contact keeps that version.
                    if (versions.containsKey(contactId)) {
                        int prevVersion = versions.get(contactId);
                        version += prevVersion;
                    }
                    versions.put(contactId, version);
                }
            }
        }
        catch (Exception e) {
            // Any failure, including a null cursor, stops reading; the partly filled map is still
            // returned and compared.
            e.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return versions;
    }

    /**
     * Collects the values of the first column of the QueryLogic contacts cursor into a set, so a
     * repeated id counts once; after a failure the ids read so far are returned.
     */
    private HashSet<Long> getContactIds(Context context) {
        HashSet<Long> contactIds = new HashSet();
        Cursor cursor = null;
        try {
            cursor = QueryLogic.getInstance().getAllContactsMapCursor(context);
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(0);
                contactIds.add(contactId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactIds;
    }

    /**
     * True only when both maps are non-null and have the same keys with equal values;
     * Integer.equals compares values, not boxed identity. Example: {1=4} and {1=4, 2=1} pass the
     * first loop but fail the second on key 2. A null saved map therefore always triggers a
     * backup.
     */
    public boolean mapsEqual(HashMap<Long, Integer> first, HashMap<Long, Integer> second) {
        if (first == null) {
            return false;
        }
        if (second == null) {
            return false;
        }
        Iterator keySet1 = first.keySet().iterator();
        while (keySet1.hasNext()) {
            Long key = (Long) keySet1.next();
            if ((!second.containsKey(key)) || (!((Integer) first.get(key)).equals(second.get(key)))) {
                return false;
            }
        }

        Iterator keySet2 = second.keySet().iterator();
        while (keySet2.hasNext()) {
            Long key = (Long) keySet2.next();
            if ((!first.containsKey(key)) || (!((Integer) second.get(key)).equals(first.get(key)))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.w("-- AutoBackupReceiver onReceive: " + DebugUtils.getThreadSignature());
        // No contacts are read or uploaded unless auto backup is subscribed, a user is logged in
        // and contacts permission is granted.
        if (!BackupLogic.getInstance().isSubscribedAutoBackup()) {
            return;
        }
        if (!LoginLogic.getInstance().isUserLoggedIn()) {
            return;
        }
        if (!PermissionUtils.hasContactsPermissions(context)) {
            return;
        }
        new AutoBackupTask(this, context).execute(new Void[0]);
    }

    final void runAutoBackup(Context context) {
        HashMap<Long, Integer> savedVersions = loadSavedVersions();
        HashMap<Long, Integer> currentVersions = getContactVersions(context);
        // Example: saved {1=2} against current {1=3} differ, so the backupAllContacts path runs.
        if (!mapsEqual(savedVersions, currentVersions)) {
            Logger.d("-- AutoBackupReceiver running auto backup");
            BackupLogic backupLogic = BackupLogic.getInstance();
            BackupMetaData backupMetaData = backupLogic.backupAllContacts(context, 3, null);
            if (backupMetaData != null) {
                // The current map is stored only after the upload succeeds, so a failed upload
                // leaves the old map and the next run finds the difference again.
                if (BackupLogic.getInstance().uploadBackup(context, backupMetaData, null, false)) {
                    FilesUtils.saveAutoBackupVersionsMap(currentVersions);
                }
                // The local backup is deleted, keyed by its backup time, whether or not the upload
                // succeeded.
                backupLogic.deleteBackupInternalStorage(backupMetaData.getBackupDateMillis());
            }
        } else {
            Logger.e("-- AutoBackupReceiver version maps are the same");
        }
    }

    /**
     * Returns null before any map has been stored, which mapsEqual treats as a change.
     */
    private HashMap<Long, Integer> loadSavedVersions() {
        Object saved = FilesUtils.loadAutoBackupVersionsMap();
        if (saved == null) {
            return null;
        }
        return (HashMap<Long, Integer>) saved;
    }
}
