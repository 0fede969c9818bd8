/*
 * Shows the user's backups in one list with two sections: backups stored on the device and backups
 * stored in the cloud. loadBackups resets the list to headlines plus loading placeholders, then
 * starts background tasks that swap the placeholders for results on the main thread. Cloud results
 * pass through a second task that builds list items, and results are dropped if the fragment is
 * detached or a newer load has replaced the list. Tapping a row either opens the restore screen
 * for its backups, asks the user to log in, or retries a failed connection. Logins announced on
 * the EventBus trigger a reload.
 */
package com.milavio.ui.fragments.backup;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.orhanobut.logger.Logger;
import com.milavio.R;
import com.milavio.data.backup.BackupMetaData;
import com.milavio.data.backup.MyBackupListItem;
import com.milavio.data.backup.MyRemoteBackups;
import com.milavio.events.LoginEvent;
import com.milavio.logic.BackupLogic;
import com.milavio.logic.DownloadLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.logic.UserManager;
import com.milavio.ui.activities.BackupsActivity;
import com.milavio.ui.activities.LoginBottomSheetActivity;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.utils.PermissionUtils;
import com.milavio.utils.ThemeUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyBackupsFragment extends BaseFragment {

    /**
     * Created once in onCreate and reused by every RecyclerView this fragment's view hierarchy
     * builds; it reads backupItems directly, so each swap of that list must be followed by a
     * notify call.
     */
    private volatile BackupsAdapter adapter;
    /**
     * Raw list of MyBackupListItem; replaced by a new instance on every load, and the remote tasks
     * compare against that reference to detect stale results.
     */
    private volatile ArrayList backupItems;
    private View warningLabel;

    /**
     * Static, so it outlives this instance: set in onCreate and cleared by loadBackups, which
     * means a view recreated without a new onCreate keeps the existing list instead of reloading.
     */
    public static boolean _refreshList;
    private boolean permissionDenied;

    @Override
    protected void setThemeValues(View rootView) {
        rootView.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new BackupsAdapter();
        _refreshList = true;
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_backups, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupRecyclerView(view);
        if(_refreshList) {
            loadBackups();
        }
        setupWarningLabel(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume so the label follows login state changes made in other screens;
        // social users never see it.
        boolean showWarningLabel = !UserManager.Companion.getInstance().isSocialUser();
        warningLabel.setVisibility(showWarningLabel ? View.VISIBLE : View.GONE);
    }

    /**
     * Delivered on the main thread, so loadBackups can touch the adapter directly; the
     * subscription lasts from onCreate to onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(LoginEvent loginEvent){
        Logger.d("Robin", String.format("-- %s: onLoginEvent", getClass().getSimpleName()));
        loadBackups();
    }

    private void setupWarningLabel(View view) {
        warningLabel = view.findViewById(R.id.warningLabel);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label leads to the login sheet with a subtitle explaining that login is
                // needed to upload backups.
                Intent intent = new Intent(getContext(), LoginBottomSheetActivity.class);
                intent.putExtra("extra_subtitle_text_res_id", R.string.Please_login_to_upload_your_backup);
                intent.putExtra("extra_came_from", "backup_warning_label_my_backups");
                getContext().startActivity(intent);
            }
        };
        warningLabel.setOnClickListener(clickListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Only request code 203 is handled here; a grant reloads both sections, while a
            // refusal with no rationale to show sends the user to the app settings dialog instead.
            case 203:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    loadBackups();
                }
                else if(!permissionDenied && !PermissionUtils.shouldShowRequestPermissionRationale(getActivity(), permissions)) {
                    PermissionUtils.showOpenAppSettingsDialog(getActivity(), PermissionUtils.getBackupPermissionDetailedMessage(getActivity()), null);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onDestroy() {
        // Matches the register call in onCreate, so no login events reach a destroyed fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * initBackupItems must run first, because both load tasks and the login prompt index into the
     * fresh list at positions 1 and 3. Without a token the cloud placeholder at index 3 becomes a
     * login prompt right away and no network call is made. The local task always runs, on the
     * thread pool so it proceeds alongside the remote one.
     */
    public void loadBackups() {
        initBackupItems();
        if (UserManager.Companion.getInstance().hasToken())
            new RemoteBackupsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else {
            MyBackupListItem item = (MyBackupListItem) backupItems.get(3);
            fillLoginPrompt(item);
            adapter.notifyDataSetChanged();
        }
        new LocalBackupsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        _refreshList = false;
    }

    // List layout: 0 = local headline, 1 = local backups, 2 = cloud headline, 3.. = cloud backups
    private void initBackupItems() {
        backupItems = new ArrayList<>();

        // Built with the String constructor, unlike the rows built with a type number;
        // onCreateViewHolder draws a headline for view type 0 and a backup row for any other type.
        MyBackupListItem localBackupsHeadlineItem = new MyBackupListItem(getString(R.string.Local_Backups));
        backupItems.add(localBackupsHeadlineItem);
        // Type 2 marks the local row and type 1 the cloud row; onItemClick and the restore mode
        // depend on these values.
        MyBackupListItem loadingLocalBackupsItem = new MyBackupListItem(2);
        loadingLocalBackupsItem.setTitle(getString(R.string.Local_Backups));
        loadingLocalBackupsItem.setSubtitle(getString(R.string.Loading_Backups));
        loadingLocalBackupsItem.setIconResId(R.drawable.ic_smartphone_grey600_24dp);
        backupItems.add(loadingLocalBackupsItem);

        MyBackupListItem remoteBackupsHeadlineItem = new MyBackupListItem(getString(R.string.Cloud_Backups));
        backupItems.add(remoteBackupsHeadlineItem);
        MyBackupListItem loadingRemoteBackupsItem = new MyBackupListItem(1);
        loadingRemoteBackupsItem.setTitle(getString(R.string.Cloud_Backups));
        loadingRemoteBackupsItem.setSubtitle(getString(R.string.Loading_Backups));
        loadingRemoteBackupsItem.setIconResId(R.drawable.ic_cloud_black_24dp);
        backupItems.add(loadingRemoteBackupsItem);

        adapter.notifyDataSetChanged();
    }

    private void setupRecyclerView(View rootView) {
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Rows that carry backups open RestoreBackupsFragment with mode 1 for local backups (type 2)
     * and 0 otherwise. Rows without backups act as prompts: a cloud row while logged out opens the
     * login sheet, and a row whose subtitle is exactly the connection failure text reloads
     * everything.
     */
    public void onItemClick(MyBackupListItem item) {
        ArrayList<BackupMetaData> backups = item.getBackups();
        // The instanceof check also covers a null activity, so the cast below cannot fail.
        if (backups != null && getActivity() != null && getActivity() instanceof BackupsActivity) {
            BackupsActivity backupsActivity = (BackupsActivity) getActivity();
            Bundle bundle = new Bundle();
            bundle.putSerializable("restore_backups_fragment_intent_data_key", backups);
            bundle.putInt("restore_backups_fragment_intent_mode_key", item.getType() == 2 ? 1 : 0);
            backupsActivity.replaceFragment(RestoreBackupsFragment.class,bundle, true, true);
        } else {
            if (!UserManager.Companion.getInstance().hasToken() && item.getType() == 1) {
                Intent intent = new Intent(getActivity(), LoginBottomSheetActivity.class);
                intent.putExtra("screen_title", getString(R.string.Login));
                intent.putExtra("screen_subtitle", getString(R.string.Please_login_to_upload_your_backup));
                intent.putExtra("extra_came_from", "show_remote_backups");
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_slide_up, R.anim.no_animation);
            }
            else if (getString(R.string.Failed_to_connect_to_server).equals(item.getSubtitle()))
                loadBackups();
        }
    }

    private class BackupsAdapter extends RecyclerView.Adapter {
        /**
         * Initialized when the adapter is constructed in onCreate, so it uses the activity the
         * fragment is attached to at that time.
         */
        private final LayoutInflater inflater = LayoutInflater.from(getActivity());

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View view = inflater.inflate(R.layout.list_view_headline, parent, false);
                return new HeadlineViewHolder(view);
            }
            View view = inflater.inflate(R.layout.backup_list_item_layout, parent, false);
            return new BackupItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            MyBackupListItem item = (MyBackupListItem) backupItems.get(position);
            if (getItemViewType(position) == 0) {
                HeadlineViewHolder viewHolder = (HeadlineViewHolder) holder;
                viewHolder.textView.setText(item.getTitle());

            } else {
                BackupItemViewHolder viewHolder = (BackupItemViewHolder) holder;
                viewHolder.titleView.setText(item.getTitle());
                viewHolder.subtitleView.setText(item.getSubtitle());
                viewHolder.iconView.setImageResource(item.getIconResId());

                // Count works as a state: below 0 the row is still loading, with spinner shown and
                // clicks disabled; 0 means a finished row with nothing to open, so the arrow
                // hides; above 0 shows the arrow. For example, count 3 enables the row and shows
                // the arrow.
                boolean setEnabled = item.getCount() > -1;
                if (setEnabled) {
                    viewHolder.arrowIconView.setVisibility(item.getCount() == 0 ? View.INVISIBLE : View.VISIBLE);
                    viewHolder.progressBar.setVisibility(View.GONE);
                } else {
                    viewHolder.arrowIconView.setVisibility(View.INVISIBLE);
                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                }
                viewHolder.itemView.setEnabled(setEnabled);

                // A new listener is attached on every bind so it captures the item currently at
                // this position rather than one from an earlier bind.
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemClick(item);
                    }
                };
                viewHolder.itemView.setOnClickListener(clickListener);
            }

        }

        @Override
        public int getItemCount() {
            return backupItems != null ? backupItems.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // The item's own type decides the view type, so headline and backup rows can sit at
            // any position.
            MyBackupListItem item = (MyBackupListItem) backupItems.get(position);
            return item.getType();
        }
    }

    private static class HeadlineViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public HeadlineViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text_view);
            textView.setTextColor(SettingsLogic.getPrimaryColor());
            itemView.findViewById(R.id.divider)
                    .setBackgroundResource(ThemeUtils.getDividerColor());
        }
    }

    /**
     * Not static because it reads colors through the enclosing fragment's getResources().
     */
    private class BackupItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView subtitleView;
        ImageView iconView;
        ImageView arrowIconView;
        ProgressBar progressBar;

        public BackupItemViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            subtitleView = itemView.findViewById(R.id.subtitle);
            iconView = itemView.findViewById(R.id.icon);
            arrowIconView = itemView.findViewById(R.id.arrow_icon);
            progressBar = itemView.findViewById(R.id.progress_bar);

            int progressBarColor = SettingsLogic.getPrimaryColor();
            int backgroundResId = ThemeUtils.getClickableBackgroundSelector();
            int titleColor = getResources().getColor(ThemeUtils.getTitleColor());
            int subtitleColor = getResources().getColor(ThemeUtils.getSubtitleColor());
            int iconColor = getResources().getColor(ThemeUtils.getSideMenuIconsColorResId());
            int arrowIconColor = getResources().getColor(ThemeUtils.getSubtitleExtraColor());

            itemView.setBackgroundResource(backgroundResId);
            titleView.setTextColor(titleColor);
            subtitleView.setTextColor(subtitleColor);
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            arrowIconView.setColorFilter(arrowIconColor, PorterDuff.Mode.SRC_IN);
            progressBar.getIndeterminateDrawable().setColorFilter(progressBarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private class RemoteBackupsLoadTask extends AsyncTask<Void, Void, MyRemoteBackups> {

        /**
         * Captured when the task is constructed in loadBackups, right after initBackupItems, so it
         * identifies the list this load belongs to.
         */
        private final ArrayList listAtStart = backupItems;

        @Override
        protected MyRemoteBackups doInBackground(Void... voids) {
            return DownloadLogic.getInstance().getMyRemoteBackups();
        }

        @Override
        protected void onPostExecute(MyRemoteBackups myRemoteBackups) {
            super.onPostExecute(myRemoteBackups);
            // The tasks can finish after the fragment is detached. getString and the activity
            // would not be usable then, so results are dropped. Results for a list that a newer
            // load has replaced are dropped too.
            if (isAdded() && getActivity() != null && listAtStart == backupItems) {
                // Three outcomes: a successful response with a backup list goes to a second task
                // that builds the rows; error code -11 shows the login prompt; anything else marks
                // the cloud row as finished with an error subtitle.
                if (myRemoteBackups != null && myRemoteBackups.success && myRemoteBackups.backups != null)
                    new RemoteBackupsUiListTask(myRemoteBackups.backups).execute();
                else if (myRemoteBackups != null &&  myRemoteBackups.errorCode == -11) {
                    MyBackupListItem item = (MyBackupListItem) backupItems.get(3);
                    fillLoginPrompt(item);
                    adapter.notifyDataSetChanged();
                }
                else {
                    // A failed response shows the server's own error text, while a null response,
                    // or a success without a backup list, shows the generic connection failure
                    // text that onItemClick treats as a retry button.
                    String error = myRemoteBackups != null && !myRemoteBackups.success ? myRemoteBackups.error : getString(R.string.Failed_to_connect_to_server);
                    MyBackupListItem item = (MyBackupListItem) backupItems.get(3);
                    item.setTitle(getString(R.string.Cloud_Backups));
                    item.setSubtitle(error);
                    // Setting count to 0 ends the loading spinner and enables the row so the user
                    // can tap it.
                    item.setCount(0);
                    item.setIconResId(R.drawable.ic_cloud_black_24dp);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private class LocalBackupsLoadTask extends AsyncTask<Void, Void, ArrayList<BackupMetaData>> {

        @Override
        protected ArrayList<BackupMetaData> doInBackground(Void... voids) {
            // Reads the activity from the background thread; it may be null if the fragment
            // detaches while this runs.
            return BackupLogic.getInstance().loadLocalBackupsUiList(getActivity());
        }

        @Override
        protected void onPostExecute(ArrayList<BackupMetaData> backups) {
            super.onPostExecute(backups);
            // Unlike the remote tasks there is no list reference check here, so the result is
            // written to index 1 of whatever list is current.
            if (isAdded() && getActivity() != null) {
                // A null or empty result both give a count of 0, so the subtitle reads for example
                // 0 followed by the plural string, and the row enables without an arrow.
                int backupsCount = backups != null && !backups.isEmpty() ? backups.size() : 0;
                MyBackupListItem item = new MyBackupListItem(2);
                item.setTitle(getString(R.string.Local_Backups));
                int substringResId = backupsCount == 1 ? R.string.Backup : R.string.Backups;
                item.setSubtitle(String.format("%d %s", backupsCount, getString(substringResId)));
                item.setIconResId(R.drawable.ic_smartphone_grey600_24dp);
                item.setCount(backupsCount);
                item.setBackups(backups);
                // The placeholder is replaced with a new item rather than edited, keeping the
                // local row at index 1 between the two headlines.
                backupItems.remove(1);
                backupItems.add(1, item);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private class RemoteBackupsUiListTask extends AsyncTask<Void, Void, ArrayList<MyBackupListItem>> {

        private ArrayList<BackupMetaData> remoteBackups;
        private final ArrayList listAtStart = backupItems;

        public RemoteBackupsUiListTask(ArrayList<BackupMetaData> remoteBackups) {
            this.remoteBackups = remoteBackups;
        }

        @Override
        protected ArrayList<MyBackupListItem> doInBackground(Void... voids) {
            return DownloadLogic.getInstance().createRemoteBackupsUiList(getActivity(), remoteBackups);
        }

        @Override
        protected void onPostExecute(ArrayList<MyBackupListItem> remoteUiList) {
            super.onPostExecute(remoteUiList);
            if (isAdded() && getActivity() != null && listAtStart == backupItems) {
                // Copies the builder's result before it is inserted into backupItems.
                ArrayList<MyBackupListItem> itemsToAdd = new ArrayList<>(remoteUiList);
                if (!itemsToAdd.isEmpty()) {
                    // The cloud placeholder at index 3 is removed and the built rows are inserted
                    // from index 3 onward, so with two remote rows the list ends with them at
                    // indexes 3 and 4.
                    backupItems.remove(3);
                    adapter.notifyDataSetChanged();
                    backupItems.addAll(3, itemsToAdd);
                } else {
                    // No rows were built, so the placeholder stays and shows a finished state with
                    // a count of 0.
                    MyBackupListItem remoteListItem = (MyBackupListItem) backupItems.get(3);
                    remoteListItem.setSubtitle(String.format("%d %s", 0, getString(R.string.Backups)));
                    remoteListItem.setCount(0);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns the cloud row into a finished row with count 0; its type stays as it was, so for the
     * cloud row onItemClick opens the login sheet while no token is held.
     */
    private void fillLoginPrompt(MyBackupListItem item) {
        item.setTitle(getString(R.string.Cloud_Backups));
        item.setSubtitle(getString(R.string.Please_login_to_view_your_backups));
        item.setCount(0);
        item.setIconResId(R.drawable.ic_cloud_black_24dp);
    }
}
