/*
 * Asks the user to name a bitmap as a template and choose a category, then passes all three to an
 * UploadCallback. onCreateDialog builds an AlertDialog with Upload and Cancel buttons around an
 * inflated layout and runs init. init shows the bitmap and asks TemplateRepository for the
 * categories. When they arrive, CategoryLoadListener fills the spinner through CategoryAdapter.
 * Upload reads the spinner position and the typed name, and does nothing if the categories have
 * not loaded or nothing is selected.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import java.util.ArrayList;

public class UploadTemplateDialogFragment extends BaseDialogFragment {

	UploadCallback uploadCallback;
	Bitmap image;

	ImageView preview;
	EditText nameInput;
	Spinner categorySpinner;

	CategoryAdapter categoryAdapter;

	/**
	 * The bitmap and callback go straight into fields, so creating the fragment with its
	 * constructor leaves init and Upload without them.
	 */
	public static UploadTemplateDialogFragment newInstance(Bitmap bmp,
			UploadCallback uploadCallback) {

		UploadTemplateDialogFragment frag = new UploadTemplateDialogFragment();
		frag.uploadCallback = uploadCallback;
		frag.image = bmp;
		return frag;

	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())

		.setTitle("Upload Template")
				.setPositiveButton("Upload", new UploadClickListener())
				.setNegativeButton("Cancel", new CancelClickListener());
		// Inflated without a parent because the AlertDialog hosts the view. init must run
		// afterwards because setupViews looks up views in rootView.
		inflateView(LayoutInflater.from(getActivity()), null);
		builder.setView(rootView);

		init();
		return builder.create();

	}

	@Override
	protected View inflateView(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.fragment_export_as_template,
				container, false);
		return rootView;
	}

	@Override
	protected void init() {
		setupViews();
		preview.setImageBitmap(image);
		loadCategories();

	}

	@Override
	protected void setupViews() {

		preview = (ImageView) rootView.findViewById(R.id.imgPreview);
		categorySpinner = (Spinner) rootView
				.findViewById(R.id.spTemplateCategory);
		nameInput = (EditText) rootView.findViewById(R.id.etTemplateDisplayName);
	}

	private void loadCategories() {
		TemplateRepository.getInstance(getActivity()).fetchTemplateCategories(
				new CategoryLoadListener());
	}

	class CategoryLoadListener implements TemplateRepository.TemplatesCallback {

		@Override
		public void onSuccess(ArrayList<TemplateCategory> categories) {
			// Categories that arrive after the fragment has left its activity are dropped, because
			// the adapter needs a context.
			if (getActivity() == null) {
				return;
			}
			categoryAdapter = new CategoryAdapter(getActivity(), categories);
			categorySpinner.setAdapter(categoryAdapter);

		}

		@Override
		public void onError(String message) {

		}
	}

	static class CategoryAdapter extends ArrayAdapter {
		Context context;
		ArrayList<TemplateCategory> categories;
		LayoutInflater inflater;

		/**
		 * Returns the TemplateCategory from this adapter's own list at that position.
		 */
		public Object getItem(int position) {

			return getCategory(position);
		}

		public CategoryAdapter(Context context,
				ArrayList<TemplateCategory> categories) {
			// Resource id 0 is passed, but getView and getDropDownView both build their own
			// TextView.
			super(context, 0, categories);
			this.context = context;
			this.categories = categories;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			return categories.size();
		}

		public TemplateCategory getCategory(int position) {

			return categories.get(position);
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			TemplateCategory category = categories.get(position);

			// A new TextView is created on each call. The padding is in raw pixels, while the text
			// size is in dp.
			TextView textView = new TextView(context);
			textView.setPadding(10, 10, 10, 10);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			textView.setText(category.getName());
			return textView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			TemplateCategory category = categories.get(position);

			TextView textView = new TextView(context);

			textView.setPadding(10, 10, 10, 10);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

			textView.setText(category.getName());

			return textView;
		}

	}

	public static interface UploadCallback {
		void onUpload(TemplateCategory selectedCategory,
				String selectedPictureName, Bitmap upload);
	}

	class CancelClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			// This only dismisses the dialog; uploadCallback is not called.
			dialog.dismiss();

		}

	}

	class UploadClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			// For example, this is -1 (INVALID_POSITION) when nothing is selected, and the check
			// below then skips the upload.
			int position = categorySpinner.getSelectedItemPosition();
			if (categoryAdapter == null || position < 0) {
				return;
			}
			// The name is passed exactly as typed, so it can be empty; the AlertDialog closes
			// itself after a button click.
			uploadCallback.onUpload(
					categoryAdapter.getCategory(position),
					nameInput.getText().toString(), image);

		}

	}
}
