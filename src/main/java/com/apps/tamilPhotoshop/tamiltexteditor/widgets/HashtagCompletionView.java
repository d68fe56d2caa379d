/*
 * Token field over HashTag objects. The library calls getViewForObject to draw each chip and
 * defaultObject to turn unmatched typed text into a token. setAllowCreateHashtags switches that
 * conversion on; until then typed text never becomes a chip.
 */
package com.apps.tamilPhotoshop.tamiltexteditor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.tokenautocomplete.TokenCompleteTextView;

import unnamed.HashTag;

/**
 * Hashtag input: each chosen hashtag becomes a "#name" chip. Free text that matches no suggestion
 * becomes a new hashtag only when creating hashtags is allowed.
 */
public class HashtagCompletionView extends TokenCompleteTextView<HashTag> {

    /**
     * False by default, so only suggested hashtags become chips until a screen allows creation.
     */
    private boolean allowCreateHashtags = false;

    public HashtagCompletionView(Context context) {
        super(context);
    }

    public HashtagCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HashtagCompletionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAllowCreateHashtags(boolean allowCreateHashtags) {
        this.allowCreateHashtags = allowCreateHashtags;
    }

    @Override
    protected View getViewForObject(HashTag hashtag) {
        TextView view = (TextView) LayoutInflater.from(getContext())
                .inflate(R.layout.item_token, (ViewGroup) getParent(), false);
        view.setText(hashtag.withHash());
        return view;
    }

    /**
     * The typed text as a new hashtag, named like the ones the suggestion lists create (lower case,
     * without separators); null, so no chip is made, when creating is not allowed or nothing is left.
     */
    @Override
    protected HashTag defaultObject(String completionText) {
        if (!allowCreateHashtags) {
            return null;
        }
        // Example: " #Tamil Font," becomes "tamilfont"; only commas, semicolons, spaces and hash
        // signs are stripped, so characters such as dashes or tabs remain.
        String name = completionText.replace(",", "").replace(";", "").replace(" ", "").replace("#", "").toLowerCase();
        // Input made only of stripped characters, such as "#,", leaves an empty name and so
        // produces no chip.
        return name.length() == 0 ? null : new HashTag(name, true);
    }
}
