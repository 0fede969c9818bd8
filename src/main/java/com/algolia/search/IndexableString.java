/*
 * Wraps a single string and uses it as the object's UID, its serialized data and its only index
 * text. Because the string is the UID, a null value is rejected by IndexWriter.addEntry.
 */
package com.algolia.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IndexableString extends AbstractIndexable {
  public String value;

  public IndexableString() {
    value = null;
  }

  public IndexableString(String value) {
    this.value = value;
  }

  @Override
  public void deserialize(Deserializer deserializer, int version) throws IOException {
    value = deserializer.readString();
  }

  @Override
  public String getUID() {
    return value;
  }

  @Override
  public void serialize(Serializer serializer) throws IOException {
    serializer.writeString(value);
  }

  @Override
  public List<String> textToIndex() {
    List<String> result = new ArrayList<String>(1);
    // A null value yields a one-element list holding null, not an empty list.
    result.add(value);
    return result;
  }
}
