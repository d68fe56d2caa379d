package unnamed;

/**
 * Stand-in for the signed-in Facebook user of the Facebook sign-in service, which is not rebuilt:
 * EditorActivity only holds one in a field (nothing assigns it) and tests it against null.
 */
public class FacebookUser {
}
