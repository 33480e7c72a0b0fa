/*
 * Enables a View and makes it clickable only while every validator in the group passes, and
 * disables it otherwise.
 */
package com.elmetia.validation;

import android.view.View;
import android.view.ViewGroup;

public class ViewEnabler extends ValidatorGroup {

    public View view;

    public ViewEnabler(View view) {
        this.view = view;
    }

    @Override
    public void setEnabled2(boolean enabled) {
        view.setEnabled(enabled);
        view.setClickable(enabled);
        // Only direct children are enabled or disabled, not deeper descendants, and their
        // clickable state is left alone.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int len = viewGroup.getChildCount();
            for (int i = 0; i < len; i++) {
                viewGroup.getChildAt(i).setEnabled(enabled);
            }
        }
    }

    @Override
    public void onDispose() {
        // Drops the view reference so the disposed group no longer holds it.
        view = null;
        super.onDispose();
    }
}
