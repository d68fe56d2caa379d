/*
 * Builds a horizontal, centred, clickable button from an inflated layout whose children are found
 * by position. Index 0 is an ImageView for the icon, index 2 is the TextView, and index 1 is a
 * view between them whose visibility both setters change. The XML constructor reads the icon and
 * text from styled attributes and applies a fixed background and padding. It then inflates the
 * layout and routes both values through setIcon and setText, and any exception in that step is
 * only printed. The setters and getters assume those inflated children are in place.
 */
package com.apps.tamilPhotoshop.text.widgets.materialbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import unnamed.AppUtils;

public class MaterialButton extends LinearLayout {

    public MaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            applyAttributes(attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void applyAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MaterialButton, 0, 0);
        // Attribute index 1 is read as the text and index 0 as the icon. Absent values leave the
        // text empty and the icon null, which the setters turn into hidden views.
        String text = "";
        if (a.hasValue(1)) {
            text = a.getString(1);
        }
        Drawable drawable = null;
        if (a.hasValue(0)) {
            drawable = a.getDrawable(0);
        }
        a.recycle();
        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.CENTER);
        this.setBackgroundResource(R.drawable.bg_material_button);
        // 5dp converted to pixels for the current screen density, used on all four sides.
        int pad = AppUtils.dpToPx(getContext(), 5.0F);
        this.setPadding(pad, pad, pad, pad);
        this.setClickable(true);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the layout's children directly to this LinearLayout, which is what lets
        // getChildAt(0), (1) and (2) below find the icon, middle view and text.
        inflater.inflate(R.layout.view_material_button, this, true);

        setIcon(drawable);
        setText(text);
    }

    /**
     * Always shows the icon view. Unlike the Drawable overload, it leaves child 1 untouched.
     */
    public void setIcon(int id) {
        ImageView imageView = (ImageView) this.getChildAt(0);
        imageView.setVisibility(VISIBLE);
        imageView.setImageResource(id);
    }

    /**
     * A null drawable hides both the icon and child 1. A non-null one shows the icon but leaves
     * child 1 as it was.
     */
    public void setIcon(Drawable drawable) {
        ImageView imageView = (ImageView) this.getChildAt(0);
        if (drawable == null) {
            imageView.setVisibility(GONE);
            View view = getChildAt(1);
            view.setVisibility(GONE);
        } else {
            imageView.setVisibility(VISIBLE);
            imageView.setImageDrawable(drawable);
        }
    }


    public Drawable getIcon() {
        ImageView imageView = (ImageView) this.getChildAt(0);
        return imageView.getDrawable();
    }

    /**
     * Null or empty text hides the text view and child 1, otherwise both are shown. The text is
     * still set in both cases, so getText reflects the last call.
     */
    public void setText(String text) {
        TextView textView = (TextView) this.getChildAt(2);
        if (text == null || text.isEmpty()) {
            View view = getChildAt(1);
            view.setVisibility(GONE);
            textView.setVisibility(GONE);
        } else {
            View view = getChildAt(1);
            view.setVisibility(VISIBLE);
            textView.setVisibility(VISIBLE);
        }
        textView.setText(text);
    }

    public CharSequence getText() {
        TextView textView = (TextView) this.getChildAt(2);
        return textView.getText();
    }


}
