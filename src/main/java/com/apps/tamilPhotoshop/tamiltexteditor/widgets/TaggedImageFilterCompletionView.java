/*
 * Token field whose tokens can be any object. Each chip shows the token's toString text on a
 * background chosen by the token's type. defaultObject turns leftover typed text into a trimmed
 * String keyword. The runtime type of each token is all that separates people, categories and
 * keywords.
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

import unnamed.Category;
import unnamed.Person;

/**
 * Search criteria of the tagged-image picker as chips: a Person, a Category or a keyword String.
 * Free text that matches no suggestion becomes a keyword. The chip colours are those of the
 * matching suggestion rows.
 */
public class TaggedImageFilterCompletionView extends TokenCompleteTextView<Object> {

    public TaggedImageFilterCompletionView(Context context) {
        super(context);
    }

    public TaggedImageFilterCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TaggedImageFilterCompletionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View getViewForObject(Object token) {
        TextView view = (TextView) LayoutInflater.from(getContext())
                .inflate(R.layout.item_token, (ViewGroup) getParent(), false);
        // The chip shows whatever toString returns, so Person and Category display exactly that
        // text.
        view.setText(token.toString());
        // Anything that is neither a Person nor a Category, keyword Strings included, takes the
        // last colour.
        if (token instanceof Person) {
            view.setBackgroundColor(0xFF1E88E5);
        } else if (token instanceof Category) {
            view.setBackgroundColor(0xFF8E24AA);
        } else {
            view.setBackgroundColor(0xFF6D4C41);
        }
        return view;
    }

    /** The typed text as a keyword; null, so no chip is made, when only blanks were typed. */
    @Override
    protected Object defaultObject(String completionText) {
        // Example: "  sunset  " becomes the keyword "sunset"; inner spaces are kept, so "red car"
        // is one keyword, not two.
        String keyword = completionText.trim();
        return keyword.length() == 0 ? null : keyword;
    }
}
