/*
 * Wraps a Facebook id and name as an Indexable record whose only indexed text is the name.
 * serialize writes the id as a long, then the name, and deserialize reads them back in that order.
 */
package com.milavio.data.contact;

import com.algolia.search.Deserializer;
import com.algolia.search.Indexable;
import com.algolia.search.Serializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// Object inserted in Algolia engine that represents the Indexable Facebook Name
public class AlgoFacebook implements Indexable {

	/**
	 * deserialize reads nothing for a version below 1, leaving id 0 and name null.
	 */
	private final int classVersionCode = 1;
	private long facebookId = 0;
	private String facebookName = null;

	public AlgoFacebook() {}

	@Override
	public int classVersion() {
		return classVersionCode;
	}

	@Override
	public int compare(Indexable o) {
		AlgoFacebook ag = (AlgoFacebook)o;
		// Orders alphabetically by name, ignoring case; both names must be non-null.
		return getFacebookName().compareToIgnoreCase(ag.getFacebookName());
	}

	@Override
	public void deserialize(Deserializer s, int classVersion) throws IOException {

		if (classVersion < 1) {
			return;
		}
		facebookId = s.readLong();
		facebookName = s.readString();
	}

	public long getFacebookId() {
		return facebookId;
	}

	public String getFacebookName() {
		return facebookName;
	}

	// returns the Facebook id as a string
	@Override
	public String getUID() {
		// The numeric id serves as the record's key, so a default object has the key "0".
		return String.valueOf(facebookId);
	}

	@Override
	public void serialize(Serializer s) throws IOException {
		s.writeLong(facebookId);
		s.writeString(facebookName);
	}

	public void setFacebookId(long id) {
		facebookId = id;
	}

	public void setFacebookName (String name) {
		facebookName = name;
	}

	@Override
	public List<String> textToIndex() {
		List<String> indexableText = new ArrayList<>();
		indexableText.add(facebookName);
		return indexableText;
	}

	@Override
	public float getLongitude() {
		return 0;
	}

	@Override
	public float getLatitude() {
		return 0;
	}

	@Override
	public List<String> getTags() {
		// There are no tags; callers get null, not an empty list.
		return null;
	}

}
