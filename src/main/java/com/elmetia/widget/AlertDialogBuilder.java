/*
 * Builds alert dialogs whose custom view is a freshly inflated layout, one per builder.
 */
package com.elmetia.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;

/**
 * Builder of the SDK's alert dialogs: an AlertDialog.Builder whose dialog body is the given
 * layout, shown under the title and message, above the buttons.
 */
public class AlertDialogBuilder extends AlertDialog.Builder
{
    public AlertDialogBuilder(Context context, int layoutResId)
    {
        super(context);
        // Inflated with no parent, so the layout root's own layout_ attributes are not applied.
        setView(LayoutInflater.from(context).inflate(layoutResId, null));
    }
}
