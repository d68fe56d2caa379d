/*
 * Shows a full-screen dialog with two tabs of downloadable fonts, one for the locale and one for
 * English, and downloads the font the user picks. setupTabs connects a ViewPager to a TabLayout
 * through FontTabsAdapter, which creates each tab's fragment once and keeps it in localeFragment
 * or englishFragment; loadFontLists then passes the server's "tamil" and "english" arrays to those
 * fragments. A tap in either grid calls back into this class, and startDownload shows a progress
 * dialog, builds a CustomFont and gives ApiClient a listener. On success the listener saves the
 * font and refreshes the matching tab.
 */
package unnamed;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.apps.tamilPhotoshop.text.base.FbbApplication;

import org.json.JSONException;
import org.json.JSONObject;
import android.support.v4.app.FragmentManager;

public class FontBrowserDialogFragment extends BaseDialogFragment implements
		NewEnglishFontsFragment.EnglishFontListener,
		NewLocaleFontsFragment.LocaleFontListener {

	TabLayout tabLayout;
	FontTabsAdapter pagerAdapter;
	ViewPager viewPager;

	NewEnglishFontsFragment englishFragment = null;
	NewLocaleFontsFragment localeFragment = null;
	DismissListener listener;

	ApiClient.DownloadTask downloadTask = null;

	/**
	 * A new one is created for each download, and the listener's onDone dismisses it.
	 */
	ProgressDialog progressDialog = null;

	public static FontBrowserDialogFragment newInstance(DismissListener listener) {
		FontBrowserDialogFragment frag = new FontBrowserDialogFragment();
		frag.listener = listener;
		return frag;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), getTheme()) {
			@Override
			public void onBackPressed() {
				// The back key takes the same path as the back button, so the DismissListener is
				// notified either way.
				closeDialog();
			}
		};
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = ViewGroup.LayoutParams.MATCH_PARENT;

			dialog.getWindow().setLayout(width, height);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		inflateView(inflater, container);
		init();
		return rootView;
	}

	@Override
	protected View inflateView(LayoutInflater inflater, ViewGroup container) {
		this.rootView = inflater.inflate(R.layout.fragment_browse_new_fonts,
				container, false);

		return rootView;
	}

	@Override
	protected void init() {
		setupViews();
		setupTabs();
		setupListeners();
		// Fetched after the pager's first layout, which makes the tabs the lists are handed to.
		rootView.post(new Runnable() {
			@Override
			public void run() {
				loadFontLists();
			}
		});
	}

	@Override
	protected void setupListeners() {
		rootView.findViewById(R.id.imgBackButton).setOnClickListener(
				new BackClickListener());
	}

	@Override
	protected void setupViews() {
	}

	@Override
	public void onLocaleFontSelected(JSONObject fontJson) {
		logMessage("onNewLocaleLanguageFontStartDownloadClicked : " + fontJson);
		// Locale picks are handled as FontCategory.TAMIL, which is the category the locale tab is
		// created with.
		startDownload(FontCategory.TAMIL, fontJson);
	}

	@Override
	public void onEnglishFontSelected(JSONObject fontJson) {
		logMessage("onNewEnglishFontStartDownloadClicked : " + fontJson);
		startDownload(FontCategory.ENGLISH, fontJson);
	}

	protected void startDownload(final FontCategory category,
			final JSONObject fontJson) {
		// It cannot be cancelled, so once a download has started it closes only through the
		// listener's onDone.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle("Downloading...");
		progressDialog.setMessage("Downloading Font ");
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.setProgress(1);
		progressDialog.setMax(100);
		progressDialog.setIcon(R.drawable.ic_arrow_down_simple_black);

		progressDialog.show();

		// If fromJson throws, the progress dialog closes and no download starts.
		CustomFont fontTemp = null;
		try {
			fontTemp = CustomFont.fromJson(fontJson, category, true,
					false);
		} catch (JSONException e) {
			e.printStackTrace();
			progressDialog.dismiss();
			return;
		}
		final CustomFont customFont = fontTemp;

		downloadTask = ApiClient.startDownload(new ApiClient.DownloadListener() {

			@Override
			public void onStart() {
				logMessage("onBeforeStart");

			}

			@Override
			public String getUrl() {
				logMessage("onBeforeStart");

				String fontToDownloadUrl = null;
				try {
					// The JSON holds a path relative to ApiClient.tamilBaseUrl. If
					// "fileToDownloadUrl" is missing, the exception is logged and null is
					// returned.
					fontToDownloadUrl = ApiClient.tamilBaseUrl
							+ fontJson.getString("fileToDownloadUrl");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return fontToDownloadUrl;

			}

			@Override
			public String getFilePath() {
				// Writes to the CustomFont's own downloaded-file location, which is the same
				// object that saveDownloadedFont records.
				return customFont.getDownloadedFile().getAbsolutePath();
			}

			@Override
			public int getDefaultLength() {
				// Returns -1 when "sizeInBytes" is missing or not numeric.
				if (fontJson.has("sizeInBytes")) {
					try {
						return fontJson.getInt("sizeInBytes");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				return -1;
			}

			@Override
			public void onProgress(int progress) {
				logMessage("onDownloadProgress : " + progress);
			}

			@Override
			public void onSuccess() {
				logMessage("onDownloadSuccessful : ");
				CustomFontsManager cfm;
				try {
					// Saving happens before the detachment check and uses the application context,
					// so it does not need getActivity.
					cfm = CustomFontsManager.getInstance(FbbApplication.getAppContext(),
							category);
					cfm.saveDownloadedFont(fontJson, customFont);

					if (!isFragmentDetached()) {
						AppUtils.showShortToast(getActivity(),
								"Font Downloaded Successfully");
						// Calling setFonts again with the tab's last array filters it once more,
						// so the id that was just saved drops out of the grid.
						if (category == FontCategory.ENGLISH) {
							if (englishFragment != null) {

								englishFragment
										.setFonts(englishFragment.fontsJson);
							}
						} else if (category == FontCategory.TAMIL) {

							if (localeFragment != null) {

								localeFragment
										.setFonts(localeFragment.fontsJson);
							}
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onError(String reason) {
				logMessage("onDownloadFailed : " + reason);
				// Toasts are skipped once the fragment is detached.
				if (!isFragmentDetached()) {
					AppUtils.showShortToast(getActivity(),
							"Download Failed : " + reason);
				}

			}

			@Override
			public void onDone(String status) {
				logMessage("onDownloadAlways : " + status);
				progressDialog.dismiss();
				if (!isFragmentDetached()) {

				}

			}

		});
	}

	private void closeDialog() {

		// The listener is notified first and then the dialog is dismissed; newInstance must have
		// supplied a listener.
		listener.onDismiss();
		dismiss();
	}

	@Override
	protected void setupTabs() {

		tabLayout = (TabLayout) rootView.findViewById(R.id.tlMain);
		viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);

		viewPager.addOnPageChangeListener(new TabPageChangeListener());

		pagerAdapter = new FontTabsAdapter(getChildFragmentManager());

		viewPager.setAdapter(pagerAdapter);
		// A limit of 5 is more than the two pages, so the pager keeps both tab fragments once they
		// are created.
		viewPager.setOffscreenPageLimit(5);

		// The tab titles come from getPageTitle.
		tabLayout.setupWithViewPager(viewPager);

	}

	class TabPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			logMessage(" vp page changed :  " + position);

		}

	}

	public class FontTabsAdapter extends ItemPagerAdapter {

		public FontTabsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// The count is fixed at two, so the default branches in getPageTitle and
			// createFragment are never reached.
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title;
			switch (position) {
			case 0:
				title = getString(R.string.localeLanguageName);

				break;
			case 1:
				title = "English";
				break;
			default:
				title = "To Be Implemented";

				break;
			}
			return title;
		}

		public BaseFragment createFragment(int position) {
			BaseFragment fragment = null;

			switch (position) {
			case 0:

				// The stored instance is reused, so the pager, loadFontLists and the download
				// listener all call setFonts on the same fragment.
				if (localeFragment == null)
					localeFragment = NewLocaleFontsFragment.newInstance(
							FontCategory.TAMIL,
							FontBrowserDialogFragment.this);
				fragment = localeFragment;
				break;

			case 1:
				if (englishFragment == null)
					englishFragment = NewEnglishFontsFragment.newInstance(
							FontCategory.ENGLISH,
							FontBrowserDialogFragment.this);
				fragment = englishFragment;
				break;
			default:
				break;
			}
			return fragment;
		}

		@Override
		public Fragment createItem(int position) {

			return createFragment(position);
		}
	}

	public static interface DismissListener {
		void onDismiss();
	}

	class BackClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			closeDialog();
		}

	}

	/**
	 * Hands the server's lists to the tabs, which the pager has made by the time init runs this.
	 */
	protected void loadFontLists() {

		final View loadingView = rootView.findViewById(R.id.pbLoading);
		loadingView.setVisibility(View.VISIBLE);
		CustomFontsManager.fetchCustomFonts(getActivity(),
				new CustomFontsManager.FetchCallback() {

					@Override
					public void onSuccess(JSONObject json) {
						// If the lists arrive after detachment they are dropped, and the loading
						// view is left as it is.
						if (!isFragmentDetached()) {
							loadingView.setVisibility(View.GONE);
							try {

								// If the "tamil" key is missing, the exception is thrown before
								// the English list is set, so neither tab is updated.
								if(localeFragment!=null){
									Log.w("data",""+localeFragment);
									localeFragment.setFonts(json.getJSONArray("tamil"));
									Log.w("data",""+localeFragment);
									}

								if(englishFragment!=null){
									englishFragment.setFonts(json.getJSONArray("english"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					}

					@Override
					public void onError(String reason) {
						if (!isFragmentDetached()) {
							loadingView.setVisibility(View.GONE);
							// The reason from fetchCustomFonts is shown to the user exactly as
							// received.
							AppUtils.showShortToast(getActivity(), reason);
						}

					}
				});

	}

}
