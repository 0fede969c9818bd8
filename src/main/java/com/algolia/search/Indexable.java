package com.algolia.search;

import java.io.IOException;
import java.util.List;

/**
 * An object stored in an Index: its key, the texts and tags that are indexed, its position and its
 * own binary form.
 */
public interface Indexable {
    /** Version of the serialized layout, handed back to deserialize. */
    int classVersion();

    /** Sort order of entries in the index file. */
    int compare(Indexable other);

    void deserialize(Deserializer deserializer, int classVersion) throws IOException;

    float getLatitude();

    float getLongitude();

    List<String> getTags();

    String getUID();

    void serialize(Serializer serializer) throws IOException;

    List<String> textToIndex();
}
