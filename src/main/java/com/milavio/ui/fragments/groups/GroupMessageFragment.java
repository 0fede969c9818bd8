/*
 * Builds a screen that lets the user pick which phone numbers or email addresses of a group's
 * contacts receive a group message, optionally add attachments, and hand everything to an external
 * messaging app through an intent. onCreate reads the arguments that fix the group and the mode,
 * loadItems flattens the contacts into one ListItem list, and updateSelection applies the default
 * selection. The inner adapter renders that shared items list by each item's itemType. Click
 * handlers and menu actions change the same list and its selection flags, then notify the adapter
 * or invalidate the options menu. Attachments are kept in a separate Uri list whose order mirrors
 * a block of rows at the top of items, and sending collects the selected recipients into an
 * SMS/MMS or an email intent.
 */
package com.milavio.ui.fragments.groups;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.milavio.R;
import com.milavio.data.contact.Contact;
import com.milavio.data.contact.ContactEmail;
import com.milavio.data.contact.ContactPhone;
import com.milavio.data.groups.GroupMetaData;
import com.milavio.logic.SettingsLogic;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.ui.views.ContactAvatar;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import java.io.File;
import java.util.ArrayList;

public class GroupMessageFragment extends BaseFragment {

    /**
     * Bundle keys: ARG_GROUP must hold a serializable GroupMetaData and ARG_MODE one of the MODE_
     * constants; a missing mode falls back to MODE_SMS in onCreate.
     */
    public static final String ARG_GROUP = "arg_group";
    public static final String ARG_MODE = "arg_mode";

    /**
     * The mode decides which contact details become recipients, the default selection, which menu
     * items are shown, which file types may be attached and which intent sendMessage builds.
     */
    public static final int MODE_SMS = 201;
    public static final int MODE_EMAIL = 202;

    /**
     * Null when the argument is absent or of another type; loadItems then leaves items empty.
     */
    private GroupMetaData group;
    private RecyclerView recyclerView;
    private GroupMessageAdapter adapter;
    /**
     * Flat row list shared by the adapter, the click handlers and the menu actions; each entry's
     * itemType picks its view holder, so the order here is exactly the on-screen order.
     */
    private ArrayList<ListItem> items;

    private int mode;
    /**
     * Sum of all recipient rows, added up by buildRecipients while loadItems runs; compared with
     * countSelected to label the select-all menu item.
     */
    private int totalRecipients = 0;
    /**
     * Picked attachment Uris in display order; entry i is shown at items index i + 1, right after
     * the Attachments header, which the add and delete handlers rely on.
     */
    private ArrayList<Uri> attachments;

    /**
     * Renders items by itemType: -1 blank spacer (DividerItem), 0 header, 1 contact, 2 selectable
     * recipient, 3 attachment. It holds no data of its own and reads the fragment's items on every
     * call.
     */
    private class GroupMessageAdapter extends RecyclerView.Adapter {

        private LayoutInflater inflater;
        
        public GroupMessageAdapter() {
            inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView;
            RecyclerView.ViewHolder holder;

            switch (viewType) {

                // Spacer rows are plain views with no layout file; 14dp is converted to pixels for
                // the current screen density.
                case -1:
                    itemView = new View(getActivity());
                    int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
                    itemView.setMinimumHeight(height);

                    holder = new SpacerViewHolder(itemView);
                    break;

                case 0:
                    itemView = inflater.inflate(R.layout.edit_group_headline_item_layout, parent, false);
                    holder = new HeaderViewHolder(itemView);
                    break;

                case 1:
                    itemView = inflater.inflate(R.layout.group_action_recipient_layout, parent, false);
                    holder = new ContactViewHolder(itemView);
                    break;

                case 2:
                    itemView = inflater.inflate(R.layout.group_action_data_layout, parent, false);
                    holder = new RecipientViewHolder(itemView);
                    break;

                case 3:
                    itemView = inflater.inflate(R.layout.group_action_attachment_layout, parent, false);
                    holder = new AttachmentViewHolder(itemView);
                    break;

                // An unknown type yields no holder, so every ListItem subclass must use one of the
                // cases above.
                default:
                    holder = null;
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            ListItem item = items.get(position);
            // The spacer type has no case here because its view shows nothing.
            int itemViewType = getItemViewType(position);

            switch (itemViewType) {

                case 0:
                    bindHeader((HeaderItem) item, (HeaderViewHolder) holder);
                    break;

                case 1:
                    bindContact((ContactItem) item, (ContactViewHolder) holder);
                    break;

                case 2:
                    bindRecipient((RecipientItem) item, (RecipientViewHolder) holder, position);
                    break;

                case 3:
                    bindAttachment((AttachmentItem) item, (AttachmentViewHolder) holder);
                    break;

            }

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).itemType;
        }

