/*
 * Shows a full-screen, title-less progress dialog that walks a template download through four
 * rows: clip art, background frame, tagged image and template. A caller creates it with
 * newInstance, shows it, and waits for OnProgressReadyListener.onDisplayed before driving it,
 * because the row layouts are bound just before that call. Each show*Step method makes only its
 * own row's indicator visible, set*Progress writes a percentage into one row, and complete*Step
 * writes 100% there. The back key does not close it.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

public class DownloadProgressDialog extends BaseDialogFragment {

    /**
     * template is read for the displayed name in bindViews, so it must be non-null whenever
     * listener is.
     */
    TemplateCategory template;
    OnProgressReadyListener listener;
    LinearLayout clipArtLayout, backgroundFrameLayout, taggedImageLayout, templateLayout;

    public static DownloadProgressDialog newInstance(TemplateCategory template,
                                                     OnProgressReadyListener listener) {
        DownloadProgressDialog dialog = new DownloadProgressDialog();
        dialog.template = template;
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // onBackPressed is overridden without calling super, so the dialog's default cancel on
        // back never runs.
        Dialog dialog =  new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                onBackCancelled();
            }
        };
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background removes the default dialog frame, so only the inflated
        // layout is drawn.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog can return null when the fragment is not shown as a dialog, so the full-size
        // window layout is applied only when a dialog exists, after super.onStart has run.
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A copy the system rebuilds after a restart has no template or listener, and the download
        // it showed ended with the old screen: it closes at once.
        if (listener == null) {
            dismiss();
            return null;
        }
        inflateView(inflater, container);
        setupViews();
        // onDisplayed is called after bindViews, so the step and progress methods can be called
        // from it without reaching unbound row layouts.
        listener.onDisplayed();
        return rootView;
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_show_template_download_progress, container, false);
        return rootView;
    }

    @Override
    protected void setupViews() {
        bindViews();
    }

    @Override
    protected void bindViews() {
        // All four rows contain children with the same ids, imgIndicator and tvPercent, so the
        // step methods start each lookup from a row layout to reach that row's own child.
        clipArtLayout = (LinearLayout)rootView.findViewById(R.id.llDownloadingClipArt);
        backgroundFrameLayout = (LinearLayout)rootView.findViewById(R.id.llDownloadingBackgroundFrame);
        taggedImageLayout = (LinearLayout)rootView.findViewById(R.id.llDownloadingTaggedImage);
        templateLayout = (LinearLayout)rootView.findViewById(R.id.llDownloadingTemplate);
        ((TextView)rootView.findViewById(R.id.tvTemplateDisplayName)).setText(template.getName());
    }

    // Back presses are ignored while the download is running
    private void onBackCancelled() {

    }

    public interface OnProgressReadyListener {
        void onDisplayed();
    }

    /**
     * Each show*Step sets all four indicators, leaving exactly one visible whatever step was shown
     * before, so the steps may be shown in any order.
     */
    public void showClipArtStep() {
        clipArtLayout.findViewById(R.id.imgIndicator).setVisibility(View.VISIBLE);
        backgroundFrameLayout.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
        taggedImageLayout.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
        templateLayout.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
    }

    /**
     * The value is written as given, with no range check: 42 shows "42%" and 130 would show
     * "130%".
     */
    public void setClipArtProgress(int progress) {
        ((TextView)clipArtLayout.findViewById(R.id.tvPercent)).setText(String.valueOf(progress) + "%");
    }

    /**
     * Only the row's text changes; its indicator stays visible until another show*Step call moves
     * it.
     */
    public void completeClipArtStep() {
        ((TextView)clipArtLayout.findViewById(R.id.tvPercent)).setText("100%");
    }

    public void showBackgroundStep() {
        clipArtLayout.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
        backgroundFrameLayout.findViewById(R.id.imgIndicator).setVisibility(View.VISIBLE);
        taggedImageLayout.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
        templateLayout.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
    }

    public void setBackgroundProgress(int progress) {
        ((TextView)backgroundFrameLayout.findViewById(R.id.tvPercent)).setText(String.valueOf(progress) + "%");
    }

    public void completeBackgroundStep() {
        ((TextView)backgroundFrameLayout.findViewById(R.id.tvPercent)).setText("100%");
    }

    public void showTaggedImageStep() {
        clipArtLayout.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
        backgroundFrameLayout.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
        taggedImageLayout.findViewById(R.id.imgIndicator).setVisibility(View.VISIBLE);
        templateLayout.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
    }

    public void setTaggedImageProgress(int progress) {
        ((TextView)taggedImageLayout.findViewById(R.id.tvPercent)).setText(String.valueOf(progress) + "%");
    }

    public void completeTaggedImageStep() {
        ((TextView)taggedImageLayout.findViewById(R.id.tvPercent)).setText("100%");
    }

    public void showTemplateStep() {
        clipArtLayout.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
        backgroundFrameLayout.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
        taggedImageLayout.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
        templateLayout.findViewById(R.id.imgIndicator).setVisibility(View.VISIBLE);
    }

    public void setTemplateProgress(int progress) {
        ((TextView)templateLayout.findViewById(R.id.tvPercent)).setText(String.valueOf(progress) + "%");
    }

    public void completeTemplateStep() {
        ((TextView)templateLayout.findViewById(R.id.tvPercent)).setText("100%");
    }
}
