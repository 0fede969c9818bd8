/*
 * Shows a list of backups, either passed in through the fragment arguments or fetched from the
 * server on a background task. The user can open one, or select several through a modal action
 * mode and delete them. The mode argument decides how deletion works: local backups are deleted
 * one by one by backup date, cloud backups in a single call by backup ids. It also decides whether
 * row dates come from stored millis or a parsed server date. Selection lives in the ListView's
 * checked positions, mirrored by selectedCount, while the adapter's edit flag only controls
 * checkbox visibility and tap behavior.
 */
package com.milavio.ui.fragments.backup;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.cardview.widget.CardView;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.milavio.R;
import com.milavio.data.backup.BackupMetaData;
import com.milavio.data.backup.MyRemoteBackups;
import com.milavio.logic.BackupLogic;
import com.milavio.logic.DownloadLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.ui.activities.BackupsActivity;
import com.milavio.ui.activities.LoginBottomSheetActivity;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.utils.DialogUtils;
import com.milavio.utils.OnItemListClickListener;
import com.milavio.utils.OnItemListLongClickListener;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import java.util.ArrayList;

/**
 * Acts as its own multi-choice callback, so the action-mode methods below are driven by the
 * ListView once it is in modal multiple-choice mode.
 */
public class RestoreBackupsFragment extends BaseFragment implements AdapterView.OnItemClickListener, AbsListView.MultiChoiceModeListener
{
//	=========================  Consts  =========================

	public static final String INTENT_MODE_KEY = "restore_backups_fragment_intent_mode_key";
	/**
	 * Holds a serializable list of BackupMetaData; when absent, the list is fetched from the
	 * server instead.
	 */
	public static final String INTENT_DATA_KEY = "restore_backups_fragment_intent_data_key";

	/**
	 * Read from INTENT_MODE_KEY in onCreate; a missing key falls back to remote.
	 */
	public static final int MODE_REMOTE = 0;
	public static final int MODE_LOCAL = 1;

//	=========================  Data Members  =========================

	private ActionMode actionMode;
	private ListView listView;
	/**
	 * Number of checked rows, moved by one on each onItemCheckedStateChanged call and reset to
	 * zero in exitEditMode; it drives select-all, the title and the delete prompt wording.
	 */
	private int selectedCount;
	/**
	 * Kept across view recreation, so onViewCreated reads the arguments or starts a fetch only
	 * while it is still null.
	 */
	private ArrayList backups;
	private BackupsAdapter adapter;
	private int mode;

//	=========================  Views  =========================

	private CircularProgressIndicator progressBar;
	/**
	 * Shown only when the server answers with the not-logged-in error code; tapping it opens the
	 * login sheet.
	 */
	private LinearLayout warningLabel;
	private TextView errorView;

//	=========================  Implemented Methods  =========================

	public boolean onActionItemClicked( ActionMode mode, MenuItem item )
	{
		switch( item.getItemId() )
		{
			case R.id.action_delete:
				showDeleteConfirmation();
				return true;

			case R.id.action_select_all:
				// Toggles: when fewer than all rows are checked, every row gets checked, otherwise
				// all are cleared. With 3 rows and 1 checked, 1 != 3, so the two unchecked rows
				// flip and the count reaches 3; a second press with 3 of 3 clears them.
				setAllChecked( selectedCount != listView.getCount() );
				adapter.notifyDataSetChanged();
				updateTitle( mode );
				return true;
		}

		return false;
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, @Nullable Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		// Only a successful login reply re-runs the fetch; a cancelled login leaves the warning
		// label showing.
		if( resultCode == Activity.RESULT_OK && requestCode == 100 ) // 100 = LOGIN
		{
			// Runs on the executor supplied by BackupLogic rather than AsyncTask's default queue.
			new RemoteBackupsLoader().executeOnExecutor( BackupLogic.getInstance().getExecutor() );
		}
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// getArguments() must be non-null here, so the fragment has to be created with an
		// arguments bundle.
		mode = getArguments().getInt( INTENT_MODE_KEY, MODE_REMOTE );
		setHasOptionsMenu( true );
	}

