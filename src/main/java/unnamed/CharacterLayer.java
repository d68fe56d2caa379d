/*
 * A text layer showing a single character drawn in the default font of the font category that
 * matches its CharacterType. Dragging to resize steps the text size by 3 within 40 to 200, and
 * inherited controls for text editing, presets, font family, advanced options and the width and
 * height handles are hidden. An added character button opens a picker fragment seeded with the
 * current type and first character, and its callback updates type, font, text and typeface
 * together. The type is written under characterLayerType and read back in restoreFromSnapshot,
 * which also resets the font.
 */
package unnamed;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import org.json.JSONException;
import org.json.JSONObject;

public class CharacterLayer extends TextLayer {
    protected View characterButton;
    /**
     * Null after the JSON constructor until restoreFromSnapshot finds characterLayerType; it is
     * passed to the picker and serialized as is.
     */
    CharacterType characterType;

    @Override
    protected int getMinTextSize() {
        // Lower bound of the clamp in resizeTo; 5*40 above is the upper bound, 200.
        return 40*1;
    }

    @Override
    protected int getMaxTextSize() {
        return 5*40;
    }

    @Override
    protected void resizeTo(int diffX, int diffY) {
        int change = 3;
        float newSize = textSize;
        // The axis with the larger drag distance decides, and a tie goes to Y; a move of more than
        // 1 either way changes the size by 3. Example: diffX=10, diffY=4 at size 100 gives 103,
        // while diffX=1, diffY=0 leaves 100.
        if (Math.abs(diffX) > Math.abs(diffY)) {
            if (diffX > 1) {
                newSize += change;
            } else if (diffX < -1) {
                newSize -= change;
            }
        } else {
            if (diffY > 1) {
                newSize += change;
            } else if (diffY < -1) {
                newSize -= change;
            }
        }
        // Clamped to 40..200, so 199 plus 3 becomes 200 and 41 minus 3 becomes 40.
        if (newSize < getMinTextSize()) {
            newSize = getMinTextSize();
        } else if (newSize > getMaxTextSize()) {
            newSize = getMaxTextSize();
        }
        textSize = (int) newSize;
        // The view is sized in dip units with the clamped value.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newSize);
        commitState();
    }

    @Override
    protected void initButtonPanel() {
        super.initButtonPanel();
        // The character button is added before the inherited text-change and presets buttons are
        // hidden.
        addCharacterButton();
        changeTextButton.setVisibility(View.GONE);
        presetsButton.setVisibility(View.GONE);
    }

    @Override
    protected void addDuplicateButton() {
        super.addDuplicateButton();
        // Duplicate controls are shown explicitly here, whereas BackgroundFrameLayer hides them.
        duplicateButton.setVisibility(View.VISIBLE);
        panelDuplicateButton.setVisibility(View.VISIBLE);
    }

    // Adds the button that opens the character picker
    protected void addCharacterButton() {
        characterButton = LayoutInflater.from(context)
                .inflate(com.apps.tamilPhotoshop.tamiltexteditor.R.layout.partial_ll_layer_select_character_button,
                null);
        // Inserted at index 1, so it follows the first control already in the panel.
        buttonPanelControls.addView(characterButton, 1);
        characterButton.setOnClickListener(new CharacterButtonClickListener());
    }

    private void showCharacterPicker() {
        // The picker opens on the current type and the first char of textContent; an empty
        // textContent makes charAt(0) throw StringIndexOutOfBoundsException.
        CharacterSelectFragment.newInstance(characterType, Character.valueOf(textContent.charAt(0)), new CharacterSelectionListener())
                .show(editor.activity.getSupportFragmentManager(), "fragment_select_character");
    }

    @Override
    protected void initCommonOptionsPopup() {
        super.initCommonOptionsPopup();
        fullSizeView.setVisibility(View.GONE);
        fullSizeView.setVisibility(View.GONE);
    }

    @Override
    protected void addInlineButtons() {
        super.addInlineButtons();
        // The text view wraps its content instead of using fixed sizes; restoreFromSnapshot sets
        // the same values again after loading.
        sizeLayoutParams.width = LayoutParams.WRAP_CONTENT;
        sizeLayoutParams.height = LayoutParams.WRAP_CONTENT;
        getTextView().setLayoutParams(sizeLayoutParams);
    }

    @Override
    protected void showInlineButtons() {
        super.showInlineButtons();
        // The handles are hidden on both show and hide, so they never appear for this layer.
        heightHandle.setVisibility(View.GONE);
        widthHandle.setVisibility(View.GONE);
    }

    @Override
    protected void hideInlineButtons() {
        super.hideInlineButtons();
        heightHandle.setVisibility(View.GONE);
        widthHandle.setVisibility(View.GONE);
    }

    @Override
    protected void createTextOptionsPopup() {
        super.createTextOptionsPopup();
        fontFamilyRow.setVisibility(View.GONE);
    }

