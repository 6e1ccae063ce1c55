/*
 * Lists the address display formats with stable integer ids used for storage and list positions;
 * of searches them linearly and returns the given default when no id matches.
 */
package com.belretix.android.netstatplus;

enum AddressDisplayType {
    HOST_NAME(0),
    IP_ADDRESS_DEFAULT(1),
    IP_ADDRESS_PREFER_IPV4(2);

    private final int id;
    private AddressDisplayType(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    public static AddressDisplayType of(int id, AddressDisplayType defaultValue) {
        for (AddressDisplayType value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return defaultValue;
    }
}
