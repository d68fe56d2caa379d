/*
 * Runs a full-screen dialog for choosing a quote: a spinner lists quote categories from the
 * QuoteManager instance, and a grid shows the quotes of the chosen category. On open it selects
 * the initial category, or else the first one, and then requests categories from the repository
 * without forcing a refresh. The refresh button repeats the request with a forced refresh, and the
 * progress bar replaces the button while a request is pending. Choosing a category copies its
 * items into the list shared with the grid adapter. Tapping a quote sends it to
 * OnQuoteSelectedListener and closes the dialog.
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
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import java.util.ArrayList;

public class QuoteSelectDialog extends BaseDialogFragment {

    QuoteManager quoteRepository;
    /**
     * Holds the list returned by getQuoteCategories when the spinner is set up; the spinner
     * adapter, the selection listener and the success callback all read this same list object.
     */
    ArrayList<QuoteCategory> categories;
    /**
     * Created once in setupGrid and only refilled in place afterwards, because QuoteItemAdapter
     * keeps a reference to this exact list.
     */
    ArrayList<QuoteItem> items;
    ProgressBar progressBar;
    View refreshButton;
    ArrayAdapter<QuoteCategory> categoryAdapter;
    Spinner categorySpinner;
    GridView quoteGrid;
    QuoteItemAdapter itemAdapter;
    OnQuoteSelectedListener listener;
    /**
     * selectedCategory marks which drop-down row gets highlighted; only selectCategory sets it.
     */
    QuoteCategory initialCategory, selectedCategory;

    public static QuoteSelectDialog newInstance(QuoteCategory initialCategory, OnQuoteSelectedListener listener) {
        QuoteSelectDialog dialog = new QuoteSelectDialog();
        dialog.initialCategory = initialCategory;
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateView(inflater, container);
        setupViews();
        return rootView;
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_quote, container, false);
        return rootView;
    }

    @Override
    protected void setupViews() {
        // The order matters: bindViews fetches quoteRepository, which setupCategorySpinner reads,
        // and setupGrid creates items and itemAdapter before any selection reaches selectCategory.
        bindViews();
        setupCategorySpinner();
        setupGrid();
        // indexOf compares with equals, so an equal category object still matches; a null or
        // absent initialCategory gives -1 and falls back to the first entry, and an empty list
        // selects nothing.
        int initialPosition = categories.indexOf(initialCategory);
        if (initialPosition != -1) {
            categorySpinner.setSelection(initialPosition);
        } else if (categories.size() > 0) {
            categorySpinner.setSelection(0);
        }
        // Opening the dialog requests with refresh false; only the refresh button passes true.
        loadQuotes(false);
    }

    @Override
    protected void bindViews() {
        quoteRepository = QuoteManager.getInstance(getActivity());
        progressBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        progressBar.setVisibility(View.GONE);
        refreshButton = rootView.findViewById(R.id.imgRefreshButton);
        refreshButton.setVisibility(View.VISIBLE);
        refreshButton.setOnClickListener(new RefreshClickListener());
    }

    protected void loadQuotes(boolean refresh) {
        progressBar.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.GONE);
        // Captured before the request so onSuccess can compare counts: 5 categories before and 7
        // after triggers notifyDataSetChanged, while 5 and 5 does not.
        final int sizeBeforeUpdate = quoteRepository.getQuoteCategories().size();
        quoteRepository.getLatestQuoteCategoriesIfRequired(refresh, new QuoteManager.QuoteCallback() {
            @Override
            public void onSuccess(ArrayList<QuoteCategory> quoteCategories) {
                progressBar.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
                log("loadQuoteDataFromServerAndShow Successful (" + quoteCategories + ") : " + quoteCategories + " : " + quoteCategories.size());
                // The adapter wraps the repository's list itself, so it only needs notifying; a
                // refresh that changes contents but keeps the same count is not redrawn here. The
                // spinner keeps its position, so the grid is refilled from the category now there.
                if (quoteCategories.size() != sizeBeforeUpdate) {
                    categoryAdapter.notifyDataSetChanged();
                }
                // getSelectedItemPosition returns -1 when nothing is selected, as with an empty
                // list, and the bounds check then skips refilling the grid.
                int position = categorySpinner.getSelectedItemPosition();
                if (position >= 0 && position < categories.size()) {
                    selectCategory(categories.get(position));
                }
            }

            @Override
            public void onError(String errorMessage) {
                log("loadQuoteDataFromServerAndShow Error : " + errorMessage);
                // On error the spinner and grid keep what they showed; only the progress bar and
                // refresh button are restored so the user can try again.
                progressBar.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
            }
        });
    }

    protected void setupCategorySpinner() {
        categorySpinner = (Spinner) rootView.findViewById(R.id.spSelectedQuoteCategory);
        categories = quoteRepository.getQuoteCategories();
        // Resource 0 is never inflated by ArrayAdapter, because both view methods are overridden
        // and inflate item_quote_category themselves.
        categoryAdapter = new ArrayAdapter<QuoteCategory>(getActivity(), 0, categories) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Each call inflates a new row and ignores convertView, so a highlight set for one
                // category never carries over to another category's row; open rows show the name
                // followed by the item count, such as "Name ( 12 )".
                QuoteCategory category = categories.get(position);
                View view = getActivity().getLayoutInflater().inflate(R.layout.item_quote_category, parent, false);
                TextView tvCategoryTitle = (TextView) view.findViewById(R.id.textView);
                tvCategoryTitle.setText(category.getName() + " ( " + category.getItemCount() + " )");
                if (selectedCategory != null && selectedCategory.equals(category)) {
                    view.setBackgroundColor(getActivity().getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
                }
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The closed spinner shows only the category name, with no count and no highlight.
                QuoteCategory category = categories.get(position);
                View view = getActivity().getLayoutInflater().inflate(R.layout.item_quote_category, parent, false);
                TextView tvCategoryTitle = (TextView) view.findViewById(R.id.textView);
                tvCategoryTitle.setText(category.getName());
                return view;
            }
        };
        categorySpinner.setOnItemSelectedListener(new CategorySelectedListener());
        categorySpinner.setAdapter(categoryAdapter);
    }

    /**
     * The items are copied into the existing list instead of replacing it, so notifyDataSetChanged
     * is enough for the grid adapter, which holds that same list.
     */
    public void selectCategory(QuoteCategory category) {
        selectedCategory = category;
        items.clear();
        items.addAll(category.getItems());
        itemAdapter.notifyDataSetChanged();
    }

    private void setupGrid() {
        quoteGrid = (GridView) rootView.findViewById(R.id.gvItems);
        items = new ArrayList<QuoteItem>();
        itemAdapter = new QuoteItemAdapter(getActivity(), items);
        quoteGrid.setAdapter(itemAdapter);
        quoteGrid.setOnItemClickListener(new QuoteItemClickListener());
    }

    class RefreshClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            loadQuotes(true);
        }
    }

    class CategorySelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // This local variable shadows the field of the same name; the field is updated inside
            // selectCategory.
            QuoteCategory selectedCategory = categories.get(position);
            selectCategory(selectedCategory);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    class QuoteItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The position indexes the adapter's list, which is the same items list that
            // selectCategory fills.
            QuoteItem quoteItem = (QuoteItem)itemAdapter.getItem(position);
            listener.onQuoteSelected(quoteItem);
            // The dialog closes right after the quote is reported, so the caller gets the pick and
            // the dialog in one step.
            dismiss();
        }
    }

    static class QuoteItemAdapter extends BaseAdapter {

        Context context;
        ArrayList<QuoteItem> items;
        LayoutInflater inflater;
        /**
         * The default font of the TAMIL category is looked up once per adapter and applied to
         * every quote row.
         */
        CustomFont tamilFont;

        public QuoteItemAdapter(Context context, ArrayList<QuoteItem> items) {
            this.context = context;
            this.items = items;
            inflater = LayoutInflater.from(context);
            tamilFont = CustomFontsManager.getInstance(context, FontCategory.TAMIL).getDefaultFont();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; clicks are resolved by position, never by id.
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            QuoteItem quoteItem = (QuoteItem)getItem(position);
            // A fresh row is inflated on each call, and convertView is not reused.
            View view = inflater.inflate(R.layout.item_tv_select_quote, parent, false);
            TextView tvQuote = (TextView) view.findViewById(R.id.textView);
            tvQuote.setTypeface(tamilFont.getTypeface(context));
            tvQuote.setText(quoteItem.getUnicodeText());
            return view;
        }
    }

    public interface OnQuoteSelectedListener {
        void onQuoteSelected(QuoteItem quoteItem);
    }
}
