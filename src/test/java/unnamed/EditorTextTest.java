/*
 * Drives EditorActivity through its own panels, dialogs and popups under Robolectric, then checks
 * the layers the editor holds, read through designLayers. Before each test, openEditor builds a
 * blank portrait editor and stores the activity and its editor in fields that every helper and
 * test shares. idle() runs the work queued on the main looper and is called after each step that
 * posts work, so assertions see its result. answerConverterPage answers the converter WebView's
 * pending JavaScript call, since no page runs here. Server-backed features use the test
 * application's server, and some tests make one path fail with failPath and restore it with
 * clearFailures.
 */
package unnamed;

import static com.apps.tamilPhotoshop.tamiltexteditor.activities.EditorActivityTest.designLayers;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.Async;
import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.apps.tamilPhotoshop.tamiltexteditor.activities.EditorActivity;
import com.apps.tamilPhotoshop.text.base.TestFbbApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class EditorTextTest {

    /**
     * Both fields are set by openEditor before every test and are read by all helpers.
     */
    EditorActivity activity;
    EditorCore editor;

    @Before
    public void openEditor() throws Exception {
        // The intent MainActivity builds for a blank portrait canvas.
        Method build = EditorActivity.class.getDeclaredMethod("createEditorIntent", Context.class, EditorCore.EditorSizeType.class, EditorCore.EditorLayoutType.class);
        // getDeclaredMethod can return a non-public method, and setAccessible lets the reflective
        // call reach it.
        build.setAccessible(true);
        // The null receiver only works because createEditorIntent is static; on an instance
        // method, invoke would throw a NullPointerException.
        Intent intent = (Intent) build.invoke(null, RuntimeEnvironment.getApplication(), EditorCore.EditorSizeType.PORTRAIT, EditorCore.EditorLayoutType.P);
        // Robolectric's setup() takes the activity through create, start and resume, so its views
        // exist before any test clicks them.
        activity = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        Field field = EditorActivity.class.getDeclaredField("editor");
        field.setAccessible(true);
        // The editor field is filled in after setup returns, so it is read only once the waitUntil
        // condition sees it non-null.
        Async.waitUntil("the editor", () -> field.get(activity) != null);
        editor = (EditorCore) field.get(activity);
    }

    static void idle() {
        // The main looper is paused between steps: queued runnables run only here, so a test that
        // skips idle() after a click can assert before the click's posted work has happened.
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends View> T view(int id) {
        // The return type is inferred from the caller, so the cast is unchecked and a view of the
        // wrong class fails with ClassCastException at the call site.
        return activity.findViewById(id);
    }

    /** Types at the cursor, one key at a time, as the keyboard does. */
    static void type(EditText field, String text) {
        for (char c : text.toCharArray()) {
            // Each character goes in at the current cursor, which moves past it, so text watchers
            // see single-character changes in typing order; the field must already have a cursor.
            field.getText().insert(field.getSelectionStart(), String.valueOf(c));
        }
        // A single idle after the whole string lets the posted reactions to every key run before
        // the caller asserts.
        idle();
    }

    /**
     * WebView runs no JavaScript under Robolectric: answers the converter page's call as the page does
     * (its table is the converter's), serialized the way evaluateJavascript hands a string back.
     */
    void answerConverterPage() throws Exception {
        // Both the JavaScript string and its callback come from the shadow of the converter's own
        // WebView, so this only works after a step that called evaluateJavascript on it.
        ShadowWebView page = shadowOf(TamilConverter.getInstance(activity).webView);
        String js = page.getLastEvaluatedJavascript();
        // Everything between the first '(' and the last ')' is taken as one JSON string literal,
        // wrapped in brackets and parsed to unquote it; a call like f("காலை ") yields காலை
        // followed by its space.
        String input = new JSONArray("[" + js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')) + "]").getString(0);
        // The answer is produced by the app's own Java table, so the layer ends up with the same
        // text the table would give.
        String output = TamilConverter.getInstance(activity).convertTamilToAscii(input);
        // The backslash is escaped first so the backslashes added for quotes and newlines are not
        // doubled; an output of \h is sent as "\\h", which is what the layer must unquote.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + output.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"");
        idle();
    }

    TextLayer textLayer(int index) {
        // The cast fails if the layer at that index is not a TextLayer, such as a CharacterLayer.
        return (TextLayer) designLayers(editor).get(index);
    }

    /** Adds a text layer through the text panel, in English (no conversion). */
    TextLayer addEnglishText(String text) {
        view(R.id.llAddText).performClick();
        ((Spinner) view(R.id.spLanguage)).setSelection(FontCategory.getLanguages().indexOf(FontCategory.ENGLISH));
        // Lets the spinner's posted selection callback run before typing starts.
        idle();
        type(view(R.id.etTextContent), text);
        view(R.id.llInsertButton).performClick();
        idle();
        // The returned layer is the last one, which relies on inserting appending to the end of
        // the editor's layers.
        return textLayer(designLayers(editor).size() - 1);
    }

    static View latestDialogView() {
        // Throws a NullPointerException when no dialog has been shown yet.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Clicks the grid cell of the item at position, as a tap on it does. */
    static void clickItem(GridView grid, int position) {
        // The cell view is built fresh from the adapter, not taken from the grid, and the click
        // reports id 0, so listeners must go by position.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
        idle();
    }

    DialogFragment dialogFragment(String tag) {
        // Returns null once the fragment with that tag is dismissed, which tests use to check that
        // a dialog closed.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void addTextInsertsALayerThatCanBeReopenedAndUpdated() {
        view(R.id.llAddText).performClick();
        // No idle is needed here: the click shows the panel synchronously.
        assertEquals(View.VISIBLE, view(R.id.flAddOrEditTextFragmentContainer).getVisibility());
        assertEquals("Add New Text", ((TextView) view(R.id.tvHeaderDisplayName)).getText().toString());

        TextLayer layer = addEnglishText("Hello");
        assertEquals(View.GONE, view(R.id.flAddOrEditTextFragmentContainer).getVisibility());
        assertEquals(1, designLayers(editor).size());
        assertEquals("Hello", layer.getTextView().getText().toString());
        assertEquals(FontCategory.ENGLISH, layer.getFont().getCategory());
        assertSame(layer, editor.getSelectedLayer());

        // Reopening the same layer switches the panel to update mode with the layer's current text
        // loaded.
        layer.changeTextButton.performClick();
        assertEquals(View.VISIBLE, view(R.id.flAddOrEditTextFragmentContainer).getVisibility());
        assertEquals("Update Text", ((TextView) view(R.id.tvHeaderDisplayName)).getText().toString());
        EditText field = view(R.id.etTextContent);
        assertEquals("Hello", field.getText().toString());
        // Moving the cursor to the end makes type() append instead of inserting wherever the
        // cursor was left.
        field.setSelection(field.length());
        type(field, " there");
        view(R.id.llUpdateButton).performClick();
        idle();
        assertEquals(View.GONE, view(R.id.flAddOrEditTextFragmentContainer).getVisibility());
        // Still one layer: updating changes the layer in place instead of adding another.
        assertEquals(1, designLayers(editor).size());
        assertEquals("Hello there", layer.getTextView().getText().toString());
    }

    @Test
    public void tamilWordsAreTransliteratedWithSuggestionsAndConvertedForTheLegacyFont() throws Exception {
        view(R.id.llAddText).performClick();
        // The panel opens with Tamil selected and transliteration on, unlike addEnglishText, which
        // switches to English.
        assertEquals(FontCategory.TAMIL, ((Spinner) view(R.id.spLanguage)).getSelectedItem());
        assertTrue(((android.widget.CheckBox) view(R.id.chkEnableTransliteration)).isChecked());
        EditText field = view(R.id.etTextContent);
        type(field, "kaalai");
        // Letters alone stay Latin; only the space typed next ends the word and starts the lookup.
        assertEquals("kaalai", field.getText().toString());
        type(field, " ");
        // The conversion arrives asynchronously, so the test waits until the field shows the Tamil
        // word with its space.
        Async.waitUntil("the Tamil word", () -> field.getText().toString().equals("காலை "));
        LinearLayout suggestions = view(R.id.llTransliterationSuggestions);
        // Four suggestions are shown, the last being the Latin word as typed, so a user can go
        // back to it.
        assertEquals(4, suggestions.getChildCount());
        assertEquals("kaalai", ((TextView) suggestions.getChildAt(3).findViewById(R.id.textView)).getText().toString());
        suggestions.getChildAt(1).performClick();
        // Choosing a suggestion replaces the converted word and keeps the trailing space.
        assertEquals("காளை ", field.getText().toString());

        view(R.id.llInsertButton).performClick();
        // Inserting sends the text to the converter page, and the layer gets its legacy text only
        // once that call is answered.
        answerConverterPage();
        TextLayer layer = textLayer(0);
        assertEquals("காளை ", layer.getTextContent());
        assertEquals("fhis ", layer.textContentAscii);
        // With its Unicode font the layer shows the Unicode text, while the converted text is kept
        // in textContentAscii.
        assertEquals("காளை ", layer.getTextView().getText().toString());
        // A legacy font shows the converted text.
        layer.setFont(CustomFontsManager.getInstance(activity, FontCategory.TAMIL).findFont("tamil_legacy"));
        // The displayed text is checked only after refreshBackground, following the font change.
        layer.refreshBackground();
        assertEquals("fhis ", layer.getTextView().getText().toString());
    }

    /** The plus button that addSeekBarButtons puts after a seek bar. */
    static View plus(android.widget.SeekBar bar) {
        // Relies on the plus button being the sibling right after the bar in the same parent.
        ViewGroup row = (ViewGroup) bar.getParent();
        return row.getChildAt(row.indexOfChild(bar) + 1);
    }

    /** Picks a colour from the colour dialog's recent colours. */
    static void pickRecentColor(int color) {
        LinearLayout recent = latestDialogView().findViewById(R.id.llRecentlySelectedColors);
        for (int i = 0; i < recent.getChildCount(); i++) {
            // Recent colours are matched by their Integer tag; a view with no tag simply does not
            // match.
            if (Integer.valueOf(color).equals(recent.getChildAt(i).getTag())) {
                recent.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        // toHexString shows an opaque colour in eight digits, so red is reported as ffc80b0b.
        fail("colour not offered: " + Integer.toHexString(color));
    }

    @Test
    public void textOptionsStyleTheSelectedLayer() throws Exception {
        TextLayer layer = addEnglishText("Hi");
        // Both colours must be among the recent colours the colour dialog offers, or
        // pickRecentColor fails.
        int red = 0xFFC80B0B, blue = 0xFF0482C3;

        layer.textOptionsButton.performClick();
        idle();
        // Per the assertions below, child 0 opens the text colour dialog and child 2 opens the
        // outline colour dialog.
        layer.textOptionsContainer.getChildAt(0).performClick();
        pickRecentColor(red);
        layer.textOptionsContainer.getChildAt(2).performClick();
        pickRecentColor(blue);
        plus(layer.outlineWidthSeekBar).performClick();
        // Two steps give an outline width of 2, as asserted below.
        plus(layer.outlineWidthSeekBar).performClick();
        plus(layer.textSizeSeekBar).performClick();
        // Each popup is dismissed before the next button opens its own.
        layer.textOptionsPopup.dismiss();
        idle();

        layer.outerShadowButton.performClick();
        idle();
        // The first child of the shadow container opens the shadow's colour dialog.
        layer.shadowContainer.getChildAt(0).performClick();
        pickRecentColor(blue);
        plus(layer.shadowRadiusSeekBar).performClick();
        plus(layer.shadowRadiusSeekBar).performClick();
        plus(layer.shadowXSeekBar).performClick();
        layer.shadowPopup.dismiss();
        idle();

        layer.advancedButton.performClick();
        idle();
        // The alignment buttons are found by their tags, not by their position in the group.
        layer.horizontalAlignGroup.findViewWithTag("left").performClick();
        layer.verticalAlignGroup.findViewWithTag("top").performClick();
        // Each row toggles one paint flag, so one click turns underline on and one turns
        // strike-through on.
        layer.underlineRow.performClick();
        layer.strikeThroughRow.performClick();
        plus(layer.lineSpacingSeekBar).performClick();
        plus(layer.letterSpacingSeekBar).performClick();
        plus(layer.curvingAngleSeekBar).performClick();
        layer.advancedPopup.dismiss();
        idle();

        // The plus buttons step by each bar's key increment (a twentieth of its range).
        JSONObject style = layer.toPresetJson();
        CurvedTextView text = (CurvedTextView) layer.getTextView();
        assertEquals(red, text.getCurrentTextColor());
        assertEquals(blue, style.getInt("outlineColor"));
        assertEquals(2, style.getInt("selectedOutlineWidth"));
        // The text size starts at 28, so one plus step adds exactly the bar's key increment.
        assertEquals(28 + layer.textSizeSeekBar.getKeyProgressIncrement(), style.getInt("textSize"));
        assertEquals(2, style.getInt("outerShadowRadius"));
        assertEquals(blue, style.getInt("outerShadowColor"));
        assertEquals(layer.shadowXSeekBar.getKeyProgressIncrement(), style.getInt("outerShadowX"));
        assertEquals(android.view.Gravity.LEFT | android.view.Gravity.TOP, text.getGravity());
        // The mask keeps just the two flags, so other paint flags such as anti-aliasing do not
        // affect the comparison.
        assertEquals(android.graphics.Paint.UNDERLINE_TEXT_FLAG | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG,
                text.getPaintFlags() & (android.graphics.Paint.UNDERLINE_TEXT_FLAG | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG));
        // Line spacing of 1.1 and letter spacing of 0.01 are the results of one plus step on each
        // bar.
        assertEquals(1.1f, text.getLineSpacingMultiplier(), 0.001f);
        assertEquals(0.01f, text.getLetterSpacing(), 0.001f);
        assertEquals(layer.curvingAngleSeekBar.getKeyProgressIncrement(), style.getInt("selectedCurvingAngle"));
    }

    @Test
    public void fontDialogSetsTheFontAndTheBrowserDownloadsServerFonts() throws Exception {
        TextLayer layer = addEnglishText("Hi");
        layer.textOptionsButton.performClick();
        idle();
        // The font family row opens the font dialog as a fragment with this tag.
        layer.fontFamilyRow.performClick();
        idle();
        FontSelectDialog fonts = (FontSelectDialog) dialogFragment("fragment_select_font_family");
        // The dialog has three tabs, with the in-built fonts on page 1.
        assertEquals(3, fonts.pagerAdapter.getCount());
        assertEquals("In-built", fonts.pagerAdapter.getPageTitle(1));
        // Picking in-built item 1 sets the layer's font, records it as recently used and closes
        // the dialog.
        clickItem(fonts.inbuiltFragment.gridView, 1);
        CustomFontsManager english = CustomFontsManager.getInstance(activity, FontCategory.ENGLISH);
        assertEquals("english_serif", layer.getFont().getFontId());
        // The view holds the very Typeface object that the font returns.
        assertSame(layer.getFont().getTypeface(activity), layer.getTextView().getTypeface());
        assertEquals("english_serif", english.getRecentlyUsedFonts().get(0).getFontId());
        assertNull(dialogFragment("fragment_select_font_family"));

        // "More fonts" in the Downloaded tab opens the browser of the server's fonts.
        layer.fontFamilyRow.performClick();
        idle();
        fonts = (FontSelectDialog) dialogFragment("fragment_select_font_family");
        assertEquals("english_serif", ((CustomFont) fonts.recentFragment.fontGrid.getAdapter().getItem(0)).getFontId());
        // Nothing is downloaded yet, so the Downloaded tab starts empty.
        assertEquals(0, fonts.downloadedFragment.fontGrid.getCount());
        fonts.downloadedFragment.view.findViewById(R.id.llGetMoreFonts).performClick();
        idle();
        FontBrowserDialogFragment browser = (FontBrowserDialogFragment) dialogFragment("fragment_browse_new_fonts");
        // The browser loads English and locale fonts separately, so the test waits for both lists
        // to hold the server's two fonts.
        Async.waitUntil("the server's fonts", () -> browser.englishFragment.fonts.size() == 2 && browser.localeFragment.fonts.size() == 2);
        assertEquals("stub_ta_sans", browser.localeFragment.fonts.get(0).getString("id"));
        // Clicking a server font starts its download into the English font manager.
        clickItem(browser.englishFragment.gridView, 1);
        Async.waitUntil("the download", () -> english.getDownloadedFonts().size() == 1);
        CustomFont downloaded = english.getDownloadedFonts().get(0);
        assertEquals("stub_en_serif", downloaded.getFontId());
        assertTrue(downloaded.getDownloadedFile().length() > 0);
        // Once downloaded, the font is dropped from the browser's list, leaving one.
        assertEquals(1, browser.englishFragment.fonts.size());

        // Going back closes the browser, and the Downloaded tab of the still open font dialog
        // lists the new font.
        browser.rootView.findViewById(R.id.imgBackButton).performClick();
        idle();
        assertEquals(1, fonts.downloadedFragment.fontGrid.getCount());
        clickItem(fonts.downloadedFragment.fontGrid, 0);
        assertEquals("stub_en_serif", layer.getFont().getFontId());
        assertNotNull(layer.getTextView().getTypeface());
    }

    @Test
    public void quotesFromTheServerBecomeTextLayersOrReplaceTheTypedText() throws Exception {
        // The first quotes fetch is made to fail so the dialog shows its refresh button.
        TestFbbApplication.server.failPath("/tamilApiV1/getAllQuotesData");
        view(R.id.llAddTextQuote).performClick();
        idle();
        QuoteSelectDialog quotes = (QuoteSelectDialog) dialogFragment("fragment_select_quote");
        Async.waitUntil("the failed fetch", () -> quotes.refreshButton.getVisibility() == View.VISIBLE);
        // Failures are cleared before refreshing, so the second fetch succeeds.
        TestFbbApplication.server.clearFailures();
        quotes.refreshButton.performClick();
        Async.waitUntil("the server's quotes", () -> quotes.categories.size() == 2);
        assertEquals("Motivation", quotes.categories.get(0).getName());
        // The spinner keeps its first row, now the server's Motivation; the grid shows its quotes.
        assertEquals("முயற்சி திருவினையாக்கும்", ((QuoteItem) quotes.quoteGrid.getItemAtPosition(0)).getUnicodeText());
        // Selecting the second category fills the grid with its three quotes.
        quotes.categorySpinner.setSelection(1);
        idle();
        assertEquals(3, quotes.quoteGrid.getCount());
        // Tapping a quote closes the dialog and adds it as a new Tamil text layer.
        clickItem(quotes.quoteGrid, 0);
        assertNull(dialogFragment("fragment_select_quote"));
        TextLayer layer = textLayer(0);
        assertEquals("காலை வணக்கம்", layer.getTextContent());
        // The legacy font's text is the quote in its keys, as the app's own table writes it.
        assertEquals(TamilConverter.getInstance(activity).convertTamilToAscii("காலை வணக்கம்"), layer.textContentAscii);
        assertEquals(FontCategory.TAMIL, layer.getFont().getCategory());

        view(R.id.llAddText).performClick();
        EditText field = view(R.id.etTextContent);
        type(field, "abc");
        // The same quotes dialog opened from the text panel uses a different tag, and its pick
        // goes into the field instead of adding a layer.
        view(R.id.llChooseTextFromQuotes).performClick();
        idle();
        QuoteSelectDialog inPanel = (QuoteSelectDialog) dialogFragment("fragment_select_quote_in_add_or_edit_text_fragment");
        clickItem(inPanel.quoteGrid, 1);
        // The chosen quote replaces the typed "abc" entirely.
        assertEquals("கற்றது கைமண் அளவு", field.getText().toString());
    }

    @Test
    public void presetsSaveTheCurrentStyleApplyOneAndDeleteOne() throws Exception {
        TextLayer layer = addEnglishText("Hi");
        layer.presetsButton.performClick();
        idle();
        // presetsGrid and presets are static on TextLayer, so the popups of all layers share one
        // preset list.
        GridView grid = TextLayer.presetsGrid;
        int count = TextLayer.presets.size();
        assertEquals(3, count);

        // The save-style button is taken as the last child of the presets container.
        View saveStyle = layer.presetsContainer.getChildAt(layer.presetsContainer.getChildCount() - 1);
        saveStyle.performClick();
        idle();
        // The confirmation is accepted with the alert's positive button; without it nothing is
        // saved.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(count + 1, grid.getCount());
        // Presets are stored as one JSON array in a string preference, and the new one is appended
        // at index count.
        JSONArray stored = new JSONArray(AppUtils.getStringPreference(activity, "LIST_OF_TEXTVIEW_PRESETS_V1", null));
        assertEquals(count + 1, stored.length());
        JSONObject saved = stored.getJSONObject(count);
        assertEquals("english_sans", saved.getJSONObject("customFont").getString("id"));
        // A saved preset also records the layer's font and text.
        assertEquals("Hi", saved.getString("textContentInUnicode"));

        // A tap on a preset's preview styles the layer and closes the popup.
        ViewGroup third = (ViewGroup) grid.getAdapter().getView(2, null, grid);
        // Child 0 of a preset cell is its preview, which applies the preset.
        third.getChildAt(0).performClick();
        idle();
        // The popup reference is cleared when the popup closes.
        assertNull(layer.presetsPopup);
        assertEquals(120, layer.curvingAngle);
        assertEquals(0xFFFFFF00, layer.getTextView().getCurrentTextColor());
        assertEquals("tamil_unicode", layer.getFont().getFontId());
        // Applying a preset changes the style and font, but the layer keeps its own text.
        assertEquals("Hi", layer.getTextContent());

        layer.presetsButton.performClick();
        idle();
        // The delete button of the entry saved above, at index count, removes it from the grid and
        // from the preference.
        grid.getAdapter().getView(count, null, grid).findViewById(R.id.imgDeleteTextPresetButton).performClick();
        idle();
        assertEquals(count, grid.getCount());
        stored = new JSONArray(AppUtils.getStringPreference(activity, "LIST_OF_TEXTVIEW_PRESETS_V1", null));
        assertEquals(count, stored.length());
        // The built-in entry at index 2 is untouched, its timestamp still 1003.
        assertEquals(1003, stored.getJSONObject(2).getLong("timestamp"));
    }

    @Test
    public void charactersAreAddedInTheChosenSetAndCanBeSwapped() {
        view(R.id.llAddCharacter).performClick();
        idle();
        CharacterSelectFragment picker = (CharacterSelectFragment) dialogFragment("fragment_select_character");
        // The picker opens on MEME; selecting by ordinal relies on the spinner listing the types
        // in enum order.
        assertEquals(CharacterLayer.CharacterType.MEME, picker.spinner.getSelectedItem());
        picker.spinner.setSelection(CharacterLayer.CharacterType.ARROW.ordinal());
        idle();
        assertEquals(62, picker.gridView.getCount());
        // Each character is a glyph of the set's font, so picking cell 0 gives the text "a" in the
        // arrow font at size 90.
        clickItem(picker.gridView, 0);
        CharacterLayer layer = (CharacterLayer) designLayers(editor).get(0);
        assertEquals(CharacterLayer.CharacterType.ARROW, layer.characterType);
        assertEquals("a", layer.getTextView().getText().toString());
        assertEquals("arrow", layer.getFont().getFontId());
        assertEquals(90, layer.textSize);
        // Character layers hide the change-text button, since their text comes from the picker.
        assertEquals(View.GONE, layer.changeTextButton.getVisibility());

        // Reopening the picker from the layer preselects the layer's own character set.
        layer.characterButton.performClick();
        idle();
        picker = (CharacterSelectFragment) dialogFragment("fragment_select_character");
        assertEquals(CharacterLayer.CharacterType.ARROW, picker.spinner.getSelectedItem());
        picker.spinner.setSelection(CharacterLayer.CharacterType.SKULL.ordinal());
        idle();
        clickItem(picker.gridView, 1);
        // Picking again changes the same layer instead of adding one.
        assertEquals(1, designLayers(editor).size());
        assertEquals(CharacterLayer.CharacterType.SKULL, layer.characterType);
        assertEquals("b", layer.getTextView().getText().toString());
        assertSame(layer.font.getTypeface(activity), layer.getTextView().getTypeface());
        assertEquals("skull", layer.getFont().getFontId());
    }

    @Test
    public void theTextPanelRefusesEmptyTextAndDeletesTheLayerItEdits() {
        View panel = view(R.id.flAddOrEditTextFragmentContainer);
        view(R.id.llAddText).performClick();
        // Inserting with an empty field is refused with a toast and leaves the panel open.
        view(R.id.llInsertButton).performClick();
        idle();
        assertEquals("Text can't be empty", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The delete button is hidden while adding, as there is no layer to delete yet.
        assertEquals(View.GONE, panel.findViewById(R.id.llDeleteButton).getVisibility());
        panel.findViewById(R.id.imgBackButton).performClick();
        idle();
        assertEquals(View.GONE, panel.getVisibility());
        // Leaving with the back button adds no layer.
        assertEquals(0, designLayers(editor).size());

        TextLayer layer = addEnglishText("Bye");
        layer.changeTextButton.performClick();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.llDeleteButton).getVisibility());
        // In update mode the delete button removes the edited layer and closes the panel.
        panel.findViewById(R.id.llDeleteButton).performClick();
        idle();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(0, designLayers(editor).size());
        // The layer's container is detached from its parent as well as removed from the list.
        assertNull(layer.getContainer().getParent());
    }

    @Test
    public void updatingInTamilConvertsTheTextAndGivesTheLayerTheTamilDefaultFont() throws Exception {
        TextLayer layer = addEnglishText("Hi");
        layer.changeTextButton.performClick();
        ((Spinner) view(R.id.spLanguage)).setSelection(FontCategory.getLanguages().indexOf(FontCategory.TAMIL));
        idle();
        EditText field = view(R.id.etTextContent);
        // The field is cleared first, because the panel loads the layer's current text.
        field.setText("");
        type(field, "ஷா");
        view(R.id.llUpdateButton).performClick();
        // The page's answer comes JSON-quoted: the backslash of ஷ is escaped in it.
        answerConverterPage();
        assertEquals("ஷா", layer.getTextContent());
        assertEquals("\\h", layer.textContentAscii);
        // Updating in Tamil replaces the English font with the Tamil default font.
        assertEquals("tamil_unicode", layer.getFont().getFontId());
        assertEquals(View.GONE, view(R.id.flAddOrEditTextFragmentContainer).getVisibility());
    }

    @Test
    public void legacyTextKeepsItsLineBreaksAndFallsBackToTheTableWhenThePageGivesNothing() throws Exception {
        TamilConverter converter = TamilConverter.getInstance(activity);
        view(R.id.llAddText).performClick();
        type(view(R.id.etTextContent), "காலை\nவணக்கம்");
        view(R.id.llInsertButton).performClick();
        answerConverterPage();
        TextLayer layer = textLayer(0);
        // Line breaks pass through the conversion unchanged.
        assertEquals("fhiy\ntzf;fk;", layer.textContentAscii);

        layer.changeTextButton.performClick();
        EditText field = view(R.id.etTextContent);
        field.setSelection(field.length());
        type(field, "\nஅம்மா");
        // The update sends the whole text, including the old lines, to the converter page again.
        view(R.id.llUpdateButton).performClick();
        // the page's function is not there yet: evaluateJavascript answers null
        shadowOf(converter.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        idle();
        // On a null answer the layer falls back to the Java table for the whole text.
        assertEquals(converter.convertTamilToAscii("காலை\nவணக்கம்\nஅம்மா"), layer.textContentAscii);
    }

    @Test
    public void theLegacyTableWritesEachSyllableInTheFontsKeys() {
        TamilConverter converter = TamilConverter.getInstance(activity);
        // இ is the comma key; typed commas were moved to ">" first.
        assertEquals(",dpa", converter.convertTamilToAscii("இனிய"));
        // Vowel signs before the consonant come first, ோ splits around it, and ஹு is ஹ then the sign.
        assertEquals("Nfhit> `{i]d;", converter.convertTamilToAscii("கோவை, ஹுஸைன்"));
        // The whole syllable ஸ்ரீ is written as a single key.
        assertEquals("=", converter.convertTamilToAscii("ஸ்ரீ"));
    }

    @Test
    public void transliterationUsesTheBundledWordsAndLeavesWhatItCannotConvert() {
        // The online lookup path fails for this whole block, so only the bundled words can be
        // converted.
        TestFbbApplication.server.failPath("/request");
        EditText field;
        try {
            view(R.id.llAddText).performClick();
            field = view(R.id.etTextContent);
            type(field, "vanakkam ");
            // A bundled word is converted with no lookup to wait for.
            assertEquals("வணக்கம் ", field.getText().toString());
            type(field, "paal 2day ");
            // Unknown words go to a lookup that fails here, so the test waits until no lookups are
            // pending before checking that they are left as typed.
            Async.waitUntil("the failed lookup", () -> TransliterationManager.getInstance(activity).pendingTasks.isEmpty());
            assertEquals("வணக்கம் paal 2day ", field.getText().toString());
            // a known word inside an unknown one stays as typed
            type(field, "tamilan ");
            Async.waitUntil("the failed lookup", () -> TransliterationManager.getInstance(activity).pendingTasks.isEmpty());
            type(field, "tamil ");
            // "tamil" alone is a bundled word and is converted, while "tamilan" stays as typed.
            assertEquals("வணக்கம் paal 2day tamilan தமிழ் ", field.getText().toString());
        } finally {
            // Failures are cleared even if an assertion above throws.
            TestFbbApplication.server.clearFailures();
        }
        // Unchecking transliteration leaves the next word as typed.
        view(R.id.chkEnableTransliteration).performClick();
        type(field, "amma ");
        assertEquals("வணக்கம் paal 2day tamilan தமிழ் amma ", field.getText().toString());
    }

    /** Pixels of about the given colour in the view, drawn at its own size. */
    static int pixels(View view, int color) {
        // UNSPECIFIED is also the whole spec for a size of 0, so the view measures at its natural
        // size in both directions.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Laying the view out at its measured size replaces the size the window gave it, so this
        // sees the content unclipped.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return shownPixels(view, color);
    }

    /** Pixels of about the given colour in the view, drawn as the window laid it out and its parent draws it (scrolled). */
    static int shownPixels(View view, int color) {
        // The view's current layout size is used, and createBitmap throws an
        // IllegalArgumentException if either side is 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Shifting by the scroll offset draws the view as its parent shows it, with scrolled
        // content moved into the bitmap.
        canvas.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(canvas);
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int p = bitmap.getPixel(x, y);
                // A pixel counts if its alpha is over 100 and each colour channel is within 59 of
                // the target; for blue, a pixel of red 30, green 20, blue 220 counts, but one of
                // red 70 does not.
                boolean near = Color.alpha(p) > 100 && Math.abs(Color.red(p) - Color.red(color)) < 60
                        && Math.abs(Color.green(p) - Color.green(color)) < 60 && Math.abs(Color.blue(p) - Color.blue(color)) < 60;
                count += near ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theLayerDrawsItsOutlineAroundTheLettersAndBendsCurvedText() {
        TextLayer layer = addEnglishText("HI");
        CurvedTextView text = (CurvedTextView) layer.getTextView();
        layer.setOutlineColor(Color.BLUE);
        layer.setOutlineWidth(6);
        // Blue pixels show the drawn outline, and black ones the letters inside it.
        assertTrue(pixels(text, Color.BLUE) > 0);
        assertTrue(pixels(text, Color.BLACK) > 0);
        layer.setOutlineWidth(0);
        // An outline width of 0 draws no outline.
        assertEquals(0, pixels(text, Color.BLUE));

        // Straight, the two letters measure narrower than they are tall, so the ratio checked
        // below comes from the curve.
        assertTrue(text.getMeasuredWidth() < text.getMeasuredHeight());
        // Curved by 180 degrees the line is a half ring, measured about twice as wide as high.
        layer.setCurvingAngle(180);
        assertTrue(pixels(text, Color.BLACK) > 0);
        // The width-to-height ratio must be within 0.25 of 2.
        assertEquals(2.0, text.getMeasuredWidth() / (double) text.getMeasuredHeight(), 0.25);
        // Aligned to the bottom of a box lower than its straight text, the view scrolls; the curve shows in the box.
        layer.setVerticalAlignment("bottom");
        // Halving the box height makes it lower than the text, so with bottom alignment the view
        // scrolls its content.
        layer.setSize(new Size(text.getWidth(), text.getHeight() / 2));
        idle();
        // shownPixels keeps this layout and scroll, unlike pixels(), which would measure the view
        // again.
        assertTrue(shownPixels(text, Color.BLACK) > 0);
    }
}
