package com.milavio.utils;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;

/**
 * One list adapter showing several adapters one after another, in the order they were added.
 * Sections of child SectionIndexers are offered with their positions shifted to the whole list.
 */
public class MergeAdapter extends BaseAdapter implements SectionIndexer {

    private final ArrayList<ListAdapter> adapters = new ArrayList<>();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    /** Add before the adapter is set on the list: view types are counted once by the list. */
    public void addAdapter(ListAdapter adapter) {
        adapters.add(adapter);
        adapter.registerDataSetObserver(observer);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ListAdapter a : adapters) count += a.getCount();
        return count;
    }

    /** The child adapter holding position; {@link #local} is then the position inside it. */
    private int local;

    private ListAdapter find(int position) {
        for (ListAdapter a : adapters) {
            if (position < a.getCount()) {
                local = position;
                return a;
            }
            position -= a.getCount();
        }
        throw new IndexOutOfBoundsException("position " + position);
    }

    @Override
    public Object getItem(int position) {
        return find(position).getItem(local);
    }

    @Override
    public long getItemId(int position) {
        return find(position).getItemId(local);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return find(position).getView(local, convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (ListAdapter a : adapters) count += a.getViewTypeCount();
        return Math.max(count, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int offset = 0;
        for (ListAdapter a : adapters) {
            if (position < a.getCount()) {
                int type = a.getItemViewType(position);
                return type < 0 ? type : offset + type;
            }
            position -= a.getCount();
            offset += a.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return find(position).isEnabled(local);
    }

    @Override
    public Object[] getSections() {
        ArrayList<Object> sections = new ArrayList<>();
        for (ListAdapter a : adapters) {
            if (a instanceof SectionIndexer && ((SectionIndexer) a).getSections() != null) {
                for (Object s : ((SectionIndexer) a).getSections()) sections.add(s);
            }
        }
        return sections.toArray();
    }

    @Override
    public int getPositionForSection(int section) {
        int offset = 0;
        for (ListAdapter a : adapters) {
            if (a instanceof SectionIndexer) {
                Object[] sections = ((SectionIndexer) a).getSections();
                int n = sections == null ? 0 : sections.length;
                if (section < n) return offset + ((SectionIndexer) a).getPositionForSection(section);
                section -= n;
            }
            offset += a.getCount();
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        int before = 0;
        for (ListAdapter a : adapters) {
            Object[] sections = a instanceof SectionIndexer ? ((SectionIndexer) a).getSections() : null;
            if (position < a.getCount()) {
                return sections == null ? before : before + ((SectionIndexer) a).getSectionForPosition(position);
            }
            position -= a.getCount();
            if (sections != null) before += sections.length;
        }
        return 0;
    }
}