    @Override
    protected void createAdvancedPopup() {
        super.createAdvancedPopup();
        advancedButton.setVisibility(View.GONE);
    }

    @Override
    protected boolean restoreFromSnapshot() throws JSONException {
        if (super.restoreFromSnapshot() == false) {
            return false;
        }
        JSONObject layerConfiguration = this.restoreJson;
        if (layerConfiguration.has("characterLayerType")) {
            // fromString is case-insensitive but returns null for an unknown name, and
            // toCaptionLanguage on the next line would then throw NullPointerException.
            this.characterType = CharacterType.fromString(layerConfiguration.getString("characterLayerType"));
            this.font = CustomFontsManager.getInstance(this.context, this.characterType.toCaptionLanguage()).getDefaultFont();
        }
        // Applied even when no characterLayerType was stored.
        sizeLayoutParams.width = LayoutParams.WRAP_CONTENT;
        sizeLayoutParams.height = LayoutParams.WRAP_CONTENT;
        getTextView().setLayoutParams(sizeLayoutParams);
        return true;
    }

    @Override
    protected JSONObject toJsonFull() throws JSONException {
        JSONObject jsonObject = super.toJsonFull();
        // Written as the enum; its toString gives the upper-case name that fromString maps back on
        // restore.
        jsonObject.put("characterLayerType", this.characterType);
        return jsonObject;
    }

    public CharacterLayer(EditorCore editor, String text, int x, int y, CharacterType characterType, EditorLayer.LayerListener layerCallback) {
        // Both text arguments get the same string; characterType is set only after super returns,
        // so it is still null during the base constructor.
        super(editor, text, text, x, y, CustomFontsManager.getInstance(editor.context, characterType.toCaptionLanguage()).getDefaultFont(), layerCallback);
        this.characterType = characterType;
    }

    public CharacterLayer(EditorCore editor, JSONObject editorInstanceStateJson, JSONObject restoreJson, LayerListener listener) {
        super(editor, editorInstanceStateJson, restoreJson, listener);
    }

    class CharacterButtonClickListener implements View.OnClickListener {

        public CharacterButtonClickListener() {

        }

        public void onClick(View view) {
            showCharacterPicker();
        }
    }

    class CharacterSelectionListener implements CharacterSelectFragment.CharacterSelectedCallback {
        @Override
        public void onCharacterSelected(CharacterType type, Character character) {
            // Type, font, text content and view change together so serializing or reopening the
            // picker reflects the choice.
            characterType = type;
            font = CustomFontsManager.getInstance(context, characterType.toCaptionLanguage()).getDefaultFont();
            setTextContent("" + character, "" + character);
            textView.setText(character + "");
            textView.setTypeface(font.getTypeface(context));
        }
    }

    public enum CharacterType {
        ANIMAL,
        ANONYMOUS,
        ARROW,
        BUBBLE,
        EMOTICON,
        GENERAL,
        HUMAN,
        MEME,
        SIGN,
        SKULL,
        VALENTINE;

        public String toString() {
            // name() is already upper case for every constant here, so the result equals the
            // constant name.
            return this.name().toUpperCase();
        }

        public static CharacterType fromString(String characterType) {
            // Input is upper-cased before matching; any other string gives null, and a null
            // argument throws NullPointerException.
            switch (characterType.toUpperCase()) {
                case "ANIMAL":
                    return ANIMAL;
                case "ANONYMOUS":
                    return ANONYMOUS;
                case "ARROW":
                    return ARROW;
                case "BUBBLE":
                    return BUBBLE;
                case "EMOTICON":
                    return EMOTICON;
                case "GENERAL":
                    return GENERAL;
                case "HUMAN":
                    return HUMAN;
                case "MEME":
                    return MEME;
                case "SIGN":
                    return SIGN;
                case "SKULL":
                    return SKULL;
                case "VALENTINE":
                    return VALENTINE;
            }
            return null;
        }

        /**
         * Maps each set to the FontCategory of the same name, which is used to pick its font.
         */
        public FontCategory toCaptionLanguage() {
            switch (this) {
                case ANIMAL:
                    return FontCategory.ANIMAL;
                case ANONYMOUS:
                    return FontCategory.ANONYMOUS;
                case ARROW:
                    return FontCategory.ARROW;
                case BUBBLE:
                    return FontCategory.BUBBLE;
                case EMOTICON:
                    return FontCategory.EMOTICON;
                case GENERAL:
                    return FontCategory.GENERAL;
                case HUMAN:
                    return FontCategory.HUMAN;
                case MEME:
                    return FontCategory.MEME;
                case SIGN:
                    return FontCategory.SIGN;
                case SKULL:
                    return FontCategory.SKULL;
                case VALENTINE:
                    return FontCategory.VALENTINE;
            }
            // Unreachable while each of the eleven constants has a case above.
            return null;
        }
    }
}
