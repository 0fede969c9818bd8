package com.milavio.ui.fragments.backup;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.milavio.R;
import com.milavio.data.backup.BackupContact;
import com.milavio.data.backup.BackupMetaData;
import com.milavio.data.backup.VcardMetaData;
import com.milavio.logic.BackupLogic;
import com.milavio.logic.DownloadLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.ui.adapters.BackupPreviewListAdapter;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the contacts of the backup in the argument "backup_summary_metadata", downloading a cloud
 * backup first. A tap checks a contact; the button restores the checked contacts, or all of them
 * when none is checked, into their accounts.
 */
public class BackupPreviewFragment extends BaseFragment {

    private BackupMetaData backupMetaData;
    private final ArrayList<BackupContact> contacts = new ArrayList<>();
    private boolean loaded;
    private BackupPreviewListAdapter adapter;
    private CircularProgressIndicator progressBar;
    private Button restoreButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backupMetaData = (BackupMetaData) getArguments().getSerializable("backup_summary_metadata");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_backup_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = view.findViewById(R.id.progress_bar);
        restoreButton = view.findViewById(R.id.button);
        ListView listView = view.findViewById(R.id.list_view);
        adapter = new BackupPreviewListAdapter(getActivity(), contacts, position -> {
            BackupContact contact = contacts.get(position);
            contact.setChecked(!contact.isChecked());
            adapter.notifyDataSetChanged();
        });
        listView.setAdapter(adapter);
        restoreButton.setOnClickListener(v -> new RestoreTask().execute());
        setThemeValues(view);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.layout_b_preview);
        }

        if (loaded) {
            showList();
        } else {
            new LoadTask().execute();
        }
    }

    @Override
    protected void setThemeValues(View view) {
        view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
        progressBar.setIndicatorColor(SettingsLogic.getPrimaryColor());
        UiUtils.styleEnabledButton(restoreButton, SettingsLogic.getPrimaryColor());
    }

    private void showList() {
        progressBar.setVisibility(View.GONE);
        restoreButton.setEnabled(!contacts.isEmpty());
    }

    private class LoadTask extends AsyncTask<Void, Void, ArrayList<BackupContact>> {
        @Override
        protected ArrayList<BackupContact> doInBackground(Void... voids) {
            if (backupMetaData.getOnDeviceState() != DownloadLogic.ON_DEVICE_STATE_SAVED) {
                DownloadLogic.getInstance().downloadBackup(backupMetaData, null);
            }
            // as BackupSummaryFragment.openPreview: a downloaded backup's files are under the vCards path
            for (VcardMetaData vcard : backupMetaData.getVcards()) {
                if (vcard.getPath() == null) {
                    vcard.setPath(FilesUtils.getVcardsPath() + File.separator + backupMetaData.getBackupDateMillis() + File.separator + vcard.getFileName());
                }
            }
            return BackupLogic.getInstance().getBackupContactsFromMetaData(backupMetaData);
        }

        @Override
        protected void onPostExecute(ArrayList<BackupContact> result) {
            loaded = true;
            contacts.addAll(result);
            if (isAdded() && getView() != null) {
                adapter.notifyDataSetChanged();
                showList();
            }
        }
    }

    private class RestoreTask extends AsyncTask<Void, Void, Boolean> {
        private final Context context = getActivity().getApplicationContext();

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            ArrayList<BackupContact> toRestore = new ArrayList<>();
            for (BackupContact contact : contacts) {
                if (contact.isChecked()) {
                    toRestore.add(contact);
                }
            }
            return BackupLogic.getInstance().backThreadRestoreVcards(context, toRestore.isEmpty() ? contacts : toRestore);
        }

        @Override
        protected void onPostExecute(Boolean restored) {
            if (!isAdded() || getActivity() == null) {
                return;
            }
            dismissProgressDialog();
            Toast.makeText(getActivity(), restored ? R.string.Contacts_restored : R.string.Something_went_wrong, Toast.LENGTH_SHORT).show();
        }
    }
}
