package com.milavio.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.algolia.search.Index;
import com.algolia.search.IndexListener;
import com.algolia.search.SearchQuery;
import com.algolia.search.SearchResult;
import com.milavio.data.contact.AlgoContact;
import com.milavio.logic.IndexLogic;
import com.milavio.logic.LogicManager;
import com.milavio.ui.fragments.home.HomeFragment;

import java.util.List;

/**
 * The older main screen, opened by LaunchActivity: shows HomeFragment, keeps its dialer state and
 * owns the contact search index whose results it passes on to HomeFragment.
 */
public class MainActivity extends BaseActivity implements IndexListener<AlgoContact> {

    /**
     * 0 the dialpad is open, 1 the dialer is open with the pad slid away, 2 the dialer is closed.
     */
    private int dialerState = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IndexLogic indexLogic = LogicManager.getInstance().getIndexLogic();
        // Without an index (it needs the search library's licence) the dialer search finds nothing.
        if (indexLogic.getIndex() == null && indexLogic.createIndex(this, this) != null) {
            indexLogic.indexContactsAsync(this);
        }
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new HomeFragment()).commit();
        }
    }

    public int getDialerState() {
        return dialerState;
    }

    public void setDialerState(int dialerState) {
        this.dialerState = dialerState;
    }

    public Index<AlgoContact> getIndex() {
        return LogicManager.getInstance().getIndexLogic().getIndex();
    }

    /**
     * Below the root settings screen the home button shows as Up.
     */
    public void setActionBarHomeButtonAction(boolean isRoot) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(!isRoot);
        }
    }

    @Override
    public void searchResult(Index<AlgoContact> index, SearchResult<AlgoContact> result, SearchQuery query) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment instanceof HomeFragment) {
            ((HomeFragment) fragment).onAlgoliaSearchResult(index, result, query);
        }
    }

    @Override
    public void batchSearchResults(Index<AlgoContact> index, List<SearchResult<AlgoContact>> results, List<SearchQuery> queries) {
        // no batch searches are made
    }

    @Override
    public void publishChangesResult(Index<AlgoContact> index, String indexFilename, boolean status) {
        // changes are published synchronously by IndexLogic
    }
}
