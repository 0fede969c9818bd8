/*
 * One row of a favorites grid with up to three contact cells, left, middle and right, each a
 * clickable layout with a name and a square image. setContacts stores the contact list and binds
 * cells in order, hiding unused ones. Clicks and long clicks map the tapped cell back to its index
 * in that stored list and pass that contact to the listener set by setListener.
 */
package com.milavio.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milavio.data.contact.Contact;
import com.milavio.interfaces.IFavoriteGridViewListener;
import com.milavio.merge.R;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import java.util.ArrayList;

public class FavoriteGridView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    private LinearLayout leftLayout;
    private LinearLayout middleLayout;
    private LinearLayout rightLayout;
    private TextView leftTextView;
    private TextView middleTextView;
    private TextView rightTextView;
    private DynamicHeightImageView leftImageView;
    private DynamicHeightImageView middleImageView;
    private DynamicHeightImageView rightImageView;

    /**
     * Indexes 0, 1 and 2 of this list back the left, middle and right cells.
     */
    private ArrayList contacts;
    private IFavoriteGridViewListener listener;

    public FavoriteGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_favorite_list_item, this, true);

        leftLayout = (LinearLayout) findViewById(R.id.left_layout);
        middleLayout = (LinearLayout) findViewById(R.id.middle_layout);
        rightLayout = (LinearLayout) findViewById(R.id.right_layout);
        leftTextView = (TextView) findViewById(R.id.left_text_view);
        middleTextView = (TextView) findViewById(R.id.middle_text_view);
        rightTextView = (TextView) findViewById(R.id.right_text_view);
        leftImageView = (DynamicHeightImageView) findViewById(R.id.left_image_view);
        middleImageView = (DynamicHeightImageView) findViewById(R.id.middle_image_view);
        rightImageView = (DynamicHeightImageView) findViewById(R.id.right_image_view);

        leftLayout.setOnClickListener(this);
        middleLayout.setOnClickListener(this);
        rightLayout.setOnClickListener(this);
        leftLayout.setOnLongClickListener(this);
        middleLayout.setOnLongClickListener(this);
        rightLayout.setOnLongClickListener(this);

        // Ratio 1 makes each image as tall as it is wide.
        leftImageView.setHeightRatio(1);
        middleImageView.setHeightRatio(1);
        rightImageView.setHeightRatio(1);

        // Text color comes from the current theme and is applied once here.
        updateTextColors();
    }

    private void updateTextColors(){
        int color = getContext().getResources().getColor(ThemeUtils.getTitleColor());
        leftTextView.setTextColor(color);
        middleTextView.setTextColor(color);
        rightTextView.setTextColor(color);
    }

    public void setContacts(ArrayList contacts){
        this.contacts = contacts;
        int i;

        // Parallel arrays so that contact i is bound to the cell at the same index.
        LinearLayout[] layouts = {leftLayout, middleLayout, rightLayout};

        TextView[] textViews = {leftTextView, middleTextView, rightTextView};

        DynamicHeightImageView[] imageViews = { leftImageView, middleImageView, rightImageView };

        /** show avaliable views */
        for (i=0 ; i<this.contacts.size() ; i++){
            bindContact((Contact) this.contacts.get(i), layouts[i], textViews[i], imageViews[i]);
        }

        /** hide unavaliable views */
        if (i == 1){
            middleLayout.setVisibility(INVISIBLE);
            rightLayout.setVisibility(INVISIBLE);
        }
        else if (i == 2) rightLayout.setVisibility(INVISIBLE);
    }

    private void bindContact(Contact contact, LinearLayout layout, TextView textView, DynamicHeightImageView imageView){
        textView.setText(contact.getDisplayName());
        // Setting VISIBLE here undoes hiding left by an earlier setContacts call with fewer
        // contacts.
        layout.setVisibility(VISIBLE);
        // The photo loads asynchronously by contact id, so the image may appear after the name.
        UiUtils.loadContactRoundImageAsync(getContext(), contact.getId(), imageView);
    }

    @Override
    public void onClick(View view) {
        if (listener != null){
            int contactIndex = 0;
            // The left cell and any other id fall through to index 0.
            switch (view.getId()){
                case R.id.middle_layout:
                    contactIndex = 1;
                    break;
                case R.id.right_layout:
                    contactIndex = 2;
                    break;
            }
            listener.onFavoriteClick((Contact) contacts.get(contactIndex));
        }
    }

    public void setListener(IFavoriteGridViewListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onLongClick(View view) {
        if (listener != null){
            int contactIndex = 0;
            switch (view.getId()){
                case R.id.middle_layout:
                    contactIndex = 1;
                    break;
                case R.id.right_layout:
                    contactIndex = 2;
                    break;
            }
            listener.onFavoriteLongClick((Contact) contacts.get(contactIndex));
        }
        // Returning true marks the long click as consumed even when no listener is set, so no
        // click follows it.
        return true;
    }
}
