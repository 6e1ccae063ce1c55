/*
 * Backs the ListView of network connection rows. resetItems hands a list of NetStatEntry to
 * FilteredList. FilteredList keeps that source in a DelayList and builds an index map for the
 * current filter. getCount and getItem read through that map, and MainListItem objects are built
 * only when a row first asks for them. getView binds a row by resetting the one shared
 * MainListItemAdapter to the item and copying its values into the row's ViewHolder. Every mutator
 * ends with notifyDataSetChanged so the list redraws against the new state.
 */
package com.belretix.android.netstatplus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belretix.android.netstatplus.system.NetStatEntry;
import com.belretix.android.netstatplus.util.Objects;
import com.belretix.android.netstatplus.worker.AppIconCache;
import com.belretix.android.netstatplus.worker.HostNameCache;
import com.belretix.android.netstatplus.worker.UserProcessCache;

import java.util.Collections;
import java.util.List;

final class MainListAdapter extends BaseAdapter {
    
    private static final int LAYOUT_RESOURCE_ID = R.layout.layout_list_row;
    
    private final LayoutInflater layoutInflater;
    
    private final MainListItemAdapter mainListItemAdapter;
    
    /**
     * Two colours indexed by position parity: index 0 is used for even rows and index 1 for odd
     * rows.
     */
    private final int[] rowBackgroundColors;
    
