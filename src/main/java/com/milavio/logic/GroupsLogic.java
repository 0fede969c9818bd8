/*
 * Stores the app's contact groups and syncs them with the device and the server. A group is built
 * from device contact ids, each member is written to its own .vcf file, and the folder is zipped;
 * the reverse path unzips the files and parses the vcards back into contacts. The group map is
 * saved through FilesUtils and cached in groupsMap. Several readers reload it from file, while
 * getGroupContact and getGroupName read only the cached copy, so a loading method must run before
 * them. linkToLocalContact rewrites each stored member's id to a matching device contact found by
 * id, name, phone and email. Server calls post JSON with the user's token, and server version maps
 * decide which local groups are fetched again or removed.
 */
package com.milavio.logic;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.orhanobut.logger.Logger;
import com.milavio.R;
import com.milavio.comparator.NameComparator;
import com.milavio.data.SimplerError;
import com.milavio.data.contact.Contact;
import com.milavio.data.contact.ContactEmail;
import com.milavio.data.contact.ContactPhone;
import com.milavio.data.groups.GroupMetaData;
import com.milavio.domain.features.user.models.User;
import com.milavio.generators.VcardGeneratorByIds;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.UrlUtils;
import com.milavio.utils.ZipUtils;
import com.milavio.vcards.Vcard;

import ezvcard.Ezvcard;
import ezvcard.VCard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that holds the group cache and the group operations; getInstance creates it on first
 * use and killLogic drops it.
 */
public class GroupsLogic extends BaseLogic {
    /**
     * The single instance; after killLogic sets it to null, the next getInstance builds a fresh
     * one with an empty cache and linkedToLocal false.
     */
    private static GroupsLogic groupsLogicInstance;
    /**
     * Cache of groups keyed by group id, in insertion order; null means not loaded yet. It is set
     * by saveGroupsMap and the loading readers and cleared by clearGroupsMap.
     */
    private LinkedHashMap groupsMap;
    /**
     * Set to true when linkToLocalContact starts and read through didRunLinkToLocal; it lives on
     * the instance, so killLogic resets it.
     */
    private boolean linkedToLocal = false;

    /**
     * Private so that instances come only from getInstance.
     */
    private GroupsLogic(){
    }

    public static GroupsLogic getInstance(){
        if (groupsLogicInstance == null){
            groupsLogicInstance = new GroupsLogic();
        }
        return groupsLogicInstance;
    }

    @Override
    public void killLogic() {
        groupsLogicInstance = null;
    }

    /**
     * creating contact list to keep in a group
     * @return GroupMetaData - a group metadata
     */
    public GroupMetaData createGroupFromContactsIds(Context context, ArrayList<Long> contactsIds) {
        // When no user is logged in, ownerName stays null and every chosen contact gets a null
        // owner name.
        User user = UserManager.Companion.getInstance().getUser();
        String ownerName = null;
        if (user!=null){
            ownerName = user.getFullName();
        }

        // Ids that are not in the device map are skipped without error, so the group can hold
        // fewer contacts than ids were passed.
        LinkedHashMap<Long, Contact> cMap = ContactsLogic.getInstance().createContactsMap(context);
        ArrayList<Contact> contacts = new ArrayList<>();
        for (Long id: contactsIds)
        {
            Contact contact = cMap.get(id);
            if (contact != null) {
                // Full details are loaded only for contacts that were found, and only after the
                // map lookup, to avoid loading details for skipped ids.
                ContactsLogic.getInstance().addAllDetailsToContact(context, contact);
                contact.setOwnerName(ownerName);
                contact.setContactAdmin(true);
                contacts.add(contact);
            }
        }

        // Sorting by NameComparator makes the member order independent of the order of the
        // incoming ids.
        Collections.sort(contacts, new NameComparator());

        // group id is the negated current time
        long dateOfNow = System.currentTimeMillis();
        // For example, if currentTimeMillis returns 5000, the group id is "-5000".
        String groupId = String.valueOf( -1 * dateOfNow);

        // creating object to hold group info
        GroupMetaData group = new GroupMetaData(groupId);
        // Local status 3 is one of the conditions getNonUpdatedGroupsIds checks before it skips a
        // group as up to date.
        group.setGroupAdmin(1);
        group.setContacts(contacts);
        group.setGroupLocalStatus(3);

        return group;
    }

