/*
 * Shows the details of one contact. onCreate reads a serialized Contact from the fragment
 * arguments and builds its lookup URI. onViewCreated binds the views and fills a vertical layout
 * with one ContactDetailsDataView per kind of data, and onResume reloads the contact from the
 * database and rebuilds those rows. Taps on the rows come back through the IContactDetailsListener
 * callbacks, which turn a number, email, address or URL into an intent that is started only if
 * some activity resolves it. The options menu edits, shares or deletes the contact using its
 * lookup URI or lookup key.
 */
package com.milavio.ui.fragments.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.milavio.data.contact.Contact;
import com.milavio.data.contact.ContactPhone;
import com.milavio.interfaces.IContactDetailsListener;
import com.milavio.logic.LogicManager;
import com.milavio.merge.R;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.ui.views.ContactDetailsDataView;
import com.milavio.ui.views.ContactDetailsSingleDataView;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.AnalyticsUtils.AnalyticsDialType;
import com.milavio.utils.DialogUtils;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import java.util.ArrayList;

public class ContactDetailsFragment extends BaseFragment implements IContactDetailsListener {
	
	// Views
	private ImageView contactImage;
	private LinearLayout detailsLayout;
	/**
	 * Bound in bindViews; updateFavoriteIcon sets its drawable from contact.isFavorite(), and its
	 * pre-draw and click listeners receive this fragment.
	 */
	ImageView favoriteImage;
	/**
	 * Points at the phones row built by the latest populateDetails call; it is assigned only when
	 * the contact has phones, so otherwise it keeps whatever it held before.
	 */
	ContactDetailsDataView phonesView;
	
	// Vars
	Contact contact;
	/**
	 * Null unless the contact has a non-zero id and a lookup key; the edit menu item builds its
	 * ACTION_EDIT intent from this value.
	 */
	private Uri lookupUri;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Get the arguments
		Bundle bundle = getArguments();
		
