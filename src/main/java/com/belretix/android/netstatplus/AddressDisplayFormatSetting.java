/*
 * Keeps the chosen address display format in memory, stores it as an integer id in
 * SharedPreferences, and lets the user pick it from a single-choice dialog. load and save only
 * move the value between memory and preferences. set and the dialog change it and call the
 * listener only when the value actually differs, so the owner decides when to save. After close
 * the listener is gone: changes are still kept but no longer reported.
 */
package com.belretix.android.netstatplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.Closeable;

final class AddressDisplayFormatSetting implements Closeable {
    private interface SharedPreferencesKey {
        String ADDRESS_DISPLAY_FORMAT = "addressDisplayFormat";
    }

    public static interface OnChangeListener {
        void onChange();
    }

    private static final AddressDisplayType DEFAULT_ADDRESS_DISPLAY_FORMAT = AddressDisplayType.HOST_NAME;

    /**
     * volatile so that a value written by set on one thread is seen by get on another.
     */
    private volatile AddressDisplayType addressDisplayFormat = DEFAULT_ADDRESS_DISPLAY_FORMAT;

    private OnChangeListener onChangeListener;

    public AddressDisplayFormatSetting(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    @Override
    public void close() {
        this.onChangeListener = null;
    }

    public void load(SharedPreferences sharedPrefs) {
        // A missing key yields the default's id. An id no enum value matches, for example 7, falls
        // back to HOST_NAME.
        int id = sharedPrefs.getInt(SharedPreferencesKey.ADDRESS_DISPLAY_FORMAT, DEFAULT_ADDRESS_DISPLAY_FORMAT.id());
        this.addressDisplayFormat = AddressDisplayType.of(id, AddressDisplayType.HOST_NAME);
    }

    public void save(SharedPreferences sharedPrefs) {
        SharedPreferences.Editor editor = sharedPrefs.edit();

        editor.putInt(SharedPreferencesKey.ADDRESS_DISPLAY_FORMAT, this.addressDisplayFormat.id());

        // Note: 呼び出し側に commit success/failure の判定を行わせたいのだが、通知する方法がない・・・。
        editor.commit();
    }

    public AddressDisplayType get() {
        return this.addressDisplayFormat;
    }

    public void set(AddressDisplayType addressDisplayFormat) {
        // Setting the current value again does nothing, so the listener never fires for a
        // non-change.
        if (this.addressDisplayFormat != addressDisplayFormat) {
            this.addressDisplayFormat = addressDisplayFormat;

            if (this.onChangeListener != null) {
                this.onChangeListener.onChange();
            }
        }
    }

    public void showDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.address_display_format);
        // The enum id is used as the list position, so the entries of address_display_format_items
        // must be in id order 0, 1, 2.
        int checkedItem = this.addressDisplayFormat.id();
        builder.setSingleChoiceItems(R.array.address_display_format_items, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The clicked position is mapped back to an enum value by id. The dialog is
                // dismissed first, so one tap both selects and closes.
                AddressDisplayType newValue = AddressDisplayType.of(which, AddressDisplayType.HOST_NAME);
                AddressDisplayFormatSetting.this.set(newValue);
            }
        });
        builder.show();
    }
}
