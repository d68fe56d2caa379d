/*
 * Robolectric tests drive the home screen's trending grid, page-post list and favourites screen
 * through clicks, scrolls, pulls and dialogs, then check both the views and the JSON each request
 * sent to the test application's server. Each test starts from a newly set-up MainActivity; the
 * open helpers click a home entry, run the main looper and fetch the fragment shown in the
 * container. Robolectric records a viewer's start without launching it, so startedViewer checks
 * the intent, builds the viewer from it and keeps it in viewerIntent, which later result
 * deliveries to the home reuse. Checks on background work first wait on a visible condition
 * through Async.waitUntil.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.Async;
import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.apps.tamilPhotoshop.tamiltexteditor.activities.EditorActivity;
import com.apps.tamilPhotoshop.tamiltexteditor.activities.MainActivity;
import com.apps.tamilPhotoshop.tamiltexteditor.activities.ViewFacebookPagePostsInViewPagerActivity;
import com.apps.tamilPhotoshop.tamiltexteditor.activities.ViewFavoriteWorksInViewPagerActivity;
import com.apps.tamilPhotoshop.tamiltexteditor.activities.ViewTrendingWorksInViewPagerActivity;
import com.apps.tamilPhotoshop.tamiltexteditor.widgets.HashtagCompletionView;
import com.apps.tamilPhotoshop.text.base.TestFbbApplication;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The trending, page-post and favourite feeds and their viewers, reached from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {

    /**
     * Kept so a test can recreate the home as a rotation does; after recreate the controller holds
     * a new activity while home still points at the old one.
     */
    ActivityController<MainActivity> homeScreen;
    MainActivity home;

    /**
     * Runs before each test, so each starts on a fresh home screen with its own fragment manager.
     */
    @Before
    public void startHome() {
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // views can be clicked at once.
        homeScreen = Robolectric.buildActivity(MainActivity.class).setup();
        home = homeScreen.get();
    }

    /**
     * Runs the tasks queued on the main looper, such as fragment transactions and posted
     * callbacks; work on other threads is not waited for here, which is what Async.waitUntil is
     * used for.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the JSON body the test application's server last recorded for the endpoint; tests
     * read fields such as pageIndex or setAsFavorite from it to see what the app sent.
     */
    private static JSONObject lastRequest(String endpoint) {
        return TestFbbApplication.server.lastRequest(endpoint);
    }

    /**
     * T is only what the caller assigns to, so a mismatched type shows up as a ClassCastException
     * at the assignment. The idle lets the transaction started by the click commit before the
     * container is looked up.
     */
    private <T> T open(int homeEntry) {
        home.findViewById(homeEntry).performClick();
        idle();
        return (T) home.getSupportFragmentManager().findFragmentById(R.id.contaner);
    }

    /**
     * The first load is done when the refresh spinner stops, so each caller begins with the first
     * page already in feed.works.
     */
    private TrendingWorksFragment openTrending() {
        final TrendingWorksFragment feed = open(R.id.trending);
        Async.waitUntil("the first trending page", () -> !feed.swipeRefresh.isRefreshing());
        return feed;
    }

    /**
     * Scrolling to the last adapter position is what makes the list ask for its next page; idle
     * lets the scroll callbacks run.
     */
    private static void scrollToEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
    }

    /** The rows the list's adapter reports inserted from now on, as start and count. */
    private static List<List<Integer>> insertions(RecyclerView list) {
        // The returned list is live: the observer stays registered and appends one pair per
        // insertion, so a range of 2 rows inserted at 22 is stored as [22, 2]. Insertions before
        // this call are not recorded.
        final List<List<Integer>> inserted = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(Arrays.asList(start, count));
            }
        });
        return inserted;
    }

    /** A finger dragged down the list from its top and lifted. */
    private static void pullDown(View view) throws Exception {
        // Every event shares the down time t, as one gesture needs; event times grow with y so the
        // moves arrive in order.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // 40 moves, 20 pixels apart at x 100, carry the finger from y 20 down to 800 before it
        // lifts at 800.
        for (int y = 20; y <= 800; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 100, 800, 0));
        // The spinner (child 1) then settles and reports the refresh when its animation ends;
        // Robolectric draws no frames, so that end is run here.
        View spinner = ((ViewGroup) view).getChildAt(1);
        // getMethod finds public methods only, inherited ones included; setAccessible lets the
        // reflective call go through even when the declaring class is not reachable from this
        // package.
        Method animationEnd = spinner.getClass().getMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        animationEnd.invoke(spinner);
    }

    /** Sets the filter dialog as a user does: a picked hashtag suggestion, date range, order, verified only. */
    private void filter(final TrendingWorksFragment feed, String typed, String range, String order, boolean verifiedOnly) {
        // Tapping the hashtag line opens the filter dialog; idle commits the dialog fragment so it
        // can be found by its tag.
        feed.tagsText.performClick();
        idle();
        SearchFilterDialogFragment dialog = (SearchFilterDialogFragment) home.getSupportFragmentManager().findFragmentByTag("fragment_select_filter");
        View form = dialog.getView();
        // A null typed skips the hashtag step and leaves the hashtag field as the dialog shows it.
        if (typed != null) {
            final HashtagCompletionView tags = dialog.hashtagView;
            tags.requestFocus();
            tags.append(typed);
            // Suggestions arrive asynchronously; the wait needs exactly one, so the typed prefix
            // must match a single stored hashtag, as "lov" does for love.
            Async.waitUntil("one hashtag suggestion", () -> tags.getAdapter().getCount() == 1);
            // Robolectric gives the dialog no window focus, so the list is opened by hand
            tags.showDropDown();
            // Selecting row 0 and then performing completion replaces the typed prefix with that
            // suggestion, as a tap on it would.
            tags.setListSelection(0);
            tags.performCompletion();
        }
        // Options are found by view tag, so range and order must equal a tag in the form, such as
        // "ALL_TIME" or "LATEST_FIRST".
        form.findViewWithTag(range).performClick();
        form.findViewWithTag(order).performClick();
        CheckBox verified = form.findViewById(R.id.chkShowOnlyVerifiedPosts);
        // performClick toggles the box, so it is clicked only when its state differs from the
        // wanted one; clicking every time would invert a box already set.
        if (verified.isChecked() != verifiedOnly) {
            verified.performClick();
        }
        // OK applies the filter and starts a new first-page load; the wait makes that filtered
        // page the one later checks see.
        form.findViewById(R.id.llOkButton).performClick();
        idle();
        Async.waitUntil("the filtered first page", () -> !feed.swipeRefresh.isRefreshing());
    }

    /**
     * Keeps input order, so comparing two such lists checks order as well as ids; tests wrap it in
     * a HashSet when only membership matters.
     */
    private static List<String> uniqueIds(List<? extends TrendingWork> works) {
        List<String> ids = new ArrayList<>();
        for (TrendingWork work : works) {
            ids.add(work.getUniqueId());
        }
        return ids;
    }

    /**
     * Written by each startedViewer call and read when a viewer's result is passed to the home, so
     * results go back against the intent of the viewer opened last.
     */
    Intent viewerIntent;

    /** The viewer the home started for the last tapped item, created from the home's own intent. */
    private <A extends Activity> A startedViewer(Class<A> viewer, int requestCode, String expectedId) {
        // The recorded start is consumed, so each call reads the start that followed the one read
        // before.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        viewerIntent = started.intent;
        assertEquals(viewer.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        assertEquals(expectedId, started.intent.getStringExtra("TRENDING_WORK_UNIQUE_ID"));
        // The viewer is built and set up here from the exact intent the home sent, extras
        // included.
        return Robolectric.buildActivity(viewer, started.intent).setup().get();
    }

    /**
     * A drawable of another type, or a bitmap drawable without a bitmap, keeps the wait going;
     * only a loaded bitmap ends it.
     */
    private static void waitForImage(String what, final ImageView image) {
        Async.waitUntil(what, () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
    }

    /** Picks "Other Apps" in the share sheet that is showing; returns what it sends to the system chooser. */
    private static Intent shareThroughSheet() {
        // Takes the first GridView found in the latest dialog's view tree, which is the share
        // sheet when that sheet is the dialog shown last.
        GridView sheet = (GridView) findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
        for (int i = 0; i < sheet.getAdapter().getCount(); i++) {
            Object item = sheet.getAdapter().getItem(i);
            // Items that are not MenuItems, or carry another title, are passed over; contentEquals
            // compares characters whatever CharSequence type the title is.
            if (item instanceof MenuItem && "Other Apps".contentEquals(((MenuItem) item).getTitle())) {
                sheet.performItemClick(sheet.getAdapter().getView(i, null, sheet), i, sheet.getAdapter().getItemId(i));
                // The chooser is read from the application's record of started activities; it must
                // wrap an ACTION_SEND intent under EXTRA_INTENT, which is what callers inspect.
                Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
                Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_SEND, send.getAction());
                return send;
            }
        }
        // Reached only when no entry of the sheet has that title.
        throw new AssertionError("no Other Apps in the share sheet");
    }

    /**
     * Depth-first and pre-order: the root is tested before its children, children in index order,
     * and the first match in that order is returned; null means the tree holds none.
     */
    private static View findView(View root, Class<?> type) {
        if (type.isInstance(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findView(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Edit in the viewer: it ends, and the home opens the editor on the given picture. */
    private void assertEditsThroughHome(Activity viewer, File picture) {
        // The edit button ends the viewer with a result instead of starting the editor itself; the
        // home starts the editor once that result reaches it.
        viewer.findViewById(R.id.llEditImageButton).performClick();
        assertTrue(viewer.isFinishing());
        // Robolectric does not pass a finished activity's result back, so it is delivered here
        // against viewerIntent, which must be the intent this viewer was started with.
        shadowOf(home).receiveResult(viewerIntent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        Intent editor = shadowOf(home).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        // The editor receives the picture as an absolute path extra.
        assertEquals(picture.getAbsolutePath(), editor.getStringExtra("BASE_IMAGE_FILE_PATH"));
    }

    /**
     * A PNG file starts with the byte 0x89 followed by the letters PNG; any other first four bytes
     * give false.
     */
    private static boolean isPng(File file) throws Exception {
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(file)) {
            // read may return fewer bytes than asked; asserting 4 makes a short or empty file fail
            // here rather than be judged on partial bytes.
            assertEquals(4, in.read(head));
        }
        return head[0] == (byte) 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G';
    }

    // ---------------------------------------------------------------- job 1: trending feed

    @Test
    public void trendingGridFillsFromTheServerPagesOnScrollAndRefreshesOnPull() throws Exception {
        // Opened with the first page already loaded: 20 works.
        final TrendingWorksFragment feed = openTrending();
        RecyclerView grid = feed.recyclerView;
        assertEquals(20, feed.works.size());
        // pinned first, then newest first
        assertEquals("#morning", ((TextView) grid.getChildAt(0).findViewById(R.id.tvHashtags)).getText().toString());

        // Registered only now, so the first page's rows are not counted and inserted.get(0) is the
        // second page's first insertion.
        List<List<Integer>> inserted = insertions(grid);
        scrollToEnd(grid);
        // 22 works mean the second page added 2.
        Async.waitUntil("the second page", () -> feed.works.size() == 22);
        // 22 rows (20 works, an ad at 2 and 12): the loading row goes in at 23, after the ad it brings at 22
        assertEquals(Arrays.asList(22, 2), inserted.get(0));
        assertEquals(2, lastRequest("getTrendingWorks").getInt("pageIndex"));

        // Back at the top first, so the drag that follows is a pull from the list's start.
        grid.scrollToPosition(0);
        idle();
        pullDown(feed.swipeRefresh);
        // A refresh replaces the list rather than appending: the size drops from 22 back to 20 and
        // the last request asks for page 1 again.
        Async.waitUntil("the refreshed first page", () -> feed.works.size() == 20 && !feed.swipeRefresh.isRefreshing());
        assertEquals(1, lastRequest("getTrendingWorks").getInt("pageIndex"));
    }

    @Test
    public void filterDialogNarrowsTheFeedByHashtagDateRangeOrderAndVerified() throws Exception {
        // Storing "Jallikattu" among the known hashtags before the feed opens gives the later
        // "jal" a suggestion to complete to.
        HashtagManager tags = HashtagManager.getInstance(home);
        tags.updateHashtags(tags.getVersion(), "Jallikattu", false);
        TrendingWorksFragment feed = openTrending();
        // "lov" completes to love; ALL_TIME and FAVORITES_FIRST are tags of the form's options.
        filter(feed, "lov", "ALL_TIME", "FAVORITES_FIRST", false);

        JSONObject sent = lastRequest("getTrendingWorks");
        assertEquals("love", sent.getString("hashtags"));
        assertEquals("ALL_TIME", sent.getString("filterDateRange"));
        assertEquals("FAVORITES_FIRST", sent.getString("orderByType"));
        assertFalse(sent.getBoolean("showOnlyVerifiedPosts"));
        // every work tagged love, old and unverified ones included (tw_0023), most favoured first
        assertEquals(new HashSet<>(Arrays.asList("tw_0001", "tw_0009", "tw_0017", "tw_0022", "tw_0023")),
                new HashSet<>(uniqueIds(feed.works)));
        // Each neighbouring pair is compared, so the whole list runs in non-increasing favourite
        // counts; equal counts are allowed.
        for (int i = 1; i < feed.works.size(); i++) {
            assertTrue(feed.works.get(i - 1).getNumberOfFavorites() >= feed.works.get(i).getNumberOfFavorites());
        }
        // The feed's own labels spell out the applied filter.
        assertEquals("#love", feed.tagsText.getText().toString());
        assertEquals("Favorites First, All Time", feed.orderByText.getText().toString());

        // a stored tag with capitals is suggested for the lower-case letters typed
        filter(feed, "jal", "ALL_TIME", "FAVORITES_FIRST", false);
        // contains rather than equals, so the sent value may hold more than this one tag.
        assertTrue(lastRequest("getTrendingWorks").getString("hashtags").contains("Jallikattu"));

        // turned while the dialog is open: the home comes back without it
        feed.tagsText.performClick();
        idle();
        homeScreen.recreate();
        idle();
        // Looked up through homeScreen.get(), the recreated activity, since home still refers to
        // the old one.
        assertNull(homeScreen.get().getSupportFragmentManager().findFragmentByTag("fragment_select_filter"));
    }

    /** S12: page 1 and the pages after it are asked for with the same verified-only filter. */
    @Test
    public void laterPagesKeepTheFirstPagesVerifiedFilter() throws Exception {
        final TrendingWorksFragment feed = openTrending();
        // Verified-only turned off, no hashtag typed, newest first, all before any scrolling.
        filter(feed, null, "ALL_TIME", "LATEST_FIRST", false);
        scrollToEnd(feed.recyclerView);
        // Waiting on both the page index and the loading row being gone makes sure the second
        // page's works are in before counting.
        Async.waitUntil("the second page", () -> lastRequest("getTrendingWorks").getInt("pageIndex") == 2
                && !feed.worksAdapter.isLoadingShown());

        assertFalse(lastRequest("getTrendingWorks").getBoolean("showOnlyVerifiedPosts"));
        // Set size equal to list size: the 26 works of both pages hold no id twice.
        assertEquals(26, new HashSet<>(uniqueIds(feed.works)).size());
        assertEquals(26, feed.works.size());
    }

    // ---------------------------------------------------------------- job 5: ad rows

    /** S14: the ad rows every tenth row hide no work; the last row is the last work. */
    @Test
    public void adRowsHideNoWork() throws Exception {
        final TrendingWorksFragment feed = openTrending();
        RecyclerView grid = feed.recyclerView;
        scrollToEnd(grid);
        // Waits for 22 works and the loading row to leave, so each remaining row is a work or an
        // ad.
        Async.waitUntil("the second page", () -> feed.works.size() == 22 && !feed.worksAdapter.isLoadingShown());

        List<TrendingWork> shown = new ArrayList<>();
        // Rows of view type 2 are skipped as ad rows; getWork on the rest must give the works in
        // feed order, one each, for the id lists to match.
        for (int position = 0; position < feed.worksAdapter.getItemCount(); position++) {
            if (feed.worksAdapter.getItemViewType(position) != 2) {
                shown.add(feed.worksAdapter.getWork(position));
            }
        }
        assertEquals(uniqueIds(feed.works), uniqueIds(shown));

        // Scrolled again because the loading row left and the item count changed; the last adapter
        // row must then hold works.get(21), the 22nd and last work.
        scrollToEnd(grid);
        RecyclerView.ViewHolder last = grid.findViewHolderForAdapterPosition(feed.worksAdapter.getItemCount() - 1);
        assertEquals(feed.works.get(21), ((TrendingWorkAdapter2.WorkViewHolder) last).work);
    }

    /**
     * child indexes the views attached now, so it matches an adapter position only while the grid
     * sits at its top.
     */
    private static TrendingWork workOf(RecyclerView grid, int child) {
        return ((TrendingWorkAdapter2.WorkViewHolder) grid.getChildViewHolder(grid.getChildAt(child))).work;
    }

    private static TrendingWorkFragment page(ViewPager pager, int position) {
        return (TrendingWorkFragment) ((WorkPagerAdapter) pager.getAdapter()).getItem(position);
    }

    /** Opens the trending viewer on the second card of the grid, once its picture shows. */
    private ViewTrendingWorksInViewPagerActivity openSecondWork(TrendingWorksFragment feed) {
        // Child 1 is the second card because the grid is still at its top right after
        // openTrending; the extra must carry that card's unique id.
        View card = feed.recyclerView.getChildAt(1);
        card.findViewById(R.id.imageView).performClick();
        ViewTrendingWorksInViewPagerActivity viewer = startedViewer(ViewTrendingWorksInViewPagerActivity.class, 2002,
                workOf(feed.recyclerView, 1).getUniqueId());
        ViewPager pager = viewer.findViewById(R.id.vpTrendingWorks);
        // The pager opens on the tapped card's index, 1, not on the first page.
        assertEquals(1, pager.getCurrentItem());
        waitForImage("the tapped work's picture", page(pager, 1).photoView);
        return viewer;
    }

    // ---------------------------------------------------------------- job 2: favourites

    @Test
    public void heartFavouritesOnTheServerAndTheFavouritesScreenListsAndDeletesIt() throws Exception {
        TrendingWorksFragment feed = openTrending();
        // Taken before the tap, since this count is expected to rise by one.
        final TrendingWork work = workOf(feed.recyclerView, 0);
        final int before = work.getNumberOfFavorites();
        // The heart is a group whose child 1 is the count label read below.
        ViewGroup heart = feed.recyclerView.getChildAt(0).findViewById(R.id.llAddOrRemoveFavoriteButton);
        heart.performClick();
        final TrendingFavoriteManager favourites = TrendingFavoriteManager.getInstance(home);
        // The local favourite store changes in the background, so the test waits for it before
        // reading the request.
        Async.waitUntil("the local favourite", () -> favourites.isFavorite(work.getId()));
        assertTrue(lastRequest("toggleFavoriteStatusOfTrendingWork").getBoolean("setAsFavorite"));
        assertEquals(String.valueOf(before + 1), ((TextView) heart.getChildAt(1)).getText().toString());

        // Back leaves the trending feed for the home entries, so the favourites entry can be
        // clicked.
        home.onBackPressed();
        idle();
        final FavoriteWorksFragment screen = open(R.id.favorites);
        Async.waitUntil("the favourites list", () -> screen.favoriteWorks.size() == 1);
        final FavoriteWork favourite = screen.favoriteWorks.get(0);
        assertEquals(work.getUniqueId(), favourite.getUniqueId());
        // The picture's copy is written after the list shows, so its file is waited for
        // separately; it must sit directly in the favourites directory.
        Async.waitUntil("its copy in Favorite_Works", () -> favourite.getFile().exists());
        assertEquals(FileUtils.getFavoritesDir(), favourite.getFile().getParentFile());
        // a second add of the same work gives back the stored favourite, still listed once
        FavoriteWork again = (FavoriteWork) favourites.addTrendingWorkToFavoriteWorkSync(work);
        assertEquals(favourite.getId(), again.getId());
        assertEquals(1, favourites.getFavorites().size());
        // An unknown unique id gives null.
        assertNull(favourites.getFavoriteByUniqueId("tw_none"));

        View row = screen.workList.getChildAt(0);
        row.findViewById(R.id.llAddOrRemoveFavoriteButton).performClick();
        // Waits both for the store to drop the work and for the adapter's errorShown flag.
        Async.waitUntil("the favourite deleted", () -> !favourites.isFavorite(work.getId()) && screen.favoriteAdapter.errorShown);
        assertFalse(lastRequest("toggleFavoriteStatusOfTrendingWork").getBoolean("setAsFavorite"));
        // The count returns to its value before the first tap, and the copied file is removed.
        assertEquals(before, favourite.getNumberOfFavorites());
        assertFalse(favourite.getFile().exists());
    }

    private static FavoritePhotoFragment favouritePage(ViewPager pager, int position) {
        return (FavoritePhotoFragment) ((FavoritePagerAdapter) pager.getAdapter()).getItem(position);
    }

    private ViewFavoriteWorksInViewPagerActivity openFavourite(FavoriteWorksFragment screen, int position) {
        screen.workList.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imageView).performClick();
        return startedViewer(ViewFavoriteWorksInViewPagerActivity.class, 2006, screen.favoriteWorks.get(position).getUniqueId());
    }

    /** The favourites viewer (request 2006) at the tapped one: swipe, share, edit through the home, delete. */
    @Test
    public void favouritesViewerOpensAtTheTappedFavouriteSwipesSharesEditsAndDeletes() throws Exception {
        TrendingWorksFragment feed = openTrending();
        final TrendingFavoriteManager favourites = TrendingFavoriteManager.getInstance(home);
        // Cards 0 and 1 are favourited in turn, each waited for before the next tap.
        for (int card = 0; card < 2; card++) {
            final TrendingWork work = workOf(feed.recyclerView, card);
            feed.recyclerView.getChildAt(card).findViewById(R.id.llAddOrRemoveFavoriteButton).performClick();
            Async.waitUntil("the local favourite", () -> favourites.isFavorite(work.getId()));
        }
        home.onBackPressed();
        idle();
        final FavoriteWorksFragment screen = open(R.id.favorites);
        // favoriteWorks order is what viewer pages 0 and 1 map to, as the status and page checks
        // below show.
        Async.waitUntil("the favourites list", () -> screen.favoriteWorks.size() == 2);
        final FavoriteWork first = screen.favoriteWorks.get(0), second = screen.favoriteWorks.get(1);
        Async.waitUntil("their copies", () -> first.getFile().exists() && second.getFile().exists());

        // Opening at position 1 gives "2/2": position plus one over the count.
        ViewFavoriteWorksInViewPagerActivity viewer = openFavourite(screen, 1);
        ViewPager pager = viewer.findViewById(R.id.vpTrendingWorks);
        TextView status = viewer.findViewById(R.id.tvCurrentItemPositionStatus);
        assertEquals("2/2", status.getText().toString());
        assertEquals(second, favouritePage(pager, 1).work);
        waitForImage("the tapped favourite", favouritePage(pager, 1).photoView);
        // Swiping to page 0 turns the status into "1/2".
        pager.setCurrentItem(0);
        idle();
        assertEquals("1/2", status.getText().toString());
        waitForImage("the other favourite", favouritePage(pager, 0).photoView);

        // turned, the viewer makes its pages again, at the favourite it showed
        ActivityController<ViewFavoriteWorksInViewPagerActivity> turned = Robolectric.buildActivity(ViewFavoriteWorksInViewPagerActivity.class, viewerIntent).setup();
        ((ViewPager) turned.get().findViewById(R.id.vpTrendingWorks)).setCurrentItem(0);
        idle();
        turned.recreate();
        idle();
        ViewPager turnedPager = turned.get().findViewById(R.id.vpTrendingWorks);
        assertEquals(0, turnedPager.getCurrentItem());
        assertEquals(first, favouritePage(turnedPager, 0).work);
        waitForImage("the favourite after turning", favouritePage(turnedPager, 0).photoView);

        // The first viewer still shows page 0, so sharing sends the first favourite's file.
        viewer.findViewById(R.id.llShareButton).performClick();
        assertEquals(Uri.fromFile(first.getFile()), shareThroughSheet().getParcelableExtra(Intent.EXTRA_STREAM));

        assertEditsThroughHome(viewer, first.getFile());

        // Opening again overwrites viewerIntent with this viewer's intent, so the result below is
        // delivered against it.
        final ViewFavoriteWorksInViewPagerActivity deleting = openFavourite(screen, 1);
        deleting.findViewById(R.id.llAddOrRemoveFavoriteButton).performClick();
        // The delete ends the viewer; the home updates its list only after the result is handed to
        // it.
        Async.waitUntil("the favourite deleted", deleting::isFinishing);
        assertFalse(lastRequest("toggleFavoriteStatusOfTrendingWork").getBoolean("setAsFavorite"));
        shadowOf(home).receiveResult(viewerIntent, shadowOf(deleting).getResultCode(), shadowOf(deleting).getResultIntent());
        Async.waitUntil("the list with one fewer", () -> screen.favoriteWorks.size() == 1);
        assertEquals(first, screen.favoriteWorks.get(0));
        // Deleting the second favourite removes its copy; the first stays listed.
        assertFalse(second.getFile().exists());
    }

    /** S25: after a failed favourite request the heart, in the grid and in the viewer, can be tapped again. */
    @Test
    public void failedFavouriteRequestEndsItsProgress() throws Exception {
        TrendingWorksFragment feed = openTrending();
        ViewTrendingWorksInViewPagerActivity viewer = openSecondWork(feed);
        // From here on the server answers this path with a failure, for the grid and the viewer
        // alike.
        TestFbbApplication.server.failPath("/tamilApiV1/toggleFavoriteStatusOfTrendingWork");

        // Card 0's heart in the grid; the viewer opened on card 1 stays alive for the second half.
        final ViewGroup heart = feed.recyclerView.getChildAt(0).findViewById(R.id.llAddOrRemoveFavoriteButton);
        heart.performClick();
        // The heart takes no taps while its request runs, takes them again once the failure is
        // handled, and has its animation cleared by then.
        assertFalse(heart.isClickable());
        Async.waitUntil("the grid's error", () -> heart.isClickable());
        assertNull(heart.getAnimation());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Stub failure"));

        final View overlay = viewer.findViewById(R.id.flButtonPanelLoadingOverlay);
        viewer.findViewById(R.id.llAddOrRemoveFavoriteButton).performClick();
        // The viewer instead covers its buttons with an overlay, which the failure hides again.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        Async.waitUntil("the viewer's error", () -> overlay.getVisibility() == View.GONE);
        // The work shown in the viewer, card 1, is still not a favourite after the failure.
        assertFalse(workOf(feed.recyclerView, 1).isFavorite());
    }

    // ---------------------------------------------------------------- job 3: trending viewer

    /** Destroys the page's view and builds it again, as the pager does for a page it drops and takes back. */
    private static void reattach(FragmentActivity viewer, Fragment page) {
        // commitNow runs each transaction at once, so the page's view is gone after the first and
        // rebuilt after the second while the fragment instance stays.
        viewer.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        viewer.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
    }

    @Test
    public void trendingViewerOpensAtTheTappedWorkSwipesSharesFavouritesAndEditsThroughHome() throws Exception {
        TrendingWorksFragment feed = openTrending();
        ViewTrendingWorksInViewPagerActivity viewer = openSecondWork(feed);
        ViewPager pager = viewer.findViewById(R.id.vpTrendingWorks);
        TextView status = viewer.findViewById(R.id.tvCurrentItemPositionStatus);
        // Opened at index 1 of the first page's 20 works, hence "2/20".
        assertEquals("2/20", status.getText().toString());

        // The status follows the selected index plus one.
        pager.setCurrentItem(2);
        idle();
        assertEquals("3/20", status.getText().toString());
        TrendingWork work = page(pager, 2).work;
        waitForImage("the next picture", page(pager, 2).photoView);
        // a page whose view is rebuilt loads its picture again when the pager selects it
        reattach(viewer, page(pager, 2));
        ((WorkPagerAdapter) pager.getAdapter()).resumeItem(2);
        waitForImage("the picture again", page(pager, 2).photoView);
        // The share and heart taps below need the button panel, usable once its overlay is gone.
        final View overlay = viewer.findViewById(R.id.flButtonPanelLoadingOverlay);
        Async.waitUntil("the buttons", () -> overlay.getVisibility() == View.GONE);

        viewer.findViewById(R.id.llShareButton).performClick();
        Intent send = shareThroughSheet();
        // Shared as a file URI to the work's cached picture, which must exist on disk.
        assertEquals(Uri.fromFile(work.getFile()), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(work.getFile().exists());

        final int before = work.getNumberOfFavorites();
        // Child 1 of the viewer's heart group is the count, read before the tap.
        final TextView count = (TextView) ((ViewGroup) viewer.findViewById(R.id.llAddOrRemoveFavoriteButton)).getChildAt(1);
        viewer.findViewById(R.id.llAddOrRemoveFavoriteButton).performClick();
        // The count changes only after the server answers, so the wait compares against the
        // earlier number plus one.
        Async.waitUntil("the favourite count", () -> count.getText().toString().equals(String.valueOf(before + 1)));
        assertTrue(work.isFavorite());

        assertEditsThroughHome(viewer, work.getFile());
    }

    @Test
    public void adminVerifiedSwitchTogglesTheWorkOnTheServer() throws Exception {
        // mkdirs first, because createNewFile cannot create a file in a missing directory;
        // createNewFile returns false for an existing file, which fails the assertion.
        FileUtils.getRootDir().mkdirs();
        // The marker file must exist before the feed opens for the viewer to show the verified
        // checkbox.
        assertTrue(new File(FileUtils.getRootDir(), "trendingAdmin.per").createNewFile());
        TrendingWorksFragment feed = openTrending();
        ViewTrendingWorksInViewPagerActivity viewer = openSecondWork(feed);
        final TrendingWorkFragment shown = page((ViewPager) viewer.findViewById(R.id.vpTrendingWorks), 1);
        CheckBox verified = shown.verifiedCheckbox;
        assertEquals(View.VISIBLE, verified.getVisibility());
        // The work starts verified, so the first click unverifies it.
        assertTrue(verified.isChecked());

        // Each click sends a toggle request; the local flag changes after the server answers,
        // hence the waits.
        verified.performClick();
        Async.waitUntil("unverified", () -> !shown.work.isVerified());
        assertFalse(lastRequest("toggleVerifiedStatusOfTrendingWork").getBoolean("setAsVerified"));
        assertEquals(shown.work.getUniqueId(), lastRequest("toggleVerifiedStatusOfTrendingWork").getString("uniqueId"));
        verified.performClick();
        Async.waitUntil("verified again", () -> shown.work.isVerified());
        assertTrue(lastRequest("toggleVerifiedStatusOfTrendingWork").getBoolean("setAsVerified"));
    }

    /** TrendingWork keeps the server's verified flag and its transparency apart: only the latter picks PNG. */
    @Test
    public void verifiedFlagIsTheServersAndTransparentPicturesAreCachedAsPng() throws Exception {
        TrendingWorksFragment feed = openTrending();
        TrendingWork transparent = null, opaque = null;
        // Both works must be on the first page; a missing one leaves its variable null and the
        // checks below cannot pass.
        for (TrendingWork work : feed.works) {
            if (work.getUniqueId().equals("tw_0010")) transparent = work;
            if (work.getUniqueId().equals("tw_0001")) opaque = work;
        }
        // Both are verified, so the verified flag cannot be what decides the format; only
        // transparency differs.
        assertTrue(transparent.isVerified() && transparent.hasTransparency());
        assertTrue(opaque.isVerified() && !opaque.hasTransparency());
        // The synchronous loads write each picture to its file before the format is read.
        transparent.getOriginalImageSync(home);
        opaque.getOriginalImageSync(home);
        assertTrue(isPng(transparent.getFile()));
        assertFalse(isPng(opaque.getFile()));
    }

    // ---------------------------------------------------------------- job 4: page posts

    @Test
    public void pagePostsListPageFilterAndOpenSharesAndLinksAPost() throws Exception {
        final FacebookPagePostsFragment feed = open(R.id.pagePosts);
        Async.waitUntil("the first page of posts", () -> !feed.refreshLayout.isRefreshing());
        assertEquals(20, feed.posts.size());
        // Three spinner entries; selecting index 2 below narrows the list to one page.
        assertEquals(3, feed.pageSpinner.getCount());

        // Paging works as in the trending grid: the second page's first insertion is 2 rows at 22.
        List<List<Integer>> inserted = insertions(feed.postList);
        scrollToEnd(feed.postList);
        Async.waitUntil("the second page", () -> feed.posts.size() == 22 && !feed.postAdapter.isLoadingFooterShown());
        assertEquals(Arrays.asList(22, 2), inserted.get(0));
        assertEquals(2, lastRequest("getFacebookPagePosts").getInt("pageIndex"));
        // S13: the later page asks with the first page's filter (every post, verified or not)
        assertFalse(lastRequest("getFacebookPagePosts").getBoolean("showOnlyVerifiedPosts"));

        // Selecting a page reloads from its first page with that parent; 11 posts come back, each
        // id starting with the page's number and an underscore.
        feed.pageSpinner.setSelection(2);
        idle();
        Async.waitUntil("the page's posts", () -> !feed.refreshLayout.isRefreshing());
        assertEquals(702, lastRequest("getFacebookPagePosts").getLong("parentFacebookPage"));
        assertEquals(11, feed.posts.size());
        for (FeedPost post : feed.posts) {
            assertTrue(post.getFacebookPostId().startsWith("702_"));
        }

        // Card 1's holder supplies the post the viewer must open at index 1, with request code
        // 2007.
        View card = feed.postList.getChildAt(1);
        FeedPost tapped = ((TrendingWorkAdapter.TrendingWorkViewHolder) feed.postList.getChildViewHolder(card)).work;
        card.findViewById(R.id.imageView).performClick();
        ViewFacebookPagePostsInViewPagerActivity viewer = startedViewer(ViewFacebookPagePostsInViewPagerActivity.class, 2007,
                tapped.getFacebookPostId());
        ViewPager pager = viewer.findViewById(R.id.vpFacebookPagePosts);
        assertEquals(1, pager.getCurrentItem());
        WorkPageFragment shown = (WorkPageFragment) ((TrendingPagerAdapter) pager.getAdapter()).getItem(1);
        waitForImage("the post's picture", shown.previewImage);
        // The rebuilt page must load its picture again once resumeItem selects it.
        reattach(viewer, shown);
        ((TrendingPagerAdapter) pager.getAdapter()).resumeItem(1);
        waitForImage("the post's picture again", shown.previewImage);
        final View overlay = viewer.findViewById(R.id.flButtonPanelLoadingOverlay);
        Async.waitUntil("the buttons", () -> overlay.getVisibility() == View.GONE);

        viewer.findViewById(R.id.llShareButton).performClick();
        Intent send = shareThroughSheet();
        assertEquals(Uri.fromFile(tapped.getFile()), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(tapped.getFile().exists());

        // The open-post button starts an ACTION_VIEW on a URI built from the post id.
        viewer.findViewById(R.id.llOpenPostButton).performClick();
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("fb://post/" + tapped.getFacebookPostId()), link.getData());
    }
}
