/*
 * Shows a full-screen, untitled dialog with a tab strip and a pager of font lists (recent,
 * in-built, downloaded and, when enabled, local) for one font category. The pager adapter builds
 * each tab page once, keeps it in a field and gives it the dialog itself as its listener.
 * Whichever page reports a chosen font, the dialog marks that font as recently used in the
 * category's font manager, passes it to the caller's listener and dismisses itself. Callers must
 * supply the listener through newInstance, because every selection callback calls it without a
 * null check.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.apps.tamilPhotoshop.text.base.FbbApplication;

public class FontSelectDialog extends BaseDialogFragment implements InbuiltFontFragment.InbuiltFontListener,
        LocalFontFragment.LocalFontListener, RecentFontsFragment.OnFontSelectedListener, FontPickerFragment.FontActionListener {
    /**
     * Created in setupViewPager, so it is null until the view has been built.
     */
    FontTabsAdapter pagerAdapter;
    TabLayout tabLayout;
    ViewPager viewPager;
    /**
     * Font category passed to every tab page and used to pick the font manager instance when a
     * font is marked as recently used.
     */
    FontCategory fontType;
    FontSelectListener listener;

    /**
     * Each page field stays null until the pager first asks for that position, so
     * refreshDownloadedFonts does nothing before the downloaded tab exists.
     */
    FontPickerFragment downloadedFragment = null;
    InbuiltFontFragment inbuiltFragment = null;
    LocalFontFragment localFragment = null;
    RecentFontsFragment recentFragment = null;

    String previewText;
    String defaultText;

    /**
     * Copies the category, both texts and the listener straight into fields; they are passed
     * unchanged to each tab page when that page is created.
     */
    public static FontSelectDialog newInstance(FontCategory language, String defaultText, String previewText, FontSelectListener listener) {
        FontSelectDialog fragment = new FontSelectDialog();
        fragment.listener = listener;
        fragment.fontType = language;
        fragment.defaultText = defaultText;
        fragment.previewText = previewText;
        return fragment;
    }

    public interface FontSelectListener {
        void onFontSelected(CustomFont font);

        /**
         * Raised when a page asks for more fonts; unlike a selection, this leaves the dialog open.
         */
        void onCustomFontRequested();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature has to be requested before the window's content is set, so it is
        // requested here on the freshly created dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Applied in onStart, once the dialog's window exists, so that the dialog fills the
            // screen in both directions.
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // createView must run first, because setupViews reads rootView and only createView assigns
        // it.
        createView(inflater, container);
        setupViews();
        return rootView;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_font_family, container, false);
        return rootView;
    }

    @Override
    protected void setupViews() {
        loadData();
        setupViewPager();
    }

    /**
     * Nothing to load here; each tab page fetches its own font list.
     */
    @Override
    protected void loadData() {

    }

    @Override
    protected void setupViewPager() {
        tabLayout = rootView.findViewById(R.id.tlMain);
        viewPager = rootView.findViewById(R.id.viewPager);
        // This listener only logs the index of the selected page.
        viewPager.addOnPageChangeListener(new PageChangeListener());

        pagerAdapter = new FontTabsAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The limit of 5 is above the most pages the adapter reports (4), so every page stays
        // alive once created and keeps its state while the user switches tabs.
        viewPager.setOffscreenPageLimit(5);

        // Tab titles come from the adapter's getPageTitle, so the adapter must be set on the pager
        // before this call.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Callback from the recent tab. All four selection callbacks follow the same steps: mark the
     * font as recently used, tell the caller, then dismiss.
     */
    @Override
    public void onFontSelected(CustomFont font) {
        log("onRecentlyUsedFontSelected : " + font);
        CustomFontsManager.getInstance(getActivity(), fontType).markRecentlyUsed(font);
        listener.onFontSelected(font);
        dismiss();
    }

    @Override
    public void onInbuiltFontSelected(CustomFont font) {
        log("onInbuiltFontSelected : " + font);
        CustomFontsManager.getInstance(getActivity(), fontType).markRecentlyUsed(font);
        listener.onFontSelected(font);
        dismiss();
    }

    @Override
    public void onDownloadedFontSelected(CustomFont font) {
        log("onDownloadedFontSelected : " + font);
        CustomFontsManager.getInstance(getActivity(), fontType).markRecentlyUsed(font);
        listener.onFontSelected(font);
        dismiss();
    }

    /**
     * Does not dismiss, so the dialog stays open while the caller handles the request.
     */
    @Override
    public void onGetMoreClicked() {
        listener.onCustomFontRequested();
    }

    @Override
    public void onLocalFontSelected(CustomFont font) {
        log("onLocalFontSelected : " + font);
        CustomFontsManager.getInstance(getActivity(), fontType).markRecentlyUsed(font);
        listener.onFontSelected(font);
        dismiss();
    }

    /**
     * Lets the owner update the downloaded list after the set of fonts changes.
     */
    public void refreshDownloadedFonts() {
        if (downloadedFragment != null) {
            downloadedFragment.refresh();
        }
    }

    /**
     * Maps pager positions 0 to 3 to the recent, in-built, downloaded and local pages.
     */
    public class FontTabsAdapter extends ItemPagerAdapter {
        @Override
        public Fragment createItem(int position) {
            return createFragment(position);
        }

        public FontTabsAdapter(FragmentManager fm) {
            super(fm);
        }

        // Tab pages are created lazily and reused afterwards
        public BaseFragment createFragment(int position) {
            // Any position outside 0 to 3 returns null, but getCount never exceeds 4, so the pager
            // does not ask for such a position.
            BaseFragment item = null;

            switch (position) {
                case 0:
                    if (recentFragment == null)
                        recentFragment = RecentFontsFragment.newInstance(fontType, defaultText, previewText, FontSelectDialog.this);

                    item = recentFragment;

                    break;

                case 1:
                    if (inbuiltFragment == null)
                        inbuiltFragment = InbuiltFontFragment.newInstance(fontType, defaultText, previewText, FontSelectDialog.this);

                    item = inbuiltFragment;

                    break;

                case 2:
                    if (downloadedFragment == null)
                        downloadedFragment = FontPickerFragment.newInstance(fontType, defaultText, previewText, FontSelectDialog.this);

                    item = downloadedFragment;

                    break;


                case 3:
                    if (localFragment == null)
                        localFragment = LocalFontFragment.newInstance(fontType, defaultText, previewText, FontSelectDialog.this);

                    item = localFragment;

                    break;

            }

            return item;
        }

        @Override
        public int getCount() {
            // Position 3 (local fonts) exists only when local fonts are enabled; otherwise the
            // pager shows three tabs, at positions 0, 1 and 2.
            return FbbApplication.isLocalFontsEnabled() ? 4 : 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // This default title covers positions that have no case; with at most four pages it is
            // never used.
            String title = "To Be Implemented";

            switch (position) {
                case 0:
                    title = "Recent";

                    break;

                case 1:
                    title = "In-built";

                    break;

                case 2:
                    title = "Downloaded";

                    break;


                case 3:
                    // The local-fonts page carries the tab title "Custom".
                    title = "Custom";

                    break;

            }

            return title;
        }
    }

    class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(final int position) {
            // Only logs the position; no page state changes on a switch.
            log(" vp page changed :  " + position);
        }
    }
}
