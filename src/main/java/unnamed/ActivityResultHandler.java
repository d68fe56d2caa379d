/*
 * The contract a screen forwards its activity results to, and releases once it no longer needs the
 * handler.
 */
package unnamed;

import android.content.Intent;

/**
 * Something that takes part in a screen's activity results (such as a purchase flow) and holds
 * resources until released.
 */
public interface ActivityResultHandler {

    /** True when the result was this handler's and it has dealt with it. */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    void release();
}