    /**
     * Holds both the source entries and the filtered view. All position-based access goes through
     * it, so every position here is a filtered position, not a source index.
     */
    private final FilteredList items = new FilteredList();
    
    
    public MainListAdapter(Context context, UserProcessCache userProcessCache, AppIconCache appIconCache, HostNameCache hostNameCache) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One adapter instance is shared by every row. getView resets it for each row, so it only
        // ever holds the state of the row currently being bound.
        mainListItemAdapter = new MainListItemAdapter(userProcessCache, appIconCache, hostNameCache);
        rowBackgroundColors = new int[2];
        rowBackgroundColors[0] = context.getResources().getColor(R.color.list_row_background_even);
        rowBackgroundColors[1] = context.getResources().getColor(R.color.list_row_background_odd);
    }
    
    
    @Override
    public int getCount() {
        return items.size();
    }
    
    
    @Override
    public MainListItem getItem(int position) {
        return items.get(position);
    }
    
    
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so the same entry can get a different id after
        // resetItems or setFilter.
        return position;
    }
    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Recycles views. A fresh row is inflated and gets a ViewHolder stored in its tag, while a
        // recycled row reuses the holder already there, so the findViewById lookups run once per
        // inflated view.
        if (convertView == null) {
            convertView = layoutInflater.inflate(LAYOUT_RESOURCE_ID, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Set on every call because a recycled view keeps the colour of its previous position. For
        // example, position 4 gets the even colour and position 5 the odd one.
        convertView.setBackgroundColor(rowBackgroundColors[position % 2]);
        // An out-of-range position yields null, and the row is then cleared instead of being read
        // past the filtered count.
        MainListItem item = (position >= 0 && position < getCount()) ? getItem(position) : null;
        if (item != null) {
            // reset must come before set, because set reads the process name and icon package that
            // reset computes.
            mainListItemAdapter.reset(item);
            viewHolder.set(mainListItemAdapter, position);
        } else {
            viewHolder.clear();
        }
        return convertView;
    }
    
    
    /**
     * Replaces the whole data set and reapplies the current filter to it. It always returns true.
     */
    public boolean resetItems(List<NetStatEntry> netStatEntries) {
        Objects.requireNonNull(netStatEntries, "netStatEntries cannot be null");
        items.reset(netStatEntries);
        notifyDataSetChanged();
        return true;
    }
    
    
    /**
     * Rebuilds only the index map over the entries already held, without reloading them.
     */
    public void setFilter(MainListFilterType filterType) {
        items.setFilter(filterType);
        notifyDataSetChanged();
    }
    
    
    public void setAddressDisplayType(AddressDisplayType addressDisplayType) {
        mainListItemAdapter.setAddressDisplayType(addressDisplayType);
        notifyDataSetChanged();
    }
    
    
    /**
     * Only forces a redraw, during which getView pulls names, icons and host names from the caches
     * again.
     */
    public void notifyCacheChanged() {
        notifyDataSetChanged();
    }
    
    
    
    
    /**
     * Keeps references to the row's child views so that binding a recycled row skips the view
     * lookups.
     */
    private static final class ViewHolder {
        final ImageView iconImageView;
        final TextView processNameTextView;
        final TextView connectionStateTextView;
        final TextView ipVersionTextView;
        final TextView uidTextView;
        final TextView localAddressTextView;
        final TextView remoteAddressTextView;
        final TextView addressSeparatorTextView;
        final TextView rowNumberTextView;
        
        ViewHolder(View convertView) {
            iconImageView = (ImageView) convertView.findViewById(R.id.iconImageView);
            processNameTextView = (TextView) convertView.findViewById(R.id.processNameTextView);
            connectionStateTextView = (TextView) convertView.findViewById(R.id.connectionStateTextView);
            ipVersionTextView = (TextView) convertView.findViewById(R.id.ipVersionTextView);
            uidTextView = (TextView) convertView.findViewById(R.id.uidTextView);
            localAddressTextView = (TextView) convertView.findViewById(R.id.localAddressTextView);
            remoteAddressTextView = (TextView) convertView.findViewById(R.id.remoteAddressTextView);
            addressSeparatorTextView = (TextView) convertView.findViewById(R.id.addressSeparatorTextView);
            rowNumberTextView = (TextView) convertView.findViewById(R.id.rowNumberTextView);
        }
        
        /**
         * Row numbers are 1-based, so position 0 shows "1". The separator stays in the layout but
         * is hidden when the item has no remote address.
         */
        void set(MainListItemAdapter itemAdapter, int position) {
            iconImageView.setImageDrawable(itemAdapter.getIcon());
            processNameTextView.setText(itemAdapter.getProcessName());
            connectionStateTextView.setText(itemAdapter.getState());
            ipVersionTextView.setText(itemAdapter.getIpVersion().displayName());
            uidTextView.setText("UID " + itemAdapter.getUid());
            localAddressTextView.setText(itemAdapter.getLocalAddressString());
            remoteAddressTextView.setText(itemAdapter.getRemoteAddressString());
            addressSeparatorTextView.setVisibility(itemAdapter.hasRemoteAddress() ? View.VISIBLE : View.INVISIBLE);
            rowNumberTextView.setText(Integer.toString(position + 1));
        }
        
        /**
         * Blanks every field so that a recycled view shows nothing from its previous row.
         */
        void clear() {
            iconImageView.setImageDrawable(null);
            processNameTextView.setText(null);
            connectionStateTextView.setText(null);
            ipVersionTextView.setText(null);
            uidTextView.setText(null);
            localAddressTextView.setText(null);
            remoteAddressTextView.setText(null);
            addressSeparatorTextView.setVisibility(View.INVISIBLE);
            rowNumberTextView.setText(null);
        }
    }
    
    
    
    
    /**
     * Wraps the entry list and creates the MainListItem for an index only on its first get, then
     * keeps it for later calls. reset discards every item created so far.
     */
    private static final class DelayList {
        private static final MainListItem[] EMPTY_ITEM_ARRAY = new MainListItem[0];
        
        private List<NetStatEntry> netStatEntries = Collections.emptyList();
        private MainListItem[] items = EMPTY_ITEM_ARRAY;
        
        public DelayList() {}
        
        public void reset(List<NetStatEntry> newNetStatEntries) {
            // An empty input reuses the shared empty array instead of allocating a new one.
            if (newNetStatEntries.isEmpty()) {
                netStatEntries = Collections.emptyList();
                items = EMPTY_ITEM_ARRAY;
            } else {
                netStatEntries = newNetStatEntries;
                items = new MainListItem[newNetStatEntries.size()];
            }
        }
        
        public int size() {
            return items.length;
        }
        
        public MainListItem get(int index) {
            MainListItem item = items[index];
            if (item == null) {
                item = new MainListItem(netStatEntries.get(index));
                items[index] = item;
            }
            return item;
        }
        
        /**
         * Reads the raw entry without creating a MainListItem, so filtering allocates no items.
         */
        public NetStatEntry getNetStatEntry(int index) {
            return netStatEntries.get(index);
        }
    }
    
    
    
    
    /**
     * Maps filtered positions to source indexes: srcIndexes[i] is the source index of the i-th
     * visible entry. Only the first count slots are meaningful.
     */
    private static final class FilteredList {
        private DelayList srcList = new DelayList();
        private int[] srcIndexes;
        private int count;
        private MainListFilterType filterType = MainListFilterType.ALL;
        
        public FilteredList() {
            reset(Collections.<NetStatEntry>emptyList());
        }
        
        public void reset(List<NetStatEntry> newNetStatEntries) {
            srcList.reset(newNetStatEntries);
            // Sized to the full source so that any filter's result fits. It is rebuilt on each
            // reset because the source size can change.
            srcIndexes = new int[srcList.size()];
            applyFilter();
        }
        
        public void setFilter(MainListFilterType filterType) {
            this.filterType = filterType;
            applyFilter();
        }
        
        /**
         * Walks the source in order, so filtered entries keep their source order. For example,
         * states LISTEN, ESTABLISHED, ESTABLISHED under the ESTABLISHED filter give srcIndexes
         * starting 1, 2 and a count of 2.
         */
        private void applyFilter() {
            if (filterType == MainListFilterType.ESTABLISHED) {
                int index = 0;
                for (int srcIndex = 0; srcIndex < srcList.size(); srcIndex++) {
                    NetStatEntry netStatEntry = srcList.getNetStatEntry(srcIndex);
                    if (netStatEntry.state.isEstablished()) {
                        srcIndexes[index] = srcIndex;
                        index++;
                    }
                }
                count = index;
            } else if (filterType == MainListFilterType.LISTEN) {
                int index = 0;
                for (int srcIndex = 0; srcIndex < srcList.size(); srcIndex++) {
                    NetStatEntry netStatEntry = srcList.getNetStatEntry(srcIndex);
                    if (netStatEntry.state.isListen()) {
                        srcIndexes[index] = srcIndex;
                        index++;
                    }
                }
                count = index;
            } else {
                for (int srcIndex = 0; srcIndex < srcList.size(); srcIndex++) {
                    srcIndexes[srcIndex] = srcIndex;
                }
                count = srcList.size();
            }
        }
        
        public int size() {
            return count;
        }
        
        /**
         * Translates the filtered position to a source index, then lets DelayList create the item
         * or return the one it already made.
         */
        public MainListItem get(int index) {
            int srcIndex = srcIndexes[index];
            return srcList.get(srcIndex);
        }
    }
}
