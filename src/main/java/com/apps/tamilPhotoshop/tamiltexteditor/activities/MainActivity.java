/*
 * Runs the home screen of an image text editor. It wires buttons that start a new edit, open the
 * user's works, open the trending, page-post and favourites feeds, and link to store and policy
 * pages; three of these buttons first show a full-screen interstitial ad when one is ready. On
 * start it fetches a promoted-app list into a grid and a banner list into a snapping card slider,
 * each through an AsyncTask. Every child screen is launched with startActivityForResult under its
 * own request code, and onActivityResult dispatches on that code. Fragment fields set when a
 * screen opens let those results refresh the lists that are still showing.
 */
package com.apps.tamilPhotoshop.tamiltexteditor.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StyleRes;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.support.exitpage.ExitActivity;
import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ramotion.cardslider.CardSliderLayoutManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppGridAdapter;
import unnamed.AppInfo;
import unnamed.AppCatalog;
import unnamed.ApiClient;
import unnamed.ActivityCallbacks;
import unnamed.BannerAdapter;
import unnamed.BannerClickListener;
import unnamed.BannerItem;
import unnamed.EditorCore;
import unnamed.EditorDraft;
import unnamed.ExportedEditorImage;
import unnamed.FacebookPagePostsFragment;
import unnamed.FavoriteWork;
import unnamed.FavoriteWorksFragment;
import unnamed.FeedPost;
import unnamed.TrendingWork;
import android.support.v4.app.Fragment;
import unnamed.MyWorksFragment;
import unnamed.StartNewEditorDialog;
import unnamed.TaggedImagePickerDialog;
import unnamed.TaggedImage;
import unnamed.DesignTemplate;
import unnamed.TemplateCategory;
import unnamed.TemplateRepository;
import unnamed.DesignTemplate;
import unnamed.TrendingWorksFragment;
import com.ramotion.cardslider.CardSnapHelper;
import android.support.v4.app.FragmentTransaction;

/**
 * Home activity that hosts the editor-start dialog and the works and feed fragments in the
 * container view, and receives their callbacks. Child activities report back through
 * onActivityResult with request codes 2001 to 2007 and 19999.
 */
