package unnamed;

/**
 * A saved editor draft as the home screen remembers its choice of one. Drafts themselves live as
 * folders under FileUtils.getDraftWorksDir().
 */
public class EditorDraft {
}
