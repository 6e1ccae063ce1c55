/*
 * Exposes a fixed list of NetStatEntry as MainListItems. Each item is created on its first get and
 * kept afterwards, and the size is set when the list is constructed.
 */
package com.belretix.android.netstatplus;

import com.belretix.android.netstatplus.system.NetStatEntry;

import java.util.List;

final class MainListItemList {
    
    private final List<NetStatEntry> netStatEntries;
    
    private final MainListItem[] items;
    
    
    public MainListItemList(List<NetStatEntry> netStatEntries) {
        this.netStatEntries = netStatEntries;
        items = new MainListItem[netStatEntries.size()];
    }
    
    
    public int size() {
        return items.length;
    }
    
    
    /**
     * Repeated gets for the same index return the same instance.
     */
    public MainListItem get(int index) {
        MainListItem item = items[index];
        if (item == null) {
            item = new MainListItem(netStatEntries.get(index));
            items[index] = item;
        }
        return item;
    }
}
