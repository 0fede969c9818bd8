package com.milavio.ui.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;


import com.milavio.R;
import com.milavio.logic.BlockLogic;
import com.milavio.utils.DialogUtils;
import com.milavio.utils.FilesUtils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Lists the numbers the user blocked (BlockLogic's set, which it keeps in FilesUtils' blocked
 * numbers file). A tap on a number offers to unblock it.
 */
public class BlockedNumbersActivity extends BaseActivity {

    private ArrayAdapter<String> adapter;

    private void refreshNumbers() {
        Object saved = FilesUtils.loadBlockedNumbersFromFile();
        adapter.clear();
        if (saved instanceof Collection) {
            adapter.addAll(new ArrayList<String>((Collection<String>) saved));
        }
    }

    private void confirmUnblock(final String number) {
        Dialog dialog = DialogUtils.createTwoButtonsDialog(this, number, getString(R.string.unblock_this_caller),
                getString(R.string.OK), getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            BlockLogic.getInstance().unblockNumber(number);
                            refreshNumbers();
                        }
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_param);

        setupToolbar(getString(R.string.menu_blocked_numbers), R.drawable.ic_close_white_24dp);

        FrameLayout container = (FrameLayout) findViewById(R.id.fragment_container);
        ListView listView = new ListView(this);
        TextView emptyView = new TextView(this);
        emptyView.setText(R.string.No_blocked_numbers);
        emptyView.setGravity(Gravity.CENTER);
        container.addView(listView);
        container.addView(emptyView);
        listView.setEmptyView(emptyView);

        adapter = new ArrayAdapter<>(this, R.layout.block_caller_item_layout, R.id.title);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                confirmUnblock(adapter.getItem(position));
            }
        });
        refreshNumbers();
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
        overridePendingTransition(R.anim.no_animation, R.anim.activity_slide_down_animation);
    }
}
