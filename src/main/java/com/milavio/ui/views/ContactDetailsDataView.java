/*
 * Builds one section of a contact's details screen: a headline and a list of single-item rows for
 * one kind of data, chosen by a numeric mode from 301 to 308 (phones, emails, events, groups, IM,
 * addresses, websites, notes). The constructor inflates the layout, sets the headline for the mode
 * and then hands the untyped info object to the matching add method, which casts it and adds one
 * ContactDetailsSingleDataView per item to contentLayout. Every row gets the same mode and
 * listener. Phone rows are also kept in a list that getPhones returns.
 */
package com.milavio.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milavio.data.contact.ContactAddress;
import com.milavio.data.contact.ContactEmail;
import com.milavio.data.contact.ContactEvent;
import com.milavio.data.contact.ContactGroup;
import com.milavio.data.contact.ContactIm;
import com.milavio.data.contact.ContactPhone;
import com.milavio.interfaces.IContactDetailsListener;
import com.milavio.logic.AccountsLogic;
import com.milavio.logic.LogicManager;
import com.milavio.merge.R;

import java.util.ArrayList;

public class ContactDetailsDataView extends LinearLayout{

    private LinearLayout contentLayout;
    private TextView headlineView;

    /**
     * One of 301 to 308; an unknown value leaves the headline text unset and adds no rows.
     */
    private int mode;
    private IContactDetailsListener listener;
    /**
     * Filled only in phone mode; in any other mode it stays null.
     */
    private ArrayList phones;

    public ContactDetailsDataView(Context context, Object info, int mode, IContactDetailsListener listener) {
        super(context);
        this.mode = mode;
        this.listener = listener;
        // initViews must run first, since both later calls use the views it looks up.
        initViews();
        setHeadlineText();
        setContentViews(info);
    }

    /**
     * The type of info must match mode: an ArrayList of ContactPhone, ContactEmail, ContactEvent,
     * ContactGroup, ContactIm or ContactAddress for 301 to 306, an ArrayList of String for
     * websites and a single String for notes. A mismatch throws ClassCastException at the cast.
     */
    private void setContentViews(Object info) {
        switch (mode){
            case 301: // phone
                addPhoneViews(info);
                break;
            case 302: // email
                addEmailViews(info);
                break;
            case 303: // event
                addEventViews(info);
                break;
            case 304: // group
                addGroupViews(info);
                break;
            case 305: // im
                addImViews(info);
                break;
            case 306: // address
                addAddressViews(info);
                break;
            case 307: // website
                addWebsiteViews(info);
                break;
            case 308: // notes
                addNotesView(info);
                break;
        }
    }

    private void setHeadlineText(){
        switch (mode){
            case 301:
                headlineView.setText(R.string.phones);
                break;
            case 302:
                headlineView.setText(R.string.emails);
                break;
            case 303:
                headlineView.setText(R.string.events);
                break;
            case 304:
                headlineView.setText(R.string.groups);
                break;
            case 305:
                headlineView.setText(R.string.im);
                break;
            case 306:
                headlineView.setText(R.string.address);
                break;
            case 307:
                headlineView.setText(R.string.website);
                break;
            case 308:
                headlineView.setText(R.string.notes);
                break;
        }
    }

