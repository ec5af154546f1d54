/*
 * Supplies comment suggestions to an auto-complete field by keeping a fixed full list and a
 * separate shown list that the filter replaces. The filter keeps entries whose lowercased text
 * starts with the lowercased typed text. Filter runs that step off the UI thread, then
 * publishResults swaps the shown list and notifies observers. getCount, getItem and getView read
 * only the shown list, so what the dropdown shows is whatever the last non-empty match left there.
 */
package no.garvavo.diabetesdiary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

/**
     * Instant autocompleter using all available comments
     */
    public class InstantAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
        /**
         * mCommentsAll is a list built from the constructor array and is never changed here;
         * mCommentsShown is replaced by each non-empty filter result.
         */
        private ArrayList<String> mCommentsAll, mCommentsShown;

        public InstantAutoCompleteAdapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);
            mCommentsAll = new ArrayList<String>(Arrays.asList(objects));
            // Both fields point at the same list until a filter runs, so every comment counts as
            // shown at first.
            mCommentsShown = mCommentsAll;
        }

        @Override
        public int getCount() {
            // Overrides ArrayAdapter's own count so the dropdown sees the filtered size, not the
            // array passed to super.
            return mCommentsShown.size();
        }

        @Override
        public String getItem(int i) {
            return mCommentsShown.get(i);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Passing parent with attachToRoot false gives the row its layout params while
                // leaving it to the list to attach the row.
                convertView = inflater.inflate(R.layout.auto_complete_item, parent, false);
            }
            TextView lMainText = (TextView)convertView.findViewById(R.id.auto_complete_text);
            lMainText.setText(getItem(position));
            return convertView;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // A null constraint returns empty FilterResults with count 0, which
                    // publishResults treats the same as no match.
                    if (constraint != null) {

                        // Note: We're comparing everything in lower case
                        ArrayList<String> commentsAll = mCommentsAll;
                        ArrayList<String> commentsShown = new ArrayList<String>();
                        for (int i = 0; i < commentsAll.size(); i++) {
                            // Example: typed "In" keeps "insulin" and "Insulin pen" but not "pre
                            // insulin", since this is a prefix test after lowercasing both sides.
                            if ( commentsAll.get(i).toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                                commentsShown.add(commentsAll.get(i));
                            }
                        }
                        // Assign the data to the FilterResults
                        FilterResults filterResults = new FilterResults();
                        filterResults.values = commentsShown;
                        filterResults.count = commentsShown.size();
                        return filterResults;
                    }
                    else
                    {
                        return new FilterResults();
                    }
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // With zero matches mCommentsShown keeps the previous list and count, and only
                    // the invalidation signal is sent.
                    if (results != null && results.count > 0) {
                        if ( results.values instanceof ArrayList ) {
                            ArrayList rl = (ArrayList) results.values;
                            // The first element is checked because generic types are erased at run
                            // time; it exists here since count is above zero.
                            if (rl.get(0) instanceof String) {
                                mCommentsShown = (ArrayList<String>) results.values;
                                notifyDataSetChanged();
                            } else {
                                notifyDataSetInvalidated();
                            }
                        } else {
                            notifyDataSetInvalidated();
                        }
                    }
                    else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }
    };