	public boolean onCreateActionMode( ActionMode mode, Menu menu )
	{
		// Refusing the mode while no adapter exists keeps selection from starting before the list
		// is populated.
		if( adapter == null )
		{
			return false;
		}

		// Tints the status bar with a dark variant of a fixed gray while selecting;
		// onDestroyActionMode restores the theme-based color.
		int statusBarColor = UiUtils.getPrimaryDarkColor( Color.parseColor( "#9B9B9B" ) );
		getActivity().getWindow().setStatusBarColor( (statusBarColor) );

		// Kept so the delete task can finish the mode once deletion is done.
		actionMode = mode;
		mode.getMenuInflater().inflate( R.menu.resotre_backup_mode_menu, menu );
		// Makes every row show its checkbox on the next redraw.
		adapter.setInEditMode( true );
		adapter.notifyDataSetChanged();

		return true;
	}

	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
	{
		super.onCreateOptionsMenu( menu, inflater );

		inflater.inflate( R.menu.restore_backup_fragemt_menu, menu );
	}

	@Nullable
	@Override
	public View onCreateView( @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState )
	{
		return inflater.inflate( R.layout.fragment_restore_backups, container, false );
	}

	public void onDestroyActionMode( ActionMode mode )
	{
		// The activity or its window may already be gone when the mode is torn down, so the status
		// bar is reset only when both exist.
		if( getActivity() != null && getActivity().getWindow() != null )
		{
			int primaryColor = SettingsLogic.getPrimaryColor();
			int statusBarColor = UiUtils.getPrimaryDarkColor( primaryColor );

			getActivity().getWindow().setStatusBarColor( (statusBarColor) );
		}

		// Clears checks, the counter and checkbox visibility however the mode ended.
		exitEditMode();
	}

	public void onItemCheckedStateChanged( ActionMode mode, int position, long id, boolean checked )
	{
		// Redraws rows so the toggled row's checkbox reflects the ListView's checked state.
		adapter.notifyDataSetChanged();
		if( checked )
		{
			selectedCount++;
		}
		else
		{
			selectedCount--;
		}

		updateTitle( mode );
	}

	@Override
	public void onItemClick( AdapterView< ? > parent, View view, int position, long id )
	{
		// Only BackupsActivity can swap fragments, so any other host ignores the tap.
		if( getActivity() != null && getActivity() instanceof BackupsActivity )
		{
			BackupMetaData metaData = (BackupMetaData)backups.get( position );

			Bundle bundle = new Bundle();
			// The summary fragment reads the backup from this key.
			bundle.putSerializable( "backup_summary_metadata", metaData );
			( (BackupsActivity)getActivity() ).replaceFragment( BackupSummaryFragment.class, bundle, true, true );
		}
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		int id = item.getItemId();

		if( id == R.id.menu_edit )
		{
			// Checking the first row puts the modal ListView into selection, which starts the
			// action mode.
			checkItem( 0 );
			return true;
		}

		return super.onOptionsItemSelected( item );
	}

	@Override
	public void onViewCreated( @NonNull View view, @Nullable Bundle savedInstanceState )
	{
		super.onViewCreated( view, savedInstanceState );

		listView = view.findViewById( R.id.list_view );
		progressBar = view.findViewById( R.id.progress_bar );
		warningLabel = view.findViewById( R.id.warningLabel );
		errorView = view.findViewById( R.id.error );

		// In this mode, checking any row starts the action mode through the listener set next.
		listView.setChoiceMode( ListView.CHOICE_MODE_MULTIPLE_MODAL );
		listView.setMultiChoiceModeListener( this );

		ActionBar actionBar = ( (AppCompatActivity)getActivity() ).getSupportActionBar();
		// The cast assumes the host is an AppCompatActivity with a support action bar.
		actionBar.setTitle( R.string.My_backups );

		setThemeValues( view );
		setupWarningLabel();

		// The tapped row's backups come with the arguments (cloud ones with their millis and device state).
		if( backups == null )
		{
			// May still be null when no list was passed, which leads to the fetch below.
			backups = (ArrayList)getArguments().getSerializable( INTENT_DATA_KEY );
		}

		if( backups == null )
		{
			new RemoteBackupsLoader().executeOnExecutor( BackupLogic.getInstance().getExecutor() );
		}
		else
		{
			populateList();
		}
	}

