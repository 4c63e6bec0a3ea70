/*
 * Shows one favorite work as a page of a view pager: a zoomable preview image and a caption that
 * switches between a shortened form and the full, link-enabled text. The hosting activity must
 * implement the nested listener interface. onAttach stores it as the listener, and onCreateView
 * reports back through it once the view is first built. The pager callbacks (onSelected,
 * onNearByBefore, onNearByAfter) ask the favorite work to load its full-resolution image
 * asynchronously. When that image arrives, setCurrentImageIfNecessary decides whether to show it,
 * a PhotoViewAttacher is created or updated, and the listener is told whether loading succeeded or
 * failed. The isRealImageLoaded flag is shared by the loading code, the two "First" neighbour
 * callbacks that release large bitmaps, and onDestroyView, which all reset it so the image is
 * fetched again later.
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
import com.meldelia.bharatiya_janata_party_election_tool.controllers.FavoriteWorksManager;
import com.meldelia.bharatiya_janata_party_election_tool.models.FavoriteWork;
import com.meldelia.boilerplate.base.FbbFragment;
import com.meldelia.boilerplate.media.FileIconLoader;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.Size;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ViewFavoriteWorkFragmentForViewPager extends FbbFragment {

    /**
     * Assigned in onAttach and used by onCreateView, the image-loading callbacks and the
     * pager-distance check, so the fragment must be attached before any of these run.
     */
    ViewFavoriteWorkFragmentForViewPagerListener parentListener;
    protected FavoriteWorksManager favoriteWorksManager;
    /**
     * Set directly by newInstance rather than read from the arguments bundle; the caption setup
     * and image loading both read it.
     */
    public FavoriteWork favoriteWork;

    Handler loadRealImageHandler = null;
    Runnable loadRealImageRunnable = null;

    /**
     * True shows the full linkified caption with a 40dp arrow; false shows at most 35 characters
     * plus " ..." with a 20dp icon.
     */
    boolean isCaptionViewExpanded = false;

    View flCaptionContainer;
    TextView tvCaption;
    ImageView imgExpandCaption;

    ImageView imgPreview;

    /**
     * Created in the load callback after the loaded bitmap is shown, then only updated on later
     * successful loads; cleanupPhotoViewIfExists does not release it.
     */
    PhotoViewAttacher imgPreviewPhotoViewAttacher;
    /**
     * Created only when a load is requested after the image is already marked loaded and neither
     * attacher exists yet; released and nulled by cleanupPhotoViewIfExists.
     */
    PhotoViewAttacher imgRealPreviewPhotoViewAttacher;
    /**
     * Set true when a load starts, not when it finishes, so it also stops duplicate requests; it
     * is reset on load error, in onDestroyView, and when a neighbour callback releases a large
     * bitmap.
     */
    public boolean isRealImageLoaded = false;

    /**
     * The bundle stays empty; the page index goes into positionInViewPager, which
     * setCurrentImageIfNecessary compares with the selected index.
     */
    public static ViewFavoriteWorkFragmentForViewPager newInstance(int tabTemplateIndex, FavoriteWork favoriteWork) {
        ViewFavoriteWorkFragmentForViewPager fragment = new ViewFavoriteWorkFragmentForViewPager();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.positionInViewPager = tabTemplateIndex;
        fragment.favoriteWork = favoriteWork;
        return fragment;
    }

    public ViewFavoriteWorkFragmentForViewPager() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view kept from an earlier creation is reused with only its image blanked, so
        // initialize and onCreateViewComplete run once per inflated view.
        if (rootView != null) {
            imgPreview.setImageResource(R.color.transparent);
        } else {
            rootView = inflateRootView(inflater, container);
            initialize();
            parentListener.onCreateViewComplete(this, positionInViewPager);
        }
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_view_favorite_work_for_view_pager, container, false);
    }

    @Override
    protected void initialize() {
        isInitialized = true;

        // Buttons must be looked up before the text views, because initializeTextViews may hide
        // imgExpandCaption and calls updateCaptionView, which uses imgExpandCaption and
        // flCaptionContainer.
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
                // A tap on a collapsed caption always expands it. A tap on an expanded caption
                // collapses it only when the caption is under 300 characters. For example, a
                // 250-character caption collapses on tap, while a 400-character one can only be
                // collapsed with the arrow.
                if (isCaptionViewExpanded == false) {
                    isCaptionViewExpanded = isCaptionViewExpanded == true ? false : true;
                    updateCaptionView();
                } else {
                    // Concatenating with "" turns a null caption into the text "null" instead of
                    // throwing on length().
                    String caption = "" + favoriteWork.getCaption();
                    if (caption.length() < 300) {
                        isCaptionViewExpanded = isCaptionViewExpanded == true ? false : true;
                        updateCaptionView();
                    }
                }
            }
        });

        // Hides the caption's whole parent view for a null or empty caption, and updateCaptionView
        // is never called in that case.
        if (TextUtils.isEmpty(favoriteWork.getCaption())) {
            ((View) tvCaption.getParent()).setVisibility(View.GONE);
        } else {
            tvCaption.setMovementMethod(LinkMovementMethod.getInstance());
            tvCaption.setLinksClickable(true);

            // Captions shorter than 35 characters fit untruncated, so the arrow is hidden and the
            // caption starts expanded; a 20-character caption is shown whole with no toggle.
            if (favoriteWork.getCaption().length() < 35) {
                imgExpandCaption.setVisibility(View.GONE);
                isCaptionViewExpanded = true;
            }

            updateCaptionView();
        }
    }

    @SuppressWarnings("deprecation")
    protected void updateCaptionView() {
        String caption = favoriteWork.getCaption();

        // Both branches run Linkify on web URLs, so links stay tappable in either state through
        // the LinkMovementMethod set up in initializeTextViews.
        if (isCaptionViewExpanded) {
            SpannableString spannableString = new SpannableString(caption);
            Linkify.addLinks(spannableString, Linkify.WEB_URLS);
            tvCaption.setText(spannableString);
            imgExpandCaption.setImageResource(R.drawable.ic_arrow_down_black);

            ViewGroup.LayoutParams layoutParams = imgExpandCaption.getLayoutParams();
            layoutParams.height = FbbUtils.convertDpToPixels(getActivity(), 40);
            layoutParams.width = FbbUtils.convertDpToPixels(getActivity(), 40);
            imgExpandCaption.setLayoutParams(layoutParams);


            tvCaption.setTextColor(getResources().getColor(R.color.primary_text));

            flCaptionContainer.setBackgroundColor(getResources().getColor(R.color.whiteWithOpacityDarkestForCaptionExpandedView));

        } else {
            // Only captions longer than 35 characters are cut. A 50-character caption becomes its
            // first 35 characters plus " ...", while a caption of exactly 35 is shown unchanged.
            if (caption.length() > 35) {
                caption = caption.substring(0, 35) + " ...";
                imgExpandCaption.setImageResource(R.drawable.ic_plus_black);
            }
            ViewGroup.LayoutParams layoutParams = imgExpandCaption.getLayoutParams();
            layoutParams.height = FbbUtils.convertDpToPixels(getActivity(), 20);
            layoutParams.width = FbbUtils.convertDpToPixels(getActivity(), 20);
            imgExpandCaption.setLayoutParams(layoutParams);

            SpannableString spannableString = new SpannableString(caption);
            Linkify.addLinks(spannableString, Linkify.WEB_URLS);
            tvCaption.setText(spannableString);
            tvCaption.setTextColor(getResources().getColor(R.color.secondary_text));

            flCaptionContainer.setBackgroundColor(getResources().getColor(R.color.whiteWithOpacity));
        }
    }

    @Override
    protected void initializeVariables() {
        // Fetches the shared manager instance; setCurrentImageIfNecessary calls getInstance again
        // rather than reading this field.
        favoriteWorksManager = FavoriteWorksManager.getInstance(getActivity());
    }

    private void initializePreviewImageArea() {
        imgPreview = (ImageView) rootView.findViewById(R.id.imgPreview);
        // Starts the preview empty; a bitmap arrives later through setCurrentImageIfNecessary.
        imgPreview.setImageBitmap(null);
    }

    /**
     * Works in three steps. If recycling is enabled, it detaches the current bitmap and recycles
     * it unless it fits within the GOOD thumbnail size. A null argument then just blanks the view.
     * Otherwise it shows the bitmap only when this page is at most one position from the selected
     * page. It returns true only when the new bitmap was actually set.
     */
    public boolean setCurrentImageIfNecessary(Bitmap newBitmap) {
        boolean isImageSet = false;
        if (FavoriteWorksManager.getInstance(getActivity()).isBitmapRecyclingEnabled()) {
            try {
                Drawable drawable = imgPreview.getDrawable();
                if (drawable != null) {
                    if (drawable instanceof BitmapDrawable) {
                        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                        Bitmap bitmap = bitmapDrawable.getBitmap();
                        if (bitmap != null && bitmap.isRecycled() == false) {
                            // The view drops the bitmap before it may be recycled, so the
                            // ImageView never holds a recycled bitmap.
                            imgPreview.setImageResource(android.R.color.transparent);
                            if (bitmap.getWidth() <= FileIconLoader.THUMBNAIL_SIZE.GOOD.getWidth()
                                    && bitmap.getHeight() <= FileIconLoader.THUMBNAIL_SIZE.GOOD.getHeight()) {
                                log("\n ** skipping old bitmap recycle : " + bitmap + " || " + Size.from(bitmap));
                            } else {
                                log("\n ** old bitmap recycled : " + bitmap + " || " + favoriteWork.getUniqueId() + " -- " + positionInViewPager + " : " + Size.from(bitmap));
                                bitmap.recycle();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                log("Excep : setCurrentImageIfNecessary  : " + newBitmap + " || " + e);
                e.printStackTrace();
            }
        }
        // Returns false at once; if blanking throws, control falls through to the distance check,
        // whose branches also leave a null bitmap blank.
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
            int currentIndex = parentListener.getSelectedViewPagerItemIndex();
            // For example, with page 5 selected, pages 4 to 6 show their bitmap, while page 7
            // (distance 2) is blanked and the call returns false.
            if (Math.abs(currentIndex - positionInViewPager) <= 1) {
                if (newBitmap != null && newBitmap.isRecycled() == false) {
                    imgPreview.setImageBitmap(newBitmap);
                    isImageSet = true;
                } else {
                    imgPreview.setImageResource(android.R.color.transparent);
                }

            } else {
                imgPreview.setImageResource(android.R.color.transparent);
                log("setCurrentImageIfNecessary ignoring : " + (Math.abs(currentIndex - positionInViewPager)));
            }
        } catch (Exception e) {
            log("Excep : setCurrentImageIfNecessary  : " + newBitmap + " || " + e);
            e.printStackTrace();
        }
        return isImageSet;
    }

    /**
     * Returns true only when this call started a new asynchronous load. If the image is already
     * marked loaded, it just makes sure some attacher exists for zooming.
     */
    public boolean loadRealImageIfNotYetLoaded() {
        boolean isLoadStarted = false;
        if (imgPreview != null) {
            if (isRealImageLoaded) {
                if (imgRealPreviewPhotoViewAttacher == null && imgPreviewPhotoViewAttacher == null) {
                    imgRealPreviewPhotoViewAttacher = new PhotoViewAttacher(imgPreview);
                }
            } else {
                // Raised before the asynchronous request so that the repeated calls from
                // onSelected and the neighbour callbacks do not start a second load.
                isRealImageLoaded = true;
                favoriteWork.getOriginalImageAsync(getActivity(), new FileIconLoader.OnFileIconLoaderListener() {

                    @Override
                    public void onFileIconLoadingComplete(Bitmap bitmap) {
                        // A bitmap arriving after the activity finished is never shown, so it is
                        // recycled straight away.
                        if (isActivityFinished()) {
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                        } else {
                            // A false result means the page is out of range or the bitmap was
                            // recycled. The bitmap is then recycled and the error path clears
                            // isRealImageLoaded, so a later pager callback retries.
                            boolean status = setCurrentImageIfNecessary(bitmap);
                            if (status == true) {
                                // An existing attacher is updated so its zoom state follows the
                                // new drawable; a new one is made only when neither exists.
                                if (imgPreviewPhotoViewAttacher != null) {
                                    imgPreviewPhotoViewAttacher.update();
                                } else if (imgRealPreviewPhotoViewAttacher != null) {
                                    imgRealPreviewPhotoViewAttacher.update();
                                } else {
                                    imgPreviewPhotoViewAttacher = new PhotoViewAttacher(imgPreview);
                                }
                                originalImageLoadingDone();
                            } else {
                                if (!bitmap.isRecycled()) {
                                    bitmap.recycle();
                                }
                                // Calling the error callback directly reuses its flag reset and
                                // its failure notification to the host.
                                onFileIconLoadingError();
                            }
                        }
                    }

                    @Override
                    public void onFileIconLoadingError() {
                        isRealImageLoaded = false;
                        originalImageLoadingFailed();
                    }
                });
                isLoadStarted = true;

            }
        }
        return isLoadStarted;
    }

    private void originalImageLoadingDone() {
        parentListener.onOriginalImageLoadingDoneForFavoriteWork(favoriteWork);
    }

    private void originalImageLoadingFailed() {
        parentListener.onOriginalImageLoadingErrorForFavoriteWork(favoriteWork);
    }

    // Override to know when fragment is attached
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener; otherwise the cast failure is
            // rethrown with the activity's string in the message.
            parentListener = (ViewFavoriteWorkFragmentForViewPagerListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FbbFragmentEvents");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        log("onDestroyView tw : " + positionInViewPager);
        // Blanks the preview and releases the real attacher; resetting the flag makes the next
        // selection or neighbour callback load the image again.
        cleanupPhotoViewIfExists();
        isRealImageLoaded = false;

        // Drops any pending callbacks on the handler so they cannot run after the view is gone.
        if (loadRealImageHandler != null) {
            loadRealImageHandler.removeCallbacksAndMessages(null);
            loadRealImageHandler = null;
        }
    }

    /**
     * Clearing goes through setCurrentImageIfNecessary(null), which may recycle a large bitmap.
     * Only the real attacher is released here; imgPreviewPhotoViewAttacher is kept.
     */
    public void cleanupPhotoViewIfExists() {
        try {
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
        // Bitmaps that fit within the MEDIUM thumbnail size in both dimensions are kept. A bitmap
        // that is wider than MEDIUM but no taller still counts as large: it is cleared, possibly
        // recycled, and the flag is reset so a later callback reloads it.
        if (isRealImageLoaded) {
            Drawable drawable = imgPreview.getDrawable();
            if (drawable != null) {
                if (drawable instanceof BitmapDrawable) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                    Bitmap bitmap = bitmapDrawable.getBitmap();
                    if (bitmap != null && bitmap.isRecycled() == false) {
                        // do not recycle smaller resolution bitmap
                        if (bitmap.getWidth() <= FileIconLoader.THUMBNAIL_SIZE.MEDIUM.getWidth()
                                && bitmap.getHeight() <= FileIconLoader.THUMBNAIL_SIZE.MEDIUM.getHeight()) {
                        } else {
                            log("onNearByBeforeFirst going to recycle : " + isRealImageLoaded);
                            setCurrentImageIfNecessary(null);
                            isRealImageLoaded = false;
                        }

                    }
                }
            }
        }
    }

    @Override
    public void onNearByBefore() {
        // Neighbouring pages start their full-resolution load early so the image is ready when the
        // user swipes to them.
        loadRealImageIfNotYetLoaded();
    }

    @Override
    public void onSelected() {
        super.onSelected();
        log("onSelected : " + positionInViewPager);
        // The selected page also requests its image, which does nothing if a load was already
        // started.
        loadRealImageIfNotYetLoaded();
    }

    @Override
    public void onUnselected() {
        super.onUnselected();
    }

    @Override
    public void onNearByAfter() {
        loadRealImageIfNotYetLoaded();
    }

    @Override
    public void onNearByAfterFirst() {
        log("onNearByAfterFirst : " + isRealImageLoaded);
        // Same release rule as onNearByBeforeFirst: only bitmaps above the MEDIUM thumbnail size
        // are dropped.
        if (isRealImageLoaded) {
            Drawable drawable = imgPreview.getDrawable();
            if (drawable != null) {
                if (drawable instanceof BitmapDrawable) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                    Bitmap bitmap = bitmapDrawable.getBitmap();
                    if (bitmap != null && bitmap.isRecycled() == false) {
                        // do not recycle smaller resolution bitmap
                        if (bitmap.getWidth() <= FileIconLoader.THUMBNAIL_SIZE.MEDIUM.getWidth()
                                && bitmap.getHeight() <= FileIconLoader.THUMBNAIL_SIZE.MEDIUM.getHeight()) {
                        } else {
                            log("onNearByAfterFirst going to recycle : " + isRealImageLoaded);
                            setCurrentImageIfNecessary(null);
                            isRealImageLoaded = false;
                        }

                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        // Combines the page index and the favorite work, as used in log messages.
        return "Fragment @ " + positionInViewPager + " : " + favoriteWork;
    }

    /**
     * Implemented by the host activity; getSelectedViewPagerItemIndex is read each time a bitmap
     * is offered to a page, and the two callbacks report the outcome of each full-image load.
     */
    public interface ViewFavoriteWorkFragmentForViewPagerListener extends FbbFragmentEvents {
        public void onOriginalImageLoadingDoneForFavoriteWork(FavoriteWork favoriteWork);

        public void onOriginalImageLoadingErrorForFavoriteWork(FavoriteWork favoriteWork);

        public int getSelectedViewPagerItemIndex();
    }
}
