/*
 * Shows a full-screen dialog that collects hashtags and an optional text in a chosen language, and
 * hands them back through DialogListener. newInstance() stores the listener, the initial text, the
 * language and a copy of the chosen tags in fields, and initAll() applies them once the view is
 * inflated. Hashtag suggestions come from HashtagAdapter, whose filter matches what is typed in
 * the HashtagCompletionView and, for queries of two or more characters, also offers the typed text
 * as a new tag. OK saves only when at least one tag is present; cancel reports onCancel() and
 * closes.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.apps.tamilPhotoshop.tamiltexteditor.widgets.HashtagCompletionView;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddOrEditTrendingInfoDialog extends BaseDialogFragment {


    View cancelButton;


    View okButton;



    FontCategory language ;
    ArrayAdapter<FontCategory> languageAdapter;
    Spinner languageSpinner;

    TransliterationManager.TransliterationListener transliterationCallback;

    EditText contentEditText;
    LinearLayout suggestionsLayout;

    DialogListener listener;



    /**
     * State lives in fields rather than fragment arguments, so it exists only in this instance.
     * The tags are copied into a new list, so later changes to the caller's list do not reach the
     * dialog.
     */
    public static AddOrEditTrendingInfoDialog newInstance(ArrayList<HashTag> selectedTagObjects,String existingText,FontCategory selectedLanguage, DialogListener listener) {
        AddOrEditTrendingInfoDialog dialog = new AddOrEditTrendingInfoDialog();
        dialog.listener =listener;
        dialog.initialText =existingText;
        dialog.language =selectedLanguage;
        dialog.tags =new ArrayList<>();

        dialog.tags.addAll(selectedTagObjects);

        return dialog;
    }








    HashtagCompletionView hashtagView;
    HashtagAdapter hashtagAdapter;
    HashtagManager tagManager;
    /**
     * Tags shown as tokens when the view is built. Save reads the tokens from the view instead, so
     * this list is not kept up to date.
     */
    ArrayList<HashTag> tags;
    String initialText;



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is removed before any content is set, as requestFeature requires.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A copy the system rebuilds after a restart has neither the tags nor the listener: it
        // closes at once.
        if (listener == null) {
            dismiss();
            return null;
        }

        // inflateView() stores the inflated view in rootView, so its return value is not needed
        // here. With a null parent, no container layout parameters are applied.
        inflateView(LayoutInflater.from(getActivity()),null);
        initAll();

        return rootView;
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {

        rootView = inflater.inflate(R.layout.fragment_add_or_edit_trending_info, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null) {
            // Stretches the window to fill the screen each time the dialog starts.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }



    @Override
    protected void initAll() {

        // Order matters. initHashtags() needs tagManager from initRequestManager(), and the
        // language setup calls updateInputType(), which needs contentEditText from
        // initTransliteration().
        initRequestManager();
        initButtons();
        initHashtags();
        initTransliteration();
        // initLanguage sets TAMIL, so the passed language is kept aside and applied after it,
        // to the spinner too, whose first selection callback would otherwise set TAMIL again.
        FontCategory passedLanguage = language;
        initLanguage();
        setLanguage(passedLanguage);
        languageSpinner.setSelection(languageAdapter.getPosition(passedLanguage));

        // A null initial text becomes empty. The text is set after the language, so the editor is
        // already in its final input mode.
        String text = initialText ==null?"": initialText;
        contentEditText.setText(text);

    }

    @Override
    protected void initRequestManager() {
        tagManager = HashtagManager.getInstance(getActivity());
    }

    protected void initLanguage() {
        languageSpinner=(Spinner)rootView.findViewById(R.id.spLanguage);

        languageAdapter=new ArrayAdapter<FontCategory>(getActivity(),android.R.layout.simple_list_item_1, android.R.id.text1,FontCategory.getLanguages());

        languageSpinner.setOnItemSelectedListener(new LanguageSelectedListener());
        languageSpinner.setAdapter(languageAdapter);

        selectTamil();
    }

    private void selectTamil() {
        setLanguage(FontCategory.TAMIL);
    }

    class LanguageSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Every spinner selection, including the one made in initAll(), goes through
            // setLanguage().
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


    protected void initTransliteration() {
        contentEditText = (EditText) rootView.findViewById(R.id.etTextContent);
        suggestionsLayout = (LinearLayout)rootView.findViewById(R.id.llTransliterationSuggestions);
        transliterationCallback=new TransliterationCallback();
    }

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

    /**
     * Like the editor screen's version but without a check box: TAMIL always attaches
     * transliteration to this editor and its suggestion row, and ENGLISH stops it. The caret
     * position read first is put back at the end.
     */
    private void updateInputType() {
        log("setEtTextContentType : " + language );

        int cursorPosition=contentEditText.getSelectionStart();

        contentEditText.setHint("Type "+ language.getDisplayName(getActivity())+" Here");

        switch (language){

            case ENGLISH: {
                TransliterationManager.getInstance(getActivity()).stopListening();
                contentEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                break;
            }
            case TAMIL: {
                contentEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

                TransliterationManager.getInstance(getActivity()).startListening(contentEditText, suggestionsLayout,transliterationCallback);
                TransliterationManager.getInstance(getActivity()).transliterateNewWords();
                break;
            }
        }
        contentEditText.setSelection(cursorPosition);

    }

    protected void initHashtags() {
        hashtagView = (HashtagCompletionView) rootView.findViewById(R.id.hashtagCompletionView);

        // Duplicate tokens are refused and suggestions appear after one character. New tags may be
        // created, a comma, semicolon or space ends a token, and tapping a token removes it.
        hashtagView.allowDuplicates(false);

        hashtagView.setThreshold(1);
        hashtagView.setAllowCreateHashtags(true);
        hashtagView.setSplitChar(new char[]{',',';',' '});
        hashtagView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);

        // The adapter copies the manager's hashtags at this moment, so tags added to the manager
        // later are not offered.
        hashtagAdapter = new HashtagAdapter(tagManager.getHashtags());
        hashtagView.setAdapter(hashtagAdapter);
        hashtagView.setOnEditorActionListener(new EditorActionListener());


        // Tags passed to newInstance() are shown as tokens from the start.
        if(tags.size()>0) {
            for (HashTag hashtag : tags) {
                hashtagView.addObject(hashtag);

            }
        }


    }

    class EditorActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            // Handles only the search action, which hides the keyboard and consumes the event;
            // other actions return false so the view's default handling runs.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(hashtagView.getWindowToken(), 0);
                return true;
            }
            return false;

        }
    };




    @Override
    protected void initButtons() {
        okButton =(View)rootView. findViewById(R.id.llOkButton);
        cancelButton =(View)rootView. findViewById(R.id.llCancelButton);

        okButton.setOnClickListener(new OkClickListener());
        cancelButton.setOnClickListener(new CancelClickListener());

    }



    class CancelClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            listener.onCancel();
            dismiss();
        }
    }

    class OkClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The dialog stays open when validation fails, so the user can still add a tag.
            if(validateAndSave()) {
                dismiss();
            }
        }
    }


    /**
     * Reads the tokens now in the view, not the tags field. An empty tag list shows a toast and
     * returns false; the text itself may be empty. On success onSave() receives the tags, the text
     * and the current language, and the caller dismisses the dialog.
     */
    protected boolean validateAndSave() {
        List<HashTag> objects = hashtagView.getObjects();

        String text = contentEditText.getText().toString();

        if(objects.size()==0) {
            AppUtils.showShortToast(getActivity(),"At least 1 tag is required");
            return false;
        } else {
            listener.onSave((ArrayList) objects,  text, language);
            return true;
        }
    }





    /**
     * Keeps two lists: allItems is the fixed source that filtering searches, and displayedItems
     * holds what the dropdown currently shows and is replaced by publishResults().
     */
    class HashtagAdapter extends BaseAdapter implements Filterable {
        ArrayList<HashTag> displayedItems = new ArrayList<>();
        ArrayList<HashTag> allItems;


        HashtagFilter filter;
        LayoutInflater inflater;
        HashMap<String, View> viewCache;

        public HashtagAdapter(ArrayList<HashTag> initialData) {
            this.displayedItems.addAll(initialData);
            this.allItems =new ArrayList<>();
            allItems.addAll(initialData);

            this.filter =new HashtagFilter();

            inflater= getActivity().getLayoutInflater();

            this.viewCache=new HashMap<>();
        }

        @Override
        public int getCount() {
            return displayedItems.size();
        }

        @Override
        public Object getItem(int position) {
            return displayedItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Views are cached under the class name plus toString(). For example, a HashTag whose
            // toString() gives art is stored under HashTag_art, so the same tag always reuses its
            // first view and convertView is never used.
            Object item = getItem(position);
            View view;
            if (viewCache.containsKey(item.getClass().getSimpleName() + "_" + item.toString())) {
                view = viewCache.get(item.getClass().getSimpleName() + "_" + item.toString());
            } else {

                view = inflater.inflate(R.layout.item_hashtag_filter, parent, false);
                TextView displayNametv = (TextView) view.findViewById(R.id.tvDisplayName);
                displayNametv.setText(item.toString());

                viewCache.put(item.getClass().getSimpleName() + "_" + item.toString(), view);
            }

            return view;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }


        public class HashtagFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                log("performFiltering : " + constraint + " , ");

                HashtagAdapter.HashtagFilter.FilterResults results = new HashtagAdapter.HashtagFilter.FilterResults();

                // An empty query keeps the current displayed list instead of searching allItems.
                if(TextUtils.isEmpty(constraint)) {
                    results.values = displayedItems;
                    results.count = displayedItems.size();

                } else {

                    // Names are matched lower-cased against the lower-cased query.
                    final String filterString = constraint.toString().toLowerCase();

                    ArrayList<HashTag> filteredList = new ArrayList<HashTag>();

                    // Matches by substring, so the query ta keeps both tamil and cinetamil.
                    for (HashTag item : allItems) {
                        if (item.getName().toLowerCase().contains(filterString)) {
                            filteredList.add(item);
                        }
                    }

                    // From two characters on, the query with commas, semicolons and spaces removed
                    // is appended as a new HashTag flagged true; for example, ta, yields a tag
                    // named ta at the end of the list. A one-character query gets only the
                    // matches.
                    if(filterString.length()>=2) {

                        HashTag defaultObject=null;
                        String defaultName = filterString.toString().replace(",", "").replace(";", "").replace(" ", "");
                        boolean exists = false;
                        if (filteredList.size() != 0) {
                            for (HashTag tag : filteredList) {

                                if (tag.getName().equalsIgnoreCase(defaultName)) {
                                    exists = true;
                                    break;
                                }
                            }
                        }

                        log(" defaultObject : " + defaultName);

                        // the typed tag is offered even when it already exists
                        defaultObject = new HashTag(defaultName, true);


                        filteredList.add(defaultObject);

                    }
                    results.values = filteredList;
                    results.count = filteredList.size();
                }

                return results;

            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                log("publishResults : " + constraint + " , " + results);
                // Runs on the UI thread after filtering. The shown list is emptied and refilled
                // only when there are results, so no matches leaves the dropdown empty; the
                // adapter is then told to refresh.
                displayedItems.clear();

                if (results.count == 0) {

                } else {
                    displayedItems.addAll((List) results.values);
                }
                notifyDataSetChanged();

            }
        }
    }

    /**
     * onSave() receives the tag tokens, the typed text and the selected language. onCancel() is
     * called only from the cancel button.
     */
    public interface DialogListener {

        void onSave(ArrayList<HashTag> selectedTags,String selectedText,FontCategory selectedLanguage);
        void onCancel();

    }







}
