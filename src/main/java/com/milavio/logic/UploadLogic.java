/*
 * Pushes a locally edited group to the server through a singleton that runs one blocking sequence
 * per call. updateGroupInServer sends the group metadata as JSON and copies the server's reply
 * (id, link, version, dates, contact ids, zip URL) back into the same GroupMetaData. When contacts
 * were added or removed, it then rebuilds the group's vcards and zip file and uploads the zip to
 * the URL the reply gave. It then reports a completed or failed status to the server. On success
 * it saves the group; on failure it marks the group failed and restores vcards from the zip. Every
 * network call here is executed synchronously, so callers have to run it off Android's main
 * thread.
 */
package com.milavio.logic;

import android.content.Context;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.orhanobut.logger.Logger;
import com.milavio.R;
import com.milavio.comparator.NameComparator;
import com.milavio.data.SimplerError;
import com.milavio.model.remote.helpers.PRRequestBody;
import com.milavio.data.contact.Contact;
import com.milavio.data.groups.GroupMetaData;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.UrlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadLogic extends BaseLogic
{
    // ******************************** Constants *******************************

    public static final int GROUP_S3_SERVER_STATUS_PENDING   = 0;
    public static final int GROUP_S3_SERVER_STATUS_COMPLETED = 1;
    public static final int GROUP_S3_SERVER_STATUS_FAILED    = 2;
    public static final int GROUP_S3_SERVER_STATUS_DELETED   = 3;

    // ****************************** Enumerator ********************************

    public static final int ON_CLOUD_STATE_NONE      = 0;
    public static final int ON_CLOUD_STATE_UPLOADING = 1;
    public static final int ON_CLOUD_STATE_FAILED    = 2;
    public static final int ON_CLOUD_STATE_SAVED     = 3;

    // ******************************* Members **********************************

    private static UploadLogic sharedInstance = null;

    // *******************************************************************************************

    private UploadLogic() {}

    // *******************************************************************************************

    private JSONObject buildGroupJson(GroupMetaData groupMetaData) throws JSONException
    {
        // Builds the request body for sendGroupUpdate, leaving out null or empty optional fields,
        // while version, privacy and permission are always written.
        JSONObject json = new JSONObject();

        String groupId = groupMetaData.getGroupId();

        try
        {
            // group_id is sent only for an id that parses as a positive long: "42" is included,
            // "0" or "-1" is left out, and a null or non-numeric id throws NumberFormatException,
            // which is printed and also leaves the key out.
            if (Long.parseLong(groupId) > 0)
            {
                json.put("group_id", groupId);
            }
        }
        catch (NumberFormatException exception)
        {
            exception.printStackTrace();
        }

        String groupName = groupMetaData.getGroupName();

        if (groupName != null && !groupName.isEmpty())
        {
            json.put("name", groupName);
        }

        String groupDescription = groupMetaData.getGroupDescription();

        if (groupDescription != null && !groupDescription.isEmpty())
        {
            json.put("description", groupDescription);
        }

        String image = groupMetaData.getImageUrl();

        if (image != null && !image.isEmpty())
        {
            // When any image URL is set, the JSON carries an image object whose size is the string
            // "0" rather than the URL itself.
            JSONObject imageJson = new JSONObject();
            imageJson.put("size", "0");
            json.put("image", imageJson);
        }

        json.put("version",    groupMetaData.getVersion());
        json.put("privacy",    groupMetaData.getPrivacy());
        json.put("permission", groupMetaData.getPermissions());

        boolean hasContactsToAdd = groupMetaData.hasContactsToAdd();
        boolean hasContactsToDelete = groupMetaData.hasContactsToDelete();

        // The contacts object appears only when there is something to add or delete; deletions are
        // sent as the list of each removed contact's simpler id.
        if (hasContactsToAdd || hasContactsToDelete)
        {
            JSONObject contactsJson = new JSONObject();

            if (hasContactsToAdd)
            {
                ArrayList<Contact> contactsToAdd = groupMetaData.getContactsToAdd();
                // Only the number of contacts to add is sent; sendGroupUpdate later maps the
                // returned contact ids back onto this same list by position.
                contactsJson.put("add", contactsToAdd.size());

            }

            if (hasContactsToDelete)
            {
                ArrayList<String> contactsToDelete = new ArrayList<>();

                for (Contact member : groupMetaData.getContactsToDelete())
                {
                    contactsToDelete.add(member.getSimplerId());
                }

                contactsJson.put("delete", new JSONArray(contactsToDelete));
            }

            json.put("contacts", contactsJson);
        }

        ArrayList<String> permittedEmailsArray = groupMetaData.getPermittedEmailsArray();

        if (permittedEmailsArray != null && !permittedEmailsArray.isEmpty())
        {
            json.put("permitted_emails", new JSONArray(permittedEmailsArray));
        }

        ArrayList<String> hashtagsArray = groupMetaData.getHashtagsArray();

        if (hashtagsArray != null && !hashtagsArray.isEmpty())
        {
            json.put("hashtags", new JSONArray(hashtagsArray));
        }

        return json;
    }

    // *******************************************************************************************

    private SimplerError updateGroupStatus(GroupMetaData groupMetaData, SimplerError error)
    {
        // Reports the outcome of the whole update, choosing COMPLETED when error is null and
        // FAILED otherwise; the error itself is not sent. It returns null when the server answers
        // success true, the server's error when it answers false, and a generic error for a
        // missing token or a network or JSON failure.
        String authenticationKey = UserManager.Companion.getInstance().getToken();

        if (authenticationKey == null || authenticationKey.isEmpty())
        {
            return new SimplerError(-1, R.string.Please_login_to_view_your_groups);
        }

        int status = (error == null) ? GROUP_S3_SERVER_STATUS_COMPLETED : GROUP_S3_SERVER_STATUS_FAILED;

        try
        {
            JSONObject json = new JSONObject();
            json.put("status", status);
            Logger.d("json: " + json.toString());

            OkHttpClient client = new OkHttpClient();
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(mediaType, json.toString());

            Request request = new Request.Builder()
                    .url(UrlUtils.getUpdateGroupStatusUrl(groupMetaData.getGroupId()))
                    .addHeader("ClientAppKey", "ANDROID_TESTS")
                    .addHeader("Authorization", "bearer " + authenticationKey)
                    .put(requestBody)
                    .build();

            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
            String responseString = response.body().string();
            Logger.json(responseString);
            JSONObject responseJSON = new JSONObject(responseString);
            boolean success = responseJSON.getBoolean("success");
            return (success) ? null : ServerLogic.getInstance().createSimplerError(responseJSON);
        }
        catch (JSONException | IOException exception)
        {
            exception.printStackTrace();
            return new SimplerError(-1, -1);
        }
    }

    // *******************************************************************************************

    private SimplerError uploadGroupImage(GroupMetaData groupMetaData)
    {
        return null;
    }

    // *******************************************************************************************

    private SimplerError sendGroupUpdate(GroupMetaData groupMetaData)
    {
        // Sends the group JSON with PUT and, when the reply's success is true, writes each
        // non-null reply field back into groupMetaData, so later steps read the new id, version
        // and zip URL from it.
        String authenticationKey = UserManager.Companion.getInstance().getToken();

        if (authenticationKey == null)
        {
            return new SimplerError(-1, R.string.Please_login_to_view_your_groups);
        }

        try
        {
            JSONObject json = buildGroupJson(groupMetaData);
            Logger.d("json: " + json.toString());

            OkHttpClient client = new OkHttpClient();
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(mediaType, json.toString());

            Request request = new Request.Builder()
                    .url(UrlUtils.getUpdateGroupUrl())
                    .addHeader("ClientAppKey", "ANDROID_TESTS")
                    .addHeader("Authorization", "bearer " + authenticationKey)
                    .put(requestBody)
                    .build();

            // The HTTP status code is not inspected; the success flag in the body alone decides
            // the outcome, and a body that is not JSON or lacks success ends in the catch with a
            // generic error.
            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
            String responseString = response.body().string();
            Logger.i("response: " + responseString);
            JSONObject responseJSON = new JSONObject(responseString);
            boolean success = responseJSON.getBoolean("success");

            if (success)
            {
                if (!responseJSON.isNull("group_id"))
                {
                    groupMetaData.setGroupId(responseJSON.getString("group_id"));
                }

                if (!responseJSON.isNull("group_link"))
                {
                    groupMetaData.setGroupLink(responseJSON.getString("group_link"));
                }

                if (!responseJSON.isNull("image_url"))
                {
                    groupMetaData.setImageUrl(responseJSON.getString("image_url"));
                }

                if (!responseJSON.isNull("version"))
                {
                    groupMetaData.setVersion(responseJSON.getLong("version"));
                }

                if (!responseJSON.isNull("creation_date"))
                {
                    String creationDate = responseJSON.getString("creation_date");
                    groupMetaData.setCreationDate(StringsUtils.getDateFromServerString(creationDate));
                }

                if (!responseJSON.isNull("modification_date"))
                {
                    String modificationDate = responseJSON.getString("modification_date");
                    groupMetaData.setModificationDate(StringsUtils.getDateFromServerString(modificationDate));
                }

                if (!responseJSON.isNull("contacts"))
                {
                    JSONArray contacts = responseJSON.getJSONArray("contacts");
                    ArrayList<Contact> contactsToAdd = groupMetaData.getContactsToAdd();

                    // Reply entries are matched to contactsToAdd by index, so the i-th contact_id
                    // goes to the i-th added contact. The reply must list them in the order they
                    // were sent and must not hold more entries than were added.
                    for (int i = 0; i < contacts.length(); i++)
                    {
                        contactsToAdd.get(i).setSimplerId(contacts.getJSONObject(i).getString("contact_id"));
                    }
                }

                if (!responseJSON.isNull("zip_url"))
                {
                    // zip_url is the address uploadZipFile later PUTs the group zip to.
                    groupMetaData.setZipUrl(responseJSON.getString("zip_url"));
                }

                return null;
            }
            else
            {
                return ServerLogic.getInstance().createSimplerError(responseJSON);
            }
        }
        catch (JSONException | IOException exception)
        {
            exception.printStackTrace();
            return new SimplerError(-1, -1);
        }
    }

    // *******************************************************************************************

    private SimplerError uploadZipFile(String filePath, String zipUploadUrl)
    {
        // Uploads the file at filePath with a plain PUT and no auth headers, and returns null only
        // for an empty response body. A missing path or URL, any non-empty body, or an IOException
        // yields a generic error.
        if (filePath == null || filePath.isEmpty())
        {
            return new SimplerError(-1, -1);
        }

        // check if the url is valid
        if (zipUploadUrl == null || zipUploadUrl.isEmpty())
        {
            return new SimplerError(-1, -1);
        }

        try
        {
            File file = new File(filePath);
            RequestBody fileBody = new PRRequestBody(file, "application/zip", null);

            Request request = new Request.Builder()
                    .url(zipUploadUrl)
                    .put(fileBody)
                    .build();
            OkHttpClient client = new OkHttpClient();
            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
            String responseString = response.body().string();
            Logger.i("response: " + responseString);
            if (!responseString.isEmpty())
            {
                return new SimplerError(-1, -1);
            }
            return null;
        }
        catch (IOException exception)
        {
            exception.printStackTrace();
        }

        return new SimplerError(-1, -1);
    }

    // ****************************************************************************

    public static UploadLogic getInstance()
    {
        // Returns the shared instance, creating it on the first call or after killLogic has
        // cleared it.
        if (sharedInstance == null)
        {
            sharedInstance = new UploadLogic();
        }

        return sharedInstance;
    }

    // ****************************************************************************

    @Override
    public void killLogic()
    {
        sharedInstance = null;
    }

    // **********************************************************************************

    public void resetServerCounters()
    {
        // Resets three stored preferences: the two initial counters become the integer 0 and
        // last_version_in_server becomes the string "0".
        FilesUtils.saveToPreferences("current_initial_backup_version", 0);
        FilesUtils.saveToPreferences("current_initial_fails_count",    0);
        FilesUtils.saveToPreferences("last_version_in_server",         "0");
    }

    // **********************************************************************************

    public SimplerError updateGroupInServer(Context context, GroupMetaData groupMetaData)
    {
        GroupsLogic groupsLogic = GroupsLogic.getInstance();
        // Marks the group as uploading before any network call, so that state is visible while the
        // blocking steps run.
        groupMetaData.setGroupCloudStatus(ON_CLOUD_STATE_UPLOADING);

        boolean isContactAdd    = groupMetaData.hasContactsToAdd();
        // The copies are shallow: the Contact objects are shared with groupMetaData's list, so
        // simpler ids that sendGroupUpdate assigns through that list are also seen when the vcards
        // are written from contactsToAdd.
        ArrayList<Contact> contactsToAdd = (isContactAdd) ? new ArrayList<>(groupMetaData.getContactsToAdd()) : null;

        boolean isContactDelete = groupMetaData.hasContactsToDelete();
        ArrayList<Contact> contactsToDelete = (isContactDelete) ? new ArrayList<>(groupMetaData.getContactsToDelete()) : null;

        // send the group meta data to the server
        SimplerError errorFromServer = sendGroupUpdate(groupMetaData);

        // check if we need to send a new zip file
        if (errorFromServer == null && (isContactAdd || isContactDelete))
        {
            // before creating the group zip file, delete and remove contacts vcard files
            groupsLogic.deleteRemovedContactsVcards(groupMetaData, contactsToDelete);

            // create the contacts vcards in the vcards directory
            groupsLogic.createGroupVcardFile(context, groupMetaData.getVcardsDir(), contactsToAdd);

            // before creating the zip file, go over our contacts and make sure they sorted by name.
            Collections.sort(groupMetaData.getContacts(), new NameComparator());

            // create the group zip file
            errorFromServer = groupsLogic.createGroupZipFile(groupMetaData);

            // upload the zip file to the server
            if (errorFromServer == null)
            {
                // Uses the zip URL stored from the reply just received; if the reply had none, the
                // earlier stored value is used, and a null or empty URL returns an error without
                // uploading.
                errorFromServer = uploadZipFile(groupMetaData.getZipPath(), groupMetaData.getZipUrl());
            }
        }

        // upload the group image if we have an image url
        if (errorFromServer == null && groupMetaData.getImageUrl() != null)
        {
            errorFromServer = uploadGroupImage(groupMetaData);
        }

        // Called whether or not an earlier step failed; the earlier error decides whether
        // COMPLETED or FAILED is reported.
        SimplerError logicError = updateGroupStatus(groupMetaData, errorFromServer);
        // set the error to return
        errorFromServer = (errorFromServer != null) ? errorFromServer : logicError;

        // An earlier error takes priority over the status-report error, so a status failure only
        // surfaces when all earlier steps succeeded. On success, pending deletions are cleared and
        // the contact position map is rebuilt before the group is saved and marked SAVED.
        if (errorFromServer == null)
        {
            groupMetaData.setContactsToDelete(null);
            groupMetaData.initContactToPositionMap();
            groupsLogic.saveGroupToMap(groupMetaData);
            groupMetaData.setGroupCloudStatus(ON_CLOUD_STATE_SAVED);
        }
        else
        {
            groupMetaData.setGroupCloudStatus(ON_CLOUD_STATE_FAILED);

            // restore all the contacts version that failed to send to server
            groupsLogic.unzipGroupVcards(groupMetaData, true);
        }

        // Null means every step, including the status report, succeeded.
        return errorFromServer;
    }
}
