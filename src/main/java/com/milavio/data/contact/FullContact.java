/*
 * Extends Contact with data about a matched Facebook profile, the ids of duplicate contacts,
 * alternative names, and phones, emails and a birthday waiting to be added. Each collection is
 * created on first add. The has methods test only for null, so an empty list set through a setter
 * still counts as present. getAddedValuesString and hasSimplerUpdate both read the three
 * added-value fields.
 */
package com.milavio.data.contact;

import com.milavio.data.contactinfo.Email;
import com.milavio.data.contactinfo.Phone;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.StringsUtils;

import java.util.ArrayList;
import java.util.HashSet;

public class FullContact extends Contact {

	// the different facebook match results
	public static final int FACEBOOK_MATCH_NONE = 0;	// no match
	/**
	 * Stored in _facebookMatchType. Only FACEBOOK_MATCH_HIT makes isFacebookHit return true.
	 */
	public static final int FACEBOOK_MATCH_CONFLICT = 1;
	public static final int FACEBOOK_MATCH_HIT = 2;
	
	/**
	 * The constructor sets this to -1 when nothing is assigned, and getFacebookPhotoFilePath
	 * builds its file name from it.
	 */
	private long _facebookId;
	private String _facebookName;
	private String _facebookThumbnailUrl;
	private String _facebookImageUrl;
	private int _facebookMatchType;

	/**
	 * Being a HashSet, adding the same id twice keeps a single entry.
	 */
	private HashSet<Long> _duplicates; // the ids of duplicate contacts
	private HashSet<String> _alternativeNames;

	private ArrayList<Email> _addedEmails;
	private ArrayList<Phone> _addedPhones;
	private String _addedBirthday;

	public FullContact() {
		_facebookId = -1;
		
		_facebookMatchType = FACEBOOK_MATCH_NONE;
	}
	
	public void addAddedEmail(Email email) {
		if (_addedEmails == null) {
			_addedEmails = new ArrayList<Email>();
		}
		
		_addedEmails.add(email);
	}
	
	public void addAddedPhone(Phone phone) {
		if (_addedPhones == null) {
			_addedPhones = new ArrayList<Phone>();
		}
		
		_addedPhones.add(phone);
	}
	
	public void addAlternativeName(String alternativeName) {
		if (_alternativeNames == null) {
			_alternativeNames = new HashSet<String>();
		}

		_alternativeNames.add(alternativeName);
	}
	
	public void addDuplicate(long id) {
		if (_duplicates == null) {
			_duplicates = new HashSet<Long>();
		}

		_duplicates.add(id);
	}
	
	public String getAddedBirthday() {
		return _addedBirthday;
	}
	
	public ArrayList<Email> getAddedEmails() {
		return _addedEmails;
	}
	
	public ArrayList<Phone> getAddedPhones() {
		return _addedPhones;
	}
	
	/**
	 * Builds one line per non-null field, in the order phones, emails, birthday, with lines
	 * separated by "\n". A single entry shows its value, and any other count shows the count. For
	 * example one phone "555", two emails and a birthday give "Phone: 555", then "2 emails", then
	 * "Birthday: " followed by the formatted date. An empty list set through a setter shows "0
	 * phones".
	 */
	public String getAddedValuesString() {
		StringBuilder sb = new StringBuilder();
		
		if (_addedPhones != null) {
			if (!sb.toString().isEmpty()) {
				sb.append("\n");
			}

			if (_addedPhones.size() == 1) {
				sb.append("Phone: ");
				sb.append(_addedPhones.get(0).number);
			} else {
				sb.append(_addedPhones.size());
				sb.append(" phones");
			}
		}

		if (_addedEmails != null) {
			if (!sb.toString().isEmpty()) {
				sb.append("\n");
			}

			if (_addedEmails.size() == 1) {
				sb.append("Email: ");
				sb.append(_addedEmails.get(0).address);
			} else {
				sb.append(_addedEmails.size());
				sb.append(" emails");
			}
		}

		if (_addedBirthday != null) {
			if (!sb.toString().isEmpty()) {
				sb.append("\n");
			}

			// The display form of the date comes from StringsUtils.getEventString.
			String formattedBirthday = StringsUtils.getEventString(_addedBirthday);

			sb.append("Birthday: ");
			sb.append(formattedBirthday);
		}
		
		return sb.toString();
	}
	
	public HashSet<String> getAlternativeNames() {
		return _alternativeNames;
	}
	
	public HashSet<Long> getDuplicates() {
		return _duplicates;
	}
	
	public long getFacebookId() {
		return _facebookId;
	}
	
	public String getFacebookImageUrl() {
		return _facebookImageUrl;
	}
	
	public int getFacebookMatchType() {
		return _facebookMatchType;
	}
	
	public String getFacebookName() {
		return _facebookName;
	}
	
	/**
	 * Joins the temporary images directory, the Facebook id and ".jpg", so id 42 gives the
	 * directory followed by "42.jpg". No path separator is inserted here.
	 */
	public String getFacebookPhotoFilePath() {
		return FilesUtils.getTempFacebookFullSizeImagesPath() + getFacebookId() + ".jpg";
	}

	public String getFacebookThumbnailUrl() {
		return _facebookThumbnailUrl;
	}
	
	public boolean hasAddedBirthday() {
		return _addedBirthday != null;
	}
	
	/**
	 * Tests only for null, so an empty list still returns true.
	 */
	public boolean hasAddedEmails() {
		return _addedEmails != null;
	}
	
	public boolean hasAddedPhones() {
		return _addedPhones != null;
	}
	
	public boolean hasAlternativeNames() {
		return _alternativeNames != null;
	}
	
	public boolean hasDuplicates() {
		return _duplicates != null;
	}
	
	/**
	 * True when any added phones, emails or birthday are present, by the null checks above.
	 */
	public boolean hasSimplerUpdate() {
		return hasAddedPhones() || hasAddedEmails() || hasAddedBirthday();
	}
	
	public boolean isFacebookHit() {
		return _facebookMatchType == FACEBOOK_MATCH_HIT;
	}
	
	public void setAddedBirthday(String addedBirthday) {
		_addedBirthday = addedBirthday;
	}
	
	public void setAddedEmails(ArrayList<Email> addedEmails) {
		_addedEmails = addedEmails;
	}
	
	public void setAddedPhones(ArrayList<Phone> addedPhones) {
		_addedPhones = addedPhones;
	}
	
	public void setAlternativeNames(HashSet<String> alternativeNames) {
		_alternativeNames = alternativeNames;
	}
	
	public void setDuplicates(HashSet<Long> duplicates) {
		_duplicates = duplicates;
	}

	public void setFacebookId(long facebookId) {
		_facebookId = facebookId;
	}
	
	public void setFacebookImageUrl(String facebookUrl) {
		_facebookImageUrl = facebookUrl;
	}
	
	public void setFacebookMatchType(int facebookMatchType) {
		_facebookMatchType = facebookMatchType;
	}
	
	public void setFacebookName(String facebookName) {
		_facebookName = facebookName;
	}
	
	public void setFacebookThumbnailUrl(String facebookThumbnailUrl) {
		_facebookThumbnailUrl = facebookThumbnailUrl;
	}
	
}
