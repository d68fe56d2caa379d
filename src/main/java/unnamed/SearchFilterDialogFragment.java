/*
 * A full-screen dialog for choosing filters on trending works: hashtags in a token field with
 * suggestions, a date range and a sort order in two segmented radio groups, and a verified-only
 * checkbox. newInstance seeds the fields with the current filters and the FilterListener, and
 * setUpViews preselects each control from them. As the user picks, the radio listeners write
 * dateRange and orderBy back to the fields. OK sends those fields, the token field's objects and
 * the checkbox state to onFilterApplied and then dismisses. Cancel calls onFilterCancelled and
 * then dismisses. HashtagAdapter supplies suggestions through an Android Filter that searches
 * every known hashtag by name.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.apps.tamilPhotoshop.tamiltexteditor.widgets.HashtagCompletionView;
import com.tokenautocomplete.TokenCompleteTextView;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchFilterDialogFragment extends BaseDialogFragment{

    SegmentedGroup dateRangeGroup ;
    SegmentedGroup orderByGroup ;

    HashtagCompletionView hashtagView ;
    CheckBox showOnlyVerifiedCheck ;

    View okButton, cancelButton ;

    /**
     * Only the starting value. The checkbox's own state is read when the filters are applied.
     */
    boolean showOnlyVerified ;
    /**
     * Rewritten by OrderByCheckedListener whenever a sort button is checked, then sent as is on
     * OK.
     */
    TrendingWorksManager.SortOrder orderBy ;
    /**
     * Rewritten by DateRangeCheckedListener whenever a range button is checked.
     */
    TrendingWorksManager.DateRange dateRange ;
    ArrayList<HashTag> selectedHashtags;

    FilterListener listener ;

    HashtagAdapter hashtagAdapter;

    HashtagManager hashtagManager;

    //region Static and Public methods

    public static SearchFilterDialogFragment newInstance(ArrayList<HashTag> selectedHashtags, TrendingWorksManager.DateRange dateRange,
                                                         TrendingWorksManager.SortOrder orderBy, boolean showOnlyVerifiedWorks, FilterListener listener){

        SearchFilterDialogFragment fragment = new SearchFilterDialogFragment() ;
        fragment.listener = listener ;
        fragment.dateRange = dateRange ;
        fragment.orderBy = orderBy ;
        fragment.showOnlyVerified = showOnlyVerifiedWorks ;
        fragment.selectedHashtags = new ArrayList<>();
        // Copied so the dialog works on its own list, not the caller's.
        fragment.selectedHashtags.addAll(selectedHashtags);

        return fragment ;
    }

    //endregion

    //region Lifecycle

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before the dialog's content is set, so this happens
        // here and not later in the lifecycle.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A copy the system rebuilds after a restart has neither the filter nor the listener: it
        // closes at once.
        if (listener == null) {
            dismiss();
            return null;
        }
        // Inflated with the activity's inflater and a null parent, so the root's layout params are
        // not resolved against any container.
        inflateContentView(LayoutInflater.from(getActivity()), null) ;
        setUpViews();
        return view ;
    }

    //endregion

    //region Inflate Content View

    @Override
    protected View inflateContentView(LayoutInflater inflater, ViewGroup container) {
        view = inflater.inflate(R.layout.fragment_select_filter, container, false);
        return view ;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // After super.onStart the dialog exists; stretching its window to MATCH_PARENT both
            // ways overrides the default dialog size.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    protected void setUpViews() {
        // bindViews must come first because setUpHashtagView needs the hashtagManager it fetches.
        bindViews();
        setUpButtons();
        setUpOrderByGroup();
        setUpVerifiedCheck();
        setUpDateRangeGroup();
        setUpHashtagView();
    }

    @Override
    protected void bindViews() {
        hashtagManager = HashtagManager.getInstance(getActivity()) ;
    }

    protected void setUpHashtagView(){
        hashtagView = (HashtagCompletionView) view.findViewById(R.id.hashtagCompletionView) ;
        // Duplicate tags are refused, suggestions start after one typed character, and tapping a
        // token deletes it.
        hashtagView.allowDuplicates(false);
        hashtagView.setThreshold(1);
        hashtagView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);

        hashtagAdapter = new HashtagAdapter(hashtagManager.getHashtags()) ;

        hashtagView.setAdapter(hashtagAdapter);

        hashtagView.setOnEditorActionListener(new EditorActionListener());

        // Previously chosen tags are restored as tokens in the field.
        if(selectedHashtags.size()>0){
            for(HashTag tag : selectedHashtags){
                hashtagView.addObject(tag);
            }
        }
    }

    protected void setUpDateRangeGroup() {
        dateRangeGroup = (SegmentedGroup) view.findViewById(R.id.sgDateRange);
        dateRangeGroup.setOnCheckedChangeListener(new DateRangeCheckedListener());
        // clearCheck reports id -1, which the listener ignores. The setChecked below then fires it
        // with a real button, which rewrites dateRange from that button's tag.
        dateRangeGroup.clearCheck(); //Clears any previous selection

        RadioButton defaultButton ;
        // Buttons are found by a tag equal to the enum's toString, and their tags are parsed back
        // with fromString. The layout tags and the enum strings therefore have to match, or this
        // lookup gives null.
        defaultButton = (RadioButton) dateRangeGroup.findViewWithTag(dateRange.toString()) ;

        defaultButton.setChecked(true);
    }

    protected void setUpOrderByGroup(){
        orderByGroup = (SegmentedGroup) view.findViewById(R.id.sgOrderBy);
        orderByGroup.setOnCheckedChangeListener(new OrderByCheckedListener());
        // Clearing before checking works the same way as in the date range group; the -1 it
        // reports is ignored.
        orderByGroup.clearCheck();//Clears any previous selection

        RadioButton defaultButton ;
        defaultButton = (RadioButton) orderByGroup.findViewWithTag(orderBy.toString()) ;

        defaultButton.setChecked(true);
    }

    protected void setUpVerifiedCheck(){
        showOnlyVerifiedCheck = (CheckBox) view.findViewById(R.id.chkShowOnlyVerifiedPosts) ;
        showOnlyVerifiedCheck.setChecked(showOnlyVerified);
    }

    @Override
    protected void setUpButtons(){

        okButton = view.findViewById(R.id.llOkButton);
        cancelButton = view.findViewById(R.id.llCancelButton);

        okButton.setOnClickListener(new ApplyClickListener());
        cancelButton.setOnClickListener(new CancelClickListener());
    }

    //endregion

    //region Apply and cancel

    protected boolean applyFilters(){

        // Sends the field's current tokens, the last radio picks and the live checkbox state. It
        // always returns true, so OK always dismisses.
        listener.onFilterApplied((ArrayList<HashTag>) hashtagView.getObjects(), dateRange, orderBy, showOnlyVerifiedCheck.isChecked());

        return true ;
    }

    class ApplyClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {//ok button pressed
            if(applyFilters()){
                dismiss();
            }
        }
    }

    class CancelClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {//cancel button pressed
            listener.onFilterCancelled();
            dismiss();
        }
    }

    //endregion

    //region Listeners

    public interface FilterListener {
        void onFilterCancelled() ;
        void onFilterApplied(ArrayList<HashTag> selectedHashTags, TrendingWorksManager.DateRange dateRange, TrendingWorksManager.SortOrder orderBy, boolean showOnlyVerifiedPosts);
    }

    class OrderByCheckedListener implements RadioGroup.OnCheckedChangeListener{

        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {

            // -1 is what clearCheck reports, meaning nothing is checked; orderBy is then left
            // unchanged.
            if (i > -1) {
                RadioButton btn = (RadioButton) radioGroup.findViewById(i);
                if(btn!=null){
                    String tag = btn.getTag().toString() ;
                    orderBy = TrendingWorksManager.SortOrder.fromString(tag) ;
                }
            }
        }
    }

    class DateRangeCheckedListener implements RadioGroup.OnCheckedChangeListener{

        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {

            // Same guard as the sort order: -1 leaves dateRange as it was.
            if (i > -1) {
                RadioButton btn = (RadioButton) radioGroup.findViewById(i);

                if(btn!=null){
                    String tag = btn.getTag().toString() ;
                    dateRange = TrendingWorksManager.DateRange.fromString(tag) ;
                }

            }
        }
    }

    //endregion


    //region Adapter

    class HashtagAdapter extends BaseAdapter implements Filterable {

        /**
         * What the suggestion dropdown shows. It is replaced on each filter pass.
         */
        ArrayList<HashTag> displayedItems = new ArrayList<>() ;
        /**
         * A fixed copy of every hashtag from the manager, searched on each pass.
         */
        ArrayList<HashTag> allHashtags ;
        HashtagFilter filter ;
        LayoutInflater inflater ;
        HashMap<String, View> viewCache ;

        public HashtagAdapter(ArrayList<HashTag> hashTags){
            this.displayedItems.addAll(hashTags);
            this.allHashtags = new ArrayList<HashTag>();
            this.allHashtags.addAll(hashTags);
            this.filter = new HashtagFilter();
            this.inflater = getActivity().getLayoutInflater() ;
            this.viewCache = new HashMap<>() ;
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
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Object obj = getItem(position);
            View view = null ;

            // Cells are keyed by class simple name plus toString; a HashTag printing as "art" gets
            // key "HashTag_art". A cell is built once and reused, and convertView is ignored.
            if(viewCache.containsKey(obj.getClass().getSimpleName()+"_"+obj.toString())){
                view = viewCache.get(obj.getClass().getSimpleName()+"_"+obj.toString()) ;
            }
            else {
                view = inflater.inflate(R.layout.item_hashtag_filter, parent, false) ;
                TextView textView = (TextView) view.findViewById(R.id.tvDisplayName) ;
                textView.setText(obj.toString());
                viewCache.put(obj.getClass().getSimpleName()+"_"+obj.toString(), view) ;
            }

            return view ;
        }


        @Override
        public Filter getFilter() {
            return filter;
        }

        public class HashtagFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();

                // Tags match when their lower-cased name contains the lower-cased query.
                if(!TextUtils.isEmpty(constraint)){

                    String filterPattern = constraint.toString().toLowerCase();
                    ArrayList<HashTag> filteredList = new ArrayList<>() ;

                    // Counts matches. The break fires when the 11th match is added, so at most 11
                    // suggestions are returned.
                    int loopCount = 0 ;

                    for(HashTag tag : allHashtags){

                        if(tag.getName().toLowerCase().contains(filterPattern)){
                            filteredList.add(tag) ;

                            loopCount++;
                            if(loopCount>10) break ;
                        }
                    }

                    results.values = filteredList;
                    results.count = filteredList.size();
                }
                else {
                    // copy, since publishResults clears displayedItems before adding these back
                    results.values = new ArrayList<>(displayedItems) ;
                    // An empty query keeps whatever was last displayed instead of restoring the
                    // full list.
                    results.count = displayedItems.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                logMessage("publishResults : " + constraint + " , " + results);
                // Filter runs performFiltering off the main thread and publishResults on it, so
                // the shared list is changed only here.
                displayedItems.clear() ;
                // A result count of 0 leaves the dropdown empty.
                if(results.count!=0){
                    displayedItems.addAll((List<HashTag>) results.values);
                }
                notifyDataSetChanged();
            }
        }
    }

    //endregion

    //region Other Listeners

    class EditorActionListener implements TextView.OnEditorActionListener{

        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            // Only the search action hides the keyboard and consumes the event; other actions
            // return false so default handling runs.
            if (i == EditorInfo.IME_ACTION_SEARCH) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(hashtagView.getWindowToken(), 0);
                return true;
            }
            return false;
        }
    }

    //endregion
}
