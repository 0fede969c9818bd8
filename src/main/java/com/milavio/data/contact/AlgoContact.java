/*
 * Holds one contact's fields as an Indexable record: it supplies the text the search index matches
 * on, a ranking by contact count, and a binary form written by serialize and read back by
 * deserialize in the same field order. addPhone stores each phone stripped of formatting and also
 * a spaced form listing its suffixes, so a search can match digits from the middle of a number.
 * The add methods cap phones, emails and addresses at 20 entries, while the setters replace a
 * whole list. Highlighted title and subtitle live only in memory: they are neither serialized nor
 * indexed.
 */
package com.milavio.data.contact;

import com.algolia.search.Deserializer;
import com.algolia.search.Indexable;
import com.algolia.search.Serializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AlgoContact implements Indexable {

    /**
     * Returned by classVersion; deserialize ignores data written with a version below 4, leaving
     * every field at its default.
     */
    private final int classVersionCode = 4;
    /**
     * Stays -1 until setDbVersion or deserialize gives it a value.
     */
    private int dbVersion = -1;

    private String  id = "";
    private String  groupId = "";
    private String  displayName = "";
    private String  t9Name = "";
    private String  jobTitle = "";
    private String  notes = "";
    /**
     * 1 means the contact has a photo; hasPhoto checks for exactly 1, and setHasPhoto writes only
     * 0 or 1.
     */
    private int     photoFlag = 0;

    private String highlightedTitle;
    private String highlightedSubtitle;

    /**
     * phones holds stripped numbers and subPhones their spaced forms; addPhone fills both in step.
     */
    private ArrayList<String> phones    = new ArrayList<>();
    private ArrayList<String> subPhones = new ArrayList<>();
    private ArrayList<String> emails    = new ArrayList<>();
    private ArrayList<String> addresses = new ArrayList<>();

    private ArrayList<String> tags = new ArrayList<>();

    private int timesContacted = 0;


	public AlgoContact() {}

	public void addAddresses(String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        if (this.addresses == null) {
            this.addresses = new ArrayList<>();
        }
        // Values past the 20th are dropped without notice.
        if (this.addresses.size() < 20) {
            this.addresses.add(value);
        }
    }

    public void addEmail(String value) {
        if (value == null || value.isEmpty()) {
            return;
        }

        // Max 20 elements
        if (this.emails == null) {
            this.emails = new ArrayList<>();
        }
        if (this.emails.size() < 20) {
            this.emails.add(value);
        }
    }

	public void addPhone(String phone) {
        if (phone == null || phone.isEmpty()) {
            return;
        }
        if (this.phones == null) {
			this.phones = new ArrayList<>();
		}

        // Max 20 elements
        if (this.phones.size() >= 20) {
            return;
        }

		if (this.subPhones == null) {
			this.subPhones = new ArrayList<>();
		}
		// For example "(905) 222-11" becomes "90522211" in phones, and its spaced form "90522211
		// 0522211 522211 22211 2211 211 11" goes in subPhones.
		phone = stripPhoneFormatting(phone);
		this.phones.add(phone);
		String subPhone = toSpacedPhone(phone);
		this.subPhones.add(subPhone);
	}

    public void addTag(String tag) {
        if (this.tags == null) {
            this.tags = new ArrayList<>();
        }
        // Unlike the other add methods this accepts null or empty tags and has no size cap.
        this.tags.add(tag);
    }

    @Override
    public int classVersion() {
        return classVersionCode;
    }

    @Override
    public int compare(Indexable extObj) {
        AlgoContact other = (AlgoContact) extObj;
        return other.getTimesContacted() - this.getTimesContacted();
    }

    @Override
    public void deserialize(Deserializer deserializer, int classVersion) throws IOException {
        // Data below version 4 is not read at all; the contact keeps its constructor defaults.
        if (classVersion < 4) {
            return;
        }
        // Reads must follow serialize's order exactly; swapping any two would shift every later
        // field.
        dbVersion      = deserializer.readInteger();
        id             = deserializer.readString();
        groupId        = deserializer.readString();
        displayName    = deserializer.readString();
        deserializePhones(deserializer);
        t9Name         = deserializer.readString();
        deserializeSubPhones(deserializer);
        jobTitle       = deserializer.readString();
        notes          = deserializer.readString();
        photoFlag      = deserializer.readInteger();
        deserializeEmails(deserializer);
        deserializeAddresses(deserializer);
        deserializeTags(deserializer);
        timesContacted = deserializer.readInteger();
    }

    public ArrayList<String> getAddresses() {
        return this.addresses;
    }

    public int getDbVersion() {
        return dbVersion;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public ArrayList<String> getEmails() {
        return this.emails;
    }

    public String getGroupId() {
        return this.groupId;
    }

    public String getHighlightedSubtitle() {
        return highlightedSubtitle;
    }

    public String getHighlightedTitle() {
        return highlightedTitle;
    }

    public String getId() {
        return this.id;
    }

    public String getJobTitle() {
        return this.jobTitle;
    }

    @Override
    public float getLatitude() { return 0; }

    public long getLocalContactId() {
		try {
			// An empty or non-numeric id gives 0 instead of an exception.
			return Long.parseLong(id);
		} catch(NumberFormatException e){
			return 0;
		}
    }

    @Override
    public float getLongitude() { return 0; }

    public String getNotes() {
        return this.notes;
    }

    public ArrayList<String> getPhones() {
        return this.phones;
    }

    public ArrayList<String> getSubPhones() {
        return this.subPhones;
    }

    public String getT9Name() {
        return this.t9Name;
    }

    @Override
    public List<String> getTags() {
        return tags;
    }

    public int getTimesContacted() {
        return timesContacted;
    }

    @Override
    public String getUID() {
        return id;
    }

    public boolean hasPhoto() {
        return photoFlag == 1;
    }

    @Override
    public void serialize(Serializer serializer) throws IOException {
        // Each list is written as its size as an unsigned integer followed by its strings;
        // deserialize reads the same sequence back.
        serializer.writeInteger(dbVersion);
        serializer.writeString(id);
        serializer.writeString(groupId);
        serializer.writeString(displayName);
        serializePhones(serializer);
        serializer.writeString(t9Name);
        serializeSubPhones(serializer);
        serializer.writeString(jobTitle);
        serializer.writeString(notes);
        serializer.writeInteger(photoFlag);
        serializeEmails(serializer);
        serializeAddresses(serializer);
        serializeTags(serializer);
        serializer.writeInteger(timesContacted);
    }

    /**
     * Null is ignored here and in the other list and string setters, except setGroupId, setId,
     * setTags and the highlighted setters, which store null as given.
     */
    public void setAddresses(ArrayList<String> addresses) {
        if (addresses != null) {
            this.addresses = addresses;
        }
    }

    public void setDbVersion(int dbVersion) {
        this.dbVersion = dbVersion;
    }

    public void setDisplayName(String displayName) {
        if (displayName != null) {
            this.displayName = displayName;
        }
    }

    public void setEmails(ArrayList<String> emails) {
        if (emails != null) {
            this.emails = emails;
        }
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setHasPhoto(boolean hasPhoto) {
        this.photoFlag = hasPhoto ? 1 : 0;
    }

    public void setHighlightedSubtitle(String highlightedSubtitle) {
        this.highlightedSubtitle = highlightedSubtitle;
    }

    public void setHighlightedTitle(String highlightedTitle) {
        this.highlightedTitle = highlightedTitle;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setJobTitle(String jobTitle) {
        if (jobTitle != null) {
            this.jobTitle = jobTitle;
        }
    }

    public void setNotes(String notes) {
        if (notes != null) {
            this.notes = notes;
        }
    }

    public void setPhones(ArrayList<String> phones) {
        if (phones != null) {
            this.phones = phones;
        }
    }

    public void setSubPhones(ArrayList<String> subPhones) {
        if (subPhones != null) {
            this.subPhones = subPhones;
        }
    }

    public void setT9Name(String t9Name) {
        if (t9Name != null) {
            this.t9Name = t9Name;
        }
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public void setTimesContacted(int timesContacted) {
        this.timesContacted = timesContacted;
    }

    @Override
    public List<String> textToIndex() {
        // Capacity 1 is only a starting size; the list grows as phones, emails and addresses are
        // added.
        List<String> indexableText = new ArrayList<>(1);
        indexableText.add(displayName);
        appendPhones(indexableText);
        indexableText.add(t9Name);
        appendSubPhones(indexableText);
        indexableText.add(jobTitle);
        indexableText.add(notes);
        // The photo flag is indexed as its decimal text, "0" or "1" when set through setHasPhoto.
        // Id, group id, tags and timesContacted are not part of the indexed text.
        indexableText.add(String.valueOf(photoFlag));
        appendEmails(indexableText);
        appendAddresses(indexableText);
        return indexableText;
    }

    private void appendAddresses(List<String> indexableText) {
        if (!addresses.isEmpty()) {
            for (String address : addresses) {
                indexableText.add(address);
            }
        }
    }

    private void appendEmails(List<String> indexableText) {
        if (!emails.isEmpty()) {
            for (String email : emails) {
                indexableText.add(email);
            }
        }
    }

    /**
     * Phones go in their stripped form, in stored order, right after the display name.
     */
    private void appendPhones(List<String> indexableText) {
        if (!phones.isEmpty()) {
            for (String phone : phones) {
                indexableText.add(phone);
            }
        }
    }

    private void appendSubPhones(List<String> indexableText) {
        if (!subPhones.isEmpty()) {
            for (String subPhone : subPhones) {
                indexableText.add(subPhone);
            }
        }
    }

    private void serializeAddresses(Serializer serializer) throws IOException {
        // The count comes first so deserializeAddresses knows how many strings to read.
        serializer.writeUnsignedInteger(addresses.size());
        for (String address : addresses) {
            serializer.writeString(address);
        }
    }

    private void serializeEmails(Serializer serializer) throws IOException {
        serializer.writeUnsignedInteger(emails.size());
        for (String email : emails) {
            serializer.writeString(email);
        }
    }

    private void serializePhones(Serializer serializer) throws IOException {
        serializer.writeUnsignedInteger(phones.size());
        for (String phone : phones) {
            serializer.writeString(phone);
        }
    }

    private void serializeSubPhones(Serializer serializer) throws IOException {
        serializer.writeUnsignedInteger(subPhones.size());
        for (String subPhone : subPhones) {
            serializer.writeString(subPhone);
        }
    }

    private void serializeTags(Serializer serializer) throws IOException {
        serializer.writeUnsignedInteger(tags.size());
        for (String tag : tags) {
            serializer.writeString(tag);
        }
    }

    private void deserializeAddresses(Deserializer deserializer) throws IOException {
        int size = deserializer.readUnsignedInteger();
        // A fresh list replaces the old one, so deserializing into a reused object does not append
        // to its earlier entries.
        addresses = new ArrayList<>();
        for (int i=0; i < size; i++) {
            addresses.add(deserializer.readString());
        }
    }

    private void deserializeEmails(Deserializer deserializer) throws IOException {
        int size = deserializer.readUnsignedInteger();
        emails = new ArrayList<>();
        for (int i=0; i < size; i++) {
            emails.add(deserializer.readString());
        }
    }

    private void deserializePhones(Deserializer deserializer) throws IOException {
        int size = deserializer.readUnsignedInteger();
        phones = new ArrayList<>();
        for (int i=0; i < size; i++) {
            phones.add(deserializer.readString());
        }
    }

    private void deserializeSubPhones(Deserializer deserializer) throws IOException {
        int size = deserializer.readUnsignedInteger();
        subPhones = new ArrayList<>();
        for (int i=0; i < size; i++) {
            subPhones.add(deserializer.readString());
        }
    }

    private void deserializeTags(Deserializer deserializer) throws IOException {
        int size = deserializer.readUnsignedInteger();
        tags = new ArrayList<>();
        for (int i=0; i < size; i++) {
            tags.add(deserializer.readString());
        }
    }

	/**
	 * Convert the String input value into a spaced phone number
	 * using the spaceBetweenChars method
	 */
	private String toSpacedPhone(String inputPhone) {
		// Stripping again leaves a number addPhone already stripped unchanged, and gives the same
		// result for raw input.
		return spaceBetweenChars(stripPhoneFormatting(inputPhone));
	}

    /**
     * Strips all symbols from phone value except digits, 'plus', 'star', and 'pound' symbols
     */
    private String stripPhoneFormatting(String inputPhone) {
        // A null phone becomes an empty string, which toSpacedPhone then turns into an empty
        // spaced form.
        if (inputPhone == null)
            return "";

        // Remove all symbols from phone number except digits, and '+' '*' '#'
        // Example: "/905\. (222 (11.11x404))*#$" -> "9052221111404*#"
        return inputPhone.replaceAll("[^\\d#*+]", "");
    }

	/**
	 * Joins the string and each of its suffixes of length two or more,
	 * separated by single spaces
	 */
	private String spaceBetweenChars(String inputPhone) {
		String outputPhone = "";
		// For "1234" the loop appends "1234 ", "234 " and "34 ", stops when one digit is left, and
		// the last space is cut, giving "1234 234 34"; a single digit "5" gives "5".
		if (inputPhone == null || inputPhone.isEmpty()) return outputPhone;

		do {
			outputPhone += inputPhone + " ";
			inputPhone = inputPhone.substring(1,inputPhone.length());
		} while (inputPhone.length() >= 2);
		return outputPhone.substring(0,outputPhone.length()-1);
	}

}
