package no.garvavo.diabetesdiary.record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one item per distinct non-empty comment, with a count of how many times it was added.
 * Every access to the map is synchronized on the map.
 */
public class StringIndexManager {

    /**
     * Index of comment strings, keyed by the string. (See {@link StringIndexItem}.)
     */
    private Map<String, StringIndexItem> mStringList = new HashMap<String, StringIndexItem>();

    public StringIndexManager(List<Record> recordList) {
        buildStringIndex(recordList);
    }

    /**
     * Get strings from the index filtered from the given string. The list is sorted with highest number of hits first.
     *
     * @param filter The given filter string.
     * @return Strings from index.
     */
    public String[] getFilteredStrings(String filter) {
        List<StringIndexItem> indexList = getFilteredStringList(filter);
        String[] stringArray = new String[indexList.size()];
        for (int i = 0; i < indexList.size(); i++) {
            stringArray[i] = indexList.get(i).mString;
        }
        return stringArray;
    }

    /**
     * Get strings from the index filtered from the given string.
     * The list is sorted with highest number of hits first.
     * If filter is of zero length all items are returned.
     *
     * @param filter The given filter string.
     * @return Strings from index.
     */
    public List<StringIndexItem> getFilteredStringList(String filter) {
        List<StringIndexItem> stringset = new ArrayList<StringIndexItem>();

        synchronized (mStringList) {
            for (String key : mStringList.keySet()) {
                // The match is a case-sensitive prefix test. An empty filter matches every key.
                if (!key.startsWith(filter) && filter.length() != 0) {
                    continue;
                }
                // Insertion sort keeps the list in descending order of hits. An item with equal
                // hits goes after the existing ones, so ties follow HashMap iteration order, which
                // is unspecified.
                int index = 0;
                for (; index < stringset.size(); index++) {
                    if (mStringList.get(key).mHits > stringset.get(index).mHits)
                        break;
                }
                stringset.add(index, mStringList.get(key));
            }
        }
        return stringset;
    }

    /**
     * Add given comments to index.
     *
     * @param records The records containing the comments.
     * @return Number of added strings.
     */
    public int buildStringIndex(List<Record> records) {
        int numberOfStringsAdded = 0;
        for (Record record : records) {
            numberOfStringsAdded += addString(record.getClass(), record.comments);
        }
        return numberOfStringsAdded;
    }

    /**
     * @param recordClass The class of the record set. (Should be type of Record).
     * @param string      The new/old string to add.
     * @return 1 if the string was added or counted, 0 if it was empty.
     */
    public int addString(Class recordClass, String string) {
        // Empty comments are not indexed and count as 0 added.
        if (string.length() <= 0) return 0;
        synchronized (mStringList) {
            if (mStringList.containsKey(string)) {
                // A first occurrence starts at 1 hit, and each repeat adds one.
                mStringList.get(string).mHits++;
            } else {
                mStringList.put(string, new StringIndexItem(string));
            }
        }
        return 1;
    }

    /**
     * Does not change the index.
     *
     * @param string The string to remove.
     * @return Always 0.
     */
    public int removeString(String string) {
        return 0;
    }

    /**
     * An item of string index.
     * Keeps track of strings and how many records that contain this string value.
     */
    private class StringIndexItem {
        int mHits = 1;
        String mString;

        public StringIndexItem(String string) {
            mString = string;
        }
    }
}