	protected void setThemeValues( View view )
	{
		view.setBackgroundResource( ThemeUtils.getScreenBackgroundColor() );
		progressBar.setIndicatorColor( SettingsLogic.getPrimaryColor() );
	}

	public boolean onPrepareActionMode( ActionMode mode, Menu menu )
	{
		// Returning false tells the framework the menu was not changed.
		return false;
	}

//	=========================  Private Methods  =========================

	private void checkItem( int position )
	{
		listView.setItemChecked( position, true );
	}

	private void exitEditMode()
	{
		// Unchecks through the ListView before the counter is zeroed, so the redraw below shows no
		// checked boxes.
		setAllChecked( false );
		selectedCount = 0;
		adapter.setInEditMode( false );
		adapter.notifyDataSetChanged();
	}

	private void onDeleteClick()
	{
		ArrayList< BackupMetaData > backupsToDelete = new ArrayList<>();
		SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();

		// Walks every row and keeps those the ListView marks checked; positions index the adapter,
		// which was built over backups.
		for( int i = 0; i < listView.getCount(); i++ )
		{
			if( checkedItemPositions.get( i ) )
			{
				BackupMetaData metaData = (BackupMetaData)adapter.getItem( i );
				backupsToDelete.add( metaData );
			}
		}

		BackupDeleteTask deleteTask = new BackupDeleteTask( backupsToDelete );
		// Runs on AsyncTask's default executor, unlike the loader, which uses BackupLogic's.
		deleteTask.execute();
	}

	private void openBackupPreview( int position )
	{
		if( getActivity() != null && getActivity() instanceof BackupsActivity )
		{
			// The position comes from the adapter row, so it indexes backups directly because the
			// adapter was built from this list.
			BackupMetaData metaData = (BackupMetaData)backups.get( position );

			Bundle bundle = new Bundle();
			bundle.putSerializable( "backup_summary_metadata", metaData );
			( (BackupsActivity)getActivity() ).replaceFragment( BackupPreviewFragment.class, bundle, true, true );
		}
	}

	private void populateList()
	{
		// A row tap opens the preview, and a long press checks the row, which starts selection
		// mode.
		adapter = new BackupsAdapter( getActivity(), backups, position -> openBackupPreview( position ), position -> checkItem( position ) );
		listView.setAdapter( adapter );
		// Clears any checked positions left from a previous adapter so selection starts empty.
		setAllChecked( false );

		progressBar.setVisibility( View.GONE );
		listView.setVisibility( View.VISIBLE );
	}

	private void setAllChecked( boolean checked )
	{
		for( int i = 0; i < listView.getCount(); i++ )
		{
			// Setting only rows whose state differs keeps callbacks to real flips, since
			// onItemCheckedStateChanged moves selectedCount on every call it gets.
			if( listView.isItemChecked( i ) != checked )
			{
				listView.setItemChecked( i, checked );
			}
		}
	}

