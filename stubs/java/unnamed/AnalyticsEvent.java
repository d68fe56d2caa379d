package unnamed;

/**
 * Stand-in for an analytics content event (the analytics SDK is not in the build): the fields a
 * caller puts go nowhere, as the stand-in tracker records nothing.
 */
public class AnalyticsEvent {

    public AnalyticsEvent putName(String name) {
        return this;
    }

    public AnalyticsEvent putType(String type) {
        return this;
    }

    public AnalyticsEvent putId(String id) {
        return this;
    }
}
