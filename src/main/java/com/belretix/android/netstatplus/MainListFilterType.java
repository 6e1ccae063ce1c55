/*
 * Selects which connections the main list shows, based on their state.
 */
package com.belretix.android.netstatplus;

enum MainListFilterType {
    
    ESTABLISHED,
    LISTEN,
    ALL;
    
}
