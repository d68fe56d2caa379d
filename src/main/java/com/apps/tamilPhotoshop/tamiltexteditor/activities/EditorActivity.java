/*
 * Runs the layered image editor screen. Once the zoom layout has been measured, it builds an
 * EditorCore. It then adds layers of several kinds, each chosen through a dialog or an embedded
 * fragment: photos, background frames, typed or quoted text, clip art, tagged images, pencil
 * sketches and characters. Each new layer goes to the editor through addLayer or insertLayer, and
 * then through the private addLayer here, which fades it in and selects it. The editor's starting
 * setup comes from intent extras (template, draft, size and layout, custom base image) or from a
 * saved bundle, held in editorConfiguration until the layout callback reads it. Saving an image,
 * saving a draft and exporting a template come back through the editor's EditorActions callbacks,
 * the first two behind an interstitial ad when one is ready, and the activity finishes with a
 * result or is replaced by a new editor.
 */
package com.apps.tamilPhotoshop.tamiltexteditor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;
import com.apps.tamilPhotoshop.text.base.FbbApplication;
import com.apps.tamilPhotoshop.text.widgets.zoomablelayout.ZoomLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityCallbacks;
import unnamed.ActivityResultHandler;
import unnamed.AesCrypto;
import unnamed.AppUtils;
import unnamed.BackgroundFrame;
import unnamed.BackgroundFrameCategory;
import unnamed.BackgroundFrameLayer;
import unnamed.BackgroundFramePickerDialog;
import unnamed.CharacterLayer;
import unnamed.CharacterLayer.CharacterType;
import unnamed.CharacterSelectFragment;
import unnamed.ClipArt;
import unnamed.ClipArtCategory;
import unnamed.ClipArtLayer;
import unnamed.ClipArtRepository;
import okhttp3.MediaType;
import unnamed.CustomFont;
import unnamed.CustomFontsManager;
import unnamed.DefaultWatermarkLayer;
import unnamed.DesignTemplate;
import unnamed.EditorCore;
import unnamed.EditorCore.EditorActions;
import unnamed.EditorCore.EditorLayoutType;
import unnamed.EditorCore.EditorSizeType;
import unnamed.FileUtils;
import unnamed.ExportedEditorImage;
import unnamed.EditorImageManager;
import unnamed.EditorImageManager.ExportImageCallback;
import unnamed.EditorLayer;
import unnamed.EditorLayer.LayerListener;
import unnamed.FacebookUser;
import unnamed.ApiClient;
import unnamed.ApiClient.ApiEndpoint;
import unnamed.FontCategory;
import okhttp3.RequestBody;
import unnamed.ImageLayer;
import okhttp3.MultipartBody;
import unnamed.QuoteCategory;
import unnamed.QuoteItem;
import unnamed.QuoteManager;
import unnamed.QuoteSelectDialog;
import unnamed.RewardAction;
import unnamed.SelectClipArtDialog;
import unnamed.SelectImageDialog;
import unnamed.PencilSketchEditorFragment;
import unnamed.PencilSketchLayer;
import unnamed.AddOrEditTextFragment;
import unnamed.AddOrEditTextFragment.AddEditListener;
import unnamed.AddOrEditTextFragment.EditMode;
import unnamed.Size;
import unnamed.StartNewEditorDialog;
import android.support.v4.app.FragmentTransaction;
import unnamed.TaggedImage;
import unnamed.TaggedImageDownloader;
import unnamed.TaggedImageLayer;
import unnamed.TaggedImagePickerDialog;
import unnamed.TaggedImageRepository;
import unnamed.TaggedImageRepository.TagsUpdateCallback;
import unnamed.TamilConverter;
import unnamed.TemplateCategory;
import unnamed.TemplateRepository;
import unnamed.TextLayer;
import unnamed.ThumbnailLoader;
import unnamed.UploadTemplateDialogFragment;
import unnamed.UserRegistrationManager;
import unnamed.WatermarkLayer;

/**
 * Every layer constructed in this activity receives the activity itself as its listener, so taps,
 * selection, delete and duplicate requests from those layers come back to onBack, onSelected,
 * onDelete and onDuplicate here.
 */
public class EditorActivity extends ActivityCallbacks implements LayerListener {

    private final int RC_EDITOR = 50505;
    /**
     * Stays null until the global-layout callback in setupEditorLayout runs, because EditorCore
     * needs the measured size of the zoom layout. Click handlers and layer callbacks dereference
     * it directly.
     */
    EditorCore editor;
    FrameLayout editorWrapper;
    /**
     * A single fragment instance, added once in initTextFragment, serves both inserting new text
     * and updating an existing TextLayer. The mode is chosen per call through configure.
     */
    AddOrEditTextFragment textFragment;
    /**
     * A single fragment instance, added once in initPencilSketchFragment, serves both INSERT and
     * UPDATE sessions. The mode is passed to startEditing each time.
     */
    PencilSketchEditorFragment pencilSketchFragment;
    /**
     * Created together with the fragment and passed on every configure call, so the fragment
     * always reports back to TextFragmentListener.
     */
    AddOrEditTextFragment.AddEditListener textFragmentListener;
    PencilSketchEditorFragment.EditCallback pencilSketchListener;
    /**
     * Showing or hiding the text editor is done only by switching this container between VISIBLE
     * and GONE. The fragment inside stays attached the whole time.
     */
    FrameLayout textFragmentContainer;
    /**
     * Like the text container, this container's visibility alone decides whether the sketch editor
     * is on screen.
     */
    FrameLayout pencilSketchContainer;
    /**
     * The banner ad is paused, resumed and destroyed in step with the activity lifecycle at the
     * end of the class.
     */
    private AdView adView;

    ImageView backButton;
    ImageView addImageButton;
    ImageView addBackgroundFrameButton;
    ImageView addTextButton;
    ImageView addTextQuoteButton;
    ImageView addClipArtButton;
    ImageView addTaggedImageButton;
    ImageView addPencilSketchButton;
    ImageView addCharacterButton;
    FacebookUser facebookUser;
    /**
     * Replaced with a brand-new instance by loadInterstitialAd after each shown ad closes. The
     * save paths read isLoaded on whichever instance is current.
     */
    InterstitialAd interstitialAd;

    /**
     * When non-null, this handler gets the first chance at every activity result except the
     * template pick with request code 2004. It is released and cleared in onDestroy.
     */
    ActivityResultHandler activityResultHandler;
    /**
     * Actions waiting for the editor to exist. runPendingActions posts them once the global-layout
     * callback has created EditorCore.
     */
    ArrayList<Runnable> pendingActions;
    /**
     * This preference key records that the developer-options dialog was already shown, so
     * showDeveloperOptionsDialog displays it at most once while the preference is kept.
     */
    String developerOptionsShownKey = "IS_TURN_OFF_DEVELOPER_OPTIONS_DIALOG_SHOWN_ALREADY_3";
    String addLayerTutorialShownKey = "IS_USE_ADD_LAYER_BUTTON_TUTORIAL_SHOWN_ALREADY_1";
    /**
     * JSON setup for the editor, taken from a decrypted draft or from the saved bundle. When it is
     * non-null and no template extras are present, setupEditorLayout keeps the PORTRAIT and P
     * defaults and lets EditorCore read everything else from this object.
     */
    JSONObject editorConfiguration = null;

