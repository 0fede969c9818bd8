/*
 * Holds one contact's data as plain fields filled in through setters. The list fields start null,
 * and each add method creates its list on first use, so a getter returns null until something is
 * added or set. The birthday accessors pass through to the stored ContactEvent and fall back to ""
 * or 0 when there is none. hasBirthday and hasPhones are stored flags set on their own, while
 * hasEmails, hasEvents and hasGroups are worked out from the lists. getLastTimeContactedString
 * turns the stored timestamp into text relative to the current day.
 */
package com.milavio.data.contact;

import com.milavio.R;
import com.milavio.application.SimplerApplication;

import java.io.Serializable;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class Contact implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Equal to the default value of _id, so a newly built Contact reports this id until setId is
	 * called.
	 */
	public static final long REMOTE_CONTACT_ID = 0;
	
	private long _id = 0;
	private String _lookupKey;
	private String _groupPhotoPath;;
	private String _displayName;
	private ContactEvent _birthday;
	private boolean _hasBirthday;
	private String _company;
	private String _jobTitle;

	private long _lastTimeContacted;
	private int _timesContacted;
	
	private boolean _hasPhoto;
	private boolean _hasPhones;
	private boolean _hasStructuredName;
	
	private boolean _contactAdmin;
	
	private boolean _favorite;
	
	private ContactName _name;
	
	private ArrayList<ContactPhone> _phones;
	private ArrayList<ContactEmail> _emails;
	private ArrayList<ContactGroup> _groups;
	private ArrayList<ContactAddress> _addresses;
	private ArrayList<ContactEvent> _events;
	private ArrayList<ContactIm> _im;
	private ArrayList<String> _websites;
	
	private String _notes;
	
	private String _highlightedTitle;
	private String _highlightedSubtitle;

	/**
	 * Stays null until a setter assigns it. The same holds for _simplerId and _ownerName.
	 */
	private String _vcardPath = null;
	
	private String _simplerId = null;
	
	private String _ownerName = null;
	
	public Contact() {
		
	}

	/**
	 * Creates the list on the first call, then appends. Duplicates and null entries are kept as
	 * given. The other add methods follow the same pattern.
	 */
	public void addAddress(ContactAddress address) {
		if (_addresses == null) {
			_addresses = new ArrayList<ContactAddress>();
		}

		_addresses.add(address);
	}
	
	public void addEmail(ContactEmail email) {
		if (_emails == null) {
			_emails = new ArrayList<ContactEmail>();
		}

		_emails.add(email);
	}

	public void addEvent(ContactEvent event) {
		if (_events == null) {
			_events = new ArrayList<ContactEvent>();
		}

		_events.add(event);
	}

	public void addIm(ContactIm im) {
		if (_im == null) {
			_im = new ArrayList<ContactIm>();
		}

		_im.add(im);
	}
	
	public void addPhone(ContactPhone phone) {
		if (_phones == null) {
			_phones = new ArrayList<ContactPhone>();
		}

		_phones.add(phone);
	}
	
	public void addWebsite(String website) {
		if (_websites == null) {
			_websites = new ArrayList<String>();
		}
		
		_websites.add(website);
	}

	/**
	 * Returns the stored list itself, or null if nothing was ever added or set. Callers must check
	 * for null before iterating.
	 */
	public ArrayList<ContactAddress> getAddresses() {
		return _addresses;
	}
	
	public ContactEvent getBirthday() {
		return _birthday;
	}
	
	/**
	 * Gives "" only when no birthday event is set. If an event is set but has no date, its null
	 * date is passed through.
	 */
	public String getBirthdayDate() {
		return _birthday != null ? _birthday.getDate() : "";
	}
	
	/**
	 * Gives 0 when there is no birthday event, which is also the default of an event whose day was
	 * never set.
	 */
	public int getBirthdayDayOfYear() {
		return _birthday != null ? _birthday.getDayOfYear() : 0;
	}
	
	public String getBirthdayRelativeDayString() {
		return _birthday != null ? _birthday.getRelativeDayString() : "";
	}
	
	public int getBirthdayRelativeDayValue() {
		return _birthday != null ? _birthday.getRelativeDayValue() : 0;
	}
	
	public String getCompany() {
		return _company;
	}
	
	public String getDisplayName() {
		return _displayName;
	}
	
	public ArrayList<ContactEmail> getEmails() {
		return _emails;
	}
	
	public ArrayList<ContactEvent> getEvents() {
		return _events;
	}
	
	public String getGroupPhotoPath() {
		return _groupPhotoPath;
	}
	
	public ArrayList<ContactGroup> getGroups() {
		return _groups;
	}
	
	public String getHighlightedSubtitle() {
		return _highlightedSubtitle;
	}
	
	public String getHighlightedTitle() {
		return _highlightedTitle;
	}
	
	public long getId() {
		return _id;
	}
	
	public ArrayList<ContactIm> getIm() {
		return _im;
	}
	
	public String getJobTitle() {
		return _jobTitle;
	}
	
	public long getLastTimeContacted() {
		return _lastTimeContacted;
	}
	
	/**
	 * Reads _lastTimeContacted as epoch milliseconds. The same calendar day as now yields "HH:mm",
	 * for example "14:05". The previous calendar day yields the localized "Yesterday" resource.
	 * Any other value yields the full "MMMM dd, yyyy HH:mm" form, so an unset value of 0 formats
	 * as the epoch date.
	 */
	public String getLastTimeContactedString() {
		Calendar now = Calendar.getInstance();
		Date date = new Date(_lastTimeContacted);
		
		Calendar contactCal = Calendar.getInstance();
		contactCal.setTime(date);
		
		// Calendar.add rolls across the year boundary, so on January 1 this becomes December 31 of
		// the previous year. For that reason both the year and the day of year are compared below.
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);

		String text;
		
		if (now.get(Calendar.YEAR) == contactCal.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == contactCal.get(Calendar.DAY_OF_YEAR)) { // today
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
			text = sdf.format(date);
		} else if (yesterday.get(Calendar.YEAR) == contactCal.get(Calendar.YEAR)
				&& yesterday.get(Calendar.DAY_OF_YEAR) == contactCal.get(Calendar.DAY_OF_YEAR)) { // yesterday
			// Needs the application context to be available when this is called.
			text = SimplerApplication.getContext().getString(R.string.Yesterday);
		} else {
			// Month names follow the device's default locale.
			SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy HH:mm", Locale.getDefault());
			text = sdf.format(date);
		}
		
		return text;
	}
	
	public String getLookupKey() {
		return _lookupKey;
	}
	
	public ContactName getName() {
		return _name;
	}
	
	public String getNotes() {
		return _notes;
	}
	
	/**
	 * Joins the job title and company as "title, company", for example "Engineer" and "Lab" give
	 * "Engineer, Lab". If only one is non-blank, that one is returned alone. Gives null when both
	 * are null, empty or whitespace only.
	 */
	public String getOrganizationString() {
		boolean jobTitleNotBlank = isNonBlank(_jobTitle);  
		boolean companyNotBlank = isNonBlank(_company);  
		
		if (jobTitleNotBlank && companyNotBlank) {
			return String.format("%s, %s", _jobTitle, _company);
		} else if (jobTitleNotBlank) {
			return _jobTitle;
		} else if (companyNotBlank) {
			return _company;
		}
		
		return null;
	}
	
	public String getOwnerName() {
		return _ownerName;
	}
	
	public ArrayList<ContactPhone> getPhones() {
		return _phones;
	}

	public String getSimplerId() {
		return _simplerId;
	}
	
	public int getTimesContacted() {
		return _timesContacted;
	}
	
	public String getVcardPath() {
		return _vcardPath;
	}
	
	public ArrayList<String> getWebsites() {
		return _websites;
	}

	/**
	 * Returns the stored flag, which is not derived from whether _birthday is set.
	 */
	public boolean hasBirthday() {
		return _hasBirthday;
	}
	
	/**
	 * True only when the list exists and holds at least one element. hasEvents and hasGroups work
	 * the same way.
	 */
	public boolean hasEmails() {
		return _emails != null && !_emails.isEmpty();
	}

	public boolean hasEvents() {
		return _events != null && !_events.isEmpty();
	}
	
	public boolean hasGroups() {
		return _groups != null && !_groups.isEmpty();
	}
	
	/**
	 * Returns the stored flag, unlike hasEmails, which checks its list.
	 */
	public boolean hasPhones() {
		return _hasPhones;
	}
	
	public boolean hasPhoto() {
		return _hasPhoto;
	}
	
	public boolean hasStructuredName() {
		return _hasStructuredName;
	}
	
	public boolean isContactAdmin() {
		return _contactAdmin;
	}
	
	public boolean isFavorite() {
		return _favorite;
	}
	
	public void setAddresses(ArrayList<ContactAddress> addresses) {
		_addresses = addresses;
	}
	
	public void setBirthday(ContactEvent birthday) {
		_birthday = birthday;
	}
	
	/**
	 * Does nothing when no birthday event is set, so setBirthday must be called first. The same
	 * applies to setBirthdayRelativeDayValue.
	 */
	public void setBirthdayRelativeDayString(String birthdayRelativeDayString) {
		if (_birthday != null) {
			_birthday.setRelativeDayString(birthdayRelativeDayString);
		}
	}
	
	public void setBirthdayRelativeDayValue(int birthdayRelativeDayValue) {
		if (_birthday != null) {
			_birthday.setRelativeDayValue(birthdayRelativeDayValue);
		}
	}
	
	public void setCompany(String company) {
		_company = company;
	}
	
	public void setContactAdmin(boolean contactAdmin) {
		_contactAdmin = contactAdmin;
	}
	
	public void setDisplayName(String displayName) {
		_displayName = displayName;
	}
	
	public void setEmails(ArrayList<ContactEmail> emails) {
		_emails = emails;
	}
	
	public void setEvents(ArrayList<ContactEvent> events) {
		_events = events;
	}
	
	public void setFavorite(boolean favorite) {
		_favorite = favorite;
	}
	
	public void setGroupPhotoPath(String groupPhotoPath) {
		_groupPhotoPath = groupPhotoPath;
	}
	
	public void setGroups(ArrayList<ContactGroup> groups) {
		_groups = groups;
	}
	
	public void setHasBirthday(boolean hasBirthday) {
		_hasBirthday = hasBirthday;
	}
	
	public void setHasPhones(boolean hasPhones) {
		_hasPhones = hasPhones;
	}
	
	public void setHasPhoto(boolean hasPhoto) {
		_hasPhoto = hasPhoto;
	}
	
	public void setHasStructuredName(boolean hasStructuredName) {
		_hasStructuredName = hasStructuredName;
	}
	
	public void setHighlightedSubtitle(String highlightedSubtitle) {
		_highlightedSubtitle = highlightedSubtitle;
	}
	
	public void setHighlightedTitle(String highlightedTitle) {
		_highlightedTitle = highlightedTitle;
	}
	
	public void setId(long id) {
		_id = id;
	}
	
	public void setIm(ArrayList<ContactIm> im) {
		_im = im;
	}
	
	public void setJobTitle(String jobTitle) {
		_jobTitle = jobTitle;
	}
	
	public void setLastTimeContacted(long lastTimeContacted) {
		this._lastTimeContacted = lastTimeContacted;
	}
	
	public void setLookupKey(String lookupKey) {
		_lookupKey = lookupKey;
	}
	
	public void setName(ContactName name) {
		_name = name;
	}
	
	public void setNotes(String notes) {
		_notes = notes;
	}
	
	public void setOwnerName(String ownerName) {
		_ownerName = ownerName;
	}
	
	public void setPhones(ArrayList<ContactPhone> phones) {
		_phones = phones;
	}
	
	public void setSimplerId(String simplerId) {
		_simplerId = simplerId;
	}
	
	public void setTimesContacted(int timesContacted) {
		_timesContacted = timesContacted;
	}
	
	public void setVcardPath(String vcardPath) {
		_vcardPath = vcardPath;
	}
	
	public void setWebsites(ArrayList<String> websites) {
		_websites = websites;
	}
	

	// private methods

	private boolean isNonBlank(String value) {
		// Treats null, "" and whitespace-only strings such as "  " as blank.
		return value != null && !value.isEmpty() && value.trim().length() != 0;
	}
	
}
