/*
 * Static helpers for views that work through platform services. The input method manager shows and
 * hides the keyboard, and AnimationUtils loads built-in animations by kind. Path and the
 * ImageView's size, padding and scale type give rounded outlines and image-to-view transforms.
 * None of the helpers keep state.
 */
package com.lanvotec.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.elmetia.core.AppContext;

/**
 * View helpers: the soft keyboard, animations, dialogs, rounded paths and the mapping of an image
 * into its view.
 */
public class DisplayUtil {

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The window token tells the input method which window's keyboard to close; flags 0
            // sets no condition.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Moves the focus (and the cursor) to the field without showing the keyboard.
     */
    public static void requestFocus(EditText editText) {
        editText.requestFocus();
    }

    /**
     * The animation of a kind: 1 a page coming in, 2 the page it covers going out, 6 a button
     * showing, 7 a button hiding.
     */
    public static Animation loadAnimation(int kind) {
        // Any kind other than 1, 2 or 6 falls to fade_out, not only 7.
        int animResId = kind == 1 ? android.R.anim.slide_in_left : kind == 2 ? android.R.anim.slide_out_right
                : kind == 6 ? android.R.anim.fade_in : android.R.anim.fade_out;
        return AnimationUtils.loadAnimation(AppContext.getContext(), animResId);
    }

    /**
     * Dismisses a showing dialog; a dialog whose window is already gone is ignored.
     */
    public static void dismissDialog(Dialog dialog) {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        // dismiss can throw when the window has already left its activity, so the failure is only
        // logged.
        try {
            dialog.dismiss();
        } catch (Exception e) {
            KTLog.d("DisplayUtil", "dismissDialog failed", e);
        }
    }

    /**
     * A rectangle path whose chosen corners are rounded with radii rx and ry. The corners are
     * given top-left, top-right, bottom-left, bottom-right.
     */
    public static Path buildRoundedPath(float left, float top, float right, float bottom, float rx, float ry,
            boolean topLeft, boolean topRight, boolean bottomLeft, boolean bottomRight) {
        // The radii array goes clockwise from top-left, so bottom-right comes before bottom-left,
        // unlike the parameter order; each corner takes an x radius and then a y radius.
        float[] radii = new float[]{
                topLeft ? rx : 0, topLeft ? ry : 0,
                topRight ? rx : 0, topRight ? ry : 0,
                bottomRight ? rx : 0, bottomRight ? ry : 0,
                bottomLeft ? rx : 0, bottomLeft ? ry : 0
        };
        Path path = new Path();
        path.addRoundRect(new RectF(left, top, right, bottom), radii, Path.Direction.CW);
        return path;
    }

    /**
     * {scale, offsetX, offsetY} that map image coordinates into the view: the image (the given
     * drawable, else the view's; its size the given one, else its own) is fitted into the view's
     * content area and centred, filling it for CENTER_CROP.
     */
    public static float[] computeTransform(Context context, ImageView view, Drawable drawable, int imageWidth, int imageHeight) {
        if (drawable == null) {
            drawable = view.getDrawable();
        }
        // A size of 0 or less means none was given, and it is taken from the drawable.
        if (imageWidth <= 0 && drawable != null) {
            imageWidth = drawable.getIntrinsicWidth();
        }
        if (imageHeight <= 0 && drawable != null) {
            imageHeight = drawable.getIntrinsicHeight();
        }
        float viewWidth = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        float viewHeight = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
        // Without a usable size (no drawable, or a view not yet laid out), the identity scale is
        // returned, offset only by the padding.
        if (imageWidth <= 0 || imageHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return new float[]{1, view.getPaddingLeft(), view.getPaddingTop()};
        }
        float scaleX = viewWidth / imageWidth;
        float scaleY = viewHeight / imageHeight;
        // Every scale type other than CENTER_CROP is treated as fit-inside. For example, a 200 by
        // 100 content area and a 400 by 100 image give scales 0.5 and 1. Fitting uses 0.5, fills
        // the width and leaves 25 pixels above and below; CENTER_CROP uses 1, and the image
        // overhangs by 100 on each side.
        float scale = view.getScaleType() == ImageView.ScaleType.CENTER_CROP
                ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        float offsetX = view.getPaddingLeft() + (viewWidth - imageWidth * scale) / 2;
        float offsetY = view.getPaddingTop() + (viewHeight - imageHeight * scale) / 2;
        return new float[]{scale, offsetX, offsetY};
    }
}
