package com.milavio.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;


import com.milavio.R;
import com.milavio.data.groups.GroupMetaData;
import com.milavio.ui.fragments.groups.MyGroupsFragment;

/**
 * The user's groups (MyGroupsFragment). The group screens it opens answer requests 530 and 531 with
 * GroupsActivity's created, modified or deleted results, which are passed on to the fragment.
 */
public class MyGroupsActivity extends BaseActivity {

    private MyGroupsFragment groupsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_param);

        setupToolbar(getString(R.string.Groups), R.drawable.ic_arrow_back_white_24dp);

        if (savedInstanceState == null) {
            groupsFragment = new MyGroupsFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, groupsFragment, MyGroupsFragment.class.getSimpleName()).commit();
        } else {
            groupsFragment = (MyGroupsFragment) getSupportFragmentManager().findFragmentByTag(MyGroupsFragment.class.getSimpleName());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode != 530 && requestCode != 531) || groupsFragment == null) {
            return;
        }

        GroupMetaData group = data == null ? null : (GroupMetaData) data.getSerializableExtra(GroupsActivity.ARG_SAVED_GROUP);
        if (resultCode == GroupsActivity.RESULT_GROUP_CREATED && group != null) {
            groupsFragment.onGroupCreated(group);
        } else if (resultCode == GroupsActivity.RESULT_GROUP_DELETED && group != null) {
            groupsFragment.onGroupDeleted(group);
        } else if (resultCode == GroupsActivity.RESULT_GROUP_MODIFIED) {
            groupsFragment.onGroupModified();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.no_animation, R.anim.activity_slide_to_right);
    }
}
