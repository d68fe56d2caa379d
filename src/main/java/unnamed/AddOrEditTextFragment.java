/*
 * Runs the screen where a text layer's content is typed, either as a new insert or as an edit of
 * an existing TextLayer, and reports the result through AddEditListener. The host calls
 * configure() once the view exists; it sets the mode, hides every action button and reopens the
 * ones for that mode, and in UPDATE loads the item's text and language. Every language change,
 * whether from the spinner or from code, goes through setLanguage() to updateInputType(). That
 * method switches the keyboard type, starts or stops the shared TransliterationManager for TAMIL,
 * and shows or hides the quote and transliteration controls. Each finishing action calls its
 * listener method, then onDone(), then resets the mode to NONE.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import java.util.ArrayList;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

public class AddOrEditTextFragment extends BaseFragment {
    /**
     * Decides what the done button and the back key do; NONE means nothing is being edited. Only
     * initAll(), configure() and the finishing actions assign it.
     */
    EditMode mode;
    public enum EditMode {INSERT, UPDATE, NONE};


    /**
     * The layer being edited. configure() sets it in UPDATE mode and clears it to null for INSERT,
     * so doUpdate() and delete() rely on UPDATE having been configured first.
     */
    private TextLayer currentItem;

    private View insertButton;
    private View updateButton;

    private View deleteButton;
    private View cancelButton;
    private View chooseQuoteButton;

    /**
     * Mirrors the transliteration check box, which initEditor() also checks at start. Only the
     * TAMIL branch of updateInputType() reads it.
     */
    protected boolean transliterationEnabled=true;

    private View doneButton;
    private View backButton;

    /**
     * Current language. Change it only through setLanguage(), so that the editor's input type
     * follows it.
     */
    FontCategory language ;
    ArrayAdapter<FontCategory> languageAdapter;
    Spinner languageSpinner;

    TransliterationManager.TransliterationListener transliterationCallback;

    EditText contentEditText;
    LinearLayout suggestionsLayout;
    AddEditListener listener;

    View  moveLeftButton ;
    View moveRightButton;
    View transliterationOptions;
    CheckBox transliterationCheckBox;
    TextView headerText;

    private ShowcaseView showcaseView;



    /**
     * Preference key that records that the quote-button tutorial has been shown, so showTutorial()
     * skips it while the stored value is true.
     */
    String tutorialShownKey="IS_TYPE_LOCALE_LANGUAGE_TUTORIAL_SHOWN_ALREADY";






    public static AddOrEditTextFragment newInstance() {
        return new AddOrEditTextFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView is assigned before initViews() because every init step looks up its views
        // through it.
        rootView = inflateView(inflater,container);
        initViews();
        return rootView;
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_add_or_edit_text, container,false);
    }

    @Override
    protected void initViews() {
        initAll();
    }



    @Override
    protected void initAll() {
        // The order below matters. initLanguageSpinner() ends in updateInputType(), which uses
        // chooseQuoteButton from initButtons() and the editor views from initEditor(), so those
        // two must run first. mode starts as NONE so that this first updateInputType() does not
        // open the keyboard.
        mode=EditMode.NONE;

        initHeader();
        initButtons();
        initEditor();
        initLanguageSpinner();


    }

    @Override
    protected void initHeader() {
        headerText=(TextView)rootView.findViewById(R.id.tvHeaderDisplayName);
    }

    protected void initLanguageSpinner() {
        languageSpinner=(Spinner)rootView.findViewById(R.id.spLanguage);

        languageAdapter=new ArrayAdapter<FontCategory>(getActivity(),R.layout.item_custom_font_language, R.id.textView,FontCategory.getLanguages());

        languageSpinner.setOnItemSelectedListener(new LanguageSelectedListener());
        languageSpinner.setAdapter(languageAdapter);

        // Sets TAMIL directly, so the editor is configured before any callback arrives from the
        // spinner.
        selectTamil();
    }

    private void selectTamil() {
        setLanguage(FontCategory.TAMIL);
    }

    class LanguageSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Reads the choice from the adapter by position, so the order of the entries comes
            // from FontCategory.getLanguages().
            setLanguage((FontCategory) languageSpinner.getAdapter().getItem(position));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private void setLanguage(FontCategory language) {
        log("setSelectedLanguage : "+language);
        this.language =language;
        updateInputType();
    }

    private void showTutorial() {



        // Does nothing when the preference already says the tutorial was shown, or when one is
        // already on screen. The flag is written before the view is built, so the tutorial counts
        // as shown even if the user never dismisses it.
        if(AppUtils.getBooleanPreference(getActivity(),tutorialShownKey,false)==false) {

            if(showcaseView==null) {
                AppUtils.putBooleanPreference(getActivity(), tutorialShownKey, true);

                showcaseView = new ShowcaseView.Builder(getActivity())
                        .setTarget(new ViewTarget(R.id.llChooseTextFromQuotes, getActivity()))
                        .hideOnTouchOutside()
                        .setContentTitle(getResources().getString(R.string.typeLocaleLanguageTutorialTitle))
                        .setContentText(getResources().getString(R.string.typeLocaleLanguageTutorialDescription))
                        .setStyle(R.style.CustomShowcaseTheme)
                        .setShowcaseEventListener(new ShowcaseCallback())
                        .build();
                // Places the showcase's dismiss button at the bottom right, 120 by 40 dp with 20
                // dp margins, each converted to pixels for the screen density.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AppUtils.dpToPx(getActivity(),120), AppUtils.dpToPx(getActivity(),40));
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                int margin=AppUtils.dpToPx(getActivity(),20);
                params.setMargins(margin,margin,margin,margin);
                showcaseView.setButtonPosition(params);
                showcaseView.forceTextPosition(1);
            }


        }


    }

    class ShowcaseCallback implements OnShowcaseEventListener {

        @Override
        public void onShowcaseViewHide(ShowcaseView showcaseView) {
            log("onShowcaseViewHide");
        }

        @Override
        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
            // Records the tutorial as seen and drops the reference, so dismissTutorial() and
            // onBackPressed() no longer treat it as open.
            AppUtils.putBooleanPreference(getActivity(), tutorialShownKey, true);
            log("onShowcaseViewDidHide");
            AddOrEditTextFragment.this.showcaseView=null;
        }

        @Override
        public void onShowcaseViewShow(ShowcaseView showcaseView) {
            log("onShowcaseViewShow");

        }

        @Override
        public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

        }
    }

    /**
     * Returns true only when a tutorial was open and has now been hidden. onBackPressed() uses
     * this to consume the back key for that case alone.
     */
    private boolean dismissTutorial() {
        if(showcaseView!=null) {
            showcaseView.hide();
            showcaseView=null;
            return true;
        }

        return false;
    }



    protected void initEditor() {
        contentEditText = (EditText) rootView.findViewById(R.id.etTextContent);
        suggestionsLayout = (LinearLayout)rootView.findViewById(R.id.llTransliterationSuggestions);
        transliterationCallback=new TransliterationCallback();
        transliterationOptions = (View) rootView.findViewById(R.id.llTransliterationOptions);
        moveLeftButton = (View) rootView.findViewById(R.id.llMoveCursorToLeftButton);
        moveRightButton = (View) rootView.findViewById(R.id.llMoveCursorToRightButton);

        transliterationCheckBox  = (CheckBox) rootView.findViewById(R.id.chkEnableTransliteration);
        // Checked before the listener is attached, so this initial state raises no callback and
        // agrees with transliterationEnabled starting as true.
        transliterationCheckBox.setChecked(true);

        moveLeftButton.setOnTouchListener(new LeftTouchListener());
        moveRightButton.setOnTouchListener(new RightTouchListener());
        transliterationCheckBox.setOnCheckedChangeListener(new CheckedChangeListener());
    }

    class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Toggling the box reapplies the input type, which starts or stops transliteration at
            // once when the language is TAMIL.
            transliterationEnabled =isChecked;
            updateInputType();

        }
    }

    /**
     * Only logs. updateInputType() hands it to startListening(), after which it receives the
     * lookup events.
     */
    class TransliterationCallback implements TransliterationManager.TransliterationListener {

        @Override
        public void onLookupStarted(String input) {
            log("onStartTransliterate : " + input );
        }

        @Override
        public void onLookupError(String input, String error) {
            log("onTransliterateError : " + input + " , " + error);
        }

        @Override
        public void onLookupSuccess(String input, String output, ArrayList<String> suggesstions) {
            log("onTransliterateSuccessful : "+ input+","+output);
        }
    }

    class LeftTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The first press and every move event each step the cursor one place, so keeping a
            // finger on the button keeps stepping. Returning true consumes the whole gesture, and
            // other actions such as ACTION_UP do nothing.
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN : moveCursorLeft();
                    break;
                case MotionEvent.ACTION_MOVE : moveCursorLeft();
                    break;

            }

            return true;
        }
    }

    /**
     * Moves the caret one character left from the selection start and collapses any selection. At
     * position 0 it returns false and changes nothing; a caret at 3 moves to 2.
     */
    protected boolean moveCursorLeft() {
        int cursorPosition=contentEditText.getSelectionStart();
        if(cursorPosition<=0) {
            return false;
        } else {
            contentEditText.setSelection(cursorPosition-1);
            return true;
        }
    }

    /**
     * Mirror of moveCursorLeft(). With text of length 5, a caret at 5 returns false, and a caret
     * at 4 moves to 5.
     */
    protected boolean moveCursorRight() {
        int cursorPosition=contentEditText.getSelectionStart();
        if(cursorPosition>=contentEditText.getText().length()) {
            return false;
        } else {
            contentEditText.setSelection(cursorPosition+1);
            return true;
        }
    }

    class RightTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Same stepping rule as LeftTouchListener, moving the caret right.
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN : moveCursorRight();
                    break;
                case MotionEvent.ACTION_MOVE : moveCursorRight();
                    break;

            }

            return true;
        }
    }

    private void updateInputType() {
        log("setEtTextContentType : " + language );

        // The selection is saved before the hint and the input type change and is reapplied
        // afterwards, so switching language keeps the caret in place.
        int cursorPosition=contentEditText.getSelectionStart();

        contentEditText.setHint("Type "+ language.getDisplayName(getActivity())+" Here");

        switch (language){

            case ENGLISH: {
                // English uses no transliteration, so the shared manager stops listening, and the
                // quote and transliteration controls are hidden.
                TransliterationManager.getInstance(getActivity()).stopListening();
                contentEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

                chooseQuoteButton.setVisibility(View.GONE);
                transliterationOptions.setVisibility(View.GONE);


                break;
            }
            case TAMIL: {
                // Tamil input turns off keyboard suggestions. With transliteration on, the manager
                // attaches to this editor and its suggestion row and is asked to process new
                // words; with it off, the manager stops.
                contentEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                if (transliterationEnabled) {
                    TransliterationManager.getInstance(getActivity()).startListening(contentEditText, suggestionsLayout,transliterationCallback);
                    TransliterationManager.getInstance(getActivity()).transliterateNewWords();
                } else {
                    TransliterationManager.getInstance(getActivity()).stopListening();
                }
                chooseQuoteButton.setVisibility(View.VISIBLE);
                transliterationOptions.setVisibility(View.VISIBLE);
                break;
            }
        }

        // If restoring the old caret position fails, the error is only printed and the language
        // switch still completes.
        try {
            contentEditText.setSelection(cursorPosition);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Outside an insert or an edit the keyboard stays closed, which keeps the start-up call
        // from initAll() from opening it.
        if(mode!=EditMode.NONE) showKeyboard();

    }

    private void clearText() {
        contentEditText.setText("");
    }

    @Override
    protected void initButtons() {
        backButton=(View)rootView.findViewById(R.id.imgBackButton);
        backButton.setOnClickListener(new BackClickListener());

        doneButton=(View)rootView.findViewById(R.id.imgDoneButton);
        doneButton.setOnClickListener(new DoneClickListener());

        insertButton = (View)rootView.findViewById(R.id.llInsertButton);
        insertButton.setOnClickListener(new InsertClickListener());

        updateButton = (View)rootView.findViewById(R.id.llUpdateButton);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doUpdate();
            }
        });

        cancelButton = (View)rootView.findViewById(R.id.llCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCancel();
            }
        });

        deleteButton = (View)rootView.findViewById(R.id.llDeleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete();
            }
        });

        chooseQuoteButton = (View)rootView.findViewById(R.id.llChooseTextFromQuotes);
        chooseQuoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseQuote();
            }
        });

    }

    private void chooseQuote() {



        // A chosen quote replaces the whole editor text rather than being inserted at the caret;
        // any failure while setting it is only printed.
        QuoteSelectDialog dialog =QuoteSelectDialog.newInstance(null, new QuoteSelectDialog.OnQuoteSelectedListener() {
            @Override
            public void onQuoteSelected(QuoteItem quoteItem) {
                try {
                    contentEditText.setText(quoteItem.getUnicodeText());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "fragment_select_quote_in_add_or_edit_text_fragment");

    }


    @Override
    public boolean onBackPressed() {
        // Back first closes an open tutorial. In NONE it returns false so that the host handles
        // back; otherwise it cancels the edit and consumes the key.
        if(dismissTutorial()) {
            return true;
        } else {
            if(mode==EditMode.NONE) {
                return false;
            } else {
                doCancel();
                return true;
            }
        }
    }



    /**
     * Calls onCancel() then onDone() and leaves edit mode. The header back button, the cancel
     * button and the back key all end here.
     */
    private void doCancel() {
        log("doCancel");
        listener.onCancel();
        listener.onDone();
        mode=EditMode.NONE;
    }

    class DoneClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // In NONE the done button does nothing.
            if(mode==EditMode.INSERT) {
                doInsert();
            } else if(mode==EditMode.UPDATE){
                doUpdate();
            }

        }
    }

/**
 * Rejects empty text with a toast and keeps the current mode. Otherwise it passes the raw text and
 * the current language to onInsert(), then onDone(). The done button reaches this method directly,
 * so it repeats the check made in InsertClickListener.
 */
private void doInsert() {
    String text = contentEditText.getText().toString();
    log("doInsert  : " + text+" , " + language);
    if(TextUtils.isEmpty(text)) {
        AppUtils.showShortToast(getActivity(),"Text can't be empty");
    } else {
        listener.onInsert(text, language);
        listener.onDone();
        mode=EditMode.NONE;
    }

}

    private void doUpdate() {
        log("doUpdate");


        // Empty text only shows a toast; the item is left untouched and the mode stays UPDATE.
        if(TextUtils.isEmpty(contentEditText.getText())) {
            AppUtils.showShortToast(getActivity(),"Text can't be empty");
        } else {
            String editedText = contentEditText.getText().toString();

            // For TAMIL the text is converted asynchronously. Updating the item, the listener
            // calls and the mode reset all happen inside the callback, so mode stays UPDATE until
            // onResult() runs.
            if(language==FontCategory.TAMIL) {
                TamilConverter.getInstance(getActivity()).convert(editedText,new TamilConverter.ConversionCallback() {
                    @Override
                    public void onResult(String text, String transliterated) {
                        // Stores both the text and its transliterated form as the converter
                        // returned them.
                        currentItem.setTextContent(text,transliterated);

                        // When the language has changed, for example a TAMIL layer edited as
                        // ENGLISH, the layer's font is replaced by the default font of the new
                        // language.
                        if(currentItem.getFont().getCategory()!=language) {
                            currentItem.setFont(CustomFontsManager.getInstance(getActivity(), language).getDefaultFont());
                        }
                        listener.onUpdate(currentItem);
                        listener.onDone();
                        mode=EditMode.NONE;
                    }
                });
            } else {
                // For other languages the typed text serves as both the text and its
                // transliterated form.
                currentItem.setTextContent(editedText,editedText);

                if(currentItem.getFont().getCategory()!=language) {
                    currentItem.setFont(CustomFontsManager.getInstance(getActivity(), language).getDefaultFont());
                }
                listener.onUpdate(currentItem);
                listener.onDone();
                mode=EditMode.NONE;
            }

        }

    }

    /**
     * No mode check here; only update mode shows the delete button.
     */
    private void delete() {
        log("doDelete");

        // Hands currentItem to onDelete() unchanged, then onDone().
        listener.onDelete(currentItem);
        listener.onDone();
        mode=EditMode.NONE;

    }


    class InsertClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            if(TextUtils.isEmpty(contentEditText.getText())) {
                AppUtils.showShortToast(getActivity(), "Text can't be empty");
            } else {
                doInsert();
            }

        }
    }

    class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The header back button cancels even in NONE, unlike the back key.
            doCancel();
        }
    }




    /**
     * Acts only when the editor has focus: it clears focus first, then hides the soft keyboard for
     * the editor's window.
     */
    public void hideKeyboard() {
        if(contentEditText!=null && contentEditText.hasFocus()) {
            contentEditText.clearFocus();
            ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(contentEditText.getWindowToken(), 0);
        }
    }

    /**
     * Focus is requested at once, but the keyboard is asked for 100 ms later, and only if the view
     * still exists by then.
     */
    public void showKeyboard() {
        if(contentEditText!=null) {
            contentEditText.requestFocus();

            contentEditText.postDelayed(new Runnable() {
                public void run() {
                    if(!isViewDestroyed()) {
                        ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(contentEditText, 0);
                    }
                }
            }, 100);



        }
    }


    /**
     * Call this only after onCreateView(), because updateButtons() uses the views found there.
     * mode is stored before updateButtons() because that method switches on it. The listener set
     * here is used by every finishing action.
     */
    public void configure(EditMode mode, TextLayer item, AddEditListener listener) {
        this.mode=mode;
        this.listener=listener;
        updateButtons(item);
    }



    private void updateButtons(TextLayer item) {
        // Every action button is hidden first, so NONE leaves none showing and the chosen mode
        // reveals only its own. updateInputType() reopens the quote button when the language is
        // TAMIL.
        insertButton.setVisibility(View.GONE);
        updateButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        chooseQuoteButton.setVisibility(View.GONE);

        switch (mode) {
            case INSERT :
                setInsertMode();
                break;
            case UPDATE :
                setUpdateMode(item);
                break;
        }
    }

    private void setInsertMode() {
        currentItem=null;
        headerText.setText("Add New Text");
        insertButton.setVisibility(View.VISIBLE);
        clearText();
        selectTamil();
        // Also moves the spinner to TAMIL's index in getLanguages(), so the spinner shows the
        // language that selectTamil() set.
        languageSpinner.setSelection(FontCategory.getLanguages().indexOf(FontCategory.TAMIL));






        // The tutorial waits 500 ms after insert mode is entered and is skipped if the view has
        // been destroyed by then.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if(!isViewDestroyed()) {
                    showTutorial();
                }
            }
        }, 500);



    }

    private void setUpdateMode(TextLayer item) {
        this.currentItem=item;


        headerText.setText("Update Text");
        updateButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        // The item's font category decides the language. Because mode is already UPDATE,
        // setLanguage() reapplies the input type and opens the keyboard.
        contentEditText.setText(item.getTextContent());
        languageSpinner.setSelection(FontCategory.getLanguages().indexOf(item.getFont().getCategory()));
        setLanguage(item.getFont().getCategory());

        log("setToUpdateMode ("+ item.getFont()+") : " + CustomFontsManager.getInstance(getActivity(),language).getOnlineFonts().indexOf(item.getFont()));
    }


    /**
     * Callbacks to the host. Every finishing path calls one of onInsert, onUpdate, onDelete or
     * onCancel and then onDone, so onDone() is the one call every path shares.
     */
    public interface AddEditListener {
        void onInsert(String text, FontCategory font);
        void onUpdate(TextLayer item);
        void onDone();
        void onCancel();
        void onDelete(TextLayer currentItem);
    }


}