        private void bindAttachment(AttachmentItem item, AttachmentViewHolder holder) {
            holder.titleView.setText(item.fileName);
            // Clear the tint first: a recycled holder may still carry the tint set by an earlier
            // failed load, which would otherwise color a real image preview.
            holder.attachmentImage.clearColorFilter();

            RequestListener listener = new RequestListener() {
                // Returning true tells Glide the failure is handled, so the row shows a generic
                // attachment icon tinted in the subtitle color instead.
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                    holder.attachmentImage.setColorFilter(getResources().getColor(ThemeUtils.getSubtitleColor()), PorterDuff.Mode.SRC_IN);
                    holder.attachmentImage.setImageResource(R.drawable.ic_attachment_white_24dp);
                    return true;
                }

                @Override
                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                    // Returning false lets Glide put the loaded image into the view with the
                    // cross-fade.
                    return false;
                }
            };

            RequestOptions options = new RequestOptions().centerCrop();

            // Glide needs a context; once the fragment is detached the preview is simply not
            // loaded.
            if (getContext() != null) {
                Glide.with(getContext())
                        .load(item.uri)
                        .apply(options)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .addListener(listener)
                        .into(holder.attachmentImage);
            }
        }

        private void bindRecipient(RecipientItem item, RecipientViewHolder holder, int position) {
            holder.titleView.setText(item.address);
            // The check state always comes from the item, not from the recycled view, so scrolling
            // cannot carry a selection over to another row.
            holder.checkBox.setChecked(item.selected);

            if (mode == MODE_SMS) {
                int drawableId;

                // Only SMS rows show a type icon: database type 1 uses the home icon, 3 the office
                // icon and anything else, including the mobile type 2, the mobile icon.
                if (item.type == 1)
                    drawableId = R.drawable.ic_phone_type_home;
                else if (item.type == 3)
                    drawableId = R.drawable.ic_phone_type_office;
                else
                    drawableId = R.drawable.ic_phone_type_mobile;

                holder.typeImage.setVisibility(View.VISIBLE);
                holder.typeImage.setImageResource(drawableId);
            } else {
                holder.typeImage.setVisibility(View.GONE);
            }

            // Only the last address of a contact shows its divider, separating it from the next
            // contact; INVISIBLE rather than GONE keeps every recipient row the same height.
            int dividerVisibility = item.lastInGroup ? View.VISIBLE : View.INVISIBLE;

            holder.divider.setVisibility(dividerVisibility);
        }

        private void bindHeader(HeaderItem item, HeaderViewHolder holder) {
            holder.titleView.setText(item.title);
        }

        private void bindContact(ContactItem item, ContactViewHolder holder) {
            Contact contact = item.contact;
            String contactName = contact.getDisplayName();
            holder.titleView.setText(contactName);

            // A stored group photo wins over the generated avatar, but only if the file still
            // exists and decodes to a rounded bitmap; otherwise it falls through to the avatar
            // below.
            if (contact.getGroupPhotoPath() != null) {
                File file = new File(contact.getGroupPhotoPath());
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    bitmap = UiUtils.roundBitmap(bitmap);

                    if (bitmap != null) {
                        holder.avatar.showBitmapOnUI(bitmap);
                        return;
                    }
                }
            }

            // Contacts with an id below 1 pass their simpler id, parsed as a number, to the avatar
            // instead; if it does not parse, the original id is kept. For example an id of 0 with
            // simpler id "42" gives 42.
            long id = contact.getId();
            if (id < 1) {
                try {
                    id = Long.valueOf(contact.getSimplerId());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    id = contact.getId();
                }
            }

            holder.avatar.showContactAvatar(contactName, id, false);
        }

    }

    private class SpacerViewHolder extends RecyclerView.ViewHolder {

        public SpacerViewHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * Holder for section titles, which take the app's primary color.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.text_view);
            titleView.setTextColor(SettingsLogic.getPrimaryColor());
        }

    }

    private class ContactViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public ContactAvatar avatar;

        public ContactViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.title_text_view);
            avatar = itemView.findViewById(R.id.avatar_view);

            titleView.setTextColor(getResources().getColor(ThemeUtils.getTitleColor()));
        }
    }

    private class RecipientViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public AppCompatCheckBox checkBox;
        public ImageView typeImage;
        public View divider;

        public RecipientViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.title_text_view);
            checkBox = itemView.findViewById(R.id.checkbox);
            typeImage = itemView.findViewById(R.id.type_image_view);
            divider = itemView.findViewById(R.id.divider);

            titleView.setTextColor(getResources().getColor(ThemeUtils.getSubtitleColor()));
            // Type icons are tinted with the primary color, so one set of drawables serves every
            // theme.
            typeImage.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
            divider.setBackgroundResource(ThemeUtils.getDividerColor());
            // The check box only displays state; making it non-clickable and non-focusable sends
            // every tap to the row listener below, so a tap toggles exactly once.
            checkBox.setClickable(false);
            checkBox.setFocusable(false);
            checkBox.setFocusableInTouchMode(false);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // -1 means the row is no longer bound to an adapter position, for example
                    // while it is being removed, so the tap is ignored.
                    int position = getAdapterPosition();
                    if (position == -1)
                        return;

                    checkBox.toggle();

                    ListItem item = items.get(position);
                    // Only recipient rows store the new state; the type check guards the cast.
                    if (item.itemType == 2)
                        ((RecipientItem) item).selected = checkBox.isChecked();

                    // Rebuilding the menu reruns onCreateOptionsMenu, which refreshes the
                    // selected-count subtitle and the select-all title.
                    getActivity().invalidateOptionsMenu();
                }
            });
        }

    }

    private class AttachmentViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public ImageView deleteButton;
        public ImageView attachmentImage;

        public AttachmentViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.title_text_view);
            deleteButton = itemView.findViewById(R.id.delete_image_view);
            attachmentImage = itemView.findViewById(R.id.attachment_image_view);

            int color = getContext().getResources().getColor(ThemeUtils.getSubtitleColor());
            titleView.setTextColor(getResources().getColor(ThemeUtils.getTitleColor()));
            deleteButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            itemView.findViewById(R.id.divider).setBackgroundResource(ThemeUtils.getDividerColor());

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == -1)
                        return;

                    // Attachment rows start at items index 1 behind the header, so items position
                    // p maps to attachments index p - 1; for example the second attachment sits at
                    // position 2 and attachments index 1.
                    attachments.remove(position - 1);

                    // Removing the last attachment drops the whole block: header, this attachment
                    // row and the spacer, which at that point are always items 0, 1 and 2.
                    if (attachments.isEmpty()) {
                        items.remove(0);
                        items.remove(0);
                        items.remove(0);

                        adapter.notifyItemRangeRemoved(0, 3);
                    } else {
                        items.remove(position);

                        adapter.notifyItemRemoved(position);
                    }
                }
            });
        }
    }

    /**
     * Base row model; itemType is fixed by each subclass and is the value the adapter switches on.
     */
    private abstract class ListItem {
        public int itemType;

        public ListItem(int itemType) {
            this.itemType = itemType;
        }
    }

    private class HeaderItem extends ListItem {
        public String title;

        public HeaderItem(String title) {
            super(0);
            this.title = title;
        }
    }

    private class ContactItem extends ListItem {
        public Contact contact;

        public ContactItem(Contact contact) {
            super(1);
            this.contact = contact;
        }
    }

    /**
     * One address of a contact: type is the detail's database type, lastInGroup marks the
     * contact's final address for the divider, and selected is the send flag that the menu actions
     * and sendMessage read.
     */
    private class RecipientItem extends ListItem {
        public String address;
        public int type;
        public boolean lastInGroup;
        public boolean selected;

        public RecipientItem(String address, int type) {
            super(2);
            this.address = address;
            this.type = type;
            this.lastInGroup = false;
            this.selected = false;
        }
    }

    /**
     * fileName is resolved once when the file is attached and is only displayed.
     */
    private class AttachmentItem extends ListItem {
        public Uri uri;
        public String fileName;

        public AttachmentItem(Uri uri, String fileName) {
            super(3);
            this.uri = uri;
            this.fileName = fileName;
        }
    }

    /**
     * Maps to the adapter's spacer type -1 and separates sections.
     */
    private class DividerItem extends ListItem {

        public DividerItem() {
            super(-1);
        }

    }

    /**
     * Mode must be read before loadItems, since buildRecipients and updateSelection branch on it;
     * attachments is created here and starts empty for every new instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            if (getArguments().getSerializable(ARG_GROUP) instanceof GroupMetaData)
                group = (GroupMetaData) getArguments().getSerializable(ARG_GROUP);

            mode = getArguments().getInt(ARG_MODE, MODE_SMS);
        }

        setHasOptionsMenu(true);

        // updateSelection must follow loadItems because it only walks the rows loadItems has just
        // built.
        loadItems();
        updateSelection();
        attachments = new ArrayList<>();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.group_message_menu, menu);
        // Refreshing the subtitle here means every invalidateOptionsMenu call also updates the
        // selected count.
        updateSubtitle();

        // Shows Deselect all only when every recipient is selected: with 5 recipients and 5
        // selected it reads Deselect all, with 4 selected Select all. With no recipients at all, 0
        // equals 0, so it also reads Deselect all.
        menu.findItem(R.id.menu_select_all).setTitle(totalRecipients == countSelected() ? R.string.Deselect_all : R.string.Select_all);
        // Mobile-only filtering exists only for SMS and file attaching only for email.
        menu.findItem(R.id.menu_mobile_only).setVisible(mode == MODE_SMS);
        menu.findItem(R.id.menu_attach_file).setVisible(mode == MODE_EMAIL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_group_message, container, false);
    }

    /**
     * Receives a picked file; a null Uri is ignored, and in SMS mode anything whose MIME type does
     * not start with image/ is rejected with a toast.
     */
    public void onFileAttached(final Uri uri) {
        if (uri == null)
            return;

        if (mode == MODE_SMS && !isImage(uri)) {
            Toast.makeText(getContext(), R.string.Please_attach_images_only_in_Group_text, Toast.LENGTH_SHORT).show();
            return;
        }

        // The name is resolved now, before the delayed insert, from the content resolver or the
        // Uri path.
        final String fileName = getFileName(uri);

        // The list and the adapter are changed only after a 700 ms delay on a handler bound to the
        // calling thread; the insert notifies the adapter, so onViewCreated must have run by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                attachments.add(uri);

                // The first attachment creates the block at the top, with the header at 0, the
                // attachment at 1 and the spacer at 2, then scrolls up to show it.
                if (attachments.size() == 1) {
                    // add headline, attachment and divider
                    ArrayList<ListItem> newItems = new ArrayList<>();
                    newItems.add(new HeaderItem(getString(R.string.Attachments)));
                    newItems.add(new AttachmentItem(uri, fileName));
                    newItems.add(new DividerItem());

                    items.addAll(0, newItems);
                    adapter.notifyItemRangeInserted(0, newItems.size());

                    recyclerView.smoothScrollToPosition(0);
                } else {
                    // add attachment after the existing ones
                    int position = attachments.size();
                    // attachments.size() already counts the new Uri, so with three attachments the
                    // new row goes to index 3, after the header and the two older rows and before
                    // the spacer.
                    ListItem item = new AttachmentItem(uri, fileName);
                    items.add(position, item);
                    adapter.notifyItemInserted(position);
                }
            }
        }, 700);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The up arrow behaves like the back button.
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;

            case R.id.menu_attach_file:
                pickFile();
                return true;

            case R.id.menu_select_all:
                selectAll();
                return true;

            case R.id.menu_mobile_only:
                toggleMobileOnly();
                return true;

            case R.id.menu_send:
                sendMessage();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The action bar title follows the mode; the host activity must be an AppCompatActivity
        // for this cast.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            int titleResId = mode == MODE_SMS ? R.string.Group_Text : R.string.Group_Email;

            actionBar.setTitle(titleResId);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }

        // The adapter is built here, after onCreate has filled items, so its first layout already
        // sees every row.
        adapter = new GroupMessageAdapter();
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void setThemeValues(View containerView) {
        containerView.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
    }

    /**
     * Starts the intent and swallows any exception, such as no app handling it, returning whether
     * it started; the callers here ignore the result.
     */
    private boolean startIntentSafely(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void sendSms(ArrayList<RecipientItem> recipients) {
        Intent intent;
        String smsToField;

        // With attachments, images are sent as a multi-item share whose recipients go into the
        // address extra as one comma-separated string, for example "111, 222, ".
        if (hasAttachments()) {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("image/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);

            StringBuilder addresses = new StringBuilder();
            for (int i = 0; i < recipients.size(); i++) {
                addresses.append(recipients.get(i).address);
                addresses.append(", ");
            }

            intent.putExtra("address", addresses.toString());
        } else {
            // Without attachments, a view intent with an smsto: Uri carries the recipients; for
            // numbers 111 and 222 the Uri text is "smsto:111, 222, ".
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setType("vnd.android-dir/mms-sms");

            smsToField = "smsto:";

            for (int i = 0; i < recipients.size(); i++)
                smsToField += recipients.get(i).address + ", ";

            intent.setData(Uri.parse(smsToField));
        }

        startIntentSafely(intent);
    }

    /**
     * Passes all selected addresses in EXTRA_EMAIL as one array, plus the attachment Uris when
     * there are any.
     */
    private void sendEmail(ArrayList<RecipientItem> recipients) {
        String[] emails = new String[recipients.size()];
        for (int i = 0; i < recipients.size(); i++)
            emails[i] = recipients.get(i).address;

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setData(Uri.parse("mailto:"));
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, emails);

        if (hasAttachments())
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);

        startIntentSafely(intent);
    }

    /**
     * The singular string is used only for exactly one selection, so 0 and 2 or more both use the
     * plural form; the count fills the string's format placeholder.
     */
    private void updateSubtitle() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {

            int selected = countSelected();
            int stringId;

            if (selected == 1) {
                stringId = mode == MODE_SMS ? R.string.s_selected_phone : R.string.s_selected_email;
            } else {
                stringId = mode == MODE_SMS ? R.string.s_selected_phones : R.string.s_selected_emails;
            }

            actionBar.setSubtitle(String.format(getString(stringId), selected));
        }
    }

    /**
     * Each contact with at least one address for the mode becomes a contact row followed by its
     * address rows, under a Recipients header. Contacts without such addresses follow in their own
     * section after a spacer. A missing group or contact list leaves items empty.
     */
    private void loadItems() {
        items = new ArrayList<>();

        if (group == null || group.getContacts() == null)
            return;

        ArrayList<Contact> contactsWithoutDetails = new ArrayList<>();
        ArrayList<RecipientItem> recipients;

        for (Contact contact : group.getContacts()) {
            recipients = buildRecipients(contact);

            if (recipients != null) {
                items.add(new ContactItem(contact));
                items.addAll(recipients);
            } else {
                contactsWithoutDetails.add(contact);
            }
        }

        // The Recipients header is added only when at least one contact has addresses, so a group
        // with none starts straight with the second section.
        if (!items.isEmpty())
            items.add(0, new HeaderItem(getString(R.string.Recipients)));

        if (!contactsWithoutDetails.isEmpty()) {

            // A spacer is needed only when a recipients section sits above this one.
            if (!items.isEmpty())
                items.add(new DividerItem());

            String headerTitle = mode == MODE_SMS ? getString(R.string.Contacts_without_phone_number) : getString(R.string.Contacts_without_email);
            items.add(new HeaderItem(headerTitle));

            for (Contact item : contactsWithoutDetails)
                items.add(new ContactItem(item));
        }

    }

    private int countSelected() {
        int selectedCount = 0;

        for (ListItem item : items) {
            if (item.itemType == 2) {
                RecipientItem recipientItem = (RecipientItem) item;
                if (recipientItem.selected)
                    selectedCount++;
            }
        }

        return selectedCount;
    }

    /**
     * Returns null instead of an empty list so loadItems can tell contacts without addresses
     * apart. It also marks the last address for the divider and adds the count to totalRecipients,
     * so a contact with two numbers adds 2.
     */
    private ArrayList<RecipientItem> buildRecipients(Contact contact) {
        ArrayList<RecipientItem> recipients = new ArrayList<>();

        if (mode == MODE_SMS && contact.getPhones() != null) {

            for (ContactPhone phone : contact.getPhones())
                recipients.add(new RecipientItem(phone.getNumber(), phone.getDatabaseType()));

        } else if (mode == MODE_EMAIL && contact.getEmails() != null) {

            for (ContactEmail email : contact.getEmails())
                recipients.add(new RecipientItem(email.getEmailAddress(), email.getDatabaseType()));

        }

        if (!recipients.isEmpty()) {
            recipients.get(recipients.size() - 1).lastInGroup = true;
            totalRecipients += recipients.size();
        }

        return recipients.isEmpty() ? null : recipients;
    }

    private boolean hasAttachments() {
        return attachments != null && !attachments.isEmpty();
    }

    /**
     * Resets every recipient to the default selection for the mode, discarding manual choices: in
     * SMS mode only mobile numbers are selected, in email mode every address without the domain
     * string checked below.
     */
    private void updateSelection() {
        boolean selected;

        for (ListItem item : items) {
            if (item.itemType == 2) {
                RecipientItem recipientItem = (RecipientItem) item;

                if (mode == MODE_SMS) {
                    // 2 is the mobile phone type
                    selected = recipientItem.type == 2;
                } else if (mode == MODE_EMAIL) {
                    selected = !recipientItem.address.contains("@facebook.com");
                } else {
                    selected = false;
                }

                recipientItem.selected = selected;
            }
        }
    }

    /**
     * Reapplies the default selection from updateSelection, which in SMS mode keeps only mobile
     * numbers, then refreshes the rows and the menu's title and subtitle.
     */
    private void toggleMobileOnly() {
        updateSelection();
        adapter.notifyDataSetChanged();
        getActivity().invalidateOptionsMenu();
        adapter.notifyDataSetChanged();
    }

    /**
     * Selects everything if any recipient is unselected, otherwise deselects everything, which
     * matches the label chosen in onCreateOptionsMenu.
     */
    private void selectAll() {
        boolean select = false;

        for (ListItem item : items) {
            if (item.itemType == 2) {

                RecipientItem recipientItem = (RecipientItem) item;
                if (!recipientItem.selected) {
                    select = true;
                    break;
                }
            }
        }

        for (ListItem item : items) {
            if (item.itemType == 2)
                ((RecipientItem) item).selected = select;
        }

        getActivity().invalidateOptionsMenu();
        adapter.notifyDataSetChanged();
    }

    /**
     * Stops at the first selected recipient; an empty list gives false.
     */
    private boolean hasSelected() {
        for (ListItem item : items) {
            if (item.itemType == 2) {
                RecipientItem recipient = (RecipientItem) item;
                if (recipient.selected)
                    return true;
            }
        }
        return false;
    }

    /**
     * Refuses to send with no selection; otherwise it gathers the selected recipients in list
     * order and dispatches by mode, treating anything other than SMS as email.
     */
    private void sendMessage() {
        if (!hasSelected()) {
            Toast.makeText(getActivity(), R.string.Please_select_at_least_one_recipient, Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList<RecipientItem> selectedRecipients = new ArrayList<>();
        for (ListItem item : items) {
            if (item.itemType == 2) {
                RecipientItem recipientItem = (RecipientItem) item;
                if (recipientItem.selected)
                    selectedRecipients.add(recipientItem);
            }
        }

        if (mode == MODE_SMS) {
            sendSms(selectedRecipients);
        } else {
            sendEmail(selectedRecipients);
        }
    }

    /**
     * The picker is started from the activity rather than the fragment, so its result goes to the
     * host activity; SMS mode offers images only.
     */
    private void pickFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        String type = mode == MODE_SMS ? "image/*" : "*/*";
        intent.setType(type);
        intent.addCategory(Intent.CATEGORY_OPENABLE); // indicate that we're preferably interested in files that can be "opened" and accessed through a ContentResolver

        try {
            getActivity().startActivityForResult(intent, 533);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Prefers the provider's display name for content Uris and closes the cursor whatever happens;
     * if that yields nothing, it falls back to the last path segment, so a path ending in
     * /docs/report.pdf gives report.pdf.
     */
    public String getFileName(Uri uri) {
        String result = null;

        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }

        return result;
    }

    /**
     * Asks the content resolver for the MIME type; an unknown type counts as not an image.
     */
    private boolean isImage(Uri uri) {
        String type = getContext().getContentResolver().getType(uri);
        return type != null && type.startsWith("image/");
    }

}
