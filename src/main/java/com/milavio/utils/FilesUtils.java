/*
 * Stores the app's small data sets in its internal files directory and reads them back, using
 * three means: Java serialization to ".ser" files, the Paper key-value store, and one
 * SharedPreferences file. Each serialized data set has a private path builder, a save method and a
 * load method, and these all pass through saveFile and loadFile. Those two share the class lock,
 * so within this process a read never overlaps a write. Loads return a raw Object or null, which
 * callers must cast. The class also builds directory paths for backups, group exports and images,
 * and deletes the backup tree recursively.
 */
package com.milavio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.milavio.application.SimplerApplication;
import com.milavio.data.SimplerUser;
import com.milavio.data.backup.BackupMetaData;
import com.milavio.data.contact.SearchedContact;
import com.milavio.data.favorites.FavoriteRecyclerItem;
import com.milavio.data.groups.GroupMetaData;
import com.milavio.domain.features.call_log.models.GroupedCallLogs;

import io.paperdb.Book;
import io.paperdb.Paper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public class FilesUtils
{
    /**
     * Suffix for every serialized file; for example, "blockedNumbers" becomes
     * "blockedNumbers.ser".
     */
    public static final String SERIALIZABLE_FILE_EXTENSION = ".ser";
    /**
     * Computed once when the class is first loaded, so SimplerApplication.getContext() must
     * already return a context by then. The package name serves as the SharedPreferences file name
     * for every preference method below.
     */
    public static final String PREFERENCES_FILE_NAME = SimplerApplication.getContext().getPackageName();

    private static boolean isExternalStorageMounted()
    {
        // Counts only the fully mounted read-write state; MEDIA_MOUNTED_READ_ONLY fails this
        // check.
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    // Paths under getFilesDir are internal and do not need external storage to be mounted.
    private static boolean isStorageAvailable(String filePath)
    {
        // Every path built in this class starts with getFilesDir, so for those paths this returns
        // true even when external storage is unmounted.
        return isExternalStorageMounted() || filePath.startsWith(SimplerApplication.getContext().getFilesDir().toString());
    }

    /**
     * Returns null when storage is unavailable, when the file does not exist, or when reading
     * fails for any reason, such as a truncated file or a stored class that no longer matches.
     * Callers cannot tell these cases apart. It is synchronized on the class, like saveFile, so it
     * never reads while a save in this process is writing or renaming.
     */
    public synchronized static Object loadFile(String filePath)
    {
        Object res;

        if (!isStorageAvailable(filePath)) return null;

        try
        {
            File file = new File(filePath);

            // Checking first keeps an ordinary first-run miss out of the catch block, so no stack
            // trace is printed.
            if (!file.exists()) return null;

            FileInputStream fis = new FileInputStream(file);
            // The inner try closes the raw stream even when ObjectInputStream's constructor
            // throws. For example, with a zero-byte file the constructor fails while reading the
            // stream header, fis is closed in finally, and the catch returns null.
            try
            {
                ObjectInputStream is = new ObjectInputStream(fis);

                res = is.readObject();

                // Closing the object stream also closes fis, so the second close in finally does
                // nothing more.
                is.close();
            }
            finally
            {
                fis.close();
            }
        }
        catch (FileNotFoundException ex)
        {
            ex.printStackTrace();
            return null;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }

        return res;
    }

    /**
     * Returns false on failure instead of throwing. The new content is written to a temporary
     * file that then replaces the existing one, so if the write fails the old content is kept.
     */
    public static synchronized boolean saveFile(String filePath, Object obj)
    {
        if (!isStorageAvailable(filePath)) return false;

        try
        {
            File file = new File(filePath);
            File tmp = new File(filePath + ".tmp");

            // Removes a leftover temp file from an earlier failed save, so the new write starts
            // from an empty file.
            if (tmp.exists()) tmp.delete();

            // Creates the MetaData, Settings or backup directory on the first save into it;
            // without this the output stream would fail with FileNotFoundException.
            file.getParentFile().mkdirs();
            tmp.createNewFile();

            FileOutputStream fos = new FileOutputStream(tmp);
            try
            {
                ObjectOutputStream os = new ObjectOutputStream(fos);

                os.writeObject(obj);

                os.close();
            }
            finally
            {
                fos.close();
            }

            // If the rename fails, false is returned and the .tmp file stays until the next save
            // to this path deletes it at the start.
            if (!tmp.renameTo(file)) return false;
        }
        catch (Exception ex)
        {
            // Any failure is printed and reported as false, including serializing an object with a
            // non-serializable field. The target file is untouched at that point because the
            // rename has not happened.
            ex.printStackTrace();

            return false;
        }

        return true;
    }

    public static boolean saveFilterResultToFile(String filePath, Object obj)
    {
        return true;
    }

    //
    // Blocked Numbers
    //

    private static String getBlockedNumbersPath()
    {
        // Resolves to <filesDir>/MetaData/blockedNumbers.ser; the other MetaData path builders
        // below differ only in the base name.
        return getMetaDataPath() + File.separator + "blockedNumbers" + SERIALIZABLE_FILE_EXTENSION;
    }

    public static boolean saveBlockedNumbersToFile(LinkedHashSet<String> blockedNumbers)
    {
        String filePath = getBlockedNumbersPath();

        // Returns false when saving fails, and any earlier blocked-numbers file stays as it was.
        return saveFile(filePath, blockedNumbers);
    }

    public static Object loadBlockedNumbersFromFile()
    {
        String filePath = getBlockedNumbersPath();

        // Returns the stored set as an Object, or null when nothing was saved or loading failed.
        return loadFile(filePath);
    }

    public static void saveFavoritesContactsToFile(ArrayList<FavoriteRecyclerItem> favoritesContacts)
    {
        // Kept in Paper's default book under "favorite_contacts" rather than in a .ser file, so it
        // does not go through saveFile or loadFile.
        Book book = Paper.book();
        book.write("favorite_contacts", favoritesContacts);
    }

    public static ArrayList<FavoriteRecyclerItem> loadFavoritesContactsFromFile()
    {
        Book book = Paper.book();
        // Paper returns the given empty list when the key was never written, so a missing key
        // yields an empty list rather than null.
        return book.read("favorite_contacts", new ArrayList<FavoriteRecyclerItem>());

    }

    public static void saveCallLogsToFile(ArrayList<GroupedCallLogs> groupedCallLogs)
    {
    }

    public static ArrayList<GroupedCallLogs> loadCallLogsFromFile()
    {
        try
        {
            Book book = Paper.book();
            // Any read failure, such as stored data that no longer deserializes, reaches the catch
            // and yields an empty list instead of propagating.
            return book.read("call_logs_history", new ArrayList<GroupedCallLogs>());
        }
        catch (Exception e)
        {
            return new ArrayList<GroupedCallLogs>();
        }

    }

    //
    // Enabled Accounts
    //

    private static String getEnabledAccountsPath()
    {
        // Unlike the other data sets this one lives under Settings:
        // <filesDir>/Settings/enabledAccounts.ser.
        return getSettingsPath() + File.separator + "enabledAccounts" + SERIALIZABLE_FILE_EXTENSION;
    }

    public static boolean saveEnabledAccountsToFile(HashMap<String, Boolean> enabledAccounts)
    {
        return saveFile(getEnabledAccountsPath(), enabledAccounts);
    }

    public static Object loadEnabledAccountsFromFile()
    {
        String filePath = getEnabledAccountsPath();

        // Returns null when no map was saved or it could not be read.
        return loadFile(filePath);
    }

    //
    // Groups
    //

    private static String getGroupsFilePath()
    {
        return getMetaDataPath() + File.separator + "groups" + SERIALIZABLE_FILE_EXTENSION;
    }

    public static boolean saveGroupsToFile(LinkedHashMap<String, GroupMetaData> groupsMetaData)
    {
        String filePath = getGroupsFilePath();

        return saveFile(filePath, groupsMetaData);
    }

    public static Object loadGroupsFromFile()
    {
        String filePath = getGroupsFilePath();

        return loadFile(filePath);
    }

    //
    // Merge Ignore Map
    //

    private static String getMergeIgnorePath()
    {
        return  getMetaDataPath() + File.separator + "mergeIgnore" + SERIALIZABLE_FILE_EXTENSION;
    }

    public static boolean saveMergeIgnoreMapToFile(HashMap<Long, HashSet<Long>> ignoreMap)
    {
        String filePath = getMergeIgnorePath();

        return saveFile(filePath, ignoreMap);
    }

    public static Object loadMergeIgnoreMapFromFile()
    {
        String filePath = getMergeIgnorePath();

        return loadFile(filePath);
    }

    //
    // Organizations Map
    //

    private static String getOrganizationsPath()
    {
        return getMetaDataPath() + File.separator + "organizations" + SERIALIZABLE_FILE_EXTENSION;
    }

    public static boolean saveOrganizationsMapToFile(HashMap<Long, String> organizationsMap)
    {
        String filePath = getOrganizationsPath();

        return saveFile(filePath, organizationsMap);
    }

    public static Object loadOrganizationsMapFromFile()
    {
        String filePath = getOrganizationsPath();

        return loadFile(filePath);
    }

    //
    // Photos Versions
    //

    private static String getPhotosVersionsPath()
    {
        return getMetaDataPath() + File.separator + "photosVersionsMap" + SERIALIZABLE_FILE_EXTENSION;
    }

    public static boolean savePhotosVersionsToFile(HashMap<Long, Integer> photosVersions)
    {
        String filePath = getPhotosVersionsPath();

        return saveFile(filePath, photosVersions);
    }

    public static Object loadPhotosVersionsFromFile()
    {
        String filePath = getPhotosVersionsPath();

        return loadFile(filePath);
    }

    //
    // Searched Contacts
    //

    private static String getSearchedContactsPath()
    {
        return  getMetaDataPath() + File.separator + "searchedContacts" + SERIALIZABLE_FILE_EXTENSION;
    }

    public static boolean saveSearchedContactsToFile(ArrayList<SearchedContact> searchedContacts)
    {
        String filePath = getSearchedContactsPath();

        return saveFile(filePath, searchedContacts);
    }

    public static Object loadSearchedContactsFromFile()
    {
        String filePath = getSearchedContactsPath();

        return loadFile(filePath);
    }

    //
    // Simpler User
    //

    private static String getSimplerUserPath()
    {
        return  getMetaDataPath() + File.separator + "user" + SERIALIZABLE_FILE_EXTENSION;
    }

    public static boolean saveSimplerUser(SimplerUser user)
    {
        String filePath = getSimplerUserPath();

        return saveFile(filePath, user);
    }

    public static Object loadSimplerUserFromFile()
    {
        String filePath = getSimplerUserPath();

        return loadFile(filePath);
    }

    //
    // Backup MetaData
    //

    public static String getBackupMetaDataPath()
    {
        // Backup metadata sits in <filesDir>/SimplerBackups/MetaData, next to the vcards directory
        // from getVcardsPath, so deleteBackupMainFolder removes both.
        return SimplerApplication.getContext().getFilesDir().toString() + File.separator + "SimplerBackups" + File.separator + "MetaData";
    }

    public static void saveMetaData(BackupMetaData backupMetaData)
    {
        // Writes one file per backup, named by its date in millis. A backup with millis 1500 goes
        // to .../SimplerBackups/MetaData/1500.ser, so two backups with the same millis overwrite
        // each other.
        FilesUtils.saveFile(FilesUtils.getBackupMetaDataPath() + File.separator + backupMetaData.getBackupDateMillis() + SERIALIZABLE_FILE_EXTENSION, backupMetaData);
    }

    //
    // Other Paths
    //

    private static String getMetaDataPath()
    {
        // Common parent of every MetaData .ser file; saveFile creates it on first use.
        return SimplerApplication.getContext().getFilesDir().toString() + File.separator + "MetaData";
    }

    private static String getGroupsFolderPath()
    {
        // Ends with a separator, unlike the MetaData and Settings paths, so a file name can be
        // appended directly, for example getGroupsVcardsPath() + "a.vcf".
        return SimplerApplication.getContext().getFilesDir().toString() + File.separator + "SimplerGroups" + File.separator;
    }

    public static String getGroupsVcardsPath()
    {
        return getGroupsFolderPath() + "Vcards" + File.separator;
    }

    public static String getGroupsContactsImagesPath()
    {
        return getGroupsFolderPath() + "ContactsImages" + File.separator;
    }

    public static String getGroupsZipPath()
    {
        return getGroupsFolderPath() + "Zips" + File.separator;
    }

    private static String getSettingsPath()
    {
        return SimplerApplication.getContext().getFilesDir().toString() + File.separator + "Settings";
    }

    public static String getVcardsPath()
    {
        // No trailing separator, so File.separator must come before an appended file name.
        return SimplerApplication.getContext().getFilesDir().toString() + File.separator + "SimplerBackups" + File.separator + "Vcards";
    }

    public static String getInternalBackupPath()
    {
        return SimplerApplication.getContext().getFilesDir().toString() + File.separator + "internalBackup";
    }

    public static String getInitialBackupPath()
    {
        return SimplerApplication.getContext().getFilesDir().toString() + File.separator + "initBackup";
    }

    public static String getTempFacebookFullSizeImagesPath()
    {
        // Ends with a separator like the group folders, so a file name can be appended directly.
        return SimplerApplication.getContext().getFilesDir().toString() + File.separator + "FacebookImages" + File.separator;
    }

    //
    // Preferences
    //

    public static boolean getBooleanFromPreferences(String key, boolean defValue)
    {
        // Each getter opens the same private preferences file by name. A key stored with a
        // different type makes the typed getter throw ClassCastException, and an absent key
        // returns defValue.
        SharedPreferences preferences = SimplerApplication.getContext().getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        return preferences.getBoolean(key, defValue);
    }

    public static float getFloatFromPreferences(String key, float defValue)
    {
        SharedPreferences preferences = SimplerApplication.getContext().getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        return preferences.getFloat(key, defValue);
    }

    public static int getIntFromPreferences(String key, int defValue)
    {
        SharedPreferences preferences = SimplerApplication.getContext().getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        return preferences.getInt(key, defValue);
    }

    public static long getLongFromPreferences(String key, long defValue)
    {
        SharedPreferences preferences = SimplerApplication.getContext().getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        return preferences.getLong(key, defValue);
    }

    public static String getStringFromPreferences(String key, String defValue)
    {
        SharedPreferences preferences = SimplerApplication.getContext().getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        return preferences.getString(key, defValue);
    }

    public static void saveToPreferences(String key, boolean value)
    {
        SharedPreferences preferences = SimplerApplication.getContext().getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        // apply() updates the in-memory values at once, so a following get sees the new value. The
        // disk write happens asynchronously and reports no failure.
        preferences.edit().putBoolean(key, value).apply();
    }

    public static void saveToPreferences(String key, float value)
    {
        SharedPreferences preferences = SimplerApplication.getContext().getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        preferences.edit().putFloat(key, value).apply();
    }

    public static void saveToPreferences(String key, int value)
    {
        SharedPreferences preferences = SimplerApplication.getContext().getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        preferences.edit().putInt(key, value).apply();
    }

    public static void saveToPreferences(String key, long value)
    {
        SharedPreferences preferences = SimplerApplication.getContext().getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        preferences.edit().putLong(key, value).apply();
    }

    public static void saveToPreferences(String key, String value)
    {
        SharedPreferences preferences = SimplerApplication.getContext().getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        preferences.edit().putString(key, value).apply();
    }

    public static void removePreferences(String key)
    {
        SharedPreferences preferences = SimplerApplication.getContext().getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        // Removing an absent key changes nothing; afterwards the getters return their defValue for
        // it.
        preferences.edit().remove(key).apply();
    }

    public static void setContactsDirtyBitTime(long timestamp) {
        // Stored as a long under "dirty_bit_clean_time"; getContactsDirtyBitTime returns 0 until
        // this has been called.
        saveToPreferences("dirty_bit_clean_time", timestamp);
    }

    public static long getContactsDirtyBitTime() {
        return getLongFromPreferences("dirty_bit_clean_time", 0);
    }

    public static void deleteRecursive(File fileOrDirectory) {
        // Depth-first: a directory's children are deleted before the directory itself, because
        // File.delete only removes empty directories. A failed delete of one entry is ignored and
        // the others still proceed.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    public static void deleteBackupMainFolder() {

        // Covers the whole SimplerBackups tree, including the backup metadata and vcards
        // directories built above.
        String directoryPath = SimplerApplication.getContext().getFilesDir().toString() + File.separator + "SimplerBackups";
        File directory = new File(directoryPath);

        try {
            deleteRecursive(directory);
        } catch (Exception e) {
            // Any exception during deletion is printed and swallowed, so callers see no failure
            // and parts of the tree may remain.
            e.printStackTrace();
        }

    }

    public static void saveLastMergeValue(int lastMergeValue) {
        // Stored as an int under "last_merge_calc_value"; getLastMergeValue returns 0 when it was
        // never saved.
        saveToPreferences("last_merge_calc_value", lastMergeValue);
    }

    public static int getLastMergeValue() {
        return getIntFromPreferences("last_merge_calc_value", 0);
    }

    public static void saveInPreferences(String key, String value) {
        // Same as the String overload of saveToPreferences, including its asynchronous apply.
        saveToPreferences(key, value);
    }

    // Contact versions at the last auto backup, keyed by contact id
    private static String getAutoBackupVersionsPath() {
        return getMetaDataPath() + File.separator + "autoBackupVersionsMap" + SERIALIZABLE_FILE_EXTENSION;
    }

    public static boolean saveAutoBackupVersionsMap(HashMap<Long, Integer> versions) {
        // Written into MetaData like the other maps:
        // <filesDir>/MetaData/autoBackupVersionsMap.ser.
        return saveFile(getAutoBackupVersionsPath(), versions);
    }

    public static Object loadAutoBackupVersionsMap() {
        // Returns null when no map was saved or it could not be read.
        return loadFile(getAutoBackupVersionsPath());
    }
}
