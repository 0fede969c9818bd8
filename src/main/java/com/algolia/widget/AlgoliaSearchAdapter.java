package com.algolia.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.algolia.search.Hit;
import com.algolia.search.Index;
import com.algolia.search.Indexable;
import com.algolia.search.SearchResult;

/**
 * Results arrive only through publishNewResult. The filter never runs a search itself.
 */
public abstract class AlgoliaSearchAdapter<T extends Indexable> extends BaseAdapter implements Filterable {

  private LayoutInflater inflater;

  private int resource;
  private AlgoliaSearchAdapter<T>.NoOpFilter filter;
  private SearchResult<T> data;
  private Index<T> index;
  private int[] to;

  public AlgoliaSearchAdapter(Context context, int resource, int[] to) {
    this.resource = resource;
    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.filter = new NoOpFilter();
    this.data = null;
    this.to = to;
  }

  /**
   * fill the view for the item; the View is reused if possible
   *
   * @param index index from where the data originates
   * @param hit the result for that item
   * @param viewId the ID of the view defined in the position 'n' of the array passed in the
   * {@link #AlgoliaSearchAdapter(android.content.Context, int, int[])}
   * @param view view to fill, or null if it does not exists yet.
   */
  public abstract void fillView(Index<T> index, Hit<T> hit, int viewId, View view);

  /**
   * Zero until the first result is published.
   */
  public int getCount() {
    if (data == null) {
      return 0;
    }
    return data.hits.size();
  }

  public Filter getFilter() {
    return filter;
  }

  /**
   * Items are exposed through getHit instead. Item ids are simply positions.
   */
  public Object getItem(int i) {
    return null;
  }

  public long getItemId(int i) {
    return i;
  }

  /**
   * Throws if no result has been published yet, since data is still null.
   */
  public Hit<T> getHit(int i) {
    return data.hits.get(i);
  }

  public View getView(int i, View view, ViewGroup viewgroup) {
    if (view == null) {
      try {
        view = inflater.inflate(resource, viewgroup, false);
      } catch (ClassCastException e) {
        Log.e("Algolia", "You must supply a resource ID for a TextView");
        throw new IllegalStateException("Algolia requires the resource ID to be a TextView", e);
      }
    }
    // fillView runs once per id in the to array. vi is null when the inflated layout has no view
    // with that id.
    int length = to.length;
    for (int j = 0; j < length; j++) {
      if (i >= data.hits.size()) {
        return view;
      }
      Hit<T> hit = data.hits.get(i);
      View vi = view.findViewById(to[j]);
      fillView(index, hit, to[j], vi);
    }
    return view;
  }

  /** {@link #filter} fetches this immutable structure */
  public void publishNewResult(Index<T> index, SearchResult<T> result) {
    // index and data are replaced together so fillView always receives the index the hits came
    // from.
    this.data = result;
    this.index = index;
    notifyDataSetChanged();
  }

  /**
   * Returns the currently published result unchanged whatever the constraint, then only asks the
   * list to refresh.
   */
  private class NoOpFilter extends Filter {
    protected FilterResults performFiltering(CharSequence charsequence) {
      FilterResults oldResults = new FilterResults();
      oldResults.values = data;
      if (data != null) {
        oldResults.count = data.hits.size();
      } else {
        oldResults.count = 0;
      }
      return oldResults;
    }

    protected void publishResults(CharSequence charsequence, FilterResults filterresults) {
      notifyDataSetChanged();
    }
  }

}
