/*
 * Keeps one group's metadata and its contacts, both in memory and in a hand-written serialized
 * form. The constructor fills in defaults, and writeObject and readObject move the fields in one
 * fixed order. getContactById uses a lazily built map from contact id to list index. Pending
 * changes come from the same state: contacts without a simpler id are the ones to add, and
 * contactsToDelete collects the ones to remove. The path getters join FilesUtils base paths with
 * the group id.
 */
package com.milavio.data.groups;

import android.graphics.drawable.Drawable;

import com.milavio.data.contact.Contact;
import com.milavio.utils.FilesUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class GroupMetaData implements Serializable
{
    private static final long serialVersionUID = 1L;
    public static final int PRIVACY_PRIVATE = 0;
    public static final int PRIVACY_PUBLIC = 2;
    public static final int COLLABORATE_OFF = 0;
    public static final int COLLABORATE_ON = 1;

    /**
     * Written as the first int of the stream and read back first; the constructor sets it to 0 and
     * no shown method changes it.
     */
    private int serialVersion;

    private String groupId;
    private String groupName;
    private String groupDescription;
    private Date creationDate;
    private Date modificationDate;
    private String numOfContacts;
    private String numOfFollowers;
    private String imageUrl;
    private String groupLink;
    private String zipUrl;
    private long version;

    private int privacy;
    private int permissions;
    private int groupAdmin;
    private int groupCloudStatus;
    private int groupLocalStatus;

    private ArrayList<String> permittedEmailsArray;
    private ArrayList<String> hashtagsArray;
    private ArrayList<Contact> contacts;
    private ArrayList<Contact> contactsToDelete;

    /**
     * Drawable is not serializable, so a deserialized instance has no image until
     * setGroupImageData is called.
     */
    private Drawable groupImageData;

    /**
     * Maps a contact's simpler id to its index in contacts. It is serialized with the group and is
     * not rebuilt when setContacts replaces the list.
     */
    private HashMap<String, Integer> contactIdToPositionMap;

    /**
     * A new group starts with groupAdmin 1, so isAdmin is true. It is private, has collaboration
     * off and one follower, and both dates are set to now. The lists and the map stay null until
     * set.
     */
    public GroupMetaData(String groupId)
    {
        this.groupId = groupId;
        this.version = 0;
        this.serialVersion = 0;
        this.groupAdmin = 1;
        this.groupCloudStatus = 0;
        this.groupLocalStatus = 0;
        this.privacy = PRIVACY_PRIVATE;
        this.permissions = COLLABORATE_OFF;
        this.numOfFollowers = "1";
        this.creationDate = new Date();
        this.modificationDate = new Date();
    }

    /**
     * Must read every value in exactly the order and type that writeObject writes it. Adding or
     * moving a field on only one side shifts every later read and fails with a ClassCastException
     * or a stream error. contactsToDelete is not in the stream, so it is null after reading.
     */
    private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException
    {
        serialVersion = inputStream.readInt();
        groupId = (String) inputStream.readObject();
        groupName = (String) inputStream.readObject();
        groupDescription = (String) inputStream.readObject();
        creationDate = (Date) inputStream.readObject();
        modificationDate = (Date) inputStream.readObject();
        numOfContacts = (String) inputStream.readObject();
        numOfFollowers = (String) inputStream.readObject();
        imageUrl = (String) inputStream.readObject();
        version = inputStream.readLong();
        privacy = inputStream.readInt();
        permissions = inputStream.readInt();
        groupAdmin = inputStream.readInt();
        permittedEmailsArray = (ArrayList<String>) inputStream.readObject();
        groupCloudStatus = inputStream.readInt();
        groupLocalStatus = inputStream.readInt();
        groupImageData = (Drawable) inputStream.readObject();
        contacts = (ArrayList<Contact>) inputStream.readObject();
        hashtagsArray = (ArrayList<String>) inputStream.readObject();
        groupLink = (String) inputStream.readObject();
        zipUrl = (String) inputStream.readObject();
        contactIdToPositionMap = (HashMap<String, Integer>) inputStream.readObject();
    }

    /**
     * Writes the fields by hand instead of calling defaultWriteObject, so only what is listed here
     * persists. Every Contact in contacts must itself be Serializable, or this throws
     * NotSerializableException.
     */
    private void writeObject(ObjectOutputStream outputStream) throws IOException
    {
        outputStream.writeInt(serialVersion);
        outputStream.writeObject(groupId);
        outputStream.writeObject(groupName);
        outputStream.writeObject(groupDescription);
        outputStream.writeObject(creationDate);
        outputStream.writeObject(modificationDate);
        outputStream.writeObject(numOfContacts);
        outputStream.writeObject(numOfFollowers);
        outputStream.writeObject(imageUrl);
        outputStream.writeLong(version);
        outputStream.writeInt(privacy);
        outputStream.writeInt(permissions);
        outputStream.writeInt(groupAdmin);
        outputStream.writeObject(permittedEmailsArray);
        outputStream.writeInt(groupCloudStatus);
        outputStream.writeInt(groupLocalStatus);
        outputStream.writeObject(null); // Drawable is not serializable; only the slot is kept
        outputStream.writeObject(contacts);
        outputStream.writeObject(hashtagsArray);
        outputStream.writeObject(groupLink);
        outputStream.writeObject(zipUrl);
        outputStream.writeObject(contactIdToPositionMap);
    }

    /**
     * Creates the list on first use, so getContactsToDelete returns null until this or
     * setContactsToDelete runs. A contact added twice appears twice.
     */
    public void addContactToDelete(Contact contact)
    {
        if (contactsToDelete == null)
            contactsToDelete = new ArrayList<>();

        contactsToDelete.add(contact);
    }
    /**
     * Returns null when there is no contact list or the id is not mapped. The map is built only
     * when it is null and is then reused. If the list is later replaced or reordered, lookups
     * follow the old positions until the map is reset through setContactIdToPositionMap.
     */
    public Contact getContactById(String id)
    {
        if (contacts == null)
            return null;

        if (contactIdToPositionMap == null)
            contactIdToPositionMap = initContactToPositionMap();

        Integer position = contactIdToPositionMap.get(id);
        if (position == null)
            return null;
        return contacts.get(position);
    }
    public HashMap<String, Integer> getContactIdToPositionMap()
    {
        return contactIdToPositionMap;
    }
    public ArrayList<Contact> getContacts()
    {
        return contacts;
    }
    public int getGroupCloudStatus()
    {
        return groupCloudStatus;
    }
    public int getGroupLocalStatus()
    {
        return groupLocalStatus;
    }
    public int getPermissions()
    {
        return 0;
    }
    public int getPrivacy()
    {
        return 0;
    }
    public ArrayList<String> getHashtagsArray()
    {
        return hashtagsArray;
    }
    /**
     * Always returns a new list, which is empty when contacts is null or empty. A contact
     * qualifies when getSimplerId() is null: contacts [A with id "7", B null, C null] give [B, C].
     */
    public ArrayList<Contact> getContactsToAdd()
    {
        ArrayList<Contact> contactList = new ArrayList<>();
        if (contacts != null && !contacts.isEmpty())
            for (Contact contact : contacts)
                if (contact.getSimplerId() == null)
                    contactList.add(contact);

        return contactList;
    }
    public ArrayList<Contact> getContactsToDelete()
    {
        return contactsToDelete;
    }
    public ArrayList<String> getPermittedEmailsArray()
    {
        return permittedEmailsArray;
    }
    public Date getCreationDate()
    {
        return creationDate;
    }
    public String getGroupDescription()
    {
        return groupDescription;
    }
    public String getGroupId()
    {
        return groupId;
    }
    public Drawable getGroupImageData()
    {
        return groupImageData;
    }
    public String getGroupLink()
    {
        return groupLink;
    }
    public String getGroupName()
    {
        return groupName;
    }
    public String getImageUrl()
    {
        return imageUrl;
    }
    public Date getModificationDate()
    {
        return modificationDate;
    }
    /**
     * Prefers the live list size, then the stored string, then "0". Three contacts give "3". A
     * null or empty list with numOfContacts "12" gives "12", and if that string is also null or
     * empty the result is "0".
     */
    public String getNumOfContacts()
    {
        if (contacts != null && !contacts.isEmpty())
            return String.valueOf(contacts.size());
        else if (numOfContacts != null && !numOfContacts.isEmpty())
            return numOfContacts;
        else
            return "0";
    }
    public String getNumOfFollowers()
    {
        return numOfFollowers;
    }
    public String getZipUrl()
    {
        return zipUrl;
    }
    /**
     * Joins the base path and the id with no separator in between: groupId "g1" yields the base
     * followed by "g1.zip".
     */
    public String getZipPath()
    {
        return FilesUtils.getGroupsZipPath() + groupId + ".zip";
    }
    public long getVersion()
    {
        return version;
    }
    public String getVcardsDir()
    {
        return FilesUtils.getGroupsVcardsPath() + groupId + File.separator;
    }
    /**
     * Builds base/groupId/ with a literal slash on each side of the id, whether or not the base
     * already ends in one.
     */
    public String getContactsImagesPath()
    {
        return String.format("%s/%s/", FilesUtils.getGroupsContactsImagesPath(), groupId);
    }
    /**
     * Gives the same answer as !getContactsToAdd().isEmpty() and builds that list to find out.
     */
    public boolean hasContactsToAdd()
    {
        return contacts != null && !contacts.isEmpty() && getContactsToAdd().size() > 0;
    }
    public boolean hasContactsToDelete()
    {
        return contactsToDelete != null && !contactsToDelete.isEmpty();
    }
    /**
     * Returns a fresh map and does not store it. Keys come from getSimplerId(), so a repeated id
     * keeps its last index, and every contact without an id shares the null key: [A "7", B null, C
     * null] gives {"7"=0, null=2}.
     */
    public HashMap<String, Integer> initContactToPositionMap()
    {
        HashMap<String, Integer> contactIdToPositionMap = new HashMap<>();
        if (contacts != null)
            for (int i = 0; i < contacts.size(); i++)
                contactIdToPositionMap.put(contacts.get(i).getSimplerId(), i);

        return contactIdToPositionMap;
    }
    /**
     * Only the value 1, the constructor default, counts as admin.
     */
    public boolean isAdmin()
    {
        return groupAdmin == 1;
    }
    public void setContactIdToPositionMap(HashMap<String, Integer> contactIdToPositionMap)
    {
        this.contactIdToPositionMap = contactIdToPositionMap;
    }
    public void setContacts(ArrayList<Contact> contacts)
    {
        this.contacts = contacts;
    }
    public void setContactsToDelete(ArrayList<Contact> contactsToDelete)
    {
        this.contactsToDelete = contactsToDelete;
    }
    public void setCreationDate(Date creationDate)
    {
        this.creationDate = creationDate;
    }
    public void setGroupAdmin(int groupAdmin)
    {
        this.groupAdmin = groupAdmin;
    }
    public void setGroupCloudStatus(int groupCloudStatus)
    {
        this.groupCloudStatus = groupCloudStatus;
    }
    public void setGroupDescription(String groupDescription)
    {
        this.groupDescription = groupDescription;
    }
    public void setGroupId(String groupId)
    {
        this.groupId = groupId;
    }
    public void setGroupImageData(Drawable groupImageData)
    {
        this.groupImageData = groupImageData;
    }
    public void setGroupLink(String groupLink)
    {
        this.groupLink = groupLink;
    }
    public void setGroupLocalStatus(int groupLocalStatus)
    {
        this.groupLocalStatus = groupLocalStatus;
    }
    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }
    public void setHashtagsArray(ArrayList<String> hashtagsArray)
    {
        this.hashtagsArray = hashtagsArray;
    }
    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }
    public void setModificationDate(Date modificationDate)
    {
        this.modificationDate = modificationDate;
    }
    public void setNumOfContacts(String numOfContacts)
    {
        this.numOfContacts = numOfContacts;
    }
    public void setNumOfFollowers(String numOfFollowers)
    {
        this.numOfFollowers = numOfFollowers;
    }
    public void setPermissions(int permissions)
    {
        this.permissions = permissions;
    }
    public void setPermittedEmailsArray(ArrayList<String> permittedEmailsArray)
    {
        this.permittedEmailsArray = permittedEmailsArray;
    }
    public void setPrivacy(int privacy)
    {
        this.privacy = privacy;
    }
    public void setVersion(long version)
    {
        this.version = version;
    }
    public void setZipUrl(String zipUrl)
    {
        this.zipUrl = zipUrl;
    }
}
