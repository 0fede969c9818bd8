/*
 * Shows contact matches for the dialer: a title and subtitle that may carry HTML highlighting, a
 * round contact image, and a click handler on that image. Rows are recycled through a
 * DialerViewHolder kept as the view's tag. getView sets the viewHolder field before bindItem reads
 * it.
 */
package com.milavio.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milavio.data.contact.AlgoContact;
import com.milavio.merge.R;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import java.util.List;

public class DialerListAdapter extends ArrayAdapter {

    private int titleColor;
    private int subtitleColor;
    private int clickableBackground;
    private DialerViewHolder viewHolder;

    public DialerListAdapter(Context context, List objects) {
        super(context, R.layout.dialer_list_item, objects);
        Resources res = getContext().getResources();
        titleColor = res.getColor(ThemeUtils.getTitleColor());
        subtitleColor = res.getColor(ThemeUtils.getSubtitleColor());
        clickableBackground = ThemeUtils.getClickableBackgroundSelector();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.dialer_list_item, null);
            viewHolder = new DialerViewHolder();
            viewHolder.titleTextView = (TextView) view.findViewById(android.R.id.text1);
            viewHolder.subtitleTextView = (TextView) view.findViewById(android.R.id.text2);
            viewHolder.contactImageView = (ImageView) view.findViewById(android.R.id.icon);
            view.setTag(viewHolder);
        } else
            viewHolder = (DialerViewHolder) view.getTag();

        // Colors and background are set after binding on every call, since they do not depend on
        // the item.
        bindItem(position);

        view.setBackgroundResource(clickableBackground);
        viewHolder.titleTextView.setTextColor(titleColor);
        viewHolder.subtitleTextView.setTextColor(subtitleColor);

        return view;
    }

    private void bindItem(int position) {

        AlgoContact contact = (AlgoContact) getItem(position);
        // A highlighted title is HTML and is parsed with Html.fromHtml; without one, the plain
        // display name is shown.
        String htmlTitle = contact.getHighlightedTitle();

        // set title
        if (htmlTitle != null)
            viewHolder.titleTextView.setText(Html.fromHtml(htmlTitle));
        else
            viewHolder.titleTextView.setText(contact.getDisplayName());

        // set subtitles
        String highlightedSubtitle = contact.getHighlightedSubtitle();
        // Only a highlighted subtitle is shown; a contact without one gets no subtitle line at
        // all.
        if (highlightedSubtitle != null) {
            viewHolder.subtitleTextView.setText(Html.fromHtml(highlightedSubtitle));
            viewHolder.subtitleTextView.setVisibility(View.VISIBLE);
        } else
            viewHolder.subtitleTextView.setVisibility(View.GONE);

        // load contact image
        UiUtils.loadContactRoundImageAsync(getContext(), contact.getLocalContactId(), viewHolder.contactImageView);

        // set image on click listener
        viewHolder.contactImageView.setOnClickListener(new DialerContactClickListener(this, contact));
    }
}
