package unnamed;

/**
 * Stand-in for the analytics SDK's tracker (not in the build): records nothing.
 */
public class AnalyticsTracker {

    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void logEvent(AnalyticsEvent event) {
    }
}
