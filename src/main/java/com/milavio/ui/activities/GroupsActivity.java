/*
 * Hosts the group screens (group list, edit, details, contact selection and group message) as
 * fragments in one container and carries out their create, edit, delete and search requests.
 * onCreate reads the group passed in the intent and shows the first fragment named by
 * ARG_FIRST_FRAGMENT; later screens are pushed with addFragment or opened as new instances of this
 * activity for a result. The fields group, selectedContactIds and groupName hold state between
 * steps, so a save can resume after the login screen returns through onActivityResult. Server work
 * runs in AsyncTasks that show a progress dialog, then set this activity's result and close the
 * screen.
 */
package com.milavio.ui.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.milavio.R;
import com.milavio.data.SimplerError;
import com.milavio.data.contact.Contact;
import com.milavio.data.groups.GroupMetaData;
import com.milavio.logic.GroupsLogic;
import com.milavio.logic.UploadLogic;
import com.milavio.logic.UserManager;
import com.milavio.model.data.FtsContact;
import com.milavio.model.local.repositories.FtsContactsRepository;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.ui.fragments.groups.GroupDetailsFragment;
import com.milavio.ui.fragments.groups.GroupEditFragment;
import com.milavio.ui.fragments.groups.GroupMessageFragment;
import com.milavio.ui.fragments.groups.MyGroupsFragment;
import com.milavio.ui.fragments.groups.SelectContactsFragment;
import com.milavio.utils.DialogUtils;
import com.milavio.utils.StringsUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupsActivity extends BaseActivity implements GroupEditFragment.OnGroupEditFragmentInteractionListener,
        SelectContactsFragment.OnSelectContactsFragmentInteractionListener,
        GroupDetailsFragment.OnGroupDetailsFragmentInteractionListener {
    /**
     * Request codes for activities started from here; each is matched once in onActivityResult, so
     * they must stay distinct.
     */
    public static final int LOGIN_AFTER_CREATE_GROUP_FLOW_REQ_CODE = 534;
    public static final int LOGIN_AFTER_EDIT_GROUP_FLOW_REQ_CODE = 535;
    public static final int GROUPS_ACTIVITY_REQ_CODE = 530;
    public static final int EDIT_GROUP_REQ_CODE = 531;
    public static final int SELECT_CONTACTS_REQ_CODE = 532;
    public static final int ATTACH_FILE_REQ_CODE = 533;

    /**
     * Custom result codes sent back to the caller with the saved group under ARG_SAVED_GROUP.
     */
    public static final int RESULT_GROUP_CREATED = 621;
    public static final int RESULT_GROUP_MODIFIED = 622;
    public static final int RESULT_GROUP_DELETED = 623;

    public static final String ARG_FIRST_FRAGMENT = "arg_first_fragment";
    public static final String ARG_SAVED_GROUP = "arg_saved_group";
    /**
     * Values for ARG_FIRST_FRAGMENT; fragmentType keeps the chosen one to pick the exit animation.
     */
    public static final int GROUPS_FRAGMENT = 1;
    public static final int GROUP_EDIT_FRAGMENT = 2;
    public static final int GROUP_DETAILS_FRAGMENT = 3;
    public static final int SELECT_CONTACTS_FRAGMENT = 4;
    public static final int GROUP_MESSAGE_FRAGMENT = 5;
    private FtsContactsRepository ftsContactsRepository;
    /**
     * Contact ids of the group being worked on. It is filled from the incoming or returned group,
     * or from the selection made before login. The login resume path and the search filter both
     * read it, and null means search results are not filtered.
     */
    private ArrayList selectedContactIds;
    /**
     * Group being edited; kept so onGroupSaveClick can be replayed after a login round trip.
     */
    private GroupMetaData group;
    /**
     * Name given on the edit screen; it is applied only to groups created with localOnly false.
     */
    private String groupName;
    /**
     * Stays 0 if the layout has no fragment container, which makes applyExitAnimation use the
     * slide-down animation.
     */
    private int fragmentType;

    /**
     * Maps the group's contacts to their ids in the same order; an empty group gives an empty
     * list.
     */
    private ArrayList getContactIds(GroupMetaData group) {
        ArrayList<Long> contactsIds = new ArrayList<>(group.getContacts().size());
        for (Contact c : group.getContacts()) {
            contactsIds.add(c.getId());
        }
        return contactsIds;
    }

    private void initRepository() {
        ftsContactsRepository = new FtsContactsRepository(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        setActivityColors();

        Intent intent = getIntent();
        if (intent != null) {
            Bundle b = intent.getExtras();
            // Only a non-null "arg_group" extra sets group and selectedContactIds; otherwise both
            // stay null.
            if (b != null && b.containsKey("arg_group")) {
                Serializable g = b.getSerializable("arg_group");
                if (g != null) {
                    group = (GroupMetaData) g;
                    selectedContactIds = getContactIds(group);
                }
            }
        }
        initRepository();

        if (findViewById(R.id.fragment_container) != null) {
            // A missing extra falls back to the edit fragment, and so does an unknown value
            // through the default branch.
            fragmentType = getIntent().getIntExtra(ARG_FIRST_FRAGMENT, GROUP_EDIT_FRAGMENT);
            Fragment firstFragment;
            switch (fragmentType) {
                case GROUPS_FRAGMENT:
                    firstFragment = new MyGroupsFragment();
                    break;
                case GROUP_EDIT_FRAGMENT:
                    firstFragment = new GroupEditFragment();
                    break;
                case GROUP_DETAILS_FRAGMENT:
                    firstFragment = new GroupDetailsFragment();
                    break;
                case SELECT_CONTACTS_FRAGMENT:
                    firstFragment = new SelectContactsFragment();
                    break;
                case GROUP_MESSAGE_FRAGMENT:
                    firstFragment = new GroupMessageFragment();
                    break;
                default:
                    firstFragment = new GroupEditFragment();
            }
            // The whole intent extras bundle becomes the fragment arguments, so keys such as
            // "arg_group", "arg_mode" and "arg_selected_ids" reach the fragment unchanged.
            firstFragment.setArguments(getIntent().getExtras());

            // The simple class name is used as the tag. The findFragmentByTag lookups elsewhere in
            // this class depend on this rule to find the live fragment.
            String tag = firstFragment.getClass().getSimpleName();

            // Replace without the back stack, so pressing back on the first fragment leaves the
            // activity.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, firstFragment, tag).commit();
        }
    }

    /**
     * Creates the fragment by reflection, so the class needs an accessible no-argument
     * constructor. Any failure is only printed, and no fragment is shown.
     */
    public void addFragment(Class<? extends BaseFragment> fragmentClass, Bundle arguments) {
        BaseFragment fragment;
        try {
            fragment = fragmentClass.newInstance();
            fragment.setArguments(arguments);
            String tag = fragment.getClass().getSimpleName();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.fragment_slide_from_right,
                    R.anim.fragment_fade_out,
                    R.anim.fragment_fade_in,
                    R.anim.fragment_slide_to_right);
            transaction.replace(R.id.fragment_container, fragment, tag);
            // Added to the back stack so back returns to the previous fragment, running the last
            // two animations in reverse.
            transaction.addToBackStack(null);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any returned group replaces the shared state before the switch, whatever the request
        // code. A result without it keeps the state saved before login, which the login cases then
        // reuse.
        GroupMetaData selectedGroup = null;
        if (data != null) {
            Serializable s = data.getSerializableExtra(GroupsActivity.ARG_SAVED_GROUP);
            if (s instanceof GroupMetaData) {
                selectedGroup = (GroupMetaData) s;
                group = selectedGroup;
                selectedContactIds = getContactIds((GroupMetaData) s);
            }
        }

        switch (requestCode) {
            case EDIT_GROUP_REQ_CODE:
                // A nested edit activity (see onEditGroupClick) returns here. Its result is passed
                // on to this activity's own caller so the change travels up the chain.
                if (selectedGroup != null) {
                    if (resultCode == RESULT_GROUP_MODIFIED) {
                        String tag = GroupDetailsFragment.class.getSimpleName();

                        GroupDetailsFragment detailsFragment = (GroupDetailsFragment) getSupportFragmentManager().findFragmentByTag(tag);
                        if (detailsFragment != null && detailsFragment.isVisible()) {
                            detailsFragment.onGroupModified(selectedGroup);
                        }

                        Intent i = new Intent();
                        i.putExtra(ARG_SAVED_GROUP, selectedGroup);
                        setResult(RESULT_GROUP_MODIFIED, i);
                    } else if (resultCode == RESULT_GROUP_DELETED) {
                        Intent i = new Intent();
                        i.putExtra(GroupsActivity.ARG_SAVED_GROUP, selectedGroup);
                        setResult(RESULT_GROUP_DELETED, i);
                        // The group is gone, so this screen closes as well instead of showing
                        // stale details.
                        superOnBackPressed();
                    }
                }
                break;
            case SELECT_CONTACTS_REQ_CODE:
                if (resultCode == RESULT_GROUP_MODIFIED) {
                    if (selectedGroup != null) {
                        String groupEditFragmentTag = GroupEditFragment.class.getSimpleName();
                        GroupEditFragment groupEditFragment = (GroupEditFragment) getSupportFragmentManager().findFragmentByTag(groupEditFragmentTag);
                        if (groupEditFragment != null && groupEditFragment.isVisible()) {
                            // Only the group's contacts are used here, to refresh a visible edit
                            // fragment after the nested selection activity from
                            // onAddContactsClick.
                            groupEditFragment.onContactsUpdated(selectedGroup.getContacts());
                        }
                    }
                }
                break;
            case ATTACH_FILE_REQ_CODE:
                // A file picker result is sent on only when it carries a URI and the message
                // fragment is visible.
                if (resultCode == RESULT_OK && data != null) {
                    if (data.getData() != null) {
                        String groupMessageFragmentTag = GroupMessageFragment.class.getSimpleName();
                        GroupMessageFragment groupMessageFragment = (GroupMessageFragment) getSupportFragmentManager().findFragmentByTag(groupMessageFragmentTag);
                        if (groupMessageFragment != null && groupMessageFragment.isVisible()) {
                            groupMessageFragment.onFileAttached(data.getData());
                        }
                    }
                }
                break;
            case LOGIN_AFTER_CREATE_GROUP_FLOW_REQ_CODE:
                ArrayList pendingIds = selectedContactIds;
                selectedContactIds = group != null ? getContactIds(group) : null;
                if (resultCode == RESULT_OK) {
                    // Replays the create flow after a successful login with the ids stored before
                    // login was started; a cancelled login drops the save.
                    onSelectContactsSaveClick(pendingIds, false);
                }
                break;
            case LOGIN_AFTER_EDIT_GROUP_FLOW_REQ_CODE:
                if (resultCode == RESULT_OK) {
                    // Replays the edit save with the group stored before login, now as a logged-in
                    // user, so the login check passes.
                    onGroupSaveClick(group, GROUP_EDIT_FRAGMENT);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        SelectContactsFragment selectContactsFragment = (SelectContactsFragment)
                getSupportFragmentManager().findFragmentByTag(SelectContactsFragment.class.getSimpleName());
        GroupEditFragment groupEditFragment = (GroupEditFragment)
                getSupportFragmentManager().findFragmentByTag(GroupEditFragment.class.getSimpleName());
        // Order matters. Back first leaves search mode in the selection screen, then asks before
        // dropping unsaved edits, and only then does the normal back.
        if (selectContactsFragment != null && selectContactsFragment.isVisible() && selectContactsFragment.isInSearchMode()) {
            selectContactsFragment.exitSearchMode();
        } else if (groupEditFragment != null && groupEditFragment.isVisible() && groupEditFragment.isDirty()) {
            showDiscardChangesDialog();
        } else {
            superOnBackPressed();
        }
    }

    /**
     * Every programmatic exit goes through here so the exit animation matches how the screen was
     * entered.
     */
    public void superOnBackPressed() {
        super.onBackPressed();
        applyExitAnimation();
    }

    private void applyExitAnimation() {
        // Details and message screens slide out to the right; all other screens slide down.
        if (fragmentType == GROUP_DETAILS_FRAGMENT || fragmentType == GROUP_MESSAGE_FRAGMENT) {
            overridePendingTransition(R.anim.no_animation, R.anim.activity_slide_to_right);
        } else {
            overridePendingTransition(R.anim.no_animation, R.anim.activity_slide_down_animation);
        }
    }

    /**
     * Both login flows use the same titles and "came_from" value; only the request code tells them
     * apart when the result comes back.
     */
    private void startLoginForResult(int requestCode) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("screen_title", getString(R.string.Login));
        intent.putExtra("screen_subtitle", getString(R.string.Please_login_to_create_new_group));
        intent.putExtra("came_from", "create_new_group");
        startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.activity_slide_up, R.anim.no_animation);
    }

    public void showDiscardChangesDialog() {
        DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    // Only the positive button leaves; cancelling just closes the dialog.
                    superOnBackPressed();
                }
            }
        };
        DialogUtils.createTwoButtonsDialog(this, getString(R.string.Discard_changes_question), getString(R.string.Discard), getString(R.string.Cancel), buttonClickListener).show();
    }

    @Override
    public void onGroupEditNextClick(String groupName) {
        // The name is only stored here; it is applied when the selected contacts are saved in
        // onSelectContactsSaveClick.
        this.groupName = groupName;

        addFragment(SelectContactsFragment.class, null);
    }


    @Override
    public void onEditGroupClick(GroupMetaData group) {
        // Editing opens a new instance of this activity rather than a fragment, and its outcome is
        // handled under EDIT_GROUP_REQ_CODE in onActivityResult.
        Intent intent = new Intent(this, GroupsActivity.class);
        intent.putExtra(ARG_FIRST_FRAGMENT, GroupsActivity.GROUP_EDIT_FRAGMENT);
        intent.putExtra("arg_mode", 3);
        intent.putExtra("arg_group", group);
        startActivityForResult(intent, EDIT_GROUP_REQ_CODE);
        overridePendingTransition(R.anim.activity_slide_up, R.anim.no_animation);
    }

    @Override
    public void onGroupDeleteClick(GroupMetaData group) {
        new AsyncTask<Void, Void, SimplerError>() {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog = DialogUtils.createProgressDialog(GroupsActivity.this);
                progressDialog.show();
            }

            @Override
            protected SimplerError doInBackground(Void... params) {
                GroupsLogic groupsLogic = GroupsLogic.getInstance();

                ArrayList<String> groupsToDelete = new ArrayList<>();
                groupsToDelete.add(group.getGroupId());

                SimplerError error;
                // Admins delete the group on the server; other members only stop following it.
                if (group.isAdmin()) {
                    error = GroupsLogic.getInstance().deleteGroupFromServer(groupsToDelete);
                } else {
                    error = GroupsLogic.getInstance().unFollowGroup(group.getGroupId());
                }
                // The local group map is changed only after the server call succeeds, so a failure
                // leaves local data as it was.
                if (error == null) {
                    groupsLogic.deleteGroupsFromMap(null, groupsToDelete);
                }

                return error;
            }

            @Override
            protected void onPostExecute(SimplerError simplerError) {
                super.onPostExecute(simplerError);

                // On error the toast is shown and the screen stays open so the user can retry.
                if (simplerError != null) {
                    Toast.makeText(GroupsActivity.this, simplerError.getUserMessage(GroupsActivity.this), Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                } else {
                    Intent i = new Intent();
                    i.putExtra(ARG_SAVED_GROUP, group);
                    setResult(RESULT_GROUP_DELETED, i);

                    superOnBackPressed();
                    progressDialog.dismiss();
                }
            }
        }.execute();
    }

    @Override
    public void onGroupSaveClick(GroupMetaData group, int callerFragment) {
        // Only saves coming from the edit fragment need a social login. The group is stored first
        // so LOGIN_AFTER_EDIT_GROUP_FLOW_REQ_CODE can replay this call.
        if (callerFragment == GROUP_EDIT_FRAGMENT && !UserManager.Companion.getInstance().isSocialUser()) {
            this.group = group;
            selectedContactIds = getContactIds(group);
            startLoginForResult(LOGIN_AFTER_EDIT_GROUP_FLOW_REQ_CODE);
            return;
        }
        new AsyncTask<Void, Void, SimplerError>() {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog = DialogUtils.createProgressDialog(GroupsActivity.this);
                progressDialog.show();
            }

            @Override
            protected SimplerError doInBackground(Void... params) {
                return UploadLogic.getInstance().updateGroupInServer(GroupsActivity.this, group);
            }

            @Override
            protected void onPostExecute(SimplerError simplerError) {
                super.onPostExecute(simplerError);

                if (simplerError != null) {
                    Toast.makeText(GroupsActivity.this, simplerError.getUserMessage(GroupsActivity.this), Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                } else {
                    Intent i = new Intent();
                    i.putExtra(ARG_SAVED_GROUP, group);
                    // The default result is RESULT_GROUP_CREATED. A save from the details fragment
                    // replaces it with RESULT_GROUP_MODIFIED below, because the later setResult
                    // wins.
                    setResult(RESULT_GROUP_CREATED, i);

                    if (callerFragment == GROUP_DETAILS_FRAGMENT) {
                        String tag = GroupDetailsFragment.class.getSimpleName();
                        GroupDetailsFragment groupDetailsFragment = (GroupDetailsFragment) getSupportFragmentManager().findFragmentByTag(tag);
                        if (groupDetailsFragment != null) {
                            groupDetailsFragment.onGroupModified(group);
                        }
                        setResult(RESULT_GROUP_MODIFIED, i);
                    }
                    progressDialog.dismiss();
                    superOnBackPressed();
                }
            }
        }.execute();
    }

    @Override
    public void onSelectContactsSaveClick(final ArrayList<Long> selectedIds, final boolean localOnly) {
        // Server saves need a social login, but local-only saves skip the check. The ids are
        // stored so the login result can resume the save.
        if (!localOnly && !UserManager.Companion.getInstance().isSocialUser()) {
            selectedContactIds = selectedIds;
            startLoginForResult(LOGIN_AFTER_CREATE_GROUP_FLOW_REQ_CODE);
            return;
        }
        new AsyncTask<Void, Void, GroupMetaData>() {
            private ProgressDialog progressDialog;
            // Written in doInBackground and read in onPostExecute; it stays null when localOnly
            // skips the upload.
            private SimplerError error;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog = DialogUtils.createProgressDialog(GroupsActivity.this);
                progressDialog.show();
            }

            @Override
            protected GroupMetaData doInBackground(Void... params) {
                // The group is built locally from the ids. Naming and uploading happen only for
                // server saves.
                GroupMetaData newGroup = GroupsLogic.getInstance().createGroupFromContactsIds(GroupsActivity.this, selectedIds);
                if (!localOnly) {
                    newGroup.setGroupName(groupName);

                    error = UploadLogic.getInstance().updateGroupInServer(GroupsActivity.this, newGroup);
                }
                return newGroup;
            }

            @Override
            protected void onPostExecute(GroupMetaData groupMetaData) {
                super.onPostExecute(groupMetaData);

                progressDialog.dismiss();

                if (error != null) {
                    Toast.makeText(GroupsActivity.this, error.getUserMessage(GroupsActivity.this), Toast.LENGTH_LONG).show();
                } else if (localOnly) {
                    Intent i = new Intent();
                    i.putExtra(ARG_SAVED_GROUP, groupMetaData);

                    setResult(RESULT_GROUP_MODIFIED, i);

                    superOnBackPressed();
                } else {
                    Intent i = new Intent();
                    i.putExtra(ARG_SAVED_GROUP, groupMetaData);

                    setResult(RESULT_GROUP_CREATED, i);
                    // A new server group finishes the whole activity rather than popping the back
                    // stack. The exit animation is applied by hand because superOnBackPressed is
                    // not used here.
                    finish();
                    GroupsActivity.this.applyExitAnimation();
                }
            }
        }.execute();
    }

    @Override
    public void onAddContactsClick(ArrayList<Long> selectedIds) {
        // Contact selection runs in a new instance of this activity with the current ids
        // preselected. Its result arrives under SELECT_CONTACTS_REQ_CODE.
        Intent intent = new Intent(this, GroupsActivity.class);
        intent.putExtra(ARG_FIRST_FRAGMENT, GroupsActivity.SELECT_CONTACTS_FRAGMENT);
        intent.putExtra("arg_selected_ids", selectedIds);
        intent.putExtra("arg_in_edit_mode", true);
        startActivityForResult(intent, SELECT_CONTACTS_REQ_CODE);
        overridePendingTransition(R.anim.activity_slide_up, R.anim.no_animation);
    }

    @Override
    public void onSelectContactAlgoliaSearchQuery(String query) {
        // An empty or null query is replaced by "-1" before the repository lookup.
        if (StringsUtils.isNullOrEmpty(query)) {
            query = "-1";
        }
        ArrayList<FtsContact> allPhoneContacts = new ArrayList<>();
        List<FtsContact> algoliaContacts = ftsContactsRepository.getFtsContactsList(query);
        // When selectedContactIds is set, only contacts already in it are kept. For example, ids
        // [5, 9] with results 3, 5 and 9 keep 5 and 9; with null ids all three are kept.
        for (FtsContact ftsContact : algoliaContacts) {
            if (selectedContactIds != null) {
                if (selectedContactIds.contains(ftsContact.getId())) {
                    allPhoneContacts.add(ftsContact);
                }
            } else {
                allPhoneContacts.add(ftsContact);
            }
        }

        SelectContactsFragment selectContactsFragment = (SelectContactsFragment) getSupportFragmentManager().findFragmentByTag(SelectContactsFragment.class.getSimpleName());
        GroupDetailsFragment groupDetailsFragment = (GroupDetailsFragment) getSupportFragmentManager().findFragmentByTag(GroupDetailsFragment.class.getSimpleName());
        // Results go to whichever of the two fragments is visible, checking selection first. If
        // neither is visible, they are dropped.
        if (selectContactsFragment != null && selectContactsFragment.isVisible()) {
            selectContactsFragment.onAlgoliaSearchResult(allPhoneContacts);
        } else if (groupDetailsFragment != null && groupDetailsFragment.isVisible()) {
            groupDetailsFragment.onAlgoliaSearchResult(allPhoneContacts);
        }
    }
}
