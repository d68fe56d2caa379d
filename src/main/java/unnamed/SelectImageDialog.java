/*
 * A full-screen dialog for picking an image file from two tabs, recent images and folders, shown
 * in a ViewPager. The child fragments report a picked file through onFileReady. The dialog then
 * shows a zoomable preview, and confirming sends the file's absolute path to
 * ImageSelectionListener. Back first drops a picked file. On the folders tab it next asks
 * FolderImagesFragment, and otherwise it cancels the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import java.io.File;
import java.util.Locale;
import uk.co.senab.photoview.PhotoViewAttacher;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class SelectImageDialog extends BaseDialogFragment implements FileCallback
{

    private View backButton;

    ImageView          localPreviewImage;
    View               localPreviewPanel;
    PhotoViewAttacher previewLoader;

    private TabLayout tabLayout;
    ViewPager         viewPager;
    TabPagerAdapter   pagerAdapter;
    View               confirmButton;
    ImageSelectionListener listener;
    File              selectedFile;
    View                  confirmContainer;
    /**
     * Becomes true once the preview panel has been wired. showFilePreview checks it so that the
     * wiring runs only on the first preview.
     */
    boolean ignoreSelection = false;
    int selectedIndex = -1;
    private int pageIndex = 0;

    public static SelectImageDialog newInstance(ImageSelectionListener listener) {
        SelectImageDialog ret = new SelectImageDialog();
        ret.listener = listener;
        return ret;
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBack();
            }
        };

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateView(inflater, container);
        initViews();
        return rootView;
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_image, container, false);
        return rootView;
    }

    /**
     * Only the tabs and back button are built here. The preview panel is wired on first use.
     */
    @Override protected void initViews() {
        bindViews();
    }

    @Override protected void bindViews()
    {
        confirmContainer = rootView.findViewById(R.id.llConfirmImageContainer);
        confirmContainer.setVisibility(View.GONE);
        tabLayout  = (TabLayout)rootView.findViewById(R.id.tlMain);
        backButton = rootView.findViewById(R.id.imgBackButton);
        pagerAdapter = new TabPagerAdapter( getChildFragmentManager() );
        viewPager = (ViewPager)rootView.findViewById( R.id.pager );
        // The offscreen limit equals the page count, so both tab fragments are kept alive and
        // foldersFragment stays reachable from handleBack.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        viewPager.setAdapter( pagerAdapter );

        for ( int i = 0; i < pagerAdapter.getCount(); i++ ) {
            tabLayout.newTab().setText( pagerAdapter.getPageTitle( i ) );
        }

        // setupWithViewPager builds the visible tabs from the adapter's page titles.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);

        backButton.setClickable(true);
        backButton.setOnClickListener(new BackClickListener());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if( previewLoader != null ) {
            previewLoader.cleanup();
            previewLoader = null;
        }

        ThumbnailLoader.clearCache("SelectImageActivity_IMAGE_CACHE_TAG");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        log("On Pause Called : "+ selectedFile);
    }

    @Override
    public void onResume() {
        super.onResume();
        log("On Resume Called : "+ selectedFile);
    }

    /**
     * Each call loads the preview again and shows the confirm container over the tabs.
     */
    public void showFilePreview(File file) {
        if ( !ignoreSelection )
        {
            setupPreviewPanel();
            ignoreSelection = true;
        }

        loadPreview( file );
        confirmContainer.setVisibility(View.VISIBLE);
    }

    /**
     * selectedFile must be non-null. Only its absolute path is passed on.
     */
    public void confirmSelection() {
        log( "returnSelectedItemToCaller : " + selectedFile.getAbsolutePath() );
        listener.onImageSelected( selectedFile.getAbsolutePath() );
        dismiss();
    }

    /**
     * While a file is selected, further picks are only logged. A new pick counts only after
     * clearSelection sets selectedFile back to null.
     */
    @Override public void onFileReady(File file) {
        if( selectedFile != null ) {
            log( "Item Selected two times : \n" + selectedFile.getName() + " -- " + file.getName() );
        }
        else {
            selectedFile = file;
            log( "Item Selected : \n" + selectedFile );
            showFilePreview( selectedFile );
        }
    }

    /**
     * The folders tab is page 1. There, the dialog is cancelled only when
     * FolderImagesFragment.handleBackPress returns true. On any other page, back with no selection
     * cancels at once.
     */
    public void handleBack() {
        if (selectedFile != null) {
            clearSelection();
        }
        else {
            if ( viewPager.getCurrentItem() != 1 || ((FolderImagesFragment)pagerAdapter.foldersFragment).handleBackPress() ) {
                listener.onCancel();
                dismiss();
            }
        }
    }

    private void setupPreviewPanel() {
        confirmButton = confirmContainer.findViewById(R.id.llConfirmImageButton);
        localPreviewPanel = rootView.findViewById(R.id.localPreviewPanel);
        localPreviewImage = (ImageView) localPreviewPanel.findViewById( R.id.imgLocalZoomablePreviewCustomIcon );

        confirmContainer.setOnTouchListener(new PreviewTouchListener());

        confirmButton.setOnClickListener(new ConfirmClickListener());
    }

    public void clearSelection() {
        selectedFile = null;
        confirmContainer.setVisibility(View.GONE);
    }

    /**
     * The previous image is cleared before loading. The attacher is created once and only updated
     * afterwards.
     */
    private void loadPreview(File file) {
        localPreviewImage.setImageBitmap(null);

        if( previewLoader != null ) {
            previewLoader.update();
        }
        else {
            previewLoader = new PhotoViewAttacher( localPreviewImage );
        }

        new ThumbnailLoader( getActivity(), file, new PreviewLoadListener( file ), true, ThumbnailLoader.ThumbnailSizes.sizeMedium ).start( new String[0] );
    }

    /**
     * getItem keeps each created fragment in a public field, so the dialog can reach the folders
     * fragment's back handling.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        public Fragment recentsFragment = null;
        public Fragment foldersFragment = null;

        public TabPagerAdapter(FragmentManager fm) {
            super( fm );

        }

        @Override public int getCount() {
            return 2;
        }

        @Override public Fragment getItem(int position) {
            // The recents fragment receives a 1-based page number, so position 0 becomes 1.
            final int pageNumber = position +1;
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = recentsFragment = RecentImagesFragment.newInstance( pageNumber, SelectImageDialog.this );
                    break;
                case 1:
                    fragment = foldersFragment = FolderImagesFragment.newInstance( SelectImageDialog.this );
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Upper-casing uses a fixed English locale, so the titles do not change with the
            // device language.
            final Locale l = Locale.ENGLISH;
            CharSequence title = null;

            switch (position) {
                case 0:
                    title = getString( R.string.title_sectionImageRecents ).toUpperCase( l );
                    break;
                case 1:
                    title = getString( R.string.title_sectionImageFolders ).toUpperCase( l );
                    break;
            }

            return title;
        }

    }

    class BackClickListener implements View.OnClickListener {
        @Override public void onClick(View v) {
            handleBack();
        }
    }

    class ConfirmClickListener implements View.OnClickListener {
        @Override public void onClick(View v) {
            confirmSelection();
        }
    }

    /**
     * Holds the file it was created for, so results for an earlier pick can be recognised.
     */
    class PreviewLoadListener implements ThumbnailLoader.ThumbnailLoadListener {
        private final File file;

        PreviewLoadListener(File file) {
            this.file = file;
        }

        @Override public void onLoaded(Bitmap bitmap) {
            // A preview of an earlier selection that arrives late is dropped.
            if ( selectedFile != null && !isViewDestroyed() && file.equals( selectedFile ) ) {
                localPreviewImage.setImageBitmap(bitmap);
                previewLoader.update();
            }
        }

        /**
         * If the thumbnail load fails, the current file is decoded directly at maximum size on the
         * calling thread and shown in its place.
         */
        @Override public void onFailed() {
            if ( selectedFile != null && !isViewDestroyed() && file.equals( selectedFile ) ) {
                localPreviewImage.setImageBitmap( ThumbnailLoader.decodeBitmap( getActivity(), selectedFile, true, null, ThumbnailLoader.ThumbnailSizes.sizeMax, "jpg", true ) );
                previewLoader.update();
            }
        }
    }

    /**
     * Lifting a finger on the confirm container clears the selection. Returning false leaves the
     * event to the view's own handling.
     */
    class PreviewTouchListener implements View.OnTouchListener {
        @Override public boolean onTouch(View v, MotionEvent event) {
            switch ( event.getAction() ) {
                case MotionEvent.ACTION_UP:
                    clearSelection();
                    break;
            }
            return false;
        }
    }

    public interface ImageSelectionListener
    {
        public void onCancel();
        public void onImageSelected(String filePath);
    }
}