	private void setupWarningLabel()
	{
		View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				Intent intent = new Intent( getContext(), LoginBottomSheetActivity.class );
				intent.putExtra( "extra_subtitle_text_res_id", R.string.Please_login_to_upload_your_backup );
				intent.putExtra( "extra_came_from", "warning_label_backup_summary_fragment_click_on_label" );
				// Request code 100 is matched in onActivityResult to reload the list after login.
				startActivityForResult( intent, 100 );
			}
		};

		warningLabel.setOnClickListener( listener );
	}

	private void showDeleteConfirmation()
	{
		String okText = getString( R.string.Delete );
		String cancel = getString( R.string.Cancel );
		// One selected backup gets the singular question; any other count is formatted into the
		// plural text, so 3 fills the placeholder with 3.
		String msgString = selectedCount == 1 ? getString( R.string.Delete_backup_question ) : String.format( getString( R.string.Delete_s_selected_backups_ ), selectedCount );

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int id )
			{
				switch( id )
				{
					case DialogInterface.BUTTON_POSITIVE:
						// Deletion reads the checked rows at confirm time, so the selection must
						// still be active when the dialog closes.
						onDeleteClick();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						dialog.dismiss();
						break;
				}
			}
		};

		DialogUtils.createTwoButtonsDialog( getActivity(), msgString, okText, cancel, clickListener ).show();
	}

	private void updateTitle( ActionMode mode )
	{
		// Uses selectedCount, so the counter must be updated before this runs.
		mode.setTitle( String.format( getString( R.string.S_selected ), selectedCount ) );
	}