    /**
     * Builds a fresh InterstitialAd each time instead of reloading the old one. Callers later
     * check isLoaded, and when no ad is ready they run the save step at once.
     */
    public void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ads));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor1);
        // This builds views and fragments and registers the layout listener, but the EditorCore
        // itself is only created on the first layout pass, which happens after onCreate returns.
        // That is why the draft and bundle configuration read further down still reaches the
        // editor.
        initializeEditor();
        loadInterstitialAd();
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        backButton = (ImageView) findViewById(R.id.imgBackButton);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon opens the start dialog. NewEditorListener turns a choice made
                // there into a replacement editor, or into a template pick handled in
                // onActivityResult.
                StartNewEditorDialog.newInstance(new NewEditorListener()).show(getSupportFragmentManager(), "fragment_start_new_editor");
            }
        });

        // Each button gets its own inline listener below. AddLayerClickListener maps the same view
        // ids to the same handler methods.
        addImageButton = (ImageView) findViewById(R.id.llAddImage);
        addBackgroundFrameButton = (ImageView) findViewById(R.id.llAddBackgroundFrame);
        addTextButton = (ImageView) findViewById(R.id.llAddText);
        addTextQuoteButton = (ImageView) findViewById(R.id.llAddTextQuote);
        addClipArtButton = (ImageView) findViewById(R.id.llAddClipArt);
        addPencilSketchButton = (ImageView) findViewById(R.id.llAddPencilSketch);
        addTaggedImageButton = (ImageView) findViewById(R.id.llAddTaggedImage);
        addCharacterButton = (ImageView) findViewById(R.id.llAddCharacter);

        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddImageClicked();
            }
        });

        addBackgroundFrameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddBackgroundFrameClicked();
            }
        });

        addTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddTextClicked();
            }
        });

        addTextQuoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddTextQuoteClicked();
            }
        });

        addClipArtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddClipArtClicked();
            }
        });

        addPencilSketchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddPencilSketchClicked();
            }
        });

        addTaggedImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddTaggedImageClicked();
            }
        });

        addCharacterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddCharacterClicked();
            }
        });

        // This runs only on a fresh start, since a recreated activity takes its configuration from
        // the bundle below. The draft folder is named by the draft id: id 42 gives config.dat
        // inside a folder "42" under the draft works directory.
        if (savedInstanceState == null && getIntent() != null && getIntent().hasExtra("DRAFT_TEMPLATE_ID_TO_USE")) {
            File draftTemplateLocation = new File(FileUtils.getDraftWorksDir(), "" + getIntent().getLongExtra("DRAFT_TEMPLATE_ID_TO_USE", 0L));
            File editorConfigFile = new File(draftTemplateLocation, "config.dat");
            String configInDevText = AppUtils.readFile(editorConfigFile);
            try {
                log("DRAFT_TEMPLATE_ID_TO_USE : " + getIntent().getLongExtra("DRAFT_TEMPLATE_ID_TO_USE", 0L));
                // the stored draft configuration is decrypted with the draft id as key
                editorConfiguration = new JSONObject(AesCrypto.decrypt(configInDevText, "" + getIntent().getLongExtra("DRAFT_TEMPLATE_ID_TO_USE", 0L)));
                // Adds isFromDraftTemplate=true to the parsed object before it is handed to
                // EditorCore.
                editorConfiguration.put("isFromDraftTemplate", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // When the bundle holds an editorConfiguration string, it takes over whatever was set
        // above. On recreation the draft branch is skipped anyway, because savedInstanceState is
        // non-null.
        if(savedInstanceState != null && savedInstanceState.containsKey("editorConfiguration")) {
            try {
                editorConfiguration = new JSONObject(savedInstanceState.getString("editorConfiguration"));
            } catch (JSONException e) {
                log("Error in get json object of editorSavedInstance ");
                e.printStackTrace();
            }
        }

        // Both calls run after the views exist. The dialog may appear over the editor, and the
        // purchase sync may show a progress dialog.
        showDeveloperOptionsDialog();
        syncUnsyncedPurchases();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // All instance state is written by the editor itself into the outgoing bundle.
        editor.saveInstanceState(outState);
    }

    @Override
    protected void initializeEditor() {
        // initializeViews must run first, because setupEditorLayout attaches a click listener to
        // editorWrapper and its callback later iterates pendingActions, both of which are set up
        // there.
        initializeViews();
        initializeToolbar();
        initializeFragments();
        setupEditorLayout();
        loadTaggedImageTags();
    }

    private void loadTaggedImageTags() {
        // The result arrives in TaggedImageTagsCallback. A successful update starts the
        // tagged-image download, and an error is only logged.
        TaggedImageRepository.getInstance(getApplicationContext()).getAllTaggedImageTags(false, new TaggedImageTagsCallback());
    }

    @Override
    protected void initializeViews() {
        editorWrapper = (FrameLayout) findViewById(R.id.flEditorWrapper);
        // The list is created here, before the layout callback can call runPendingActions on it.
        pendingActions = new ArrayList<>();
    }

    protected void initializeToolbar() {
        createToolbarListener();
    }

    protected void createToolbarListener() {
        new AddLayerClickListener();
    }

    @Override
    public void onBackPressed() {
        // Back is offered in priority order: first the sketch fragment, then the text fragment
        // (asked only if the sketch fragment declined, because of short-circuit evaluation), then
        // the editor's selection. The exit dialog appears only when none of them consumed it.
        if ((pencilSketchFragment != null && pencilSketchFragment.handleBack()) || (textFragment != null && textFragment.onBackPressed())) {
            // the open fragment consumed the back press
        } else if (editor != null && editor.deselectIfSelected()) {
            // the editor consumed the back press
        } else {
            showExitDialog();
        }
    }

    /**
     * Confirming goes through ExitConfirmListener, which deactivates the editor and finishes with
     * RESULT_CANCELED. Cancel leaves everything as it was.
     */
    protected void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Exit without saving...");
        builder.setMessage("Are you sure ?");
        builder.setPositiveButton("Exit", new ExitConfirmListener());
        builder.setNegativeButton("Cancel", new ExitCancelListener());
        builder.show();
    }

    protected void showDeveloperOptionsDialog() {
        // The dialog is relevant only while the system option that destroys activities on leave is
        // on. The preference is written before the dialog is shown, so it counts as shown even if
        // the user dismisses it.
        boolean isAlwaysFinishActivitiesOn = AppUtils.isAlwaysFinishActivities(this);
        if (isAlwaysFinishActivitiesOn) {
            // A missing preference reads as false, so the first run with the option on shows the
            // dialog.
            boolean isShownAlready = AppUtils.getBooleanPreference(this, developerOptionsShownKey, Boolean.valueOf(false));
            if (!isShownAlready) {
                AppUtils.putBooleanPreference(getApplicationContext(), developerOptionsShownKey, Boolean.valueOf(true));
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Turn Off Don't Keep Activities ...");
                builder.setMessage("It is recommended to turn off Don't keep activities checkbox in developer options for the smooth functioning of this app.Would you like to turn off this setting? \n\n ps :- You may need to scroll down to the bottom to see the checkbox.");
                builder.setPositiveButton("Go To Settings", new GoToSettingsListener());
                builder.setNegativeButton("Ignore", new IgnoreSettingsListener());
                builder.show();
            }
        }
    }

    @Override
    protected void initializeFragments() {
        // Both fragments are added up front, so later insert or edit requests only need to change
        // container visibility and configure the fragment.
        initTextFragment();
        initPencilSketchFragment();
    }

    private void initTextFragment() {
        textFragmentContainer = (FrameLayout) findViewById(R.id.flAddOrEditTextFragmentContainer);
        AddOrEditTextFragment fragment = AddOrEditTextFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // commit schedules the add rather than running it at once. The field is assigned right
        // away, so configure calls rely on the fragment being attached by the time a user taps Add
        // Text.
        transaction.add(R.id.flAddOrEditTextFragmentContainer, fragment);
        transaction.commit();
        textFragment = fragment;
        textFragmentListener = new TextFragmentListener();
    }

    private void initPencilSketchFragment() {
        pencilSketchContainer = (FrameLayout) findViewById(R.id.flAddOrEditPencilSketchFragmentContainer);
        PencilSketchEditorFragment fragment = PencilSketchEditorFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.flAddOrEditPencilSketchFragmentContainer, fragment);
        transaction.commit();
        pencilSketchFragment = fragment;
        // Insert turns the finished bitmap into a new PencilSketchLayer. Update swaps the bitmap
        // on the layer being edited. onFinish hides the container whichever way the session ended.
        pencilSketchListener = new PencilSketchEditorFragment.EditCallback() {

            @Override
            public void onCancel() {
                log("onAddOrEditTextFragmentCancelled");
            }

            @Override
            public void onInsert(Bitmap pencilSketchBitmap) {
                log("onAddOrEditPencilSketchFragmentInserted");
                addPencilSketchLayer(pencilSketchBitmap);
            }

            @Override
            public void onUpdate(PencilSketchLayer layer, Bitmap pencilSketchBitmap) {
                log("onAddOrEditTextFragmentUpdated");
                // The bitmap is set on the layer first, so refreshBackground works from the new
                // content.
                layer.setBitmap(pencilSketchBitmap);
                layer.refreshBackground();
            }

            @Override
            public void onFinish() {
                log("onAddOrEditTextFragmentAlways");
                hidePencilSketchEditor();
            }

        };
    }

    private void addPencilSketchLayer(Bitmap pencilSketchBitmap) {
        log("addPencilSketchLayer : " + pencilSketchBitmap);
        // The layer is passed to the editor first, and only then given to the private addLayer for
        // fade-in and selection.
        PencilSketchLayer layer = new PencilSketchLayer(editor, pencilSketchBitmap, this);
        editor.addLayer(layer);
        addLayer(layer);
    }

    /**
     * Picks a font by language. The English and Tamil defaults are cached in static fields on
     * TextLayer after the first lookup, while any other category asks CustomFontsManager every
     * time.
     */
    private void addTextLayer(String text, FontCategory captionLanguage) {
        log("addTextLayer : " + text + ", " + captionLanguage);
        final CustomFont font;
        if (captionLanguage == FontCategory.ENGLISH) {
            if (TextLayer.defaultLatinFont == null) {
                TextLayer.defaultLatinFont = CustomFontsManager.getInstance(this, FontCategory.ENGLISH).getDefaultFont();
            }
            font = TextLayer.defaultLatinFont;
        } else if (captionLanguage == FontCategory.TAMIL) {
            if (TextLayer.defaultTamilFont == null) {
                TextLayer.defaultTamilFont = CustomFontsManager.getInstance(this, FontCategory.TAMIL).getDefaultFont();
            }
            font = TextLayer.defaultTamilFont;
        } else {
            font = CustomFontsManager.getInstance(this, captionLanguage).getDefaultFont();
        }
        // Tamil input is converted asynchronously into a Unicode and an ASCII form. The result
        // callback wraps the layer creation in runOnUiThread, because the views must be created
        // and attached on the UI thread.
        if (captionLanguage == FontCategory.TAMIL) {
            TamilConverter.getInstance(this).convert(text, new TamilConverter.ConversionCallback() {
                @Override
                public void onResult(String fontValueUnicode, String fontValueAscii) {
                    try {
                        log(" === textLayer adding  == " + fontValueUnicode + " --- " + fontValueAscii + "  --  " + font);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Both converted forms are stored on the layer. For other
                                // languages the same text is passed for both, as in the branch
                                // below.
                                final TextLayer textLayer = new TextLayer(editor, fontValueUnicode, fontValueAscii, TextLayer.defaultTextColor, font.getDefaultFontSize(), font, EditorActivity.this);

                                editor.addLayer(textLayer);
                                addLayer(textLayer);

                                // enforce a minimum layer size once the layer has been laid out
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // This runs 500 ms after the layer was added, so the
                                            // content view has been measured. A width under 80 dp
                                            // or a height under 60 dp is raised to that minimum: a
                                            // 50x100 dp view becomes 80x100 dp, and a 120x70 dp
                                            // view is left unchanged.
                                            int actualWidth = textLayer.getContentView().getWidth();
                                            int actualHeight = textLayer.getContentView().getHeight();
                                            Size sizeInConfig = new Size(actualWidth, actualHeight);
                                            if (sizeInConfig != null) {
                                                boolean modified = false;
                                                int modifiedWidth = sizeInConfig.width;
                                                int modifiedHeight = sizeInConfig.height;
                                                // dpToPx turns the 80 dp minimum into pixels for
                                                // this screen, for example about 160 px at a density
                                                // of 2.0, so the comparison is pixel against pixel.
                                                if (sizeInConfig.width < AppUtils.dpToPx(getApplicationContext(), 80.0F)) {
                                                    modifiedWidth = AppUtils.dpToPx(getApplicationContext(), 80.0F);
                                                    modified = true;
                                                }
                                                if (sizeInConfig.height < AppUtils.dpToPx(getApplicationContext(), 60.0F)) {
                                                    modifiedHeight = AppUtils.dpToPx(getApplicationContext(), 60.0F);
                                                    modified = true;
                                                }
                                                if (modified) {
                                                    log("Updating to new size : " + modifiedWidth + " , " + modifiedHeight);
                                                    textLayer.setSize(new Size(modifiedWidth, modifiedHeight));
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, 500L);
                            }
                        });
                    } catch (Exception e) {
                        // A failure while posting the layer creation is only logged, and no layer
                        // is added.
                        log(" === Exp in adding text layer == " + e.getMessage() + " \n,,\n " + e.toString());
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // For non-Tamil text no conversion is needed, so the layer is built synchronously,
            // with the same string as both the Unicode and the ASCII value.
            TextLayer textLayer = new TextLayer(editor, text, text, TextLayer.defaultTextColor, font.getDefaultFontSize(), font, EditorActivity.this);
            editor.addLayer(textLayer);
            addLayer(textLayer);
        }
    }

    private void onAddClipArtClicked() {
        // Opens with no initial category, unlike the launch path in setupEditorLayout, which
        // passes the category from the intent.
        showClipArtSelector(null);
    }

    protected void showClipArtSelector(ClipArtCategory initialCategory) {
        SelectClipArtDialog dialog = SelectClipArtDialog.newInstance(initialCategory, new SelectClipArtDialog.SelectionListener() {
            @Override
            public void onSelectionConfirmed(ClipArtCategory category, ClipArt clipArt) {
                addClipArtLayer(clipArt);
            }

            @Override
            public void onCancel() {
                log("onClipArtCancelled");
            }
        });
        // With setCancelable(false), back presses and outside taps do not close the dialog, so it
        // ends only through its own confirm or cancel callbacks.
        dialog.setCancelable(false);
        dialog.setStyle(0, R.style.Theme_FbbApp);
        dialog.show(getSupportFragmentManager(), "fragment_select_clip_art");
    }

    private void addClipArtLayer(ClipArt clipArt) {
        log("addClipArtLayer : " + clipArt);
        ClipArtLayer layer = new ClipArtLayer(editor, clipArt, this);
        editor.addLayer(layer);
        addLayer(layer);
    }

    private void onAddBackgroundFrameClicked() {
        showBackgroundFrameSelector();
    }

    protected void showBackgroundFrameSelector() {
        BackgroundFramePickerDialog dialog = BackgroundFramePickerDialog.newInstance(new BackgroundFramePickerDialog.SelectionListener() {
            @Override
            public void onFrameSelected(BackgroundFrameCategory category, BackgroundFrame frame) {
                addBackgroundFrameLayer(frame);
            }

            @Override
            public void onCancel() {
                log("onBackgroundFrameCancelled");
            }
        });
        dialog.setCancelable(false);
        dialog.setStyle(0, R.style.Theme_FbbApp);
        dialog.show(getSupportFragmentManager(), "fragment_select_background_frame");
    }

    /**
     * New frames go just above the frames already at the bottom of the stack instead of on top, so
     * they stay behind other content.
     */
    private void addBackgroundFrameLayer(BackgroundFrame frame) {
        log("addBackgroundFrameLayer : " + frame);
        BackgroundFrameLayer layer = new BackgroundFrameLayer(editor, frame, this);
        // insert above the background frames already at the bottom of the stack
        int position = 0;
        // Worked cases: layers [Frame, Frame, Text] give position 2; [Frame, Text] gives 1; [Text]
        // or an empty list gives 0. Only the first two slots are checked, so [Frame, Frame, Frame]
        // still gives 2.
        if (editor.getLayers().size() > 0 && editor.getLayers().get(0) instanceof BackgroundFrameLayer) {
            position = 1;
            if (editor.getLayers().size() > 1 && editor.getLayers().get(1) instanceof BackgroundFrameLayer) {
                position = 2;
            }
        }
        editor.insertLayer(layer, position);

        // Background frames are skipped by the fade-in inside addLayer but are still selected.
        addLayer(layer);
    }

    private void onAddImageClicked() {
        showImageSelector(null);
    }

    /**
     * A null imageLayer means add a new layer. A non-null one comes from onSelected and means
     * replace the picture of that existing layer.
     */
    protected void showImageSelector(final ImageLayer imageLayer) {
        SelectImageDialog dialog = SelectImageDialog.newInstance(new SelectImageDialog.ImageSelectionListener() {
            @Override
            public void onImageSelected(String filePath) {
                if (imageLayer == null) {
                    addImageLayer(filePath);
                } else {
                    // In replace mode no layer is added. The existing layer gets the new path and
                    // is refreshed where it is.
                    imageLayer.setFilePath(filePath);
                    imageLayer.refreshBackground();
                }
            }

            @Override
            public void onCancel() {
                log("onImageCancelled");
            }
        });
        dialog.setCancelable(false);
        dialog.setStyle(0, R.style.Theme_FbbApp);
        dialog.show(getSupportFragmentManager(), "fragment_select_image");
    }

    private void addImageLayer(String filePath) {
        log("addImageLayer : " + filePath);
        ImageLayer layer = new ImageLayer(editor, filePath, this);
        editor.addLayer(layer);
        addLayer(layer);
    }

    private void onAddTaggedImageClicked() {
        showTaggedImageSelector();
    }

    protected void showTaggedImageSelector() {
        TaggedImagePickerDialog dialog = TaggedImagePickerDialog.newInstance(new TaggedImagePickerDialog.TaggedImageSelectionListener() {
            @Override
            public void onImageSelected(TaggedImage taggedImage) {
                addTaggedImageLayer(taggedImage);
            }

            @Override
            public void onCancelled() {
                log("onTaggedImageCancelled");
            }
        });
        dialog.setCancelable(false);
        dialog.setStyle(0, R.style.Theme_FbbApp);
        dialog.show(getSupportFragmentManager(), "fragment_select_tagged_image");
    }

    private void addTaggedImageLayer(TaggedImage taggedImage) {
        log("addTaggedImageLayer : " + taggedImage);
        TaggedImageLayer layer = new TaggedImageLayer(editor, taggedImage, this);
        editor.addLayer(layer);
        addLayer(layer);
    }

    private void onAddCharacterClicked() {
        showCharacterSelector();
    }

    private void showCharacterSelector() {
        // The picker always opens without a preselected character and in MEME mode. The type the
        // user ends up choosing comes back in the callback.
        Character initialCharacter = null;
        CharacterSelectFragment.newInstance(CharacterType.MEME, initialCharacter, new CharacterSelectFragment.CharacterSelectedCallback() {
            @Override
            public void onCharacterSelected(CharacterType characterType, Character character) {
                addCharacterLayer(characterType, character);
            }
        }).show(getSupportFragmentManager(), "fragment_select_character");
    }

    private void addCharacterLayer(CharacterType characterType, Character character) {
        log("addCharacterLayer Temp : " + character);
        // The character is turned into a one-character string by concatenation. The layer is
        // created in black with the fixed value 90 passed where the other layers pass a font size.
        CharacterLayer layer = new CharacterLayer(editor, character + "", Color.BLACK, 90, characterType, this);
        editor.addLayer(layer);
        addLayer(layer);
    }

    private void onAddPencilSketchClicked() {
        showPencilSketchEditor();
    }

    private void showPencilSketchEditor() {
        pencilSketchContainer.setVisibility(View.VISIBLE);
        // INSERT mode passes no layer. editPencilSketchLayer below passes the tapped layer with
        // UPDATE instead.
        pencilSketchFragment.startEditing(PencilSketchEditorFragment.EditMode.INSERT, null, pencilSketchListener);
    }

    private void editPencilSketchLayer(PencilSketchLayer layer) {
        pencilSketchContainer.setVisibility(View.VISIBLE);
        pencilSketchFragment.startEditing(PencilSketchEditorFragment.EditMode.UPDATE, layer, pencilSketchListener);
    }

    private void hidePencilSketchEditor() {
        pencilSketchContainer.setVisibility(View.GONE);
    }

    private void onAddTextQuoteClicked() {
        showQuoteSelector(null);
    }

    private void showQuoteSelector(QuoteCategory initialCategory) {
        // Unlike the other pickers, this dialog keeps the default cancelable setting, so back or
        // an outside tap can dismiss it without a selection.
        QuoteSelectDialog dialog = QuoteSelectDialog.newInstance(initialCategory, new QuoteSelectDialog.OnQuoteSelectedListener() {
            @Override
            public void onQuoteSelected(QuoteItem quote) {
                addTextLayerForQuote(quote);
            }
        });
        dialog.show(getSupportFragmentManager(), "fragment_select_quote");
    }

    private void addTextLayerForQuote(QuoteItem quote) {
        log("addTextLayerForQuote : " + quote);
        // A quote already carries both its Unicode and ASCII text, so it skips TamilConverter and
        // always uses the Tamil default font, fetched fresh rather than through the cached
        // TextLayer field.
        final CustomFont font = CustomFontsManager.getInstance(this, FontCategory.TAMIL).getDefaultFont();
        TextLayer textLayer = new TextLayer(editor, quote.getUnicodeText(), quote.getAsciiText(), TextLayer.defaultTextColor, font.getDefaultFontSize(), font, EditorActivity.this);
        editor.addLayer(textLayer);
        log(" === textLayer for quote added successfully == ");
        addLayer(textLayer);
    }

    private void onAddTextClicked() {
        showTextEditor();
    }

    private void showTextEditor() {
        textFragmentContainer.setVisibility(View.VISIBLE);
        // INSERT with a null layer starts a blank entry. Results come back to
        // TextFragmentListener.onInsert.
        textFragment.configure(EditMode.INSERT, null, textFragmentListener);
        textFragment.showKeyboard();
    }

    private void editTextLayer(TextLayer layer) {
        textFragmentContainer.setVisibility(View.VISIBLE);
        // UPDATE hands the tapped layer to the fragment. Changes come back through onUpdate or
        // onDelete on TextFragmentListener.
        textFragment.configure(EditMode.UPDATE, layer, textFragmentListener);
        textFragment.showKeyboard();
    }

    private void hideTextEditor() {
        textFragmentContainer.setVisibility(View.GONE);
    }

    private void runPendingActions() {
        // Nothing runs if the activity is already finishing. runOnUiThread runs each action
        // immediately when called on the UI thread, which the layout callback is.
        if (!isFinishing()) {
            for (Runnable runnable : pendingActions) {
                runOnUiThread(runnable);
            }
        }
    }

    private void setupEditorLayout() {
        final ZoomLayout zoomLayout = (ZoomLayout) findViewById(R.id.zlEditor);

        final FrameLayout layerButtonPanel = (FrameLayout) findViewById(R.id.flEditorButtonPanel);
        // The zoom layout has no size until its first layout pass, so the editor is built from
        // inside this global-layout callback.
        zoomLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, because global layout fires again on later
                // passes and the editor must be created only once.
                zoomLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (!isFinishing()) {
                    DesignTemplate templateToLoad = null;
                    Size editorSize = new Size(zoomLayout.getWidth(), zoomLayout.getHeight());
                    EditorSizeType size = EditorSizeType.PORTRAIT;
                    EditorLayoutType layout = EditorLayoutType.P;
                    // Precedence: template extras win, then a draft or saved configuration, then
                    // explicit size and layout extras. With none of them the editor is PORTRAIT
                    // with layout P.
                    if (getIntent().hasExtra("TEMPLATE_CATEGORY_ID") && getIntent().hasExtra("TEMPLATE_FILENAME")) {
                        long categoryId = getIntent().getLongExtra("TEMPLATE_CATEGORY_ID", 0L);
                        String filename = getIntent().getStringExtra("TEMPLATE_FILENAME");
                        templateToLoad = TemplateRepository.getInstance(getApplicationContext()).findTemplateById(categoryId).findTemplate(filename);
                        // The template decides the size, while the layout is still forced to P.
                        size = templateToLoad.getEditorSizeType();
                        layout = EditorLayoutType.P;
                    } else if (editorConfiguration != null) {
                        // keep default values, actual configurations will be taken from this.editorConfiguration
                        size = EditorSizeType.PORTRAIT;
                        layout = EditorLayoutType.P;
                    } else {
                        if (getIntent().hasExtra(EditorSizeType.class.getName())) {
                            size = EditorSizeType.fromString(getIntent().getStringExtra(EditorSizeType.class.getName()));
                        }
                        if (getIntent().hasExtra(EditorLayoutType.class.getName())) {
                            layout = EditorLayoutType.fromString(getIntent().getStringExtra(EditorLayoutType.class.getName()));
                        }
                    }
                    // A custom size needs a base image. The file named by BASE_IMAGE_FILE_PATH is
                    // loaded at the largest thumbnail size, and if that returns null the editor
                    // falls back to a plain PORTRAIT canvas.
                    if (size == EditorSizeType.CUSTOM) {
                        size.imagePath = getIntent().getStringExtra("BASE_IMAGE_FILE_PATH");
                        size.baseBitmap = ThumbnailLoader.loadThumbnailFile(getApplicationContext(), new File(size.imagePath), true, ThumbnailLoader.ThumbnailSizes.sizeMax);
                        if (size.baseBitmap == null) {
                            size = EditorSizeType.PORTRAIT;
                        }
                    }
                    log("Making Editor : template - " + templateToLoad);
                    // editorSize is the measured pixel size of the zoom layout. The
                    // EditorActionsListener passed here receives the editor's save, draft and
                    // template-export requests.
                    editor = new EditorCore(EditorActivity.this, zoomLayout, templateToLoad, editorConfiguration, size, layout, layerButtonPanel, editorSize, new EditorActionsListener());
                    if (getIntent() != null) {
                        // A launch can ask for a picker to open right away. A quote category is
                        // checked first, so when both extras are present only the quote picker
                        // opens. Ids of 0 or less, including the -1 default, open nothing.
                        if (getIntent().hasExtra(QuoteCategory.class.getName())) {
                            long quoteCategoryId = getIntent().getLongExtra(QuoteCategory.class.getName(), -1L);
                            if (quoteCategoryId > 0L) {
                                QuoteCategory initialQuoteCategory = QuoteManager.getInstance(getApplicationContext()).getQuoteCategoryById(quoteCategoryId);
                                showQuoteSelector(initialQuoteCategory);
                            }
                        } else if (getIntent().hasExtra(ClipArtCategory.class.getName())) {
                            long clipArtCategoryId = getIntent().getLongExtra(ClipArtCategory.class.getName(), -1L);
                            if (clipArtCategoryId > 0L) {
                                ClipArtCategory initialClipArtCategory = ClipArtRepository.getInstance(getApplicationContext()).findById(clipArtCategoryId);
                                showClipArtSelector(initialClipArtCategory);
                            }
                        }
                    }

                    // The editor now exists, so queued actions can use it.
                    runPendingActions();
                }
            }

            class EditorActionsListener implements EditorActions {

                @Override
                public void onConfirmSave() {
                    // When an ad is ready, the export waits until the user closes it, and a new ad
                    // is requested first for the next save. Otherwise the export starts
                    // immediately.
                    if(interstitialAd.isLoaded()) {
                        interstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                                loadInterstitialAd();
                                exportImage();
                            }
                        });
                        interstitialAd.show();
                    }else{
                        exportImage();
                    }
                }

                @Override
                public void onSaveAsDraft() {
                    // Same ad gate as onConfirmSave, except that closing the ad leads to saving a
                    // draft.
                    if(interstitialAd.isLoaded()) {
                        interstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                                loadInterstitialAd();
                                saveDraftAsTemplate();
                            }
                        });
                        interstitialAd.show();
                    }else{
                        saveDraftAsTemplate();
                    }
                }

                @Override
                public void onExportAsTemplate() {
                    // Template export goes straight to the upload dialog, with no ad.
                    exportAsTemplate();
                }
            }
        });

        editorWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the empty area around the canvas clears the current selection. Taps on
                // a layer are handled by the layer and its listener.
                if (editor.getSelectedLayer() != null) {
                    editor.deselectLayer();
                }
            }
        });

        layerButtonPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor.getSelectedLayer() != null) {
                    editor.deselectLayer();
                }
            }
        });
    }

    /**
     * A rewarded-video action only sets a local flag and deselects. Every other action is recorded
     * on the server through UserRegistrationManager, with a progress dialog shown while the
     * request runs.
     */
    private void handleWatermarkRemoval(RewardAction rewardAction, String developerPayload) {
        if (rewardAction == RewardAction.WATCH_REWARDED_VIDEO) {
            UserRegistrationManager.getInstance(FbbApplication.getInstance())
                    .setWatermarkRemovedForDevice(true);
            if (editor.hasSelectedLayer()) {
                editor.deselectLayer();
            }
        } else {
            try {
                if (!isFinishing()) {
                    // Failures while showing the progress dialog are only printed, so the server
                    // request is still sent.
                    showProgressDialog("Removing Watermark", "This might take a minute");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            final UserRegistrationManager manager = UserRegistrationManager.getInstance(FbbApplication.getInstance());
            manager.buildInsertWatermarkRemovalHistoryRequest(rewardAction, developerPayload, new UserRegistrationManager.WatermarkRemovalCallback() {
                @Override
                public void onSuccess(boolean success) {
                    // The result is ignored once the activity is finishing, so no toast or
                    // selection change hits a closing screen.
                    if (!isFinishing()) {
                        hideProgressDialog();
                        String message;
                        if (success) {
                            String welcomeMsg = "";
                            // The greeting with the user's name is added only for that share
                            // action and only when facebookUser is set.
                            if (rewardAction == RewardAction.SHARE_ABOUT_MTM_ON_FACEBOOK && facebookUser != null) {
                                welcomeMsg = "Welcome " + manager.getFacebookUserName() + ".\n";
                            }
                            message = welcomeMsg + "Watermark has been removed. Thank you";
                        } else {
                            message = "" + "Failed to remove watermark. please contact us for any support";
                        }
                        AppUtils.showLongToast(getApplicationContext(), message);
                        if (editor.hasSelectedLayer()) {
                            editor.deselectLayer();
                        }
                        // Launches carrying DO_FACEBOOK_LOGIN_ON_CREATE end as soon as the result
                        // is shown, finishing with RESULT_CANCELED.
                        if (getIntent() != null && getIntent().hasExtra("DO_FACEBOOK_LOGIN_ON_CREATE")) {
                            finishWithResult(null);
                        }
                    }
                }

                @Override
                public void onError(String reason) {
                    hideProgressDialog();
                    AppUtils.showShortToast(EditorActivity.this, "Error Removing Watermark : " + reason);
                }
            });

        }
    }

    private void saveDraftAsTemplate() {
        try {
            // The savingAsDraft flag stops a second save from starting while one is in progress.
            // saveAsDraft returns its status directly, so the progress dialog is shown and hidden
            // around a call on this thread.
            if (!editor.savingAsDraft) {
                showProgressDialog("Saving Draft", "Please wait...");
                boolean status = editor.saveAsDraft();
                log("editor saving status : " + status);
                if (status) {
                    AppUtils.showShortToast(this, "Saved current editor configuration as template successfully");
                } else {
                    AppUtils.showShortToast(this, "Failed to save as template");
                }
                hideProgressDialog();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void exportAsTemplate() {
        try {
            // The current configuration and a capture of the canvas are handed to the upload
            // dialog. The configuration is also logged.
            JSONObject shareJson = editor.getEditorConfig();
            showExportTemplateDialog(shareJson, editor.captureEditor());
            AppUtils.logTagged("template configuration", shareJson.toString());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    protected void showExportTemplateDialog(final JSONObject configuration, final Bitmap previewBitmap) {
        UploadTemplateDialogFragment dialog = UploadTemplateDialogFragment.newInstance(previewBitmap, new UploadTemplateDialogFragment.UploadCallback() {
            @Override
            public void onUpload(TemplateCategory category, String name, Bitmap previewBitmap) {
                log("onExportAsTemplateUploadClicked " + category + " ,, " + name + " ,, " + previewBitmap);
                // TextUtils.isEmpty also accepts null. Names need at least 4 characters, so "abc"
                // is rejected with a toast and "abcd" goes on to upload.
                if (TextUtils.isEmpty(name) || name.length() <= 3) {
                    AppUtils.showShortToast(getApplicationContext(), "display name must be more than 3 letters");
                } else {
                    uploadTemplate(category, configuration, name, previewBitmap);
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "fragment_export_as_template");
    }

    private void uploadTemplate(final TemplateCategory category, final JSONObject configuration, final String name, final Bitmap previewBitmap) {
        showProgressDialog("Contacting Server", "Uploading Template");
        ApiClient.startMultipartApiRequest(new ApiClient.MultipartObjectApiCallback() {

            @Override
            public RequestBody createRequestBody() {
                // The preview is scaled to card size and encoded as JPEG at quality 80. A
                // compression failure is only printed, and the form is still built from whatever
                // bytes the stream holds.
                Bitmap resized = ThumbnailLoader.resizeToPreferred(previewBitmap, ThumbnailLoader.ThumbnailSizes.sizeCard);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                try {
                    resized.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Everything is sent as one multipart form: category id, configuration JSON,
                // display name, thumbnail size and orientation, device identification values from
                // UserRegistrationManager, and the JPEG as image.jpg.
                MultipartBody body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("templateCategoryId", String.valueOf(category.getId()))
                        .addFormDataPart("templateConfiguration", configuration.toString())
                        .addFormDataPart("templateDisplayName", name)
                        .addFormDataPart("thumbnailImageWidth", String.valueOf(resized.getWidth()))
                        .addFormDataPart("thumbnailImageHeight", String.valueOf(resized.getHeight()))
                        .addFormDataPart("thumbnailImageOrientation", resized.getWidth() > resized.getHeight() ? "landscape" : "portrait")
                        .addFormDataPart("deviceUniqueId", UserRegistrationManager.getInstance(getApplicationContext()).getDeviceUniqueId())
                        .addFormDataPart("deviceSecret", UserRegistrationManager.getInstance(getApplicationContext()).getDeviceSecret())
                        .addFormDataPart("deviceRegistrationCode", String.valueOf(UserRegistrationManager.getInstance(getApplicationContext()).getUserRowId()))
                        .addFormDataPart("file", "image.jpg", RequestBody.create(MediaType.parse("image/jpeg"), byteArrayOutputStream.toByteArray()))
                        .build();
                log(" == templateConfiguration === " + configuration.toString());
                return body;
            }

            @Override
            public ApiEndpoint getEndpoint() {
                log("getApiRequestEndPoint : " + ApiEndpoint.UPLOAD_TEMPLATE.toString());
                return ApiEndpoint.UPLOAD_TEMPLATE;
            }

            @Override
            public void onSuccess(JSONObject result) {
                log("onApiRequestDone : " + result);
                hideProgressDialog();
                AppUtils.showShortToast(getApplicationContext(), "Template uploaded successfully");
                // A successful upload closes the editor with RESULT_CANCELED, since there is no
                // exported image to return.
                finishWithResult(null);
            }

            @Override
            public void onError(String error) {
                log("onApiRequestError : " + error);
                hideProgressDialog();
                // The server's error text is shown as is, and the activity stays open so the user
                // can retry.
                AppUtils.showShortToast(getApplicationContext(), error);
            }

            @Override
            public void onDone(String result) {
                log("onApiRequestAlways : " + result);
            }
        });
    }

    private void exportImage() {
        showProgressDialog("Creating Image", "Please wait...");
        // The result callback decides the outcome. Success returns the image id to the caller, and
        // failure shows the message and keeps the editor open.
        EditorImageManager.getInstance(this).exportEditorImage(editor, new ExportImageCallback() {

            @Override
            public void onSuccess(ExportedEditorImage image) {
                hideProgressDialog();
                log("onEditorInstanceExportSuccessful : " + image);
                if (!isFinishing()) {
                    // The editor is deactivated before finishing, as the exit and replace paths
                    // also do.
                    editor.setActive(false);
                    finishWithResult(image);
                }
            }

            @Override
            public void onError(String message) {
                hideProgressDialog();
                if (!isFinishing()) {
                    AppUtils.showShortToast(getApplicationContext(), message);
                }
            }
        });
    }

    /**
     * Callers get RESULT_OK with EXPORTED_EDITOR_IMAGE_ID only when an image was exported. Every
     * other way out of this method reports RESULT_CANCELED.
     */
    private void finishWithResult(ExportedEditorImage image) {
        if (image != null) {
            Intent data = new Intent();
            data.putExtra("EXPORTED_EDITOR_IMAGE_ID", image.getId());
            setResult(Activity.RESULT_OK, data);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
        // Called right after finish, this suppresses the closing animation, matching the
        // NO_ANIMATION flag set on all launch intents below.
        overridePendingTransition(0, 0);
    }

    /**
     * Size and layout are stored as strings under their class names, which setupEditorLayout reads
     * back with fromString.
     */
    protected static Intent createEditorIntent(Context context, EditorSizeType size, EditorLayoutType layout) {
        Intent in = new Intent(context, EditorActivity.class);
        in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        in.putExtra(EditorSizeType.class.getName(), size.toString());
        in.putExtra(EditorLayoutType.class.getName(), layout.toString());
        return in;
    }

    /**
     * The CUSTOM size makes setupEditorLayout load the file at filePath as the base bitmap.
     */
    protected static Intent createCustomImageIntent(Context context, String filePath) {
        Intent in = new Intent(context, EditorActivity.class);
        in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        in.putExtra(EditorSizeType.class.getName(), EditorSizeType.CUSTOM.toString());
        in.putExtra("BASE_IMAGE_FILE_PATH", filePath);
        return in;
    }

    /**
     * onCreate reads this id to find and decrypt the draft's config.dat.
     */
    protected static Intent createDraftIntent(Context context, long draftId) {
        Intent in = new Intent(context, EditorActivity.class);
        in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        in.putExtra("DRAFT_TEMPLATE_ID_TO_USE", draftId);
        return in;
    }

    /**
     * setupEditorLayout uses the category id and template name to find the DesignTemplate again.
     */
    protected static Intent createTemplateIntent(Context context, DesignTemplate design) {
        Intent in = new Intent(context, EditorActivity.class);
        in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        in.putExtra("TEMPLATE_CATEGORY_ID", design.getCategory().getId());
        in.putExtra("TEMPLATE_FILENAME", design.getName());
        return in;
    }

    // LayerListener
    @Override
    public void onBack(EditorLayer layer) {
        // A tap toggles selection: the selected layer is deselected, and any other layer becomes
        // selected. addLayer relies on this to select a freshly added layer.
        if (editor.getSelectedLayer() != null && editor.getSelectedLayer().equals(layer)) {
            editor.deselectLayer();
        } else {
            editor.selectLayer(layer);
        }
    }

    @Override
    public void onSelected(EditorLayer layer) {
        log("onDoubleTap : " + layer);
        // The instanceof checks are tried in order, so a type listed earlier wins over any
        // supertype listed later. Only sketch, text and image layers open an editor, and the rest
        // fall into the empty branches.
        if (layer instanceof PencilSketchLayer) {
            editPencilSketchLayer((PencilSketchLayer) layer);
        } else if (layer instanceof CharacterLayer) {
            // not editable
        } else if (layer instanceof TextLayer) {
            editTextLayer((TextLayer) layer);
        } else if (layer instanceof DefaultWatermarkLayer) {
            // not editable
        } else if (layer instanceof WatermarkLayer) {
            // not editable
        } else if (layer instanceof TaggedImageLayer) {
            // not editable
        } else if (layer instanceof ClipArtLayer) {
            // not editable
        } else if (layer instanceof BackgroundFrameLayer) {
            // not editable
        } else if (layer instanceof ImageLayer) {
            ImageLayer imageLayer = (ImageLayer) layer;
            showImageSelector(imageLayer);
        }
    }

    @Override
    public void onDelete(EditorLayer layer) {
        log("onDeleteButtonClicked : " + layer);
        // The default watermark can never be deleted from here. Every other layer goes through a
        // confirmation dialog.
        if (layer instanceof DefaultWatermarkLayer) {
            AppUtils.showShortToast(this, "Can't delete this watermark. Thanks");
        } else {
            confirmDeleteLayer(layer);
        }
    }

    @Override
    public void onDuplicate(EditorLayer layer) {
        log("onDuplicateButtonClicked : " + layer);
        try {
            // A null duplicate is skipped silently. Any exception becomes a toast and the layer
            // stack is left as it was.
            EditorLayer duplicate = editor.duplicateLayer(layer);
            if (duplicate != null) {
                editor.addLayer(duplicate);
                addLayer(duplicate);
            }
        } catch (Exception ex) {
            AppUtils.showShortToast(getApplicationContext(), "Failed to duplicate layer");
            ex.printStackTrace();
        }
    }

    private void addLayer(final EditorLayer layer) {
        try {
            // Background frames appear without the fade-in. Other layers fade in, and a failure in
            // fading is only printed.
            if (!(layer instanceof BackgroundFrameLayer)) {
                layer.fadeIn();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Selection is posted 50 ms later instead of running at once. Going through onBack, the
        // new layer is selected, or deselected if it was somehow already the selected one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    onBack(layer);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 50L);
    }

    protected void confirmDeleteLayer(final EditorLayer layer) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The title uses the first matching type and falls back to "Layer". DefaultWatermarkLayer
        // never reaches this dialog, because onDelete stops it.
        String layerName = "Layer";
        if (layer instanceof ClipArtLayer) {
            layerName = "Clip Art Layer";
        } else if (layer instanceof WatermarkLayer) {
            layerName = "Watermark Layer";
        } else if (layer instanceof BackgroundFrameLayer) {
            layerName = "Background Layer";
        } else if (layer instanceof ImageLayer) {
            layerName = "Image Layer";
        } else if (layer instanceof CharacterLayer) {
            layerName = "Icon Layer";
        } else if (layer instanceof PencilSketchLayer) {
            layerName = "Sketch Layer";
        } else if (layer instanceof TextLayer) {
            layerName = "Text Layer";
        }
        builder.setTitle("Delete " + layerName + "?");
        builder.setMessage("Do you want to delete selected layer?");
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The layer is deselected before removal so the editor does not keep a removed
                // layer as its selection. clearContainer then empties the layer's own views.
                if (editor.getSelectedLayer() != null && editor.getSelectedLayer().equals(layer)) {
                    editor.deselectLayer();
                }
                editor.removeLayer(layer);
                layer.clearContainer();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancelled, do nothing
            }
        });
        builder.show();
    }

    class AddLayerClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Maps each add-button id to the same handler the inline listeners in onCreate call.
            // Ids not listed are ignored.
            switch (v.getId()) {
                case R.id.llAddImage:
                    onAddImageClicked();
                    break;
                case R.id.llAddText:
                    onAddTextClicked();
                    break;
                case R.id.llAddTextQuote:
                    onAddTextQuoteClicked();
                    break;
                case R.id.llAddClipArt:
                    onAddClipArtClicked();
                    break;
                case R.id.llAddBackgroundFrame:
                    onAddBackgroundFrameClicked();
                    break;
                case R.id.llAddTaggedImage:
                    onAddTaggedImageClicked();
                    break;
                case R.id.llAddPencilSketch:
                    onAddPencilSketchClicked();
                    break;
                case R.id.llAddCharacter:
                    onAddCharacterClicked();
                    break;
            }
        }
    }

    class IgnoreSettingsListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // ignored
        }
    }

    class GoToSettingsListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Opens the system developer settings so the user can switch the option off there.
            AppUtils.openDeveloperSettings(getApplicationContext());
        }
    }

    class ExitCancelListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // nothing
        }
    }

    class ExitConfirmListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Deactivates the editor and then finishes with RESULT_CANCELED, discarding unsaved
            // work.
            editor.setActive(false);
            EditorActivity.this.finishWithResult(null);
        }
    }

    class TextFragmentListener implements AddEditListener {

        @Override
        public void onCancel() {
            log("onAddOrEditTextFragmentCancelled");
        }

        @Override
        public void onInsert(String text, FontCategory captionLanguage) {
            // New text goes through addTextLayer, which handles Tamil conversion and the
            // minimum-size adjustment.
            addTextLayer(text, captionLanguage);
        }

        @Override
        public void onUpdate(final TextLayer textLayer) {
            log("onAddOrEditTextFragmentUpdated");
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The layer was already changed by the fragment. This only redraws it on
                        // the UI thread.
                        textLayer.refreshBackground();
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onDelete(TextLayer textLayer) {
            log("onAddOrEditTextFragmentDeleted");
            // Deleting from the text fragment removes the layer directly, without the confirmation
            // used by onDelete on the activity.
            editor.removeLayer(textLayer);
            textLayer.clearContainer();
        }

        @Override
        public void onDone() {
            log("onAddOrEditTextFragmentAlways");
            try {
                runOnUiThread(new HideTextEditorRunnable());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        class HideTextEditorRunnable implements Runnable {
            @Override
            public void run() {
                // The keyboard is hidden before the container goes away, so it does not stay up
                // over the canvas.
                textFragment.hideKeyboard();
                hideTextEditor();
            }
        }
    }

    class TaggedImageTagsCallback implements TagsUpdateCallback {
        @Override
        public void onUpdated() {
            log("onGetAllTaggedImageTagsSuccessful");
            // Tags are fetched before downloading, so the download runs only after a successful
            // tag update.
            TaggedImageDownloader.startDownload(getApplicationContext(), false, null);
        }

        @Override
        public void onError(String error) {
            log("onGetAllTaggedImageTagsError : " + error);
        }
    }

    private void syncUnsyncedPurchases() {
        // A purchase that was consumed but never reported to the server is picked up again on each
        // launch of the editor.
        JSONObject unSyncedPurchaseDetails = UserRegistrationManager.getInstance(this)
                .getCurrentConsumeItem();
        if (unSyncedPurchaseDetails != null) {
            log("unSyncedPurchaseDetails : " + unSyncedPurchaseDetails);
            RewardAction rewardAction = null;
            try {
                // The purchase's developerPayload names the RewardAction. If it is missing or
                // fails to parse, rewardAction stays null and nothing is sent.
                rewardAction = RewardAction.fromString(unSyncedPurchaseDetails.getString("developerPayload"));
                // The JSON is marked isSyncedLater, and the whole object is then passed as the
                // developer payload of the removal request.
                unSyncedPurchaseDetails.put("isSyncedLater", true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (rewardAction != null) {
                handleWatermarkRemoval(rewardAction, unSyncedPurchaseDetails.toString());
            }
        }
    }

    /**
     * A choice in the start dialog opened by the back icon replaces this editor. The new editor
     * takes over this one's request, so its result still reaches the home screen.
     */
    class NewEditorListener implements StartNewEditorDialog.StartEditorListener {
        @Override
        public void onFileSelected(File imageFile) {
            // A chosen file opens a custom-image editor directly. A null file opens the
            // tagged-image picker, whose pick becomes the base image instead.
            if (imageFile != null) {
                replaceEditor(createCustomImageIntent(EditorActivity.this, imageFile.getAbsolutePath()));
                return;
            }
            TaggedImagePickerDialog dialog = TaggedImagePickerDialog.newInstance(new TaggedImagePickerDialog.TaggedImageSelectionListener() {
                @Override
                public void onImageSelected(TaggedImage taggedImage) {
                    replaceEditor(createCustomImageIntent(EditorActivity.this, taggedImage.getFile().getAbsolutePath()));
                }

                @Override
                public void onCancelled() {
                }
            });
            dialog.setCancelable(false);
            dialog.setStyle(0, R.style.Theme_FbbApp);
            dialog.show(getSupportFragmentManager(), "fragment_select_tagged_image");
        }

        @Override
        public void onLayoutTypeSelected(EditorLayoutType layoutType) {
            // The size is derived from the chosen layout with toSizeType, and both are written to
            // the new intent.
            replaceEditor(createEditorIntent(EditorActivity.this, layoutType.toSizeType(), layoutType));
        }

        @Override
        public void onCategorySelected(TemplateCategory category) {
            // A null category is sent as -1. The pick returns under request code 2004 and is
            // turned into a replacement editor in onActivityResult.
            startActivityForResult(SelectTemplateActivity.createIntent(EditorActivity.this, category != null ? category.getId() : -1, false), 2004);
        }

        @Override
        public void onDraftSelected(File draftFolder) {
            // Draft folders are named by their numeric id. A folder with a non-numeric name makes
            // Long.parseLong throw NumberFormatException.
            replaceEditor(createDraftIntent(EditorActivity.this, Long.parseLong(draftFolder.getName())));
        }

        @Override
        public void onDismissRequested() {
        }
    }

    private void replaceEditor(Intent in) {
        // FORWARD_RESULT hands this activity's pending result target to the new editor. It works
        // only with startActivity, not startActivityForResult, which is why the plain call is used
        // before finish.
        in.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        editor.setActive(false);
        startActivity(in);
        finish();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // a template chosen from the back icon's start dialog, looked up as the home screen does
        if (requestCode == 2004 && resultCode == RESULT_OK) {
            // Returns early, so request 2004 never reaches activityResultHandler or the
            // superclass.
            TemplateCategory category = TemplateRepository.getInstance(this).findTemplateById(data.getLongExtra("SELECTED_TEMPLATE_CATEGORY_ID", 0));
            replaceEditor(createTemplateIntent(this, category.findTemplate(data.getStringExtra("SELECTED_TEMPLATE_FILENAME"))));
            return;
        }
        // Any other result goes first to activityResultHandler when one is set, and reaches the
        // superclass only if the handler does not claim it.
        if (activityResultHandler == null) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            boolean handled = activityResultHandler.handleActivityResult(requestCode, resultCode, data);
            if (!handled) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handler is released and cleared so no later result is routed to it.
        if (activityResultHandler != null) {
            activityResultHandler.release();
            activityResultHandler = null;
        }

        if (adView != null) {
            // Destroys the banner once the activity is gone.
            adView.destroy();
        }
    }

    @Override
    public void onPause() {

        if (adView != null) {
            // The banner pauses before the superclass pause and resumes after the superclass
            // resume, so it only runs while the activity is in the foreground.
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }
    }
}