    private void initViews(){
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_contact_details_data, this, true);

        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        headlineView = (TextView) findViewById(R.id.headline_text_view);
    }

    private void addPhoneViews(Object info){
        ContactDetailsSingleDataView singleDataView;
        ArrayList contactPhones = (ArrayList) info;
        ContactPhone contactPhone;
        AccountsLogic accountsLogic = LogicManager.getInstance().getAccountsLogic();
        String whatsappId;
        boolean isWhatsappAvailable;
        // Rebuilt on each call, so it holds only the rows added here, in list order.
        phones = new ArrayList();
        int size = contactPhones.size();

        for (int i=0 ; i<size ; i++){

            // The raw list is cast item by item, so every element must be a ContactPhone.
            contactPhone = (ContactPhone) contactPhones.get(i);
            whatsappId = accountsLogic.getWhatsappId(contactPhone.getNumber());
            // A number counts as WhatsApp-capable when AccountsLogic returns a non-null id for it;
            // that flag is passed to the row.
            isWhatsappAvailable = whatsappId != null;
            singleDataView = new ContactDetailsSingleDataView(getContext(), contactPhone.getNumber(), contactPhone.getType(), mode, isWhatsappAvailable, listener);
            // The default check mark is shown only when there is a choice: with one phone it stays
            // hidden even if that phone is super-primary (flag value 1).
            if (size > 1 && contactPhone.isSuperPrimary() == 1) singleDataView.setDefaultCheckMarkVisibility(true);
            phones.add(singleDataView);
            contentLayout.addView(singleDataView);
        }

    }



    private void addEmailViews(Object info){
        ContactDetailsSingleDataView singleDataView;
        ArrayList data = (ArrayList) info;
        ContactEmail contactEmail;

        for (int i=0 ; i<data.size() ; i++){
            contactEmail = (ContactEmail) data.get(i);
            singleDataView = new ContactDetailsSingleDataView(getContext(), contactEmail.getEmailAddress(), contactEmail.getType(), mode, listener);
            contentLayout.addView(singleDataView);
        }
    }

    private void addEventViews(Object info){
        ContactDetailsSingleDataView singleDataView;
        ArrayList eventData = (ArrayList) info;
        ContactEvent contactData;

        for (int i=0 ; i<eventData.size() ; i++){
            contactData = (ContactEvent) eventData.get(i);
            // Events pass their date as the row's main text and a type string as the second
            // argument.
            singleDataView = new ContactDetailsSingleDataView(getContext(), contactData.getDate(), contactData.getTypeString(), mode, listener);
            contentLayout.addView(singleDataView);
        }
    }

    private void addGroupViews(Object info){
        ContactDetailsSingleDataView singleDataView;
        ArrayList data = (ArrayList) info;
        ContactGroup contactGroup;

        for (int i=0 ; i<data.size() ; i++){
            contactGroup = (ContactGroup) data.get(i);
            // Groups, websites and notes pass a null type to the row.
            singleDataView = new ContactDetailsSingleDataView(getContext(), contactGroup.getName(), null, mode, listener);
            contentLayout.addView(singleDataView);
        }
    }

    private void addNotesView(Object info){
        String notes = (String) info;
        ContactDetailsSingleDataView contactNoteView = new ContactDetailsSingleDataView(getContext(), notes, null, mode, listener);
        // Notes can be long, so this row wraps instead of staying single-line.
        contactNoteView.setTitleSingleLine(false); // allow more than one line
        contentLayout.addView(contactNoteView);
    }

    private void addAddressViews(Object info){
        ContactDetailsSingleDataView contactAddressView;
        ArrayList data = (ArrayList) info;
        ContactAddress contactAddress;

        for (int i=0 ; i<data.size() ; i++){
            contactAddress = (ContactAddress) data.get(i);
            contactAddressView = new ContactDetailsSingleDataView(getContext(), contactAddress.getAddress(), contactAddress.getType(), mode, listener);
            contentLayout.addView(contactAddressView);
        }
    }

    private void addWebsiteViews(Object info){
        ContactDetailsSingleDataView singleDataView;
        ArrayList data = (ArrayList) info;
        String website;

        for (int i=0 ; i<data.size() ;i++){
            website = (String) data.get(i);
            singleDataView = new ContactDetailsSingleDataView(getContext(), website, null, mode, listener);
            contentLayout.addView(singleDataView);
        }
    }

    private void addImViews(Object info){
        ContactDetailsSingleDataView singleDataView;
        ArrayList data = (ArrayList) info;
        ContactIm contactIm;

        for (int i=0 ; i<data.size() ;i++){
            contactIm = (ContactIm) data.get(i);
            singleDataView = new ContactDetailsSingleDataView(getContext(), contactIm.getValue(), contactIm.getType(), mode, listener);
            contentLayout.addView(singleDataView);
        }
    }

    /**
     * Returns the phone rows in the order added, or null if this view was not built in phone mode.
     */
    public ArrayList getPhones(){
        return phones;
    }

}
