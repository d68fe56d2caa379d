/*
 * Shows a full-screen, title-less dialog where the user picks one character from a grid drawn in a
 * font chosen by CharacterType. The caller passes the type, the current character and a callback
 * through newInstance before the dialog is shown. setupViews builds a spinner of every
 * CharacterType value and an initially empty grid, then selects a spinner entry. The spinner's
 * listener calls onLayerTypeSelected, which loads that type's default font, refills the characters
 * list shared with the grid adapter and refreshes the grid. Tapping a cell reports the current
 * type and character to the callback and dismisses the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import unnamed.CharacterLayer.CharacterType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CharacterSelectFragment extends BaseDialogFragment {

    Spinner spinner;
    List<CharacterType> layerTypes;
    ArrayAdapter<CharacterType> spinnerAdapter;
    List<Character> characters;
    CharacterGridAdapter gridAdapter;
    Character selectedChar;
    CharacterType layerType;
    CharacterSelectedCallback callback;
    CustomFont font;
    GridView gridView;

    /**
     * The values are written straight into fields of the new instance; nothing is put into the
     * fragment's arguments Bundle.
     */
    public static CharacterSelectFragment newInstance(CharacterType type,
        Character selected, CharacterSelectedCallback callback) {
        CharacterSelectFragment fragment = new CharacterSelectFragment();
        fragment.callback = callback;
        fragment.layerType = type;
        fragment.selectedChar = selected;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Requesting no title here, right after the dialog is created and before any content is
        // set, removes the title bar. requestFeature is only accepted before the content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog is null when the fragment is not shown as a dialog. Otherwise the window is
        // sized to MATCH_PARENT in both directions so it fills the screen.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // inflateView must run first because setupViews and the methods it calls read rootView.
        inflateView(inflater, container);
        setupViews();
        return rootView;
    }

    @Override protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_character, container, false);
        return rootView;
    }

    @Override protected void setupViews() {
        // findViews must run before setupGrid, because it creates the characters list that the
        // grid adapter keeps by reference.
        findViews();
        setupSpinner();
        setupGrid();
        // indexOf returns -1 when layerType is null or absent. In that case the third spinner
        // entry, position 2, is selected instead. The selection then reaches onLayerTypeSelected
        // through the spinner's listener.
        int index = layerTypes.indexOf(layerType);
        if (index != -1) {
            spinner.setSelection(index);
        } else {
            spinner.setSelection(2);
        }
    }

    @Override protected void findViews() {
        // The list starts empty and is never replaced. onLayerTypeSelected clears and refills this
        // same instance, so the adapter sees the new contents without being rebuilt.
        characters = new ArrayList<>();
    }

    protected void setupSpinner() {
        spinner = (Spinner)rootView.findViewById(R.id.spSelectedCharacterLayerType);
        layerTypes = Arrays.asList(CharacterType.values());
        // Resource id 0 is passed because getView and getDropDownView are both overridden and
        // inflate item_character_layer_type themselves. Each call inflates a new row and shows the
        // enum constant's name().
        spinnerAdapter = new ArrayAdapter<CharacterType>(getActivity(), 0, layerTypes) {
            @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
                CharacterType layerType = layerTypes.get(position);
                View inflated = getActivity().getLayoutInflater()
                                             .inflate(R.layout.item_character_layer_type, parent,
                                                 false);
                TextView textView = (TextView)inflated.findViewById(R.id.textView);
                textView.setText(layerType.name());
                return inflated;
            }

            @Override public View getView(int position, View convertView,
                ViewGroup parent) {
                CharacterType type = layerTypes.get(position);
                View inflated = getActivity().getLayoutInflater()
                                             .inflate(R.layout.item_character_layer_type, parent,
                                                 false);
                TextView textView = (TextView)inflated.findViewById(R.id.textView);
                textView.setText(type.name());
                return inflated;
            }
        };
        // Selections are reported through LayerTypeSelectedListener, which maps the position back
        // to layerTypes.
        spinner.setOnItemSelectedListener(new LayerTypeSelectedListener());
        spinner.setAdapter(spinnerAdapter);
    }

    public void onLayerTypeSelected(CharacterType type) {
        this.layerType = type;
        // The font is the default one registered for the type's caption language. Its character
        // set decides what the grid shows.
        font = CustomFontsManager.getInstance(getActivity(), layerType.toCaptionLanguage())
            .getDefaultFont();
        characters.clear();
        // Each char is boxed into a Character. This lets indexOf(selectedChar) below compare by
        // Character.equals.
        for (char chars : font.getCharacters()) {
            characters.add(chars);
        }
        gridAdapter.setFont(font);
        gridAdapter.notifyDataSetChanged();
        // The grid scrolls to the preselected character only when the new font's set contains it;
        // otherwise the position is left unchanged.
        if (selectedChar != null) {
            int index = characters.indexOf(selectedChar);
            if (index != -1) {
                gridView.smoothScrollToPosition(index);
            }
        }
    }

    class LayerTypeSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            onLayerTypeSelected(layerTypes.get(position));
        }

        @Override public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * At this point characters is still the empty list from findViews, so indexOf returns -1 and
     * no scroll happens here. The scroll that takes effect is the one in onLayerTypeSelected.
     */
    private void setupGrid() {

        gridView = (GridView)rootView.findViewById(R.id.gvItems);
        gridAdapter = new CharacterGridAdapter(getActivity(), characters, selectedChar);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(new GridItemClickListener());
        if (selectedChar != null) {
            int index = characters.indexOf(selectedChar);
            logTrace("smoothScrollToPosition index  : " + index + " , " + selectedChar);
            if (index != -1) {
                gridView.smoothScrollToPosition(index);
            }
        }
    }

    class GridItemClickListener implements AdapterView.OnItemClickListener {
        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // callback must be non-null, which requires newInstance. layerType is whichever type
            // the spinner last selected.
            callback.onCharacterSelected(layerType, (Character)gridAdapter.getItem(position));
            dismiss();
        }
    }

    public interface CharacterSelectedCallback {
        void onCharacterSelected(CharacterType type, Character character);
    }

    /**
     * The adapter holds the fragment's list by reference. selected is fixed at construction, so
     * the same character stays highlighted after the type changes, whenever the new font contains
     * it.
     */
    static class CharacterGridAdapter extends BaseAdapter {
        LayoutInflater inflater;
        Context context;
        List<Character> items;
        Character selected;
        CustomFont font = null;

        public CharacterGridAdapter(Context context, List<Character> items, Character selected) {
            this.context = context;
            this.items = items;
            this.selected = selected;
            this.inflater = LayoutInflater.from(context);
        }

        public void setFont(CustomFont font) {
            this.font = font;
        }

        @Override public int getCount() {
            return items.size();
        }

        @Override public Object getItem(int position) {
            return items.get(position);
        }

        @Override public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        /**
         * A new TextView is inflated on every call and convertView is not reused. Appending ""
         * turns the Character into a one-letter string.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            Character item = (Character)getItem(position);
            TextView inflated =
                (TextView)inflater.inflate(R.layout.item_tv_select_meme, parent, false);
            inflated.setText(item + "");
            // Without a font the cell keeps the layout's default typeface, and an error is logged
            // instead.
            if (font != null) {
                inflated.setTypeface(font.getTypeface(context));
            } else {
                AppUtils.logError("CustomFont is null   -- " + font + "  -- " + selected);
            }
            // Only a cell equal to the preselected character gets the highlight colour.
            if (selected != null && item.equals(selected)) {
                inflated.setBackgroundColor(
                    context.getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
            }
            return inflated;
        }
    }
}