//	=========================  Nested Classes  =========================

	private static class BackupRowHolder
	{
		/**
		 * Views looked up once per inflated row and reused through the row's tag.
		 */
		TextView titleView;
		TextView subtitleView;
		ImageView arrowIcon;
		CardView card;
		TextView counterView;
		AppCompatCheckBox checkBox;
	}

	/**
	 * Deletes the confirmed backups off the main thread behind a progress dialog, then removes
	 * them from the list and leaves selection mode.
	 */
	private class BackupDeleteTask extends AsyncTask< Void, Void, Object >
	{
		private ArrayList backupsToDelete;

		public BackupDeleteTask( ArrayList backupsToDelete )
		{
			super();
			this.backupsToDelete = backupsToDelete;
		}

		private void deleteFromCloud( ArrayList deletedBackups )
		{
			// Gathers every id so the cloud deletion is one call for the whole selection.
			ArrayList< Long > backupsIds = new ArrayList<>();
			for( Object backupToDeleteObject : backupsToDelete )
			{
				BackupMetaData backupToDelete = (BackupMetaData)backupToDeleteObject;
				backupsIds.add( backupToDelete.getBackupId() );
				// Each selected backup goes into the result before the cloud call runs.
				deletedBackups.add( backupToDelete );
			}

			BackupLogic.getInstance().deleteBackupsFromCloud( backupsIds );
		}

		protected ArrayList runDelete( Void... noParams )
		{
			ArrayList deletedBackups = new ArrayList();

			// Local backups are keyed by their date millis, so each one gets its own delete call.
			if( mode == MODE_LOCAL )
			{
				for( Object backup : backupsToDelete )
				{
					BackupLogic.getInstance().deleteBackup( ( (BackupMetaData)backup ).getBackupDateMillis() );
					deletedBackups.add( backup );
				}
			}
			else
			{
				deleteFromCloud( deletedBackups );
			}

			return deletedBackups;
		}

		protected void onDeleted( ArrayList deleted )
		{
			super.onPostExecute( deleted );
			// If the fragment was detached while deleting, the views and list are left untouched.
			if( !isAdded() || getActivity() == null )
			{
				return;
			}

			// The adapter was built over this list, so the notify below redraws without the
			// removed rows.
			backups.removeAll( deleted );
			adapter.notifyDataSetChanged();

			//invalidate MyBackupsFragment data
			MyBackupsFragment._refreshList = true;

			if( actionMode != null )
			{
				// Finishing the mode also triggers onDestroyActionMode, which resets the status
				// bar; exitEditMode below still runs when no mode is active.
				actionMode.finish();
			}

			exitEditMode();
			dismissProgressDialog();

			// With nothing left to show, the screen closes by going back.
			if( backups.isEmpty() )
			{
				getActivity().onBackPressed();
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The dialog stays up until onDeleted dismisses it.
			showProgressDialog();
		}

		protected Object doInBackground( Void[] params )
		{
			return runDelete( params );
		}

		protected void onPostExecute( Object result )
		{
			onDeleted( (ArrayList)result );
		}
	}

	/**
	 * Binds each backup to a card row showing date, device and contact count. Taps go to the
	 * fragment's click listener, or in edit mode they toggle that row's check.
	 */
	public class BackupsAdapter extends ArrayAdapter< BackupMetaData >
	{
//	=========================  Data Members  =========================

		private BackupRowHolder viewHolder;
		private LayoutInflater inflater;
		private OnItemListClickListener clickListener;
		private OnItemListLongClickListener longClickListener;

		/**
		 * Set by the fragment when the action mode starts or ends; getView reads it for checkbox
		 * visibility and handleClick reads it for tap behavior.
		 */
		private boolean editMode;
		private int primaryColor;
		private int subtitleColor;

//	=========================  Ctor  =========================

		public BackupsAdapter( Context context, ArrayList< BackupMetaData > backups, OnItemListClickListener clickListener, OnItemListLongClickListener longClickListener )
		{
			super( context, R.layout.backups_list_item, backups );

			this.clickListener = clickListener;
			this.longClickListener = longClickListener;
			inflater = LayoutInflater.from( context );

			Resources res = getContext().getResources();

			primaryColor = SettingsLogic.getPrimaryColor();
			// Resolved once here, so a theme change needs a new adapter.
			subtitleColor = res.getColor( ThemeUtils.getSubtitleColor() );
		}

//	=========================  Public Methods  =========================

		public View getView( final int position, View view, ViewGroup parent )
		{
			BackupMetaData backupMetaData = this.getItem( position );
			if( view == null )
			{
				// Colors and checkbox tint are applied only on inflation, since recycled rows keep
				// them.
				view = inflater.inflate( R.layout.backups_list_item, parent, false );

				viewHolder = new BackupRowHolder();
				viewHolder.titleView = view.findViewById( R.id.title );
				viewHolder.subtitleView = view.findViewById( R.id.subtitle );
				viewHolder.arrowIcon = view.findViewById( R.id.arrow_icon );
				viewHolder.card = view.findViewById( R.id.card );
				viewHolder.counterView = view.findViewById( R.id.counter );
				viewHolder.checkBox = view.findViewById( R.id.checkbox );

				viewHolder.subtitleView.setTextColor( subtitleColor );
				viewHolder.counterView.setTextColor( subtitleColor );
				CompoundButtonCompat.setButtonTintList( viewHolder.checkBox, UiUtils.getCheckboxColorStateList( getContext() ) );

				view.setTag( viewHolder );
			}
			else
			{
				// Recycled rows carry the holder stored in their tag at inflation.
				viewHolder = (BackupRowHolder)view.getTag();
			}

			// local backups have no server date
			long backupMillis = mode == MODE_LOCAL ? backupMetaData.getBackupDateMillis() : StringsUtils.getMillisFromServerDate( backupMetaData.getBackupDate() );
			String backupDate = String.format( "%s", StringsUtils.getFullDateString( backupMillis ) );

			viewHolder.titleView.setText( backupDate );
			viewHolder.subtitleView.setText( String.format( "%s %s", backupMetaData.getDevice().getDeviceType(), backupMetaData.getDevice().getName() ) );
			viewHolder.counterView.setText( String.valueOf( backupMetaData.getNumOfContacts() ) );
			viewHolder.titleView.setTextColor( primaryColor );
			viewHolder.arrowIcon.setImageTintList( ColorStateList.valueOf( primaryColor ) );
			// The checked state lives in the ListView, not the adapter, so each bind copies it
			// onto the checkbox.
			viewHolder.checkBox.setChecked( listView.isItemChecked( position ) );
			viewHolder.checkBox.setVisibility( editMode ? View.VISIBLE : View.GONE );

			// Listeners are rebound on every bind because a recycled card may now show a different
			// position.
			viewHolder.card.setOnClickListener( clickedView -> handleClick( position, clickedView ) );
			viewHolder.card.setOnLongClickListener( clickedView -> handleLongClick( position, clickedView ) );

			return view;
		}

		public void setInEditMode( boolean inEditMode )
		{
			this.editMode = inEditMode;
		}

//	=========================  Private Methods  =========================

		private void handleClick( int position, View clickedView )
		{
			if( editMode )
			{
				// In edit mode a tap flips the row's check through the ListView, which reports it
				// to onItemCheckedStateChanged.
				listView.setItemChecked( position, !listView.isItemChecked( position ) );
			}
			else
			{
				// Outside edit mode a tap opens the backup preview through the listener given in
				// populateList.
				clickListener.onItemClick( position );
			}
		}

		private boolean handleLongClick( int position, View clickedView )
		{
			// A long press checks the row rather than opening it, and returning true consumes the
			// event so no click follows.
			longClickListener.onItemClick( position );

			return true;
		}
	}

//	=========================  Private Classes  =========================

	private class RemoteBackupsLoader extends AsyncTask< Void, Void, MyRemoteBackups >
	{
		protected MyRemoteBackups loadBackups( Void ... params )
		{
			return DownloadLogic.getInstance().getMyRemoteBackups();
		}

		protected void showResult( MyRemoteBackups myRemoteBackups )
		{
			// Calls the base AsyncTask hook, then returns early if the fragment is no longer
			// attached.
			super.onPostExecute( myRemoteBackups );

			if( !isAdded() || getActivity() == null )
			{
				return;
			}

			progressBar.setVisibility( View.GONE );

			// A missing reply, a failed reply or a reply without a list all count as an error.
			if( myRemoteBackups == null || !myRemoteBackups.success || myRemoteBackups.backups == null )
			{
				if( myRemoteBackups != null && myRemoteBackups.errorCode == -11 ) // not logged in
				{
					listView.setVisibility( View.GONE );
					warningLabel.setVisibility( View.VISIBLE );
				}
				else
				{
					// A reply marked successful but lacking a list, or no reply at all, gets the
					// generic connection message; otherwise the server's own error text is shown.
					String errorString = ( myRemoteBackups == null || myRemoteBackups.success ) ? getString( R.string.Failed_to_connect_to_server ) : myRemoteBackups.error;
					errorView.setVisibility( View.VISIBLE );
					errorView.setTextColor( getResources().getColor( ThemeUtils.getSubtitleColor() ) );
					errorView.setText( errorString );
				}

				return;
			}

			warningLabel.setVisibility( View.GONE );
			// Replaces any earlier list; row taps and deletes index into this one.
			backups = myRemoteBackups.backups;

			if( !backups.isEmpty() )
			{
				populateList();
			}
			else
			{
				errorView.setVisibility( View.VISIBLE );
				errorView.setTextColor( getResources().getColor( ThemeUtils.getSubtitleColor() ) );
				// An empty list shows a zero followed by the Backups string in place of the list.
				errorView.setText( String.format( "%d %s", 0, getString( R.string.Backups ) ) );
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// Hides the list and login prompt while the request runs, so a retry after login
			// starts from the spinner.
			progressBar.setVisibility( View.VISIBLE );
			listView.setVisibility( View.GONE );
			warningLabel.setVisibility( View.GONE );
		}

		@Override
		protected MyRemoteBackups doInBackground( Void... voids )
		{
			return loadBackups( voids );
		}

		@Override
		protected void onPostExecute( MyRemoteBackups myRemoteBackups )
		{
			showResult( myRemoteBackups );
		}
	}
}
