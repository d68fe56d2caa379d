/*
 * Gives every screen a common base. onCreate adds the screen to a static count and asks for read
 * and write storage when the application reports they are missing; the permission result then
 * creates the app's folders. onStart and onResume pass on to empty hooks that subclasses override
 * instead of the lifecycle methods. Each screen makes one progress dialog the first time it shows
 * one, reuses it, and dismisses it in onDestroy before the count drops. The init methods are empty
 * steps that a screen calls in its own order.
 */
package unnamed;

import android.Manifest;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.apps.tamilPhotoshop.text.base.FbbApplication;

/**
 * Base of every screen: the storage permission the app's files need, a shared progress dialog for
 * long operations, log helpers, the host side of the pager pages' "view created" callback, and a
 * process-wide count of live screens.
 */
public abstract class ActivityCallbacks extends AppCompatActivity implements BaseFragment.BasePageListener {

    /** Screens created and not yet destroyed in this process. */
    private static int liveScreens = 0;

    /**
     * Request code that ties the permission result back to the request made in onCreate; results
     * with other codes go only to the superclass.
     */
    private static final int STORAGE_PERMISSION_REQUEST = 1;

    /**
     * Created on the first show and kept for the screen's life; it is null until then, which
     * hideProgressDialog allows for.
     */
    private ProgressDialog progressDialog;

    /**
     * True while any screen of the app exists, so background receivers leave the disk caches the
     * screens read from alone.
     */
    public static boolean isMainActivityRunning() {
        // The count goes up in onCreate and down in onDestroy, so a finishing screen still counts
        // until its onDestroy runs.
        return liveScreens > 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Counted right after super.onCreate and matched by the decrement in onDestroy.
        liveScreens++;
        // Asks only when storage is missing; the answer arrives in onRequestPermissionsResult with
        // STORAGE_PERMISSION_REQUEST.
        if (!FbbApplication.arePermissionsGranted(this)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST);
        }
    }

    /** Once storage is granted, the app's folders are made. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Re-reads the granted state instead of grantResults, so both storage permissions must be
        // held; after a denial the folders are not created until a later grant.
        if (requestCode == STORAGE_PERMISSION_REQUEST && FbbApplication.arePermissionsGranted(this)) {
            FileUtils.createRequiredDirectories(getApplicationContext());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs after the framework's onStart, so a subclass hook sees a started activity.
        onStartHook();
    }

    @Override
    protected void onResume() {
        super.onResume();
        onResumeHook();
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog is not left attached to the window of a
        // destroyed screen.
        hideProgressDialog();
        liveScreens--;
        super.onDestroy();
    }

    protected void onStartHook() {
    }

    protected void onResumeHook() {
    }

    /** Shows the shared progress dialog, or updates its texts when it is already up. */
    public void showProgressDialog(String title, String message) {
        // A finishing screen cannot open a new dialog window, so the call is dropped and the texts
        // are not stored.
        if (isFinishing()) {
            return;
        }
        // The dialog is indeterminate and not cancellable, so only hideProgressDialog or onDestroy
        // closes it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        // A call while the dialog is showing only changes the title and message, so repeated
        // progress updates do not stack dialogs.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void hideProgressDialog() {
        // Does nothing when the dialog was never created or is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /** A pager page has created its view; hosts that drive the page window override this. */
    @Override
    public void onItemSet(BaseFragment fragment, int position) {
    }

    protected void log(String message) {
        // Tags each line with the concrete screen's class name, so the logs of different
        // subclasses can be told apart.
        AppUtils.logValues(getClass().getSimpleName(), message);
    }

    protected void logMessage(String message) {
        log(message);
    }

    // Set-up steps each screen calls itself from onCreate.

    protected void initialize() {
    }

    protected void initializeActivity() {
    }

    protected void initializeEditor() {
    }

    protected void initializeViews() {
    }

    protected void initializeFragments() {
    }

    protected void initHeaderViews() {
    }

    protected void initBackButton() {
    }

    protected void initViews() {
    }

    protected void initButtons() {
    }

    protected void initLoadingViews() {
    }

    protected void initTextViews() {
    }

    protected void findLoadingViews() {
    }

    protected void findTitleViews() {
    }

    protected void setupPager() {
    }
}
