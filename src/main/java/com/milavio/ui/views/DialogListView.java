/*
 * Builds the body of a titled list dialog: it inflates a layout, shows or hides a checkbox and
 * lists DialogListViewItem rows in a RecyclerView through the inner adapter. Each row shows the
 * item's title in the primary color and its subtitle in the theme title color. Tapping a row
 * reports the item's title and the checkbox state to the listener set by
 * setOnDialogItemClickListener. The adapter and view holders read items, checkBox and
 * itemClickListener from the enclosing view, so a listener set after construction still receives
 * later taps.
 */
package com.milavio.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.milavio.R;
import com.milavio.data.DialogListViewItem;
import com.milavio.logic.SettingsLogic;
import com.milavio.utils.ThemeUtils;

import java.util.ArrayList;

public class DialogListView extends LinearLayout {
    /**
     * Raw list: each element must be a DialogListViewItem, because the adapter and the click
     * handler cast it. A null list gives zero rows.
     */
    private ArrayList                   items;
    private AppCompatCheckBox           checkBox;
    private OnDialogItemClickListener   itemClickListener;

    public DialogListView(Context context, String title, ArrayList<DialogListViewItem> items, boolean shouldShowCheckBox) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dialog_list_view_layout, this, true);

        TextView titleTextView = (TextView) findViewById(R.id.title);
        titleTextView.setText(title);
        checkBox = (AppCompatCheckBox) findViewById(R.id.checkbox);
        // GONE rather than INVISIBLE, so a hidden checkbox takes no space; the click handler
        // treats a hidden box as unchecked.
        if (shouldShowCheckBox) {
            checkBox.setVisibility(VISIBLE);
        } else {
            checkBox.setVisibility(GONE);
        }
        this.items = items;
        DialogItemAdapter adapter = new DialogItemAdapter();
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Turning off change animations stops the default cross-fade when a row is rebound after a
        // change notification.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        recyclerView.setAdapter(adapter);
        setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
    }

    public void setOnDialogItemClickListener(OnDialogItemClickListener onDialogItemClickListener) {
        itemClickListener = onDialogItemClickListener;
    }

    public interface OnDialogItemClickListener {
        void onItemClick(String item, boolean isChecked);
    }

    private class DialogItemAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater = LayoutInflater.from(getContext());

        /**
         * Only title and subtitle vary per item, and a null subtitle shows as empty text.
         */
        public void bindItem(DialogItemViewHolder viewHolder, int pos) {
            DialogListViewItem item = (DialogListViewItem)items.get(pos);
            viewHolder.titleView.setText(item.title);
            viewHolder.subtitleView.setText(item.subtitle);
        }

        public DialogItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.dialog_list_view_item_layout, parent, false);
            return new DialogItemViewHolder(v);
        }

        /**
         * The null check makes a null list count as zero rows.
         */
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindItem((DialogItemViewHolder) viewHolder, position);
        }
    }

    private class DialogItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView subtitleView;

        public DialogItemViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title_text_view);
            subtitleView = (TextView) itemView.findViewById(R.id.subtitle_text_view);

            // Colors are set once when the holder is created, not on each bind, because they do
            // not depend on the item.
            titleView.setTextColor(SettingsLogic.getPrimaryColor());
            subtitleView.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getTitleColor()));

            itemView.setBackgroundResource(ThemeUtils.getClickableBackgroundNew());
            // The position is looked up at tap time, so the listener stays correct when the holder
            // is recycled for another row.
            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (itemClickListener == null) {
                        return;
                    }

                    // NO_POSITION occurs while a row is being removed or the data has changed
                    // before the next layout; such a tap is ignored.
                    int pos = getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        DialogListViewItem item = (DialogListViewItem) items.get(pos);
                        // For example, a shown and checked box gives true, while a hidden box
                        // gives false even if it was checked earlier.
                        boolean isChecked = (checkBox.getVisibility() == VISIBLE) && checkBox.isChecked();
                        itemClickListener.onItemClick(item.title, isChecked);
                    }
                }
            });
        }
    }
}
