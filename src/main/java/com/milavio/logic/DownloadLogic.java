/*
 * Fetches backup and group data from the app's server and turns it into local state, through a
 * lazily created singleton. For backups, it lists the user's remote backups and groups them by
 * device name for the backup list. It downloads a backup's vcard files into a folder named after
 * the backup date in millis. For groups, getGroupsFromServer fetches versions and follower counts,
 * prunes and updates the stored map through GroupsLogic, then fetches metadata for the groups it
 * returns. Each of those groups then gets its zip downloaded when the URL path changed, is
 * unzipped, parsed and sorted, and is saved. Every request runs synchronously through execute, so
 * these methods block the calling thread.
 */
package com.milavio.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.orhanobut.logger.Logger;
import com.milavio.R;
import com.milavio.comparator.NameComparator;
import com.milavio.data.SimplerError;
import com.milavio.data.SimplerUser;
import com.milavio.data.backup.BackupMetaData;
import com.milavio.data.backup.DeviceMetaData;
import com.milavio.data.backup.MyBackupListItem;
import com.milavio.data.backup.MyRemoteBackups;
import com.milavio.data.backup.ProgressResponseBody;
import com.milavio.data.backup.VcardMetaData;
import com.milavio.data.contact.Contact;
import com.milavio.data.groups.GroupMetaData;
import com.milavio.interfaces.OnNetworkProgressListener;
import com.milavio.ui.fragments.groups.MyGroupsFragment;
import com.milavio.utils.DeviceUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.OkHttpUtils;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.UrlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadLogic extends BaseLogic {

    /**
     * Values for a backup's on-device state; of these, only ON_DEVICE_STATE_SAVED is assigned in
     * this class, both when a backup's folder is found and after a complete download.
     */
    public static final int ON_DEVICE_STATE_NONE = 0;
    public static final int ON_DEVICE_STATE_DOWNLOADING = 1;
    public static final int ON_DEVICE_STATE_FAILED = 2;
    public static final int ON_DEVICE_STATE_SAVED = 3;

    /**
     * Built on the first getInstance call and cleared by killLogic, so the next getInstance after
     * killLogic creates a new object.
     */
    private static DownloadLogic instance;

    private DownloadLogic() {
    }

    public static DownloadLogic getInstance() {
        if (instance == null) {
            instance = new DownloadLogic();
        }

        return instance;
    }

    @Override
    public void killLogic() {
        instance = null;
    }

    // Downloads the profile picture at imageUrl into the user's avatar and saves the user; failures only log.
    public void downloadUserProfileImage(SimplerUser user, String imageUrl) {
        try {
            Request request = new Request.Builder().url(imageUrl).get().build();
            // A fresh OkHttpClient with default settings serves this one request;
            // FirebasePerfOkHttpClient.execute runs the call synchronously while recording it for
            // Firebase Performance Monitoring.
            Response response = FirebasePerfOkHttpClient.execute(new OkHttpClient().newCall(request));
            // decodeStream returns null when the bytes are not a decodable image; the check below
            // then leaves the user unchanged and unsaved.
            Bitmap avatar = BitmapFactory.decodeStream(response.body().byteStream());
            response.close();
            if (avatar != null) {
                user.setAvatar(avatar);
                FilesUtils.saveSimplerUser(user);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one MyBackupListItem per distinct device name, each holding that device's backups. It
     * also stamps every kept backup with its date in millis, a cloud state and, when its folder
     * exists, the saved state. For example, backups A from this device, B and C from another
     * device, and D with schedule type 2 give two items. The first is this device's item with
     * count 1 and the Backup string; the second has count 2 and the Backups string. D is not
     * counted. A null context gives an empty list.
     */
    public ArrayList<MyBackupListItem> createRemoteBackupsUiList(Context context, ArrayList<BackupMetaData> remoteBackups) {
        ArrayList<MyBackupListItem> uiList = new ArrayList<>();
        if (context == null) {
            return uiList;
        }
        // Compared case-insensitively with each backup's device name; a match marks that device's
        // item as this device, which moves it to the top and gives it the This_device title.
        String myDeviceName = DeviceUtils.getDeviceModel();

        HashMap<String, MyBackupListItem> deviceNameToObjectMap = new HashMap<>();
        for (BackupMetaData backupMetaData : remoteBackups) {
			if (backupMetaData.getScheduleType() == 2) { // skip backups of schedule type 2
				continue;
			}
            DeviceMetaData deviceMetaData = backupMetaData.getDevice();
            String deviceName = backupMetaData.getDevice().getName();
            if (deviceNameToObjectMap.containsKey(deviceName)) {
                deviceNameToObjectMap.get(deviceName).getBackups().add(backupMetaData);
            } else {
                boolean isMyDevice = myDeviceName.equalsIgnoreCase(deviceName);
                // Title rule: this device gets the This_device string. A device whose OS is
                // "android" in any case gets the device type, passed through
                // StringsUtils.capitalizeString, then a space and the device name. Any other OS
                // shows just the name.
                String deviceTitle = isMyDevice ? context.getString(R.string.This_device) : "android".equals(deviceMetaData.getOs().toLowerCase()) ? String.format("%s %s", StringsUtils.capitalizeString(deviceMetaData.getDeviceType()), deviceMetaData.getName()) : deviceMetaData.getName();

                MyBackupListItem item = new MyBackupListItem(1);
                item.setTitle(deviceTitle);
                item.setIconResId(R.drawable.ic_cloud_black_24dp);
                item.setThisDevice(isMyDevice);

                deviceNameToObjectMap.put(deviceName, item);

                ArrayList<BackupMetaData> backupsList = new ArrayList<>();
                backupsList.add(backupMetaData);
                item.setBackups(backupsList);
            }


            // set backup millis for later use
            long millis = StringsUtils.getMillisFromServerDate(backupMetaData.getBackupDate());
            // The millis value also names the backup's local folder; downloadBackup reads it back
            // through getBackupDateMillis, so this method must run on a backup before it is
            // downloaded.
            backupMetaData.setBackupDateMillis(millis);

            // set on cloud state
            backupMetaData.setOnCloudState(3);

            // set on device state
            final String SUB_FOLDER_NAME = FilesUtils.getVcardsPath() + File.separator + millis;
            // Only the folder's existence is tested; downloadBackup deletes the folder whenever
            // any file fails, which is what lets an existing folder stand for a saved backup.
            File file = new File(SUB_FOLDER_NAME);
            if (file.exists()) {
                backupMetaData.setOnDeviceState(ON_DEVICE_STATE_SAVED);
            }
        }

        // HashMap iteration has no defined order, so other devices appear in no fixed order; only
        // the current device's position is fixed, at index 0.
        for (String key : deviceNameToObjectMap.keySet()) {
            MyBackupListItem item = deviceNameToObjectMap.get(key);
            int backupsCount = item.getBackups().size();
            item.setCount(backupsCount);
            int resId = backupsCount == 1 ? R.string.Backup : R.string.Backups;
            // With two backups this is "2 " followed by the Backups string; with exactly one it
            // uses the singular Backup string.
            String subtitle = String.format("%d %s", backupsCount, context.getString(resId));
            item.setSubtitle(subtitle);

            if (item.isThisDevice()) {
                uiList.add(0, item);
            } else {
                uiList.add(item);
            }
        }


        return uiList;
    }

    /**
     * Returns an object with errorCode -11 without any request when there is no token. It returns
     * null when the request or JSON parsing throws. Otherwise it returns the body mapped by Gson
     * onto MyRemoteBackups.
     */
    public MyRemoteBackups getMyRemoteBackups() {
        String token = UserManager.Companion.getInstance().getToken();
        if (token == null) {
            MyRemoteBackups myRemoteBackups = new MyRemoteBackups();
            myRemoteBackups.errorCode = -11;
            return myRemoteBackups;
        }

        try {
            // Unlike the other calls here, this client has explicit 30 second connect, write and
            // read timeouts plus the shared logging interceptor.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(OkHttpUtils.getLoggingInterceptor())
                    .build();
            String url = UrlUtils.getUserBackupsUrl();
            Logger.d("url: " + url);
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("ClientAppKey", "CLIENT_APP_KEY_PLACEHOLDER")
                    .addHeader("Authorization", "bearer " + token)
                    .get()
                    .build();
            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
            // string() reads the whole body into memory and closes it, which also releases the
            // response.
            String serverResponse = response.body().string();
            Logger.json(serverResponse);
            Gson gson = new Gson();
            return gson.fromJson(serverResponse, MyRemoteBackups.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Downloads every vcard of the backup into vcards path/backup millis, feeding each stream
     * through ProgressResponseBody to the listener. A failed file does not stop the loop; the
     * remaining files are still fetched. If any file failed, the whole folder is deleted and false
     * is returned. Otherwise the backup is marked saved and its metadata is stored through
     * BackupLogic.
     */
    public boolean downloadBackup(BackupMetaData backupMetaData, OnNetworkProgressListener onNetworkProgressListener) {
        boolean result = true;

        final String SUB_FOLDER_NAME = FilesUtils.getVcardsPath() + File.separator + backupMetaData.getBackupDateMillis();
        File subFolder = new File(SUB_FOLDER_NAME);
        if (!subFolder.exists()) {
            // The result of mkdirs is not checked; if the folder cannot be made, opening the sink
            // below throws IOException, which marks that file as failed.
            subFolder.mkdirs();
        }

        for (VcardMetaData vcardMetaData : backupMetaData.getVcards()) {
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(OkHttpUtils.getLoggingInterceptor()).build();

            Request request = new Request.Builder().url(vcardMetaData.getDownloadUrl()).build();

            String fileAbsolutePath;
            try {
                // The file name comes from the server's metadata, so the resolved path is checked
                // before writing; a name that resolves outside the backup folder throws here and
                // counts as a failed file.
                fileAbsolutePath = SUB_FOLDER_NAME + File.separator + vcardMetaData.getFileName();
                File zipFile = new File(fileAbsolutePath);
                if (!isInsideFolder(subFolder, zipFile)) {
                    throw new IOException("Invalid vcard file name: " + vcardMetaData.getFileName());
                }
                // The response and the file sink are both try-with-resources, so each is closed
                // even when the copy throws, and the sink is closed before the response.
                try (okhttp3.Response response = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
                    vcardMetaData.setPath(fileAbsolutePath);
                    // Okio.sink opens the file for writing from the start, so a file left from an
                    // earlier attempt is overwritten rather than appended to.
                    try (BufferedSink sink = Okio.buffer(Okio.sink(zipFile))) {
                        ResponseBody responseBody = response.body();
                        sink.writeAll(new ProgressResponseBody(responseBody, onNetworkProgressListener).source());
                    }
                }
            } catch (IOException e) {
                // Only IOException is caught here; it marks the overall result as failed and the
                // loop moves on to the next vcard.
                result = false;
                e.printStackTrace();
            }
        }

        // A partly failed download keeps no folder, so the lists do not show it as saved.
        if (!result) {
            FilesUtils.deleteRecursive(subFolder);
            return false;
        }
        backupMetaData.setOnDeviceState(ON_DEVICE_STATE_SAVED);
        BackupLogic.getInstance().saveBackupMetaDataToSd(backupMetaData);

        return result;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The trailing separator
     * stops a sibling such as folder 1234 from passing as inside folder 123. For folder /v/123 and
     * file /v/123/../124/a.vcf, the canonical file path is /v/124/a.vcf, which does not start with
     * /v/123/, so the result is false.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(folderPath);
    }


    /**
     * Returns the first error met, or null. A failure in fetchGroupsVersions returns at once,
     * before any listener call. Later failures stop the per-group loop, but the listener release,
     * position maps and local contact linking still run. The listener gets onNotifyUiChange before
     * the loop and around each group's processing, and onReleasePullToRefresh once after the loop.
     */
    public SimplerError getGroupsFromServer(Context context, MyGroupsFragment.OnGroupsUpdateListener listener) {
        GroupsLogic logic = GroupsLogic.getInstance();

        LinkedHashMap<String, GroupMetaData> groupsMap = logic.loadGroups();

        // fetch groups versions
        final HashMap<String, Long> groupsVersions = new HashMap<>();
        final HashMap<String, String> groupsFollowers = new HashMap<>();
        // Snapshot of each group's zip URL taken before getGroupsMetaDataFromServer overwrites
        // them, so the loop can tell whether the server now points at a different zip.
        final HashMap<String, String> groupsZipUrls = new HashMap<>();
        for (GroupMetaData groupMetaData : groupsMap.values()) {
            String zipUrl = groupMetaData.getZipUrl();
            if (zipUrl != null && !zipUrl.isEmpty()) {
                groupsZipUrls.put(groupMetaData.getGroupId(), zipUrl);
            }
        }
        SimplerError simplerError = fetchGroupsVersions(groupsVersions, groupsFollowers);
        if (simplerError != null) {
            return simplerError;
        }

        // delete local groups that no longer exist on the server
        logic.deleteNonExistingGroups(groupsMap, groupsVersions);

        // Applies the follower counts that fetchGroupsVersions collected, keyed by group id.
        logic.updateNumberOfFollowers(groupsMap, groupsFollowers);

        // This list drives the rest: when it is empty, no metadata request or per-group work
        // happens, and local linking may be skipped too.
        ArrayList<String> groupsToUpdate = logic.getNonUpdatedGroupsIds(groupsMap, groupsVersions);

        // refresh ui to add new groups to the list
        notifyGroupsUpdate(listener);

        ArrayList<GroupMetaData> updatedGroups = new ArrayList<>();
        if (!groupsToUpdate.isEmpty()) { // check if any changes happen to the local groups
            // One POST asks for the metadata of every listed group and merges the answers into
            // groupsMap. If it fails, the loop breaks on its first pass, so no group is processed.
            simplerError = getGroupsMetaDataFromServer(groupsMap, groupsToUpdate);

            for (String groupId : groupsToUpdate) {
                if (simplerError != null) {
                    break;
                }
                GroupMetaData groupMetaData = groupsMap.get(groupId);
                if (groupMetaData == null) {
                    // A requested id the response did not add to the map still gets an object
                    // here, so the steps below have a group to work on.
                    groupMetaData = new GroupMetaData(groupId);
                }

                // The local status is set to 1 and shown before the slow steps. It becomes 3 once
                // the group is saved, and downloadGroupZip sets 2 when the download fails.
                groupMetaData.setGroupLocalStatus(1);
                notifyGroupsUpdate(listener);

                // check if we need to download zip
                boolean zipRequiresDownload = isZipUrlChanged(groupsZipUrls.get(groupId), groupMetaData.getZipUrl());

                // download the zip
                if (zipRequiresDownload) {
                    simplerError = downloadGroupZip(groupMetaData);
                    if (simplerError != null) {
                        break;
                    }
                }

                // unzip
                simplerError = logic.unzipGroupVcards(groupMetaData, false);
                if (simplerError != null) {
                    break;
                }

                // delete vcards
                logic.deleteRemovedContactsVcards(groupMetaData, null);

                // parse vcf
                simplerError = logic.parseVcardToContactsList(groupMetaData);
                if (simplerError != null) {
                    break;
                }

                // sort by name
                Collections.sort(groupMetaData.getContacts(), new NameComparator());

                updatedGroups.add(groupMetaData);

                groupMetaData.setGroupLocalStatus(3);
                // The whole map is saved after each finished group, so groups completed before a
                // later break keep their results on disk.
                logic.saveGroupsMap(groupsMap);

                notifyGroupsUpdate(listener);
            }
        }

        if (listener != null) {
            listener.onReleasePullToRefresh();
        }

        // Runs for every group that finished the loop, including those before a break, and saves
        // the whole map again after each one.
        for (GroupMetaData groupMetaData : updatedGroups) {
            groupMetaData.initContactToPositionMap();
            logic.saveGroupsMap(groupsMap);
        }


        // sync with the local contacts
        if (groupsToUpdate.isEmpty() && logic.didRunLinkToLocal()) {
            return simplerError;
        }
        logic.linkToLocalContact(context);

        return simplerError;

    }

    /**
     * Fills the two maps with each group's version and follower count, both keyed by group_id; a
     * repeated group_id keeps the last entry. Returns null on success, the server's error when
     * success is false, and SimplerError(-1, -1) on a JSON or I/O failure. A missing key throws
     * partway through, leaving the entries read before it in the maps.
     */
    private SimplerError fetchGroupsVersions(HashMap<String, Long> groupsVersions, HashMap<String, String> groupsFollowers) {
        String token = UserManager.Companion.getInstance().getToken();
        if (token == null) {
            return new SimplerError(-1, R.string.Please_login_to_view_your_groups);
        }

        SimplerError simplerError = null;
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(UrlUtils.getGroupsVersionsUrl())
                    .addHeader("ClientAppKey", "CLIENT_APP_KEY_PLACEHOLDER")
                    .addHeader("Authorization", "bearer " + token)
                    .get()
                    .build();
            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
            String serverResponse = response.body().string();
            Logger.json(serverResponse);
            JSONObject jsonObject = new JSONObject(serverResponse);
            boolean success = jsonObject.getBoolean("success");
            if (success) {
                JSONArray groupsArray = jsonObject.getJSONArray("array");

                for (int i = 0; i < groupsArray.length(); i++) {
                    JSONObject groupObj = groupsArray.getJSONObject(i);
                    groupsVersions.put(groupObj.getString("group_id"), groupObj.getLong("version"));
                    groupsFollowers.put(groupObj.getString("group_id"), groupObj.getString("num_of_followers"));
                }
            } else {
                simplerError = ServerLogic.getInstance().createSimplerError(jsonObject);
                return simplerError;
            }

        } catch (JSONException | IOException e) {
            simplerError = new SimplerError(-1, -1);
        }

        return simplerError;
    }

    /**
     * Posts a body such as {"group_ids":["a","b"]} and merges each returned group into groupsMap.
     * A group already in the map is updated in place; any other is created and stored under the id
     * applyGroupJson gives it. Error handling matches fetchGroupsVersions.
     */
    public SimplerError getGroupsMetaDataFromServer(LinkedHashMap<String, GroupMetaData> groupsMap, ArrayList<String> groupsIds) {

        String token = UserManager.Companion.getInstance().getToken();
        if (token == null) {
            return new SimplerError(-1, R.string.Please_login_to_view_your_groups);
        }

        SimplerError simplerError = null;

        try {
            JSONObject infoObject = new JSONObject();
            infoObject.put("group_ids", new JSONArray(groupsIds));

            Logger.d("json: " + infoObject.toString());

            OkHttpClient client = new OkHttpClient();
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), infoObject.toString());
            Request request = new Request.Builder()
                    .url(UrlUtils.getGroupsMetaDataUrl())
                    .addHeader("ClientAppKey", "CLIENT_APP_KEY_PLACEHOLDER")
                    .addHeader("Authorization", "bearer " + token)
                    .post(body)
                    .build();
            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
            String serverResponse = response.body().string();
            Logger.json(serverResponse);
            JSONObject jsonObject = new JSONObject(serverResponse);
            boolean success = jsonObject.getBoolean("success");
            if (success) {
                JSONArray groupsArray = jsonObject.getJSONArray("groups");

                for (int i = 0; i < groupsArray.length(); i++) {
                    JSONObject groupObj = groupsArray.getJSONObject(i);

                    // Starts from a new object and switches to the stored one only when the JSON
                    // names an id already in the map, so existing local fields survive where the
                    // JSON omits them.
                    GroupMetaData groupMetaData = new GroupMetaData("");
                    if (!groupObj.isNull("group_id")) {
                        String groupId = groupObj.getString("group_id");
                        if (groupsMap.containsKey(groupId)) {
                            groupMetaData = groupsMap.get(groupId);
                        }
                    }

                    applyGroupJson(groupMetaData, groupObj);

                    // save to map
                    groupsMap.put(groupMetaData.getGroupId(), groupMetaData);
                }
            } else {
                simplerError = ServerLogic.getInstance().createSimplerError(jsonObject);
                return simplerError;
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            simplerError = new SimplerError(-1, -1);
        }


        return simplerError;
    }

    /**
     * Makes sure the zip folder exists, deletes any old zip at the group's zip path, then streams
     * the zip URL into that file with no progress listener. The old zip is removed before the
     * request, so a failed download leaves no zip behind. Any exception sets the group's local
     * status to 2 and returns SimplerError(-1, -1).
     */
    private SimplerError downloadGroupZip(GroupMetaData groupMetaData) {
        SimplerError simplerError = null;
        String groupId = groupMetaData.getGroupId();
        Logger.e(String.format("downloading zip... [group %s]", groupId));

        // create path
        File file = new File(FilesUtils.getGroupsZipPath());
        if (!file.exists()) {
            file.mkdirs();
        }

        // delete existing zip
        String zipAbsolutePath = groupMetaData.getZipPath();
        File zipFile = new File(zipAbsolutePath);
        if (zipFile.exists()) {
            zipFile.delete();
        }

        try {
            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder().url(groupMetaData.getZipUrl()).build();

            try (Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                 BufferedSink sink = Okio.buffer(Okio.sink(zipFile))) {

                ResponseBody responseBody = response.body();
                sink.writeAll(new ProgressResponseBody(responseBody, null).source());
            }
        } catch (Exception e) {
            e.printStackTrace();
            groupMetaData.setGroupLocalStatus(2);
            simplerError = new SimplerError(-1, -1);
        }

        return simplerError;
    }

    /**
     * Decides whether a zip must be fetched by comparing the URLs up to their first '?'. For
     * example, "h/g.zip?t=1" and "h/g.zip?t=2" count as unchanged, while "h/a.zip?t=1" and
     * "h/b.zip?t=1" count as changed. A null new URL never triggers a download, a null old URL
     * always does, and a URL without a query also always counts as changed.
     */
    private boolean isZipUrlChanged(String oldZipUrl, String newZipUrl) {
        if (newZipUrl == null) {
            return false; // no zip url to download
        }

        if (oldZipUrl == null) {
            return true; // no previous zip url
        }


        // compare the urls without their query part
        int oldUrlEndIndex = oldZipUrl.indexOf('?');
        if (oldUrlEndIndex == -1) {
            return true;
        }

        int newUrlEndIndex = newZipUrl.indexOf('?');
        if (newUrlEndIndex == -1) {
            return true;
        }

        oldZipUrl = oldZipUrl.substring(0, oldUrlEndIndex);
        newZipUrl = newZipUrl.substring(0, newUrlEndIndex);

        return !oldZipUrl.equals(newZipUrl);
    }

    /**
     * fills the group object with the data of the given json
     */
    private void applyGroupJson(GroupMetaData groupMetaData, JSONObject groupObj) {
        // Each field is set only when its key is present and not null, so omitted keys keep the
        // group's current values. A JSONException, for example a value of the wrong type or a
        // contact without contact_id, stops the copy at that point. Fields set before it keep
        // their new values, later ones stay unchanged, and the contacts list is replaced only when
        // every contact parsed.
        try {
            if (!groupObj.isNull("group_id")) {
                groupMetaData.setGroupId(groupObj.getString("group_id"));
            }

            if (!groupObj.isNull("name")) {
                groupMetaData.setGroupName(groupObj.getString("name"));
            }

            if (!groupObj.isNull("description")) {
                groupMetaData.setGroupDescription(groupObj.getString("description"));
            }

            if (!groupObj.isNull("group_link")) {
                groupMetaData.setGroupLink(groupObj.getString("group_link"));
            }

            if (!groupObj.isNull("image_url")) {
                groupMetaData.setImageUrl(groupObj.getString("image_url"));
            }

            if (!groupObj.isNull("version")) {
                groupMetaData.setVersion(groupObj.getLong("version"));
            }

            if (!groupObj.isNull("num_of_contacts")) {
                groupMetaData.setNumOfContacts(groupObj.getString("num_of_contacts"));
            }

            if (!groupObj.isNull("num_of_followers")) {
                groupMetaData.setNumOfFollowers(groupObj.getString("num_of_followers"));
            }

            if (!groupObj.isNull("is_admin")) {
                groupMetaData.setGroupAdmin(groupObj.getInt("is_admin"));
            }

            if (!groupObj.isNull("permission")) {
                groupMetaData.setPermissions(groupObj.getInt("permission"));
            }

            if (!groupObj.isNull("privacy")) {
                groupMetaData.setPrivacy(groupObj.getInt("privacy"));
            }

            if (!groupObj.isNull("creation_date")) {
                groupMetaData.setCreationDate(StringsUtils.getDateFromServerString(groupObj.getString("creation_date")));
            }

            if (!groupObj.isNull("modification_date")) {
                groupMetaData.setModificationDate(StringsUtils.getDateFromServerString(groupObj.getString("modification_date")));
            }

            if (!groupObj.isNull("zip_url")) {
                groupMetaData.setZipUrl(groupObj.getString("zip_url"));
            }

            if (!groupObj.isNull("contacts")) {
                ArrayList<Contact> contactsList = new ArrayList<>();
                JSONArray contactsArray = groupObj.getJSONArray("contacts");
                for (int j = 0; j < contactsArray.length(); j++) {
                    Contact contact = new Contact();
                    JSONObject contactObj = contactsArray.getJSONObject(j);
                    // Contacts built from the JSON get id 0 and only their server fields;
                    // setContacts below replaces the group's whole list.
                    contact.setId(0L);
                    contact.setSimplerId(contactObj.getString("contact_id"));
                    contact.setContactAdmin(contactObj.getBoolean("is_admin"));
                    contact.setOwnerName(contactObj.getString("owner_name"));

                    contactsList.add(contact);
                }
                groupMetaData.setContacts(contactsList);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null-safe wrapper so the background flow can run without a UI listener.
     */
    private void notifyGroupsUpdate(MyGroupsFragment.OnGroupsUpdateListener listener) {
        if (listener != null) {
            listener.onNotifyUiChange();
        }
    }

    /**
     * Posts {"group_id": id} with only the client key header and no user token. It returns a new
     * GroupMetaData filled from the "group" object, separate from the stored map. It returns null
     * when success is false or the request or JSON parsing throws. A JSON error inside
     * applyGroupJson still returns the partly filled object.
     */
    public GroupMetaData getPartialGroupData(Context context, String groupId) {
        GroupMetaData groupMetaData = null;
        try {
            JSONObject infoObject = new JSONObject();
            infoObject.put("group_id", groupId);

            Logger.d("json: " + infoObject.toString());

            OkHttpClient client = new OkHttpClient();
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), infoObject.toString());
            Request request = new Request.Builder()
                    .url(UrlUtils.getGroupsPartialDataUrl())
                    .addHeader("ClientAppKey", "CLIENT_APP_KEY_PLACEHOLDER")
                    .post(body)
                    .build();

            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
            String serverResponse = response.body().string();
            Logger.i("response: " + serverResponse);

            JSONObject jsonObject = new JSONObject(serverResponse);
            boolean success = jsonObject.getBoolean("success");
            if (success) {
                groupMetaData = new GroupMetaData(groupId);

                applyGroupJson(groupMetaData, jsonObject.getJSONObject("group"));
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }

        return groupMetaData;
    }
}