public class MainActivity extends ActivityCallbacks implements MyWorksFragment.MyWorksCallback, StartNewEditorDialog.StartEditorListener,
        TrendingWorksFragment.WorkCallbacks, FacebookPagePostsFragment.FacebookPageListener,
        FavoriteWorksFragment.FavoriteWorksListener
{
    InterstitialAd interstitialAd;
    ProgressBar loadingBar;
    ExpandableHeightGridView gridView;
    ImageView privacyButton;
    ImageView adsButton, startButton, workButton, rateButton;


   RelativeLayout moreButton;

    /**
     * Static mirror of the slider's current card index, written in updateActiveCard so other
     * classes can read it without a reference to this activity.
     */
    public static int activeCard = 0;
    private TextSwitcher textSwitcher;
    private RecyclerView recyclerView;
    private List<BannerItem> bannerList;
    private BannerAdapter bannerAdapter;
    private ProgressBar bannerProgressBar;
    private CardSliderLayoutManager cardLayoutManager;
    /**
     * Index of the card the text switcher currently shows. It starts at 0 to match
     * placeholderTexts[0], which setupTextSwitcher sets first.
     */
    private int activeCardIndex;
    private Runnable pendingTask = null;
    /**
     * Promoted apps that AdsDataTask appends to and the grid adapter displays. The list is never
     * cleared here, so every extra load adds to it.
     */
    ArrayList<AppInfo> adItems = new ArrayList<AppInfo>();
    /**
     * Builds a new interstitial each call and replaces the field, then starts loading it. The
     * click handlers call this again from onAdClosed, so after an ad is shown the next press has a
     * newly loading ad rather than the one already used.
     */
    public void loadInterstitialAd(){

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ads));

        AdRequest adRequest=new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.activity_start1);
        // Loading starts here so an ad may be ready by the first button press. isLoaded stays
        // false until the load completes.
        loadInterstitialAd();



        moreButton=(RelativeLayout) findViewById(R.id.more);

        moreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Opens the publisher's developer page in whatever app handles the https URI. If
                // no activity can handle it, a toast is shown instead of crashing.
                Uri uri = Uri.parse("https://play.google.com/store/apps/developer?id=Example+Publisher");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);

                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, " unable to find market app", Toast.LENGTH_LONG).show();


                }
            }
        });


        privacyButton = (ImageView) findViewById(R.id.privacy);

        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // The policy address comes from a string resource, so changing it needs no code
                // change.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.privacypolicy))));
            }
        });


        loadingBar=(ProgressBar) findViewById(R.id.progressBar1);

        startButton=(ImageView)findViewById(R.id.start);
        startButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                Log.w("hi","hi");
                // If an ad is ready, it is shown and the dialog waits for the ad to close.
                // Otherwise the dialog opens at once, so the user never waits on ad loading.
                if(interstitialAd.isLoaded())
                {
                    // The listener is set just before show, so this press's action runs exactly
                    // when this ad closes. The listener also reloads an ad, because an
                    // interstitial can only be shown once.
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            loadInterstitialAd();
                            showStartNewEditorDialog();
                        }
                    });
                    interstitialAd.show();
                }
                else
                {
                    showStartNewEditorDialog();

                }

            }
        });

        workButton=(ImageView)findViewById(R.id.work);
        workButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {



                if(interstitialAd.isLoaded())
                {
                    interstitialAd.setAdListener(new AdListener()
                    {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            loadInterstitialAd();

                            // The new fragment is also stored in contentFragment, so results from
                            // the editor (2001) and from the exported-image viewer (2003) can call
                            // loadWorks on it. It is added without a back-stack entry.
                            MyWorksFragment fragment = contentFragment = new MyWorksFragment();
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.add(R.id.contaner, fragment);
                            transaction.commit();
                        }
                    });
                    interstitialAd.show();
                }
                else
                {
                    // Same path as the ad-closed branch, taken when no interstitial is loaded yet.
                    MyWorksFragment fragment = contentFragment = new MyWorksFragment();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.contaner, fragment);
                    transaction.commit();

                }
            }
        });

        // The feeds open over the home in the same container; back closes them again.
        findViewById(R.id.trending).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fragment is kept in trendingListener so the result of request 2002 can
                // restore its list position.
                showScreen(trendingListener = new TrendingWorksFragment());
            }
        });
        findViewById(R.id.pagePosts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Kept in facebookListener for the 2007 result handling.
                showScreen(facebookListener = new FacebookPagePostsFragment());
            }
        });
        findViewById(R.id.favorites).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Kept in favoritesListener. onWorkOpened compares the fragment on top of the
                // container against this field, and the favourite callbacks reload through it.
                showScreen(favoritesListener = new FavoriteWorksFragment());
            }
        });

        adsButton =(ImageView)findViewById(R.id.ads) ;
        adsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the separate screen that also shows the promoted-app list.
                Intent intentad = new Intent(MainActivity.this,ActivityMainGift.class);
                startActivity(intentad);
            }
        });
        // Starts the banner download and sets up the card slider and text switcher before the grid
        // and ad list below.
        loadHomeContent();


        // The grid must be found before loadAds, which passes it to the task that fills it later.
        gridView=(ExpandableHeightGridView) findViewById(R.id.gv);

        /* ADS */
        if (hasNetworkConnection())
        {
            // The ad list is only requested when a network exists. Without one, loadingBar is
            // never hidden by the task.
            loadAds(this, gridView, loadingBar, adItems);
        }



        rateButton =(ImageView) findViewById(R.id.rate);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(interstitialAd.isLoaded())
                {
                    interstitialAd.setAdListener(new AdListener()
                    {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            loadInterstitialAd();
                            // Store link for this app's own package. It is built inside onAdClosed
                            // so it runs only after the ad goes away.
                            Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                startActivity(goToMarket);

                            } catch (ActivityNotFoundException e) {
                                // Shown when no activity handles the market URI. Unlike the
                                // exit-screen path, there is no https fallback here.
                                Toast.makeText(MainActivity.this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();


                            }
                        }
                    });
                    interstitialAd.show();
                }
                else
                {
                    Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(goToMarket);

                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(MainActivity.this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();


                    }

                }

            }
        });
    }

    /**
     * Loads the maker's promoted apps from the promo endpoint into grid and hides loading when
     * done; the home's grid and ActivityMainGift both show this list.
     */
    static void loadAds(Context context, ExpandableHeightGridView grid, View loading, ArrayList<AppInfo> items) {
        // Sent to the server as the pkg_id form field (params[1] in fetchAdsData), which selects
        // which promoted list is returned.
        String action = "langphotoeditor";
        AdsDataTask adsDataTask = new AdsDataTask(context, grid, loading, items);
        // The array order matters: fetchAdsData reads the URL from params[0] and the key from
        // params[1].
        adsDataTask.execute(new String[]{ApiClient.serverUrl("http://apps-server.example/www/serverdata/getadsdatarecom.php"), action});
    }

    public void loadHomeContent() {
        // This must be assigned before execute, because BannerTask.onPreExecute runs synchronously
        // inside execute and makes it visible.
        bannerProgressBar = findViewById(R.id.progress_bar);
        final String HTTP_URLS = ApiClient.serverUrl("http://apps-server.example/www/CustomBannerService/bannerService.php");
        // The result is delivered by a post to the main thread, so setupRecyclerView and
        // setupTextSwitcher, which run right after on this thread, finish before showBanners uses
        // recyclerView.
        new BannerTask().execute(new String[]{HTTP_URLS});

        setupRecyclerView();
        setupTextSwitcher();
    }

    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.recycler_view);
        // The active card is re-checked only when scrolling stops, not on every scroll frame.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    onCardSettled();
                }
            }
        });
        // The cast requires the layout to declare CardSliderLayoutManager on this RecyclerView.
        // onCardSettled reads the active position from it.
        cardLayoutManager = (CardSliderLayoutManager) recyclerView.getLayoutManager();


        // The snap helper makes a fling come to rest on a whole card, so the idle state always
        // matches one active position.
        new CardSnapHelper().attachToRecyclerView(recyclerView);
    }

    private void setupTextSwitcher() {
        textSwitcher = findViewById(R.id.ts_place);
        // Each child view of the switcher is a non-centred TextView styled with PlaceTextView.
        textSwitcher.setFactory(new TextViewFactory(R.style.PlaceTextView, false));
        textSwitcher.setCurrentText(placeholderTexts[0]);
    }

    /**
     * Six captions for the cards. updateActiveCard picks one by card index modulo the array
     * length, so any number of banners can reuse them.
     */
    private final String[] placeholderTexts = {
            "11111",
            "22222",
            "33333",
            "44444",
            "55555",
            "66666",
    };


    private void showScreen(Fragment fragment) {
        // Unlike the works screen, feed screens are added to the back stack, which is what lets
        // onBackPressed close them.
        getSupportFragmentManager().beginTransaction().add(R.id.contaner, fragment).addToBackStack(null).commit();
    }

    @Override
    public void openTrendingWork(TrendingWork work) {
        // The viewer looks the work up by its unique id. Its result returns under 2002.
        startActivityForResult(new Intent(this, ViewTrendingWorksInViewPagerActivity.class)
                .putExtra("TRENDING_WORK_UNIQUE_ID", work.getUniqueId()), 2002);
    }

    @Override
    public void onPostOpened(FeedPost post) {
        // The page-post viewer looks the post up by its Facebook post id.
        startActivityForResult(new Intent(this, ViewFacebookPagePostsInViewPagerActivity.class)
                .putExtra("TRENDING_WORK_UNIQUE_ID", post.getFacebookPostId()), 2007);
    }

    /** Tapped in the favourites screen: opened in the favourites viewer; added from the page posts: listed. */
    @Override
    public void onWorkOpened(FavoriteWork work) {
        // Identity comparison: this is true only when the favourites fragment created by this
        // activity is the one on top of the container. In that case the tapped work is opened in
        // the favourites viewer under 2006.
        if (getSupportFragmentManager().findFragmentById(R.id.contaner) == favoritesListener) {
            selectedFavorite = work;
            startActivityForResult(new Intent(this, ViewFavoriteWorksInViewPagerActivity.class)
                    .putExtra("TRENDING_WORK_UNIQUE_ID", work.getUniqueId()), 2006);
        } else {
            // Any other caller, such as the page-post screen adding a favourite, only causes the
            // favourites list to reload.
            onWorkFavoriteChanged(work, true);
        }
    }

    @Override
    public void openWork(FavoriteWork work) {
        // Forwards to onWorkFavoriteChanged, which reloads the favourites list when that screen
        // exists.
        onWorkFavoriteChanged(work, true);
    }

    @Override
    public void openWorkAndRefresh(FavoriteWork work, boolean refreshNeeded) {
        // refreshNeeded is not used; the call always reloads through onWorkFavoriteChanged.
        onWorkFavoriteChanged(work, false);
    }

    @Override
    public void onFavoritesEmpty() {
        // An empty favourites list still triggers a reload through the same path, with no work
        // passed.
        onWorkFavoriteChanged(null, false);
    }

    @Override
    public void onWorkFavoriteChanged(FavoriteWork work, boolean isFavorite) {
        // Both arguments are ignored. Every path here does the same thing, which is reload the
        // favourites fragment if one was opened.
        if (favoritesListener != null) {
            favoritesListener.loadFavoriteWorks();
        }
    }

    @Override
    public void onBackPressed() {
        // A feed screen open over the home closes first.
        if (getSupportFragmentManager().popBackStackImmediate()) {
            // A feed screen was popped, so the activity stays open. Only with an empty back stack
            // does back lead to the exit screen.
            return;
        }
        // The exit screen replies under 19999. onActivityResult closes the app on 29999 and opens
        // this app's store page on 39999.
        startActivityForResult(new Intent(this, ExitActivity.class), 19999);
        setResult(RESULT_OK);
    }
    @Override
    public void onWorkOpened(ExportedEditorImage editorImage)
    {
        // Remembered as the selection, then shown in the exported-image viewer, whose result
        // returns under 2003.
        selectedImage = editorImage;
        openExportedImage(editorImage.getId());

    }
    /**
     * The works fragment that was last opened. It stays null until the work button is pressed, so
     * result handlers check it first.
     */
    MyWorksFragment contentFragment = null;
    @Override
    public void onAddRequested()
    {
        // The works screen's add request opens the same new-editor dialog as the start button.
        showStartNewEditorDialog();
    }
    /**
     * Runs on BannerTask's background thread and replaces bannerList. On a JSONException the stack
     * trace is printed and bannerList keeps whatever was built so far.
     */
    private void parseBanners(String jsonString)
    {
        try {
            JSONObject root = new JSONObject(jsonString);
            JSONArray jsonArray = root.optJSONArray("result");
            bannerList = new ArrayList<>();
            // The outer loop runs j from 0 through 10, so the whole result array is appended 11
            // times. For example, 3 banners from the server give a list of 33 items.
            for (int j = 0; j <= 10; j++)
            {
                // optString returns an empty string for a missing key, so an entry without a field
                // still adds an item with that field empty.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject bannerJson = jsonArray.optJSONObject(i);
                    BannerItem item = new BannerItem();
                    // ["id", "app_name", "banner_url", "pkg_name"]
                    item.setId(bannerJson.optString("id"));
                    item.setAppName(bannerJson.optString("app_name"));
                    item.setBannerUrl(bannerJson.optString("banner_url"));
                    item.setPackageName(bannerJson.optString("pkg_name"));
                    bannerList.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void onCardSettled() {
        // While the slider is between cards the manager can report NO_POSITION, which is ignored
        // below.
        final int cardIndex = cardLayoutManager.getActiveCardPosition();

        // The active index is updated only when it really changes. This avoids re-running the text
        // animation when a scroll ends on the same card.
        if (cardIndex != RecyclerView.NO_POSITION && cardIndex != activeCardIndex) {
            updateActiveCard(cardIndex);
        }
    }

    private void updateActiveCard(int newActiveCardIndex) {
        // The static mirror is written first, so readers see the new index before the text
        // changes.
        activeCard = newActiveCardIndex;
        Log.w("msg", "MainScreen - onActiveCardChange() :- " + newActiveCardIndex);
        // 1. set animation resource ids
        int[] animH = new int[]{R.anim.slide_in_right_card, R.anim.slide_out_left_card};
        int[] animV = new int[]{R.anim.slide_in_top_card, R.anim.slide_out_bottom_card};

        // Moving to a lower index counts as left to right. For example, going from card 3 to card
        // 2 uses slide-in-left and slide-out-right horizontally, and in-from-bottom and
        // out-through-top vertically.
        final boolean left2right = newActiveCardIndex < activeCardIndex;
        if (left2right) {
            animH[0] = R.anim.slide_in_left_card;
            animH[1] = R.anim.slide_out_right_card;

            animV[0] = R.anim.slide_in_bottom_card;
            animV[1] = R.anim.slide_out_top_card;
        }

        // 2. switch text
        textSwitcher.setInAnimation(this, animV[0]);
        textSwitcher.setOutAnimation(this, animV[1]);
        // The modulo keeps the index inside the six captions. For example, card 7 shows
        // placeholderTexts[1].
        textSwitcher.setText(placeholderTexts[newActiveCardIndex % placeholderTexts.length]);

        // 3. update index
        activeCardIndex = newActiveCardIndex;
    }

    @Override
    protected void onResumeHook() {
    }

    @Override
    protected void onStartHook() {

    }
    /**
     * Created once and reused, so repeated presses do not build a new dialog each time.
     */
    StartNewEditorDialog startEditorDialog;

    protected void showStartNewEditorDialog() {
        // The first call creates and shows the dialog. Later calls show it again only when it is
        // not currently added, which prevents a second copy under the same tag.
        if (startEditorDialog == null) {
            startEditorDialog = StartNewEditorDialog.newInstance(this);
            startEditorDialog.show(getSupportFragmentManager(), "fragment_start_new_editor");
        } else if (!startEditorDialog.isAdded()) {
            startEditorDialog.show(getSupportFragmentManager(), "fragment_start_new_editor");
        }

    }

    @Override
    public void onLayoutTypeSelected(EditorCore.EditorLayoutType layoutType)
    {
        // The size type is derived from the chosen layout type, and both are passed to the editor.
        logMessage("onStartNewEditorLayoutTypeSelected : " + layoutType.toSizeType() + " , " + layoutType);
        openEditorWithLayout(layoutType.toSizeType(), layoutType);
    }

    private void openTemplateSelection(long categoryId, boolean openDefaultCategory) {
        // The category id and default flag go into the intent. The chosen template returns under
        // 2004.
        Intent i = SelectTemplateActivity.createIntent(this, categoryId, openDefaultCategory);
        startActivityForResult(i, 2004);
    }

    /**
     * The viewer's result returns under 2003, either deleted or asking to edit the image file.
     */
    private void openExportedImage(long imageId) {
        Intent i = ViewExportedImageActivity.createIntent(this, imageId);
        startActivityForResult(i, 2003);
    }

    private void openFavoriteWork(String filename) {
        // Favourites, exported images and trending works all reopen in the editor from a file
        // path, so their results share request 2001.
        openEditorForFile(filename);
    }

    private void openExportedEditorImage(String filename) {
        openEditorForFile(filename);
    }

    private void openTrendingWork(String filename) {
        openEditorForFile(filename);
    }

    /**
     * Reset to false at the start of every onActivityResult call.
     */
    boolean resultHandled = false;
    boolean extraFlag = false;
    /**
     * The selection fields below are cleared together whenever a child screen returns
     * RESULT_CANCELED.
     */
    ExportedEditorImage selectedImage = null;
    DesignTemplate selectedTemplate = null;
    FavoriteWork selectedFavorite = null;
    EditorDraft selectedDraft = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The exit-screen codes are handled first. Execution then continues below, but no later
        // branch matches 19999.
        if (requestCode == 19999) {
            if (resultCode == 29999) {
                // Closes this activity and every activity below it in the same task.
                finishAffinity();
            } else if (resultCode == 39999) {

                // Tries the market URI first and falls back to the https store page when no app
                // can open market links.
                try {
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }

            }
        }
        // The filename is filled only by a result that asks to open a file in the editor.
        resultHandled = false;
        String filename = null;

        // This block runs for every result code, including cancel, so the page-post list returns
        // to the position last viewed in the pager.
        if (requestCode == 2007) {
            if (facebookListener != null) {
                if (data != null) {
                    boolean postRemoved = data.getBooleanExtra("RELOAD_FAVORITES_ON_EXIT", false);
                    if (postRemoved) {
                    }
                }
                facebookListener.loadPostsFromCache(
                        ViewFacebookPagePostsInViewPagerActivity.lastViewedPosition, true);
                // The shared static position is reset to -1 after use, so a later return does not
                // reuse a stale position.
                ViewFacebookPagePostsInViewPagerActivity.lastViewedPosition = -1;
            }
        }

        if (requestCode == 2002) {
            if (trendingListener != null) {
                if (data != null) {
                    boolean postRemoved = data.getBooleanExtra("RELOAD_FAVORITES_ON_EXIT", false);
                    if (postRemoved) {
                    }
                }
                // Restores the trending list to the viewer's last position, with the same reset
                // pattern as the page-post block above.
                trendingListener.restoreFromCache(
                        ViewTrendingWorksInViewPagerActivity.lastViewedPosition, true);
                ViewTrendingWorksInViewPagerActivity.lastViewedPosition = -1;
            }
        }

        // Cancelled results only clear the selections. All branches below run only for results
        // that were not cancelled.
        if (resultCode == Activity.RESULT_CANCELED) {
            selectedTemplate = null;
            selectedDraft = null;
            selectedImage = null;
        } else {
            switch (requestCode) {
                case 2001:
                    // The editor returns the id of the image it exported, with a default of -1.
                    // The works list is reloaded, then that image opens in the viewer.
                    long editorId = data.getLongExtra("EXPORTED_EDITOR_IMAGE_ID", -1);
                    if (contentFragment != null) {
                        contentFragment.loadWorks();
                    }
                    openExportedImage(editorId);
                    break;
                case 2007:
                    // A viewer that changed favourites asks for the favourites list to reload
                    // through RELOAD_FAVORITES_ON_EXIT.
                    if (data.getBooleanExtra("RELOAD_FAVORITES_ON_EXIT", false)) {
                        if (favoritesListener != null) {
                            favoritesListener.loadFavoriteWorks();
                        }
                    }
                    boolean openInEditor = data.getBooleanExtra(
                            "OPEN_TRENDING_WORK_IMAGE_IN_EDITOR", false);
                    if (openInEditor) {
                        // The viewer passes the absolute file path, which openTrendingWork hands
                        // to the editor under 2001.
                        filename = data.getStringExtra(
                                "OPEN_TRENDING_WORK_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH");
                        openTrendingWork(filename);
                    }
                    break;
                case 2002:
                    if (data.getBooleanExtra("RELOAD_FAVORITES_ON_EXIT", false)) {
                        if (favoritesListener != null) {
                            favoritesListener.loadFavoriteWorks();
                        }
                    }
                    boolean openTrendingBool = data.getBooleanExtra(
                            "OPEN_TRENDING_WORK_IMAGE_IN_EDITOR", false);
                    if (openTrendingBool) {
                        filename = data.getStringExtra(
                                "OPEN_TRENDING_WORK_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH");
                        openTrendingWork(filename);
                    }
                    break;
                case 2003:
                    // A deleted image clears the selection and reloads the works list. Otherwise
                    // the viewer may ask to open the image file in the editor.
                    if (data.getBooleanExtra("IS_EXPORTED_EDITOR_IMAGE_DELETED", false)) {
                        selectedImage = null;

                        if (contentFragment != null) {
                            contentFragment.loadWorks();
                        }
                    } else {
                        openInEditor = data.getBooleanExtra(
                                "OPEN_EXPORTED_EDITOR_IMAGE_IN_EDITOR", false);
                        if (openInEditor) {
                            filename = data.getStringExtra(
                                    "OPEN_EXPORTED_EDITOR_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH");
                            openExportedEditorImage(filename);
                        }
                    }
                    break;

                case 2006:
                    // Same pattern as 2003, but for a favourite: on delete the favourites list
                    // reloads, otherwise the work may open in the editor.
                    if (data.getBooleanExtra("IS_FAVORITE_WORK_DELETED", false)) {
                        selectedFavorite = null;

                        if (favoritesListener != null) {
                            favoritesListener.loadFavoriteWorks();
                        }
                    } else {
                        openInEditor = data.getBooleanExtra(
                                "OPEN_FAVORITE_WORK_IN_EDITOR", false);
                        if (openInEditor) {
                            filename = data.getStringExtra(
                                    "OPEN_FAVORITE_WORK_IN_EDITOR_FILE_ABSOLUTE_PATH");
                            openFavoriteWork(filename);
                        }
                    }
                    break;
                case 2004:
                    // The id defaults to 0 when absent. The template is then found by filename
                    // inside the category that the repository returns for that id.
                    long categoryId = data.getLongExtra("SELECTED_TEMPLATE_CATEGORY_ID", 0);
                    TemplateCategory category = TemplateRepository.getInstance(this).findTemplateById(categoryId);
                    DesignTemplate template = category.findTemplate(
                            data.getStringExtra("SELECTED_TEMPLATE_FILENAME"));
                    openEditorWithWork(template);
                    break;
            }
        }
    }


    @Override
    public void onCategorySelected(TemplateCategory category)
    {
        // A null category is sent as id -1.
        if (category != null) {
            openTemplateSelection(category.getId(), false);
        } else {
            openTemplateSelection(-1, false);
        }


    }
    private void openEditorWithLayout(EditorCore.EditorSizeType sizeType, EditorCore.EditorLayoutType layoutType) {
        // Every editor launch uses 2001, so whichever way the editor was opened, its result goes
        // through the same case.
        Intent i = EditorActivity.createEditorIntent(this, sizeType, layoutType);
        startActivityForResult(i, 2001);
    }

    private void openEditorForFile(String filename) {
        Intent i = EditorActivity.createCustomImageIntent(this, filename);
        startActivityForResult(i, 2001);
    }

    private void openDraftEditor(File jobDir)
    {
        // Draft directories are named by a numeric id. A name that is not a long makes parseLong
        // throw NumberFormatException.
        Intent i = EditorActivity.createDraftIntent(this, Long.parseLong(jobDir.getName()));
        startActivityForResult(i, 2001);
    }

    private void openEditorWithWork(DesignTemplate draft) {
        Intent i = EditorActivity.createTemplateIntent(this, draft);
        startActivityForResult(i, 2001);
    }
    @Override
    public void onFileSelected(File file)
    {
        logMessage("onStartNewEditorFromImageSelected : " + file);
        // A null file means the user chose to pick from tagged images. A non-cancelable picker
        // opens, and its selection goes straight to the editor.
        if (file == null)
        {
            TaggedImagePickerDialog dialog = TaggedImagePickerDialog.newInstance(new TaggedImagePickerDialog.TaggedImageSelectionListener()
            {
                @Override
                public void onImageSelected(TaggedImage taggedImage) {
                    openEditorForFile(taggedImage.getFile().getAbsolutePath());
                }

                @Override
                public void onCancelled() {
                    logMessage("onTaggedImageCancelled");
                }
            });
            // Since it cannot be cancelled by touch or back, the picker closes only through its
            // own onImageSelected or onCancelled paths.
            dialog.setCancelable(false);
            dialog.setStyle(0, R.style.Theme_FbbApp);
            dialog.show(getSupportFragmentManager(), "fragment_select_tagged_image");
        } else {
            openEditorForFile(file.getAbsolutePath());
        }
    }

    @Override
    public void onDraftSelected(File file)
    {
        logMessage("onStartNewEditorFromDraftSelected : " + file);
        // The draft directory goes to openDraftEditor, which uses the directory name as the draft
        // id.
        openDraftEditor(file);
    }

    @Override
    public void onDismissRequested() {
        // Dismissing the dialog is only logged; no state changes.
        logMessage("onStartNewEditorCancelled");
    }

    /**
     * These three fields hold the last feed fragments opened through showScreen. They stay null
     * until their button is pressed, and every callback that uses them checks for null.
     */
    FacebookPagePostsFragment facebookListener = null;
    FavoriteWorksFragment favoritesListener = null;
    TrendingWorksFragment trendingListener = null;

    boolean adShown = false;
    /**
     * Raw AsyncTask whose background step posts to the promo endpoint and whose UI step fills the
     * grid. It is static and holds its views explicitly, so it does not keep a reference to this
     * activity.
     */
    static class AdsDataTask extends AsyncTask{

        // The grid the list goes into, the list it shows and the loading view hidden when done.
        private final Context context;
        private final ExpandableHeightGridView gridView;
        private final View loadingBar;
        private final ArrayList<AppInfo> adItems;

        private AdsDataTask(Context context, ExpandableHeightGridView gridView, View loadingBar, ArrayList<AppInfo> adItems) {
            this.context = context;
            this.gridView = gridView;
            this.loadingBar = loadingBar;
            this.adItems = adItems;
        }

        /**
         * Returns the trimmed response body, or null when the request throws or the response has
         * no entity.
         */
        protected String fetchAdsData(String ... params)
        {
            String fetchedData = null;
            BufferedReader reader = null;
            HttpURLConnection connection = null;

            try {
                HttpClient httpClient = new DefaultHttpClient();
                // The form body carries a single pkg_id field taken from params[1].
                HttpPost httpPost = new HttpPost(params[0]);  //params[0]->url
                //Hit the webservice and get the response.

                HttpParams httpRequestParams = new BasicHttpParams();
                HttpConnectionParams.setSoTimeout(httpRequestParams, 5000);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("pkg_id", "" + params[1]));    //Param[1]->package_id
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Runs on the AsyncTask worker thread. A network failure surfaces as an
                // IOException, is printed, and leads to the null return.
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity httpEntity = response.getEntity();
                if (httpEntity != null) {
                    // The body is trimmed so surrounding whitespace does not reach the JSON
                    // parser.
                    fetchedData = EntityUtils.toString(httpEntity).trim();

                    return fetchedData;
                }
            }
            catch (MalformedURLException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            finally {
                if (connection != null) {
                    connection.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        protected void showAds(String adsJson)
        {
            // Invoked from onPostExecute on the main thread, so it is safe to touch views here.
            super.onPostExecute(adsJson);

            if (adsJson!=null) {
                Log.w("msg",""+adsJson);
                JSONObject jsonMain = null;
                try {
                    // Invalid JSON leaves jsonMain null, which makes jsonArray null. The loop then
                    // adds nothing, but the adapter is still set on the existing items.
                    jsonMain = new JSONObject(adsJson); //doInBackground
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JSONArray jsonArray = null;
                try {
                    jsonArray = jsonMain != null ? jsonMain.getJSONArray("result") : null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Random r = new Random();

                // The loop condition checks jsonArray for null, so a missing result array simply
                // skips the loop.
                for(int i=0;jsonArray != null && i<jsonArray.length();i++) {
                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(jsonArray.get(i).toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        // An entry missing any of the six string fields throws JSONException and
                        // is skipped. The other entries are still added.
                        adItems.add(
                                new AppInfo(
                                        obj.getString("app_name"),
                                        obj.getString("icon_url"),
                                        obj.getString("banner_url"),
                                        obj.getString("pkg_name"),
                                        obj.getString("app_desc"),
                                        obj.getString("app_tag"),
                                        "" + AppCatalog.sizes[r.nextInt(AppCatalog.sizes.length + (0)) + (0)],
                                        "" + AppCatalog.androidVersions[r.nextInt(AppCatalog.androidVersions.length + (0)) + (0)],
                                        "" + AppCatalog.downloadCounts[r.nextInt(AppCatalog.downloadCounts.length + (0)) + (0)],
                                        "" + AppCatalog.versionNames[r.nextInt(AppCatalog.versionNames.length + (0)) + (0)])
                        );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // A new adapter is built over the whole accumulated list, so items from earlier
                // loads are still shown.
                AppGridAdapter appGridAdapter = new AppGridAdapter(context, adItems);
                gridView.setAdapter(appGridAdapter);//ads


                // Expanding lets the grid grow to its full height instead of scrolling inside its
                // own bounds.
                gridView.setExpanded(true);

                // The scroll to the top is delayed by 500 ms so it runs after the expanded grid
                // has been laid out.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run()
                    {
                        gridView.scrollTo(0,0);
                    }
                },500);



            }

            // Hidden whether or not data arrived, so the spinner never stays visible after the
            // task finishes.
            loadingBar.setVisibility(View.GONE);
        }
        @Override
        protected Object doInBackground(Object[] objects) {
            // The varargs array from execute arrives as an Object array and is cast back to the
            // String URL and key.
            return fetchAdsData((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showAds((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }



    private boolean hasNetworkConnection() {
        // Returns true whenever the system reports any active network. It does not check whether
        // that network is connected.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) { // connected to the internet
            return true;
        }
        return false;
    }

    /**
     * Inner AsyncTask that downloads the banner JSON, parses it into bannerList in the background,
     * then binds the slider adapter on the main thread.
     */
    public class BannerTask extends AsyncTask {


        /**
         * Returns 1 after a 200 response is read and parsed, and 0 for any other status or any
         * exception.
         */
        protected Integer fetchBanners(String... params) {
            Integer result = 0;
            HttpURLConnection urlConnection;
            try {
                URL url = new URL(params[0]);

                urlConnection = (HttpURLConnection) url.openConnection();

                // The request is a plain GET with the connection's default settings. Any status
                // other than 200 yields 0 without reading the body.
                int statusCode = urlConnection.getResponseCode();

                if (statusCode == 200) {

                    BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                    StringBuilder response = new StringBuilder();
                    String line;
                    // Lines are joined with no separator, which keeps JSON intact because line
                    // breaks are not significant there.
                    while ((line = r.readLine()) != null) {
                        response.append(line);
                    }
                    // Parsing runs on the worker thread, so bannerList is ready before
                    // onPostExecute reads it.
                    parseBanners(response.toString());
                    result = 1;
                } else {
                    result = 0;
                }
            } catch (Exception e) {
                // Any failure, including a parse error, leaves result at 0, so showBanners shows
                // the failure toast.
                Log.w("msg", e.getLocalizedMessage());
            }
            return result;
        }

        protected void showBanners(Integer result) {

            // The spinner is hidden on both success and failure.
            bannerProgressBar.setVisibility(View.GONE);
            if (result == 1) {
                // The adapter reads bannerList built by parseBanners, including the 11 repeats of
                // each server entry.
                bannerAdapter = new BannerAdapter(MainActivity.this, bannerList);
                recyclerView.setAdapter(bannerAdapter);
                bannerAdapter.setOnItemClickListener(new BannerClickListener() {
                    @Override
                    public void onBannerClicked(BannerItem obj) {

                        try {
                            // A tapped banner opens its package's store page, falling back to the
                            // https page when no app handles market links.
                            Uri uri = Uri.parse("market://details?id=" + obj.getPackageName());
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + obj.getPackageName());
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(goToMarket);
                        }
                    }
                });
            } else {
                Toast.makeText(MainActivity.this, "Failed to fetch data!", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread inside execute, which is why loadHomeContent assigns
            // bannerProgressBar before calling it.
            bannerProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchBanners((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The background step returns an Integer, so the cast here matches it.
            showBanners((Integer) result);
        }
    }

    /**
     * Builds the TextViews that the TextSwitcher alternates between. The switcher calls makeView
     * once for each of its two children.
     */
    class TextViewFactory implements ViewSwitcher.ViewFactory {

        final int styleId;
        final boolean center;

        TextViewFactory(@StyleRes int styleId, boolean center) {
            this.styleId = styleId;
            this.center = center;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View makeView() {
            // The style is applied to each new view in code, because views created this way get no
            // style from a layout.
            final TextView textView = new TextView(MainActivity.this);
            if (center) {
                textView.setGravity(Gravity.CENTER);
            }
            // Below API 23 only the context-taking setTextAppearance exists. Newer versions use
            // the single-argument form.
            if (Build.VERSION.SDK_INT < 23) {
                textView.setTextAppearance(MainActivity.this, styleId);
            } else {
                textView.setTextAppearance(styleId);
            }
            return textView;
        }

    }


}