		// With no arguments or no contact the host activity is finished; onViewCreated then
		// returns early, so the views are never bound.
		if (bundle != null) {
			
			contact = (Contact) bundle.getSerializable("bundle_contact");
			
			if(contact != null){
				
				updateActionBar();
				
				// Get the lookup uri
				boolean showMenu = contact.getId() != 0 && contact.getLookupKey() != null;
				if(showMenu){
					lookupUri = ContactsContract.Contacts.getLookupUri(Long.valueOf(contact.getId()), contact.getLookupKey());
				}
				else{
					lookupUri = null;
				}
				
				int contactDetailsMode = bundle.getInt("contact_details_mode");
				// The menu appears only when both hold; for example, a contact with id 0 gets no
				// menu even in mode 350.
				boolean showOptionsMenu = (contactDetailsMode == 350);
				
				// Show options menu item only if there is an id of an existing contact
				setHasOptionsMenu(showMenu && showOptionsMenu);
			}
			else{
				getActivity().finish();
			}
		}
		else{
			getActivity().finish();
		}
	}
	
	private void updateActionBar() {
		
		try {
			
			// Without an activity the titles are skipped; any other failure falls to the catch
			// below.
			if(getActivity() != null){
				getActivity().getActionBar().setTitle(contact.getDisplayName());
				
				// Get organization string and set it as sub title
				String organizationTitle = contact.getOrganizationString();
				getActivity().getActionBar().setSubtitle(organizationTitle);
			}
		}
		catch (Exception e) {
			
			String fragmentName = getSimplerName();
			String methodName = "setActionBarTitle";
			// The nested conditions report the first null found in order (activity, action bar,
			// contact, display name), else the exception's message; it is logged to Crashlytics as
			// a non-fatal Throwable so the screen stays open.
			String errorMessage = getActivity() == null ? "getActivity() == null" :
				getActivity().getActionBar() == null ? "getActivity().getActionBar() == null" :
					contact == null ? "_contact == null" :
						contact.getDisplayName() == null ? "_contact.getDisplayName() == null" : "ELSE: " + e.getLocalizedMessage();
			
			String exceptionDetails = String.format("Exception: %s, %s() -> %s", fragmentName, methodName, errorMessage);
			Throwable ex = new Throwable(exceptionDetails);
			Crashlytics.logException(ex);
		}
	}

	protected void registerToLogic() {
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Refresh details
		if(contact != null && contact.getId() != 0){
			
			ContentResolver contentResolver = getActivity().getContentResolver();
			Resources resources = getActivity().getResources();
			contact = LogicManager.getInstance().getContactsLogic().getContactFromDataBaseById(contact.getId(), contentResolver, resources);
			
			// A null result means the contact is no longer in the database, for example after it
			// was deleted from the edit screen, so the screen closes.
			if(contact == null) {
				getActivity().finish();
				return;
			}
			
			updateActionBar();
			// onViewCreated has already populated the layout before the first onResume, so the old
			// rows must go first or every row would appear twice.
			removeDetailViews();
			populateDetails();
		}
	}
	
	private void removeDetailViews() {
		
		if(detailsLayout.getChildCount() > 0) {
			detailsLayout.removeAllViews();
		}
	}
	
	protected void unRegisterFromLogic() {
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.contact_detail_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		
		boolean handled = true;
		
		switch (item.getItemId()) {
		
			case R.id.menu_edit_contact:
				
				try {
					
					Intent intent = new Intent(Intent.ACTION_EDIT, lookupUri);
					// This extra asks the contact editor to finish once the save completes, so the
					// user comes back here; a missing editor app is caught and only printed.
					intent.putExtra("finishActivityOnSaveCompleted", true);
					startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				
				break;

			case R.id.menu_share_contact:
				
				shareContact();
				
				break;
				
			case R.id.menu_delete_contact:
				
				showDeleteDialog();
				
				break;

			default:
				// Unknown items go to the superclass, and its result becomes the return value.
				handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * Create delete contact dialog.
	 */
	private void showDeleteDialog() {

		String onValidateBtn = getString(R.string.delete);
		String onCancelBtn = getString(R.string.cancel);
		String dialogMessage = getString(R.string.delete_contact);

		// DeleteContactListener receives this fragment and handles the button the user picks.
		Dialog dialog = DialogUtils.createTwoButtonsDialog(getActivity(), dialogMessage, onValidateBtn, onCancelBtn, new DeleteContactListener(this));
		
		dialog.show();
	}
	
	private void shareContact(){
		
		String lookupKey = contact.getLookupKey();
		// The vCard URI is the contacts vCard base with the lookup key appended; it is sent as a
		// stream with the text/x-vcard MIME type through a chooser titled "Send to".
		Uri shareUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
		sendIntent.setType("text/x-vcard");
		startActivity(Intent.createChooser(sendIntent, "Send to"));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_contact_details, container, false);
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		
		super.onViewCreated(view, savedInstanceState);
		
		if(contact == null){
			return;
		}
		
		// bindViews must run first because populateDetails writes into contactImage and
		// detailsLayout.
		bindViews(view);
		populateDetails();
		setThemeValues(view);
	}
	
	@Override
	protected void setThemeValues(View parent) {
		
		int screenBackgroundColor = ThemeUtils.getScreenBackgroundColor();
		
		parent.setBackgroundResource(screenBackgroundColor);
	}
	
	private void populateDetails() {
		
		// Show contact image
		Bitmap bitmap = UiUtils.getContactSquarePhotoBitmapUiThread(contact.getId(), getActivity().getContentResolver());
		
		// When the contact has no stored photo, a placeholder picked by contact id is shown
		// instead.
		if(bitmap != null){
			contactImage.setImageBitmap(bitmap);
		}
		else{
			int placeHolderImageRes = UiUtils.getContactSquarePlaceHolder(contact.getId());
			contactImage.setImageResource(placeHolderImageRes);
		}
		
		ContactDetailsDataView detailsView;

		// Show phones
		if(contact.hasPhones() && contact.getPhones() != null){
			detailsView = new ContactDetailsDataView(getActivity(), contact.getPhones(), 301, this);
			phonesView = detailsView;
			detailsLayout.addView(detailsView);
		}
		
		// Show emails
		if(contact.hasEmails() && contact.getEmails() != null){
			detailsView = new ContactDetailsDataView(getActivity(), contact.getEmails(), 302, this);
			detailsLayout.addView(detailsView);
		}

		// Show im
		if(contact.getIm() != null){
			detailsView = new ContactDetailsDataView(getActivity(), contact.getIm(), 305, this);
			detailsLayout.addView(detailsView);
		}
		
		// Show websites
		if(contact.getWebsites() != null){
			detailsView = new ContactDetailsDataView(getActivity(), contact.getWebsites(), 307, this);
			detailsLayout.addView(detailsView);
		}

		// Show addresses
		if(contact.getAddresses() != null){
			detailsView = new ContactDetailsDataView(getActivity(), contact.getAddresses(), 306, this);
			detailsLayout.addView(detailsView);
		}
		
		// Show events
		if(contact.hasEvents() && contact.getEvents() != null){
			detailsView = new ContactDetailsDataView(getActivity(), contact.getEvents(), 303, this);
			detailsLayout.addView(detailsView);
		}

		// Show groups
		if(contact.hasGroups() && contact.getGroups() != null){
			detailsView = new ContactDetailsDataView(getActivity(), contact.getGroups(), 304, this);
			detailsLayout.addView(detailsView);
		}

		// Show notes
		if(contact.getNotes() != null){
			detailsView = new ContactDetailsDataView(getActivity(), contact.getNotes(), 308, this);
			detailsLayout.addView(detailsView);
		}
	}
	
	private void bindViews(View view) {
		
		detailsLayout = (LinearLayout) view.findViewById(R.id.contact_details_layout);
		
		contactImage = (ImageView) view.findViewById(R.id.contact_image);
		// Set custom height to the contact image
		int windowHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
		// Gives the image 40% of the window height; for example, a 1920 px window gives 768 px.
		int contactImageHeight = (int) (windowHeight * 0.4);
		// The existing params are copied into RelativeLayout params so the width and other values
		// stay, and only the height is overridden.
		RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(contactImage.getLayoutParams());
		relativeLayoutParams.height = contactImageHeight;
		contactImage.setLayoutParams(relativeLayoutParams);
		
		favoriteImage = (ImageView) view.findViewById(R.id.favorite_image);
		ViewTreeObserver vto = favoriteImage.getViewTreeObserver();
		vto.addOnPreDrawListener(new FavoriteLayoutListener(this));
		favoriteImage.setOnClickListener(new FavoriteClickListener(this));
		
		// Sets the first icon from the contact's favorite flag right after the view is bound.
		updateFavoriteIcon();
	}
	
	final void updateFavoriteIcon() {
		
		int iconRes = 0;
		
		if(contact.isFavorite()){
			iconRes = R.drawable.ic_details_favorite_on;
		}
		else{
			iconRes = R.drawable.ic_details_favorite_off;
		}
		
		favoriteImage.setImageResource(iconRes);
	}
	
	public void onGetDataDone(Object data, int operationType) {
	}
	
	public void onGetDataError(String errorMessage, int operationType) {
	}

	@Override
	public void onPhoneNumberClick(String phoneNumber) {
		
		Intent intent = new Intent(Intent.ACTION_CALL);
		// The number is URI-encoded inside a tel: URI, and ACTION_CALL dials it directly rather
		// than opening the dialer.
		intent.setData(Uri.parse("tel:" + Uri.encode(phoneNumber)));
		startIntentIfResolvable(intent);
		AnalyticsUtils.dial(AnalyticsDialType.CONTACT_DETAILS);
		AnalyticsUtils.contactDetailsScreenFieldClick("Phone number");
	}

	@Override
	public void onPhoneNumberLongClick(String phoneNumber, ContactDetailsSingleDataView view) {
		
		ArrayList<ContactPhone> phones = contact.getPhones();
		
		// With a single phone there is no default to change, so a long press copies at once.
		if(phones.size() == 1){
			copyPhoneNumber(phoneNumber);
		}
		else{
			
			// Every phone whose number equals the pressed one opens its own dialog, so duplicate
			// numbers open several dialogs, and no match opens none.
			for (ContactPhone phone : phones) {
				
				if(phone.getNumber().equals(phoneNumber)){
					
					// isSuperPrimary returns an int here; the value 1 marks the default number and
					// selects the "Clear default" or "Set default" label.
					boolean isDefault = phone.isSuperPrimary() == 1;
					Dialog dialog = null;
					String[] actionButtons = new String[2];
					actionButtons[0] = "Copy to clipboard";
					PhoneOptionsListener listener = new PhoneOptionsListener(this, phoneNumber, isDefault, view, phone, phones); 
					
					if(isDefault){
						actionButtons[1] = "Clear default";
						dialog = DialogUtils.createTraditionalListDialog(this.getActivity(), phoneNumber, actionButtons, listener);
					}
					else{
						actionButtons[1] = "Set default";
						dialog = DialogUtils.createTraditionalListDialog(this.getActivity(), phoneNumber, actionButtons, listener);
					}
					
					dialog.show();
				}
			}
		}
	}
	
	void copyPhoneNumber(String number) {
		
		Activity activity = getActivity();
		
		// The normalized form is both copied and shown in the toast, which fills it into the
		// s_copied format string.
		number = StringsUtils.normalizePhoneNumber(number);
		
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("PhoneBook", number);
		clipboard.setPrimaryClip(clip);
		
		String toastMessage = String.format(activity.getString(R.string.s_copied), number);
		Toast.makeText(activity, toastMessage, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onSmsClick(String phoneNumber) {
		
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		// Encodes the number into an sms: URI so ACTION_SENDTO opens a messaging app addressed to
		// it.
		intent.setData(Uri.parse("sms:" + Uri.encode(phoneNumber)));
		startIntentIfResolvable(intent);
		AnalyticsUtils.contactDetailsScreenFieldClick("Text message");
	}

	@Override
	public void onWhatsAppClick(final String phoneNumber) {
		
		String whatsappId = LogicManager.getInstance().getAccountsLogic().getWhatsappId(phoneNumber);
		
		// The WhatsApp id from the accounts logic is appended as a path to the contacts Data
		// content URI, and that data row is opened with ACTION_VIEW.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ContactsContract.Data.CONTENT_URI + "/" + whatsappId));
		startIntentIfResolvable(intent);
		AnalyticsUtils.contactDetailsScreenFieldClick("WhatsApp click");
	}

	@Override
	public void onSendEmailClick(final String emailAddress) {
		
		// Uri.fromParts encodes the address into a mailto URI for ACTION_SENDTO.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null));
		startIntentIfResolvable(intent);
		AnalyticsUtils.contactDetailsScreenFieldClick("Email");
	}
	
	@Override
	public void onAddressClick(String address) {
		
		// geo:0,0 with a q parameter asks a map app to search for the encoded address text rather
		// than to show coordinates.
		Uri addressUri = Uri.parse("geo:0,0?q=" + Uri.encode(address));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(addressUri);
		startIntentIfResolvable(intent);
		AnalyticsUtils.contactDetailsScreenFieldClick("Address");
	}

	@Override
	public void onWebsiteClick(String url) {
		
		// The URL is parsed as given, and unlike the other callbacks no analytics event is sent.
		Uri webUri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, webUri);
		startIntentIfResolvable(intent);
	}
	
	/**
	 * Checks if there is at least one application that can handle the intent, and if so it tries to start the intent.
	 * @param intent - the intent to make the check and start.
	 */
	private void startIntentIfResolvable(Intent intent){
		PackageManager packageManager = getActivity().getPackageManager();
    	ComponentName componentName = intent.resolveActivity(packageManager);
    	
    	// When no activity can handle the intent the tap does nothing, with no message to the
    	// user.
    	if (componentName != null) {
    		startActivity(intent);
    	}
	}

}