    /**
     * Writes one .vcf file per contact, named by its simpler id, into vcardDirPath and records
     * each path on the contact. A null or empty list writes nothing and returns true. The method
     * returns false when the generator's count differs from the list size or when any write fails;
     * files written before the failure are left in place.
     */
    public boolean createGroupVcardFile(Context context, String vcardDirPath, ArrayList<Contact> contacts){
        if (contacts != null && !contacts.isEmpty()){
            VcardGeneratorByIds vcardGenerator = new VcardGeneratorByIds();
            HashSet<Long> contactsIds = new HashSet<>();
            for (Contact contact: contacts){
                contactsIds.add(contact.getId());
            }
            ArrayList<Vcard> vcardsList = vcardGenerator.start(context, contactsIds);
            // The generator receives a set of ids, so duplicate contacts collapse.
            if (vcardsList.size() != contacts.size()){
                // For example, contacts [A, A] give one id, one vcard, and size 1 against 2, so
                // the method returns false before any file is written.
                return false;
            }

            File vcardDir = new File(vcardDirPath);
            if (!vcardDir.exists()){
                // The return value of mkdirs is not checked; if the directory is missing, opening
                // the stream below throws an IOException and the method returns false.
                vcardDir.mkdirs();
            }

            for (int i=0 ; i<contacts.size() ; i++){
                Contact contact = contacts.get(i);
                // The generator returns vcards in map order, so each is found by its contact id.
                Vcard vcard = null;
                // This is a linear scan per contact, and the last vcard with a matching id wins.
                for (Vcard v : vcardsList) if (v.id == contact.getId()) vcard = v;
                Logger.d("creating vcard: " + contact.getDisplayName());
                // The file name is the simpler id plus ".vcf", the same name
                // parseVcardToContactsList and deleteRemovedContactsVcards rebuild from the
                // simpler id.
                String filePath = String.format("%s.vcf", contact.getSimplerId());
                File vcardFile = new File(vcardDirPath, filePath);
                // The stream below opens in append mode, so without this delete a second export
                // would add another vcard after the old content.
                if (vcardFile.exists()) {
                    vcardFile.delete();
                }
                String vCardStr = vcardGenerator.createVcardString(context, vcard);
                try (FileOutputStream fileOutputStream = new FileOutputStream(vcardFile, true)) {
                    fileOutputStream.write(vCardStr.getBytes());
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    // The path is recorded only after the bytes were written without an exception.
                    contact.setVcardPath(vcardFile.getPath());
                }
                catch (IOException e){
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Makes sure the shared groups zip directory exists, then zips the group's vcards directory
     * into its zip path and passes on the result from ZipUtils.
     */
    public SimplerError createGroupZipFile(GroupMetaData group){
        File groupsZipDir = new File(FilesUtils.getGroupsZipPath());
        if (!groupsZipDir.exists()){
            groupsZipDir.mkdirs();
        }

        return ZipUtils.zip(group.getVcardsDir(), group.getZipPath());
    }

    /**
     * Merges new ids with the group's current member ids in a HashSet, so duplicates collapse. The
     * list is rebuilt from the device map's Contact objects rather than the group's existing ones.
     * Any id no longer on the device is dropped, existing members included.
     */
    public void addContactsToGroup(Context context, GroupMetaData group, ArrayList<Long> contactsIds){
        // A null group leaves nothing to update.
        if (group == null){
            return;
        }

        LinkedHashMap<Long, Contact> cMap = ContactsLogic.getInstance().createContactsMap(context);
        HashSet<Long> idsSet = new HashSet<>();
        if (group.getContacts()!=null){
            for (Contact contact: group.getContacts()){
                idsSet.add(contact.getId());
            }
        }
        for (Long newId: contactsIds){
            idsSet.add(newId);
        }

        ArrayList<Contact> allContacts = new ArrayList<>();
        for (Long id: idsSet)
        {
            Contact contact = cMap.get(id);
            if (contact != null) {
                allContacts.add(contact);
            }
        }
        // HashSet iteration has no defined order, so the list is sorted by name before it is
        // stored.
        Collections.sort(allContacts, new NameComparator());
        group.setContacts(allContacts);
    }

    /**
     * Rebuilds the member list by parsing each member's vcf file from the group's vcards
     * directory. It returns null on success. On the first IO failure it returns a SimplerError and
     * leaves the group's contacts unchanged. Members whose file does not exist are left out of the
     * new list.
     */
    public SimplerError parseVcardToContactsList(GroupMetaData group){
        ArrayList<Contact> newContactsList = new ArrayList<>();

        String contactsImagesPath = group.getContactsImagesPath();
        File contactsImagesDir = new File(contactsImagesPath);

        // build a contacts map to know which vcf to read
        HashMap<String, Contact> contactsMap = new HashMap<>();
        ArrayList<Contact> oldContacts = group.getContacts();
        for (Contact contact: oldContacts){
            // Keyed by simpler id, so two old contacts with the same simpler id become one entry,
            // the later one winning.
            contactsMap.put(contact.getSimplerId(), contact);
        }

        Collection<Contact> values = contactsMap.values();
        for (Contact contact : values) {
            String contactId = contact.getSimplerId();
            // The path is the directory string followed directly by the file name, so it matches
            // the files written by createGroupVcardFile only when getVcardsDir ends with a
            // separator.
            String vcardPath = group.getVcardsDir() + contactId + ".vcf";
            File vcardFile = new File(vcardPath);
            if (!vcardFile.exists()){
                continue;
            }
            VCard vCard = null;
            try {
                // Only the first vcard in each file is used.
                vCard = Ezvcard.parse(vcardFile).first();
            } catch (IOException e) {
                e.printStackTrace();
                return new SimplerError(e.getLocalizedMessage());
            }

            Contact newContact = BackupLogic.getInstance().createContactFromVcard(vCard);
            // not linked to a local contact yet
            newContact.setId(0);
            // keep the details of the old contact
            newContact.setSimplerId(contactId);
            // The admin flag, vcard path and owner name are not stored in the vcf itself, so they
            // are copied from the old entry.
            newContact.setContactAdmin(contact.isContactAdmin());
            newContact.setVcardPath(vcardPath);
            newContact.setOwnerName(contact.getOwnerName());

            // get profile photo
            byte[] photosBytes = BackupLogic.getInstance().getPhotosFromVcard(vCard);
            // The images directory is created only when at least one contact has a photo; each
            // photo is saved as simplerId.jpg there.
            if (photosBytes != null){
                if (!contactsImagesDir.exists()){
                    contactsImagesDir.mkdirs();
                }

                String fileName = String.format("%s.jpg", contactId);
                File file = new File(contactsImagesPath, fileName);
                if (file.exists()){
                    // Any earlier photo with the same name is removed, so the file holds only the
                    // new bytes.
                    file.delete();
                }
                try {
                    file.createNewFile();

                    try (FileOutputStream fos = new FileOutputStream(file.getPath())) {
                        fos.write(photosBytes);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return new SimplerError(e.getLocalizedMessage());
                }
                String photoPath = file.getAbsolutePath();
                newContact.setGroupPhotoPath(photoPath);
            }
            newContactsList.add(newContact);
        }
        // The list is replaced only after every existing file was parsed and every photo written.
        group.setContacts(newContactsList);
        return null;
    }

    /**
     * Writes the map to file and then makes the caller's map the cache, so later changes to that
     * map object also change the cache.
     */
    public void saveGroupsMap(LinkedHashMap<String, GroupMetaData> groupsMap){
        FilesUtils.saveGroupsToFile(groupsMap);
        this.groupsMap = groupsMap;
    }

    /**
     * Collects the value in column 0 of every row from the QueryLogic cursor. If an exception
     * occurs, it returns the ids read so far.
     */
    private HashSet<Long> getAllContactIds(Context context) {
        HashSet<Long> rawContactsSet = new HashSet<>();

        Cursor contactsCursor = null;
        try {
            contactsCursor = QueryLogic.getInstance().getAllContactsMapCursor(context);
            while (contactsCursor.moveToNext()) {
                long rawContactId = contactsCursor.getLong(0);
                rawContactsSet.add(rawContactId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (contactsCursor != null) {
                contactsCursor.close();
            }
        }

        return rawContactsSet;
    }

    /**
     * Maps each lowercased display name to the ids of device contacts with that name, so "Ann Lee"
     * and "ann lee" share one key. Rows with a null name are skipped.
     */
    private HashMap<String, HashSet<Long>> buildNameIdsMap(Context context) {
        HashMap<String, HashSet<Long>> nameIdsMap = new HashMap<>();

        Cursor nameCursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME
            };

            String selection = String.format("%s = ?", ContactsContract.Data.MIMETYPE);
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
            // Only rows of the structured name type are returned, with the contact id in column 0
            // and the display name in column 1.
            nameCursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (nameCursor.moveToNext()) {
                long contactId = nameCursor.getLong(0);
                String nameValue = nameCursor.getString(1);

                if (nameValue == null)
                    continue;

                nameValue = nameValue.toLowerCase();
                // The set is created on first use of a key; putting it back each time is harmless
                // for an existing set.
                HashSet<Long> idsSet = nameIdsMap.get(nameValue);
                if (idsSet == null) {
                    idsSet = new HashSet<>();
                }

                idsSet.add(contactId);
                nameIdsMap.put(nameValue, idsSet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (nameCursor != null) {
                nameCursor.close();
            }
        }

        return nameIdsMap;
    }

    /**
     * Keys come from StringsUtils.getPhoneNumberMapKey with the same argument 9 that
     * findIdsByPhones uses, so device numbers and group numbers produce comparable keys.
     */
    private HashMap<String, HashSet<Long>> buildPhoneIdsMap(Context context) {
        // creating phones map phone number key as key, set of contact ids as values
        HashMap<String, HashSet<Long>> phonesIdsMap = new HashMap<>();

        // create phone map
        Cursor phoneCursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
            };

            String selection = String.format("%s = ?", ContactsContract.Data.MIMETYPE);
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
            phoneCursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (phoneCursor.moveToNext()) {
                long contactId = phoneCursor.getLong(0);
                String phoneValue = phoneCursor.getString(1);
                String phoneValueKey = StringsUtils.getPhoneNumberMapKey(phoneValue, 9);

                // Numbers for which no key can be made are left out of the map.
                if (phoneValueKey == null){
                    continue;
                }

                HashSet<Long> idsSet = phonesIdsMap.get(phoneValueKey);
                if (idsSet == null) {
                    idsSet = new HashSet<>();
                }
                idsSet.add(contactId);

                phonesIdsMap.put(phoneValueKey, idsSet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (phoneCursor != null) {
                phoneCursor.close();
            }
        }
        // finished creating phones map
        return phonesIdsMap;
    }

    /**
     * Email addresses are lowercased here and in findIdsByEmails, so matching ignores case; rows
     * with a null address are skipped.
     */
    private HashMap<String, HashSet<Long>> buildEmailIdsMap(Context context) {
        // creating email map emailValue as key, set of contact ids as values
        HashMap<String, HashSet<Long>> emailsIdsMap = new HashMap<>();

        // create email map
        Cursor emailCursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Email.DATA
            };

            String selection = String.format("%s = ?", ContactsContract.Data.MIMETYPE);
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE};
            emailCursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (emailCursor.moveToNext()) {
                long contactId = emailCursor.getLong(0);
                String emailValue = emailCursor.getString(1);

                if (emailValue == null)
                    continue;

                emailValue = emailValue.toLowerCase();
                HashSet<Long> idsSet = emailsIdsMap.get(emailValue);
                if (idsSet == null) {
                    idsSet = new HashSet<>();
                }

                idsSet.add(contactId);
                emailsIdsMap.put(emailValue, idsSet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (emailCursor != null) {
                emailCursor.close();
            }
        }
        // finished creating emails map
        return emailsIdsMap;
    }

    /**
     * Returns the device contact id for a group member, or 0 when nothing matches. It tries the
     * following in order: the member's own id, then name+phone+email, then name+email, then
     * name+phone, where any size is accepted and the first element is taken. Then phone+email, but
     * only when it yields exactly one id. Last, for admin contacts only, a single name, email or
     * phone match with exactly one id.
     */
    private long findMatchingContactId(Contact contact,
                                       HashSet<Long> contactIds,
                                       HashMap<String, HashSet<Long>> displayNameIdsMap,
                                       HashMap<String, HashSet<Long>> phonesIdsMap,
                                       HashMap<String, HashSet<Long>> emailsIdsMap) {
        long contactId = contact.getId();

        // If the member's current id still exists on the device, the link is kept without any
        // lookups.
        if (contactIds.contains(contactId)){
            return contactId;
        }

        HashSet<Long> nameIdsSet = findIdsByName(contact.getDisplayName(), displayNameIdsMap);
        HashSet<Long> phoneIdsSet = findIdsByPhones(contact.getPhones(), phonesIdsMap);
        HashSet<Long> emailIdsSet = findIdsByEmails(contact.getEmails(), emailsIdsMap);

        // For example, if name maps to {4, 9}, phone maps to {9} and the member has no emails, the
        // email set is null. The three-way and name+email intersections are then null, and
        // name+phone gives {9}, so 9 is returned.
        HashSet<Long> nameAndPhoneAndEmailIds = intersectAllSets(nameIdsSet, phoneIdsSet, emailIdsSet);
        if (nameAndPhoneAndEmailIds != null && !nameAndPhoneAndEmailIds.isEmpty()){
            return nameAndPhoneAndEmailIds.iterator().next();
        }

        HashSet<Long> nameAndEmailIds = intersectSets(nameIdsSet, emailIdsSet);
        if (nameAndEmailIds != null && !nameAndEmailIds.isEmpty()){
            return nameAndEmailIds.iterator().next();
        }

        HashSet<Long> nameAndPhoneIds = intersectSets(nameIdsSet, phoneIdsSet);
        if (nameAndPhoneIds != null && !nameAndPhoneIds.isEmpty()){
            return nameAndPhoneIds.iterator().next();
        }

        HashSet<Long> phoneAndEmailIds = intersectSets(emailIdsSet, phoneIdsSet);
        // Without a name, phone+email is accepted only when it points to a single contact, to
        // avoid picking arbitrarily among several.
        if (phoneAndEmailIds != null && 1 == phoneAndEmailIds.size()){
            return phoneAndEmailIds.iterator().next();
        }

        // Single-field matches are used only for members flagged as admin, which
        // createGroupFromContactsIds sets for every contact it adds.
        if (contact.isContactAdmin() && nameIdsSet != null && 1 == nameIdsSet.size()){
            return nameIdsSet.iterator().next();
        }

        if (contact.isContactAdmin() && emailIdsSet != null && 1 == emailIdsSet.size()){
            return emailIdsSet.iterator().next();
        }

        if (contact.isContactAdmin() && phoneIdsSet != null && 1 == phoneIdsSet.size()){
            return phoneIdsSet.iterator().next();
        }

        return 0;
    }

    /**
     * Returns the union of device ids over all of the member's emails. It is null when the member
     * has no emails or none matched, which intersectSets treats as no evidence.
     */
    private HashSet<Long> findIdsByEmails(ArrayList<ContactEmail> emails, HashMap<String, HashSet<Long>> emailsIdsMap) {
        HashSet<Long> emailsIdsSet = null;

        if (emails != null && !emails.isEmpty()) {
            emailsIdsSet = new HashSet<>();

            for (ContactEmail email : emails) {
                String emailValue = email.getEmailAddress();
                if (emailValue == null)
                    continue;

                emailValue = emailValue.toLowerCase();
                HashSet<Long> ids = emailsIdsMap.get(emailValue);
                if (ids != null) {
                    emailsIdsSet.addAll(ids);
                }
            }

            if (emailsIdsSet.isEmpty()) {
                emailsIdsSet = null;
            }
        }

        return emailsIdsSet;
    }

    /**
     * Works like findIdsByEmails but for phones. It is null when there are no phones or no number
     * produced a known key.
     */
    private HashSet<Long> findIdsByPhones(ArrayList<ContactPhone> phones, HashMap<String, HashSet<Long>> phonesIdsMap) {
        HashSet<Long> phoneIdsSet = null;

        if (phones != null && !phones.isEmpty()) {
            phoneIdsSet = new HashSet<>();

            for (ContactPhone phone : phones) {
                String phoneNumber = phone.getNumber();
                String phoneMapKey = StringsUtils.getPhoneNumberMapKey(phoneNumber, 9);
                if (phoneMapKey == null)
                    continue;

                HashSet<Long> ids = phonesIdsMap.get(phoneMapKey);
                if (ids != null) {
                    phoneIdsSet.addAll(ids);
                }
            }

            if (phoneIdsSet.isEmpty()) {
                phoneIdsSet = null;
            }
        }

        return phoneIdsSet;
    }

    /**
     * Returns the map's own set rather than a copy. It is null when the name is null or unknown.
     */
    private HashSet<Long> findIdsByName(String displayName, HashMap<String, HashSet<Long>> displayNamesIdsMap) {
        HashSet<Long> nameIdsSet = null;
        if (displayName != null) {
            nameIdsSet = displayNamesIdsMap.get(displayName.toLowerCase());
        }

        return  nameIdsSet;
    }

    /**
     * Returns null if any of the three sets is null or if any step yields an empty intersection.
     */
    private HashSet<Long> intersectAllSets(HashSet<Long> set1, HashSet<Long> set2, HashSet<Long> set3){
        HashSet<Long> intersection = intersectSets(set1, set2);
        return intersectSets(intersection, set3);
    }

    /**
     * An empty intersection is returned as null, so callers treat "no overlap" the same as "no
     * data".
     */
    private HashSet<Long> intersectSets(HashSet<Long> set1, HashSet<Long> set2) {
        if (set1 == null || set2 == null) {
            return null;
        }
        HashSet<Long> intersectionSet = new HashSet<>();
        for (long id1 : set1) {
            if (set2.contains(id1)) {
                intersectionSet.add(id1);
            }
        }

        if (intersectionSet.isEmpty()) {
            intersectionSet = null;
        }

        return intersectionSet;
    }

    /**
     * find matching contacts by phone, name or email. In case a match was found, the contact's id is updated to the local contact id
     */
    public void linkToLocalContact(Context context){
        Logger.d("[Index] Link to local contact");
        // The flag is set at the start, so it reads true even if the work below fails.
        linkedToLocal = true;

        // all local contact ids
        HashSet<Long> contactIds = getAllContactIds(context);

        // a map of display name to contact ids. a name can match several contacts
        HashMap<String, HashSet<Long>> displayNameIdsMap = buildNameIdsMap(context);

        HashMap<String, HashSet<Long>> phonesIdsMap = buildPhoneIdsMap(context);
        HashMap<String, HashSet<Long>> emailsIdsMap = buildEmailIdsMap(context);

        // getGroupsList reloads the map from file and replaces the cache before the loop.
        ArrayList<GroupMetaData> groupsList = getGroupsList();
        for (GroupMetaData groupData: groupsList){
            ArrayList<Contact> contacts = groupData.getContacts();
            for (Contact contact: contacts){
                long id = findMatchingContactId(contact,
                        contactIds,
                        displayNameIdsMap,
                        phonesIdsMap,
                        emailsIdsMap);

                // Only changed ids are logged, but each group is saved whether or not any id
                // changed.
                if (contact.getId() != id) {
                    contact.setId(id);
                    Logger.d(String.format("create link: [%s] -> %s", contact.getDisplayName(), id));
                }

            }

            // Saving happens per group, so groups processed before an exception keep their new
            // links.
            saveGroupToMap(groupData);
        }

    }

    public boolean didRunLinkToLocal(){
        return linkedToLocal;
    }

    /**
     * Posts {"group_id": id} with the user's token. It returns null when the response's success
     * field is true and a ServerLogic error otherwise. A missing token or id returns the login
     * error without a request. Network or JSON failures return SimplerError(-1, -1). The call is
     * synchronous.
     */
    public SimplerError unFollowGroup(String groupId){
        String token = UserManager.Companion.getInstance().getToken();
        if (token==null || groupId==null){
            return new SimplerError(-1, R.string.Please_login_to_view_your_groups);
        }

        try {
            JSONObject jsonInput = new JSONObject();
            jsonInput.put("group_id", groupId);
            Logger.d("json: " + jsonInput.toString());

            OkHttpClient client = new OkHttpClient();
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, jsonInput.toString());
            Request request = new Request.Builder()
                    .url(UrlUtils.getUnFollowGroupUrl())
                    .addHeader("ClientAppKey", "YOUR_CLIENT_APP_KEY")
                    .addHeader("AuthenticationToken", token)
                    .post(body)
                    .build();
            // Runs the request synchronously through the Firebase Performance wrapper, which
            // records the call.
            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
            String responseString = response.body().string();
            Logger.i("response: " + responseString);

            JSONObject responseJson = new JSONObject(responseString);
            // getBoolean throws a JSONException when "success" is missing, and that exception is
            // handled by the catch below.
            boolean success = responseJson.getBoolean("success");
            if (success) {
                return null;
            } else {
                return ServerLogic.getInstance().createSimplerError(responseJson);
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            return new SimplerError(-1, -1);
        }
    }

    /**
     * Posts {"group_ids": [...]} for all given ids in one request. Results, errors and the login
     * check follow the same rules as unFollowGroup. An empty list is still sent.
     */
    public SimplerError deleteGroupFromServer(ArrayList<String> groupsIds){
        String token = UserManager.Companion.getInstance().getToken();
        if (token==null || groupsIds==null){
            return new SimplerError(-1, R.string.Please_login_to_view_your_groups);
        }

        try {
            JSONObject jsonInput = new JSONObject();
            // The list of strings becomes a JSON array of strings.
            JSONArray groupIdsArray = new JSONArray(groupsIds);
            jsonInput.put("group_ids", groupIdsArray);
            Logger.d("json: " + jsonInput.toString());

            OkHttpClient client = new OkHttpClient();
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, jsonInput.toString());
            Request request = new Request.Builder()
                    .url(UrlUtils.getDeleteGroupUrl())
                    .addHeader("ClientAppKey", "YOUR_CLIENT_APP_KEY")
                    .addHeader("AuthenticationToken", token)
                    .post(body)
                    .build();
            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
            String responseString = response.body().string();
            Logger.i("response: " + responseString);

            JSONObject responseJson = new JSONObject(responseString);
            boolean success = responseJson.getBoolean("success");
            if (success) {
                return null;
            } else {
                return ServerLogic.getInstance().createSimplerError(responseJson);
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            return new SimplerError(-1, -1);
        }
    }

    /**
     * Loads from file only when the cache is empty, so a stale cache is counted as it stands.
     */
    public int getGroupsCount(){
        if (groupsMap == null){
            groupsMap = loadGroups();
        }
        return groupsMap.size();
    }

    /**
     * Reads the saved map from file without touching the cache; a null result becomes an empty
     * map, and the cast is unchecked.
     */
    public LinkedHashMap<String, GroupMetaData> loadGroups(){
         Object rawGroupsMap = FilesUtils.loadGroupsFromFile();
        if (rawGroupsMap != null){
            return (LinkedHashMap<String, GroupMetaData>) rawGroupsMap;
        }
        else {
            return new LinkedHashMap<>();
        }
    }

    /**
     * Always reloads from file and refreshes the cache before copying the values.
     */
    public ArrayList<GroupMetaData> getGroupsList(){
        groupsMap = loadGroups();
        return new ArrayList<>(groupsMap.values());
    }

    /**
     * Copies follower counts for ids present in groupsFollowers; groups not in it keep their old
     * value. The map is then saved and becomes the cache.
     */
    public void updateNumberOfFollowers(LinkedHashMap<String, GroupMetaData> groupsMap, HashMap<String, String> groupsFollowers){
        for (GroupMetaData groupMetaData: groupsMap.values()){
            String groupId = groupMetaData.getGroupId();
            if (groupsFollowers.containsKey(groupId)){
                groupMetaData.setNumOfFollowers(groupsFollowers.get(groupId));
            }
        }
        saveGroupsMap(groupsMap);
    }

    public void clearGroupsMap(){
        groupsMap = null;
    }

    public String getGroupContactsString(String groupId){
        if (groupsMap == null){
            groupsMap = loadGroups();
        }
        String contactsString = null;
        // A missing group or a null contact list leaves the result null.
        GroupMetaData groupMetaData = (GroupMetaData) groupsMap.get(groupId);
        if (groupMetaData != null && groupMetaData.getContacts() != null){
            // stop adding names once the string reaches 100 characters
            for (Contact contact: groupMetaData.getContacts()){
                String contactName = contact.getDisplayName();
                if (contactsString == null) {
                    contactsString = contactName;
                }
                else if (contactsString.length() >= 100){
                    break;
                }
                else {
                    contactsString += ", " + contactName;
                }
            }
        }

        return contactsString;
    }

    /**
     * Reads from file on every call and leaves the cache as it is.
     */
    public GroupMetaData getGroupById(String groupId) {
        LinkedHashMap<String, GroupMetaData> groupsMap = loadGroups();
        return groupsMap.get(groupId);
    }

    /**
     * get a full contact object from a group, by group id and contact id
     * @return Contact
     */
    public Contact getGroupContact(String groupId, long contactId) {
        if (groupsMap == null){
            return null;
        }

        GroupMetaData groupMetaData = (GroupMetaData) groupsMap.get(groupId);
        if (groupMetaData != null) {
            String contactIdStr = String.valueOf(contactId);
            return groupMetaData.getContactById(contactIdStr);
        }
        else {
            return null;
        }
    }

    /**
     * Returns null when either the group or the contact is not found.
     */
    public ArrayList<ContactPhone> getGroupContactPhones(String groupId, long contactId){
        Contact contact = getGroupContact(groupId, contactId);
        if (contact != null){
            return contact.getPhones();
        }
        return null;
    }

    /**
     * Like getGroupContact, it reads only the cache and returns null before loading.
     */
    public String getGroupName(String groupId)
    {
        if (groupsMap == null){
            return null;
        }

        GroupMetaData groupMetaData = (GroupMetaData) groupsMap.get(groupId);
        if (groupMetaData != null) {
            return groupMetaData.getGroupName();
        }
        else {
            return null;
        }
    }

    /**
     * Reloads from file, replaces any group with the same id, then saves, so unsaved changes held
     * only in the cache are overwritten by the file's copy.
     */
    public void saveGroupToMap(GroupMetaData group) {
        groupsMap = loadGroups();

        groupsMap.put(group.getGroupId(), group);

        saveGroupsMap(groupsMap);
    }

    /**
     * Returns the server group ids that must be fetched again. A local group is skipped only when
     * its version matches, it has contacts, its status is 3 and its zip file exists. Each listed
     * group that exists locally is set to status 1 and saved at once. For example, server {g1: 5}
     * with local g1 at version 4 lists g1 and sets its status to 1.
     */
    public ArrayList<String> getNonUpdatedGroupsIds(LinkedHashMap<String, GroupMetaData> existingGroupsMap, HashMap<String, Long> groupsVersionsMap) {
        ArrayList<String> missingGroups = new ArrayList<>();

        for (Map.Entry<String, Long> entry : groupsVersionsMap.entrySet()) {
            String groupId = entry.getKey();
            Long groupVersion = entry.getValue();

            GroupMetaData existingGroupMetaData = existingGroupsMap.get(groupId);

            // a group is up to date when its version matches, it has contacts, its local status is 3 and its zip file exists
            if (existingGroupMetaData != null
                    && existingGroupMetaData.getVersion() == groupVersion.longValue()
                    && existingGroupMetaData.getContacts() != null
                    && !existingGroupMetaData.getContacts().isEmpty()
                    && 3 == existingGroupMetaData.getGroupLocalStatus()) {
                String zipPath = existingGroupMetaData.getZipPath();
                // The zip check comes last, so the file system is touched only when the map data
                // already matches.
                if (zipPath != null && new File(zipPath).exists()) {
                    continue;
                }
            }

            missingGroups.add(groupId);

            // change group local status to 1
            if (existingGroupMetaData != null){
                // saveGroupToMap writes from a fresh file load, but this object is the one held in
                // existingGroupsMap, so the caller's map sees the new status too.
                existingGroupMetaData.setGroupLocalStatus(1);
                saveGroupToMap(existingGroupMetaData);
            }
        }

        return missingGroups;
    }

    /**
     * Optionally clears the old vcards directory, always recreates it, and unzips the group's zip
     * into it. It returns null on success and SimplerError(-1, -1) when ZipUtils reports failure.
     */
    public SimplerError unzipGroupVcards(GroupMetaData group, boolean deleteOldDir){
        String vcardDir = group.getVcardsDir();
        File vcardDirFile = new File(vcardDir);
        if (deleteOldDir && vcardDirFile.exists()){
            FilesUtils.deleteRecursive(vcardDirFile);
        }
        vcardDirFile.mkdirs();

        if (ZipUtils.unzip(group.getZipPath(), vcardDir)){
            return null;
        } else {
            return new SimplerError(-1, -1);
        }
    }

    /**
     * Deletes the vcard files of the given old contacts by their stored paths. It then deletes
     * every file in the vcards directory whose absolute path is not one of the current members'
     * paths.
     */
    public void deleteRemovedContactsVcards(GroupMetaData group, ArrayList<Contact> oldContacts){
        if (oldContacts != null){
            for (Contact deletedContact: oldContacts){
                String vcardPath = deletedContact.getVcardPath();
                if (vcardPath == null || vcardPath.isEmpty()){
                    continue;
                }

                File vcardFile = new File(vcardPath);
                if (vcardFile.exists()){
                    vcardFile.delete();
                }
            }
        }

        HashSet<String> simplerContactIds = new HashSet<>();

        ArrayList<Contact> newContacts = group.getContacts();
        for (Contact contact: newContacts){
            String path = contact.getVcardPath();
            if (path == null) {
                // Members without a stored path are given the same directory-plus-simplerId.vcf
                // path that parseVcardToContactsList uses.
                path = group.getVcardsDir() + contact.getSimplerId() + ".vcf";
            }
            simplerContactIds.add(path);
        }
        File vcardsDir = new File(group.getVcardsDir());
        File[] vcardFiles = vcardsDir.listFiles();
        if (vcardFiles != null && vcardFiles.length > 0){
            for (File file: vcardFiles){
                String path = file.getAbsolutePath();
                // Comparison is by absolute path, so a member's stored path keeps its file only if
                // it is written in the same absolute form.
                if (!simplerContactIds.contains(path)){
                    file.delete();
                }
            }
        }
    }

    /**
     * Removes each listed group's vcards directory, images directory and zip file, and then its
     * map entry. Unknown ids are skipped. A null map is loaded from file first. The result is
     * saved and becomes the cache.
     */
    public void deleteGroupsFromMap(LinkedHashMap<String, GroupMetaData> groupsMap, ArrayList<String> deletedGroupsIds){
        if (groupsMap == null){
            groupsMap = loadGroups();
        }

        for (String id: deletedGroupsIds){
            GroupMetaData groupMetaData = groupsMap.get(id);
            if (groupMetaData == null){
                continue;
            }

            // deleting the group vcard files
            File groupVcardsDir = new File(groupMetaData.getVcardsDir());
            if (groupVcardsDir.exists()){
                FilesUtils.deleteRecursive(groupVcardsDir);
            }

            // deleting the contact images for that group
            File groupImagesDir = new File(groupMetaData.getContactsImagesPath());
            if (groupImagesDir.exists()){
                FilesUtils.deleteRecursive(groupImagesDir);
            }

            // delete zip file
            File groupZipFile = new File(groupMetaData.getZipPath());
            if (groupZipFile.exists()){
                FilesUtils.deleteRecursive(groupZipFile);
            }

            groupsMap.remove(id);
        }

        saveGroupsMap(groupsMap);
    }

    public void deleteAllGroupsFromMap(){
        LinkedHashMap<String, GroupMetaData> groupsMap = loadGroups();
        ArrayList<String> allGroupsIds = new ArrayList<>(groupsMap.keySet());
        // Passing null makes deleteGroupsFromMap load the map from file itself.
        deleteGroupsFromMap(null, allGroupsIds);
    }

    /**
     * Deletes local groups whose ids are missing from the server's map. The ids are collected
     * first, so the keySet is not changed while it is being iterated.
     */
    public void deleteNonExistingGroups(LinkedHashMap<String, GroupMetaData> groupsMap, HashMap<String, Long> serverGroupsMap) {
        ArrayList<String> groupsToDelete = new ArrayList<>();

        Set<String> localGroupsIds = groupsMap.keySet();
        for (String id: localGroupsIds) {
            if (!serverGroupsMap.containsKey(id)) {
                groupsToDelete.add(id);
            }
        }

        // When every local group is on the server, nothing is deleted and the file is not
        // rewritten.
        if (!groupsToDelete.isEmpty()){
            deleteGroupsFromMap(groupsMap, groupsToDelete);
        }
    }

}
