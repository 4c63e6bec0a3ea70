/*
 * Shows one exported editor image as a pager page, with a caption strip that switches between a
 * short and a full, linkified view. The host activity, cast in onAttach, is the listener: it
 * reports which pager item is selected and gets told when the full image loads or fails. The pager
 * callbacks (onSelected, onNearByBefore, onNearByAfter and their First variants) decide when the
 * full-size bitmap or GIF is loaded, paused or dropped to save memory. isRealImageLoaded is shared
 * by all of them. loadRealImageIfNotYetLoaded sets it, and failures and the First callbacks clear
 * it, so a later callback loads the image again. setCurrentImageIfNecessary shows a bitmap only on
 * pages within one step of the selected index.
 */
package com.meldelia.bharatiya_janata_party_election_tool.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.ExportedEditorImagesManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.TrendingWorksManager;
import com.meldelia.bharatiya_janata_party_election_tool.models.ExportedEditorImage;
import com.meldelia.boilerplate.base.FbbFragment;
import com.meldelia.boilerplate.media.FileIconLoader;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.Size;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifDrawableBuilder;
import pl.droidsonroids.gif.GifImageView;
import pl.droidsonroids.gif.GifOptions;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ViewExportedEditorImageFragmentForViewPager extends FbbFragment {

    ImageView imgPreview;
    GifImageView imgPreview_Gif;

    PhotoViewAttacher imgPreviewPhotoViewAttacher;
    PhotoViewAttacher imgRealPreviewPhotoViewAttacher;

    View flCaptionContainer;
    ImageView imgExpandCaption;

    public ExportedEditorImage exportedEditorImage;

    /**
     * Only cleanup is shown for this handler: onDestroyView removes every queued callback and
     * message and then drops it.
     */
    Handler loadRealImageHandler = null;
    Runnable loadRealImageRunnable = null;

    /**
     * Toggled by the arrow button and by taps on the caption; captions shorter than 35 characters
     * start expanded.
     */
    boolean isCaptionViewExpanded = false;

    TextView tvCaption;

    ViewExportedEditorImageFragmentForViewPagerListener parentListener;

    /**
     * Set to true when a load starts, not when it finishes, so repeated calls during a pending
     * async load do not start a second one. Cleared on load failure and when a large bitmap is
     * released.
     */
    public boolean isRealImageLoaded = false;

    /**
     * Built from the original file only for animated images; started when the page is reselected
     * and stopped when it moves out of focus.
     */
    GifDrawable gifFromPath = null;

    /**
     * The position and the image are stored straight into fields; the arguments bundle is attached
     * but stays empty.
     */
    public static ViewExportedEditorImageFragmentForViewPager newInstance(int position, ExportedEditorImage exportedEditorImage) {
        ViewExportedEditorImageFragmentForViewPager fragment = new ViewExportedEditorImageFragmentForViewPager();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.positionInViewPager = position;
        fragment.exportedEditorImage = exportedEditorImage;
        return fragment;
    }

    /**
     * Implemented by the host activity. getSelectedViewPagerItemIndex is compared with this page's
     * position to decide whether a bitmap may be shown.
     */
    public interface ViewExportedEditorImageFragmentForViewPagerListener extends FbbFragmentEvents {
        public void onOriginalImageLoadingDoneForExportedEditorImage(ExportedEditorImage exportedEditorImage);

        public void onOriginalImageLoadingErrorForExportedEditorImage(ExportedEditorImage exportedEditorImage);

        public int getSelectedViewPagerItemIndex();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    protected ExportedEditorImagesManager exportedEditorImagesManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuse path for a fragment whose view already exists. The preview is blanked and the
        // loaded flag reset, so the next pager callback loads the full image again. initialize and
        // onCreateViewComplete are not repeated.
        if (rootView != null) {
            imgPreview.setImageResource(R.color.transparent);
            isRealImageLoaded = false;
            return rootView;
        }
        rootView = inflateRootView(inflater, container);

        // Views are looked up before the parent is notified, so any call the parent makes after
        // onCreateViewComplete finds imgPreview set.
        initialize();
        parentListener.onCreateViewComplete(this, positionInViewPager);
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_view_exported_editor_image_for_view_pager, container, false);

    }

    @Override
    protected void initialize() {
        // initializeButtons must run before initializeTextViews, because initializeTextViews and
        // updateCaptionView use imgExpandCaption and flCaptionContainer.
        isInitialized = true;
        initializeVariables();
        initializeButtons();
        initializePreviewImageArea();
        initializeTextViews();
    }

    @Override
    protected void initializeButtons() {
        flCaptionContainer = rootView.findViewById(R.id.flCaptionContainer);
        imgExpandCaption = (ImageView) rootView.findViewById(R.id.imgExpandCaption);

        imgExpandCaption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCaptionViewExpanded = !isCaptionViewExpanded;
                updateCaptionView();
            }
        });
    }

    @Override
    protected void initializeTextViews() {
        tvCaption = (TextView) rootView.findViewById(R.id.tvCaption);
        tvCaption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on a collapsed caption always expands it. A tap on an expanded one
                // collapses it only if the caption is under 300 characters, e.g. 280 collapses but
                // 300 stays open, so its links stay tappable. Concatenating with "" turns a null
                // caption into the text "null".
                if (!isCaptionViewExpanded) {
                    isCaptionViewExpanded = !isCaptionViewExpanded;
                    updateCaptionView();
                } else {
                    String captionStrForNavigation = "" + exportedEditorImage.getCaption();
                    if (captionStrForNavigation.length() < 300) {
                        isCaptionViewExpanded = !isCaptionViewExpanded;
                        updateCaptionView();
                    }
                }
            }
        });

        // A null or empty caption hides the caption's whole parent view. Otherwise links become
        // clickable, and captions under 35 characters lose the expand button and are shown
        // expanded in full.
        if (TextUtils.isEmpty(exportedEditorImage.getCaption())) {
            ((View) tvCaption.getParent()).setVisibility(View.GONE);
        } else {
            tvCaption.setMovementMethod(LinkMovementMethod.getInstance());
            tvCaption.setLinksClickable(true);
            if (exportedEditorImage.getCaption().length() < 35) {
                imgExpandCaption.setVisibility(View.GONE);
                isCaptionViewExpanded = true;
            }
            updateCaptionView();
        }
    }

    /**
     * Expanded state shows the full caption, a down arrow at 40dp, primary text colour and a
     * darker background. Collapsed state cuts captions longer than 35 characters to 35 plus "
     * ...", e.g. a 50-character caption shows its first 35, with a 20dp button and lighter
     * colours.
     */
    protected void updateCaptionView() {
        String captionStrForNavigation = exportedEditorImage.getCaption();
        if (isCaptionViewExpanded) {
            SpannableString spannableString = new SpannableString(captionStrForNavigation);
            // Only web URLs become spans; the LinkMovementMethod set in initializeTextViews is
            // what makes them respond to taps.
            Linkify.addLinks(spannableString, Linkify.WEB_URLS);

            tvCaption.setText(spannableString);
            imgExpandCaption.setImageResource(R.drawable.ic_arrow_down_black);

            ViewGroup.LayoutParams layoutParams = imgExpandCaption.getLayoutParams();
            layoutParams.height = FbbUtils.convertDpToPixels(getActivity(), 40f);
            layoutParams.width = FbbUtils.convertDpToPixels(getActivity(), 40f);
            imgExpandCaption.setLayoutParams(layoutParams);

            tvCaption.setTextColor(getResources().getColor(R.color.primary_text));
            flCaptionContainer.setBackgroundColor(getResources().getColor(R.color.whiteWithOpacityDarkestForCaptionExpandedView));

        } else {
            // A caption of exactly 35 characters is neither cut here nor auto-expanded in
            // initializeTextViews, so it shows in full and keeps its expand button. The plus icon
            // is set only when text is cut.
            if (captionStrForNavigation.length() > 35) {
                captionStrForNavigation = captionStrForNavigation.substring(0, 35) + " ...";
                imgExpandCaption.setImageResource(R.drawable.ic_plus_black);

            }

            ViewGroup.LayoutParams layoutParams = imgExpandCaption.getLayoutParams();
            layoutParams.height = FbbUtils.convertDpToPixels(getActivity(), 20f);
            layoutParams.width = FbbUtils.convertDpToPixels(getActivity(), 20f);
            imgExpandCaption.setLayoutParams(layoutParams);

            SpannableString spannableString = new SpannableString(captionStrForNavigation);
            Linkify.addLinks(spannableString, Linkify.WEB_URLS);

            tvCaption.setText(spannableString);
            tvCaption.setTextColor(getResources().getColor(R.color.secondary_text));
            flCaptionContainer.setBackgroundColor(getResources().getColor(R.color.whiteWithOpacity));

        }
    }

    @Override
    protected void initializeVariables() {
        exportedEditorImagesManager = ExportedEditorImagesManager.getInstance(getActivity());
    }

    private void initializePreviewImageArea() {
        imgPreview = (ImageView) rootView.findViewById(R.id.imgPreview);
        imgPreview_Gif = (GifImageView) rootView.findViewById(R.id.imgPreview_Gif);

        imgPreview.setImageBitmap(null);
    }

    /**
     * Returns true only when newBitmap ends up displayed. When TrendingWorksManager enables
     * recycling, the previous bitmap is detached first and recycled unless it fits within the GOOD
     * thumbnail size. A null bitmap just blanks the view. Each stage catches its own exceptions,
     * so a failure in one does not stop the next.
     */
    public boolean setCurrentImageIfNecessary(final Bitmap newBitmap) {
        boolean isImageSet = false;
        if (TrendingWorksManager.getInstance(getActivity()).isBitmapRecyclingEnabled()) {
            try {
                Drawable drawable = imgPreview.getDrawable();
                if (drawable != null) {
                    if (drawable instanceof BitmapDrawable) {
                        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                        Bitmap oldBitmap = bitmapDrawable.getBitmap();
                        if (oldBitmap != null) {
                            if (!oldBitmap.isRecycled()) {
                                // The view is pointed at a transparent resource before recycling,
                                // so it never holds a recycled bitmap.
                                imgPreview.setImageResource(android.R.color.transparent);

                                // Bitmaps no larger than GOOD in both width and height are left
                                // unrecycled.
                                if (oldBitmap.getWidth() <= FileIconLoader.THUMBNAIL_SIZE.GOOD.getWidth() &&
                                        oldBitmap.getHeight() <= FileIconLoader.THUMBNAIL_SIZE.GOOD.getHeight()) {
                                    log("\n ** skipping old bitmap recycle : " + oldBitmap + " || " + Size.from(oldBitmap));
                                } else {
                                    log("\n ** old bitmap recycled : " + oldBitmap + " || " + exportedEditorImage.getUniqueId() + " -- " + positionInViewPager + " : " + Size.from(oldBitmap));

                                    oldBitmap.recycle();
                                }

                            }
                        }
                    }
                }
            } catch (Exception e) {
                log("Excep : setCurrentImageIfNecessary  : " + newBitmap + " || " + e);
                e.printStackTrace();
            }

        }

        // The null path is how cleanupPhotoViewIfExists and the NearBy...First callbacks clear the
        // preview; it returns false.
        if (newBitmap == null) {
            try {
                imgPreview.setImageResource(android.R.color.transparent);
                return isImageSet;
            } catch (Exception e) {
                log("Excep : setCurrentImageIfNecessary  : " + newBitmap + " || " + e);
                e.printStackTrace();
            }

        }
        try {
            // Distance from the selected page, e.g. selected 5: positions 4, 5 and 6 give at most
            // 1 and are shown, while position 7 gives 2 and is blanked.
            int diff = Math.abs((parentListener.getSelectedViewPagerItemIndex()) - positionInViewPager);
            if (diff <= 1) {
                if (newBitmap != null && !newBitmap.isRecycled()) {
                    imgPreview.setImageBitmap(newBitmap);
                    isImageSet = true;
                } else {
                    imgPreview.setImageResource(android.R.color.transparent);

                }
            } else {
                imgPreview.setImageResource(android.R.color.transparent);
                log("setCurrentImageIfNecessary ignoring : " + (diff));
            }
        } catch (Exception e) {
            log("Excep : setCurrentImageIfNecessary  : " + newBitmap + " || " + e);
            e.printStackTrace();
        }

        return isImageSet;
    }

    /**
     * Returns true if load started
     */
    public boolean loadRealImageIfNotYetLoaded() {
        // Yields false when the views do not exist yet or the image is already loaded; in the
        // loaded case it only restores zoom and resumes the GIF.
        boolean isLoadStarted;
        if (imgPreview == null) {
            isLoadStarted = false;
        } else if (isRealImageLoaded) {
            // A zoom attacher is created only if neither attacher exists, so repeated calls reuse
            // the existing one.
            if (imgRealPreviewPhotoViewAttacher == null && imgPreviewPhotoViewAttacher == null) {
                imgRealPreviewPhotoViewAttacher = new PhotoViewAttacher(imgPreview);
            }
            if (exportedEditorImage.hasAnimation()) {
                if (gifFromPath != null) {
                    gifFromPath.start();
                }
            }
            isLoadStarted = false;
        } else {
            // The flag is set before loading so that calls arriving during the async thumbnail
            // load return false.
            isRealImageLoaded = true;
            // GIFs are decoded synchronously from the original file into the separate GIF view,
            // and success is reported at once. On an exception the flag is reset, but no error
            // callback fires and the method still returns true.
            if (exportedEditorImage.hasAnimation()) {
                log("Loading gif animation");
                imgPreview_Gif.setVisibility(View.VISIBLE);
                try {
                    GifOptions gifOptions = new GifOptions();

                    GifDrawableBuilder builder = new GifDrawableBuilder();
                    builder.from(exportedEditorImage.getOriginalImageFile());
                    builder.options(gifOptions);
                    gifFromPath = builder.build();
                    imgPreview_Gif.setImageDrawable(gifFromPath);
                    originalImageLoadingDone();
                } catch (Exception e) {
                    e.printStackTrace();
                    isRealImageLoaded = false;
                }
            } else {
                log("Loading normal image");
                imgPreview.setVisibility(View.VISIBLE);

                // Static images load asynchronously at HIGH thumbnail size. The callback sets the
                // bitmap, refreshes whichever attacher exists or creates one, then notifies the
                // parent.
                exportedEditorImage.getThumbnailAsync(getActivity(), FileIconLoader.THUMBNAIL_SIZE.HIGH, new FileIconLoader.OnFileIconLoaderListener() {
                    @Override
                    public void onFileIconLoadingComplete(Bitmap bitmap) {
                        imgPreview.setImageBitmap(bitmap);

                        // update makes the existing attacher recompute its layout for the newly
                        // set drawable.
                        if (imgPreviewPhotoViewAttacher != null) {
                            imgPreviewPhotoViewAttacher.update();
                        } else if (imgRealPreviewPhotoViewAttacher != null) {
                            imgRealPreviewPhotoViewAttacher.update();
                        } else {
                            imgPreviewPhotoViewAttacher = new PhotoViewAttacher(imgPreview);
                        }
                        originalImageLoadingDone();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                            }
                        }, 10L);
                    }

                    @Override
                    public void onFileIconLoadingError() {
                        // Clearing the flag lets the next pager callback retry the load.
                        isRealImageLoaded = false;
                        originalImageLoadingFailed();
                    }
                });
            }
            isLoadStarted = true;
        }

        return isLoadStarted;
    }

    private void originalImageLoadingDone() {
        parentListener.onOriginalImageLoadingDoneForExportedEditorImage(exportedEditorImage);
    }

    private void originalImageLoadingFailed() {
        parentListener.onOriginalImageLoadingErrorForExportedEditorImage(exportedEditorImage);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            parentListener = (ViewExportedEditorImageFragmentForViewPagerListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FbbFragmentEvents");
        }
    }

    @Override
    public void onDestroyView() {
        // rootView is not cleared here, which is what lets onCreateView hand back the cached view
        // later.
        super.onDestroyView();
        log("onDestroyView tw : " + positionInViewPager);
        cleanupPhotoViewIfExists();
        if (loadRealImageHandler != null) {
            loadRealImageHandler.removeCallbacksAndMessages(null);
            loadRealImageHandler = null;
        }
    }

    public void cleanupPhotoViewIfExists() {
        try {
            // Clears the preview through the null path, which also recycles a large old bitmap
            // when recycling is on. Only the attacher made for an already loaded image is cleaned
            // up and dropped.
            setCurrentImageIfNecessary(null);
            if (imgRealPreviewPhotoViewAttacher != null) {
                imgRealPreviewPhotoViewAttacher.cleanup();
                imgRealPreviewPhotoViewAttacher = null;
            }
        } catch (Exception e) {
            log("Error in cleanupPhotoViewIfExists : " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onNearByBeforeFirst() {
        log("onNearByBeforeFirst : " + isRealImageLoaded);
        if (isRealImageLoaded) {
            if (exportedEditorImage.hasAnimation()) {
                if (gifFromPath != null) {
                    gifFromPath.stop();
                }
            } else {
                Drawable wantToBeRecycleD = imgPreview.getDrawable();
                if (wantToBeRecycleD != null) {
                    if (wantToBeRecycleD instanceof BitmapDrawable) {
                        BitmapDrawable bitmapDrawable = ((BitmapDrawable) wantToBeRecycleD);
                        Bitmap wantToBeRecycleBitmap = bitmapDrawable.getBitmap();
                        if (wantToBeRecycleBitmap != null) {
                            if (!wantToBeRecycleBitmap.isRecycled() &&
                                    (wantToBeRecycleBitmap.getWidth() > FileIconLoader.THUMBNAIL_SIZE.MEDIUM.getWidth() ||
                                            wantToBeRecycleBitmap.getHeight() > FileIconLoader.THUMBNAIL_SIZE.MEDIUM.getHeight())) {
                                log("onNearByBeforeFirst going to recycle : " + isRealImageLoaded);
                                setCurrentImageIfNecessary(null);
                                isRealImageLoaded = false;

                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onNearByBefore() {
        // Only static images are preloaded here; a GIF waits for onSelected or onNearByAfter.
        if (!exportedEditorImage.hasAnimation()) {
            loadRealImageIfNotYetLoaded();
        }
    }

    @Override
    public void onSelected() {
        super.onSelected();
        log("onSelected : " + positionInViewPager);
        loadRealImageIfNotYetLoaded();
    }

    @Override
    public void onUnselected() {
        super.onUnselected();
        // Only a GIF is paused; a static bitmap stays in place.
        if (isRealImageLoaded) {
            if (exportedEditorImage.hasAnimation()) {
                if (gifFromPath != null) {
                    gifFromPath.stop();
                }
            }
        }
    }

    @Override
    public void onNearByAfter() {
        loadRealImageIfNotYetLoaded();
    }

    @Override
    public void onNearByAfterFirst() {
        log("onNearByAfterFirst : " + isRealImageLoaded);
        if (isRealImageLoaded) {
            if (exportedEditorImage.hasAnimation()) {
                if (gifFromPath != null) {
                    gifFromPath.stop();
                }
            } else {
                Drawable wantToBeRecycleD = imgPreview.getDrawable();
                if (wantToBeRecycleD != null) {
                    if (wantToBeRecycleD instanceof BitmapDrawable) {
                        BitmapDrawable bitmapDrawable = ((BitmapDrawable) wantToBeRecycleD);
                        Bitmap wantToBeRecycleBitmap = bitmapDrawable.getBitmap();
                        if (wantToBeRecycleBitmap != null) {
                            if (!wantToBeRecycleBitmap.isRecycled() &&
                                    (wantToBeRecycleBitmap.getWidth() > FileIconLoader.THUMBNAIL_SIZE.MEDIUM.getWidth() ||
                                            wantToBeRecycleBitmap.getHeight() > FileIconLoader.THUMBNAIL_SIZE.MEDIUM.getHeight())) {
                                log("onNearByAfterFirst going to recycle : " + isRealImageLoaded);
                                setCurrentImageIfNecessary(null);
                                isRealImageLoaded = false;

                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return "Fragment @ " + positionInViewPager + " : " + exportedEditorImage;
    }
}
