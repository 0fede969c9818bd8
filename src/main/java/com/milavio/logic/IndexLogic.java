/*
 * Singleton that owns the shared contact search index and the single-thread executor used to fill
 * it. createIndex opens a persisted index file in the app's private "index" directory, sets
 * ranking and highlight markup, and stores it for later calls. Local contacts are indexed on the
 * executor, while group members are indexed directly with a per-group tag, replacing that group's
 * previous entries. Removal by group or by contact ID publishes its changes at the end. Most
 * methods return early when no index has been set.
 */
package com.milavio.logic;

import android.content.Context;

import com.algolia.search.Index;
import com.algolia.search.IndexListener;
import com.algolia.search.RankingCriteria;
import com.orhanobut.logger.Logger;
import com.milavio.data.contact.AlgoContact;
import com.milavio.data.contact.Contact;
import com.milavio.data.contact.ContactAddress;
import com.milavio.data.contact.ContactEmail;
import com.milavio.data.contact.ContactPhone;
import com.milavio.data.groups.GroupMetaData;
import com.milavio.utils.PermissionUtils;
import com.milavio.utils.T9Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IndexLogic extends BaseLogic {

    public static final String SEARCH_TAG_LOCAL_CONTACTS = "search_tag_local_contacts";
    public static final String SEARCH_TAG_ALL_CONTACTS = "search_tag_all_contacts";
    public static final String SEARCH_TAG_GROUP_PREFIX = "search_tag_group_prefix";
    private static IndexLogic instance = null;
    /**
     * Null until createIndex succeeds or setIndex is called. Most methods check it before use.
     */
    Index<AlgoContact> index;
    private ExecutorService executor;

    private IndexLogic() {
        // Exist to defeat instantiation.
    }

    /**
     * get an instance of {@code IndexLogic}
     *
     * @return - {@code IndexLogic} singleton
     */
    public static IndexLogic getInstance() {
        if (instance == null) {
            instance = new IndexLogic();
        }
        return instance;
    }

    /**
     * On any exception, the error is logged and null is returned. setIndex is then not reached, so
     * any previously stored index stays in place.
     */
    public Index<AlgoContact> createIndex(Context context, IndexListener<AlgoContact> listener) {
        Index<AlgoContact> index = null;
        try {
            File f = context.getDir("index", Context.MODE_PRIVATE);
            f.mkdirs();
            String path = f.getAbsolutePath() + "/IndexObjects_5.bin";
            index = new Index<>(listener, path, AlgoContact.class);

            index.setRankingOrder(getRankingOrder());
            index.setHighlightPrefixSuffix("<font color='#37b1ff'><b>", "</b></font>");

            setIndex(index);
        } catch (Exception e) {
            Logger.e("Could not create index: " + e.getMessage());
        }

        return index;
    }

    /**
     * Created lazily as a single thread, so indexing tasks queued through it run one at a time in
     * submission order.
     */
    public ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        return executor;
    }

    public Index<AlgoContact> getIndex() {
        return index;
    }

    /**
     * Builds a new list on each call; its order is the order passed to setRankingOrder.
     */
    public List<RankingCriteria> getRankingOrder() {
        List<RankingCriteria> rankingCriteria = new ArrayList<>();
        rankingCriteria.add(RankingCriteria.NUMBER_OF_TYPOS);
        rankingCriteria.add(RankingCriteria.SCORE_GEO_DISTANCE);
        rankingCriteria.add(RankingCriteria.SCORE_INDEXING_TIME);
        rankingCriteria.add(RankingCriteria.PROXIMITY);
        rankingCriteria.add(RankingCriteria.POSITION_OF_FIRST_MATCHED_WORD);
        rankingCriteria.add(RankingCriteria.POSITION_OF_FIRST_TYPO);

        return rankingCriteria;
    }

    /**
     * Indexes local contacts to the index object<br/>
     * <strong>Run On:</strong> the index executor (Async)
     */
    public void indexContactsAsync(Context context) {
        // Without contacts permission, or before an index exists, nothing is queued.
        if (!PermissionUtils.hasContactsPermissions(context)) {
            return;
        }

        if (index != null) {
            IndexContactsTask task = new IndexContactsTask(this, context);
            task.executeOnExecutor(getExecutor(), new Void[0]);
        }
    }

    /**
     * Removing the group's old entries first ensures that members who left the group disappear.
     * Re-adding builds each entry from scratch. The group tag joins prefix and ID, for example ID
     * "42" gives "search_tag_group_prefix_42".
     */
    public void indexGroupContacts(GroupMetaData groupMetaData) {
        if (index == null) {
            return;
        }

        //remove old entries
        removeAllGroupEntries(groupMetaData);
        String groupId = groupMetaData.getGroupId();
        String groupTag = String.format("%s_%s", SEARCH_TAG_GROUP_PREFIX, groupId);

        //index new entries
        for (Contact contact : groupMetaData.getContacts()) {
            if (contact == null) {
                continue;
            }

            AlgoContact algoContact = toAlgoContact(contact);
            if (algoContact == null) {
                continue;
            }

            // Group entries are keyed by the simpler ID, unlike local entries keyed by the device
            // contact ID.
            String simplerId = contact.getSimplerId();
            algoContact.setId(simplerId);
            algoContact.addTag(simplerId);
            algoContact.addTag(groupTag);
            algoContact.setGroupId(groupId);
            // Only an admin contact with a nonzero ID is kept out of the all-contacts tag. For
            // example, an admin with ID 0 still gets the tag.
            if (!contact.isContactAdmin() || contact.getId() == 0) {
                algoContact.addTag(SEARCH_TAG_ALL_CONTACTS);
            }

            copyDetails(contact, algoContact);

            index.setEntry(algoContact);
            Logger.d(String.format("[index] finish index contact: %s -> %s", algoContact.getDisplayName(), algoContact.getTags()));
        }

        index.publishChanges();
        Logger.i(String.format("[index] finish index group: %s", groupMetaData.getGroupName()));
    }

    @Override
    public void killLogic() {
        // The executor is shut down and the singleton reference is dropped. The index is not
        // closed here.
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        instance = null;
    }

    /**
     * Removes all contacts indexed from a group
     */
    public void removeAllGroupEntries(GroupMetaData groupMetaData) {
        if (index == null) {
            return;
        }

        Logger.e(String.format("[index] remove group: %s", groupMetaData.getGroupName()));
        Map<String, AlgoContact> contacts = index.getAllPublishedEntriesByUID();
        if (contacts == null || contacts.isEmpty()) {
            return;
        }

        String groupId = groupMetaData.getGroupId();
        for (Map.Entry<String, AlgoContact> entry : contacts.entrySet()) {
            AlgoContact contact = entry.getValue();
            if (groupId.equals(contact.getGroupId())) {
                index.removeEntryByUID(entry.getKey());
                Logger.d(String.format("[index] remove index contact: %s", contact.getDisplayName()));
            }
        }

        index.publishChanges();
    }

    /**
     * Uses the decimal contact ID as UID, matching the local indexer's entries. An exception
     * part-way stops the loop before publishing.
     */
    public void removeContacts(ArrayList<Long> ids) {
        try {
            for (long contactId : ids) {
                index.removeEntryByUID(String.valueOf(contactId));
            }

            index.publishChanges();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setIndex(Index<AlgoContact> index) {
        this.index = index;
    }

    /**
     * Sets only display fields and the T9 name. The ID, tags, group and detail lists are left for
     * the caller to fill.
     */
    private AlgoContact toAlgoContact(Contact contact) {
        if (contact == null) {
            return null;
        }

        AlgoContact algoContact = new AlgoContact();

        String displayName = contact.getDisplayName();
        algoContact.setDisplayName(displayName);
        algoContact.setTimesContacted(contact.getTimesContacted());
        algoContact.setHasPhoto(contact.hasPhoto());
        algoContact.setJobTitle(contact.getOrganizationString());
        algoContact.setT9Name(T9Utils.getT9Name(displayName));

        return algoContact;
    }

    /**
     * Each null detail list is skipped, and the present lists are added entry by entry.
     */
    private void copyDetails(Contact source, AlgoContact destination) {
        if (source.getNotes() != null) {
            destination.setNotes(source.getNotes());
        }

        if (source.getPhones() != null) {
            for (ContactPhone phone : source.getPhones()) {
                destination.addPhone(phone.getNumber());
            }
        }

        if (source.getEmails() != null) {
            for (ContactEmail email : source.getEmails()) {
                destination.addEmail(email.getEmailAddress());
            }
        }

        if (source.getAddresses() != null) {
            for (ContactAddress address : source.getAddresses()) {
                destination.addAddresses(address.getAddress());
            }
        }
    }
}
