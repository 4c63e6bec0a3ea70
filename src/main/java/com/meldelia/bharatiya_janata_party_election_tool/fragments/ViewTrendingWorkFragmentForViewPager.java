/*
 * Shows one trending work as a view-pager page: a zoomable preview image, a collapsible caption
 * with clickable web links, and, for trending admins, a checkbox that flips the work's verified
 * flag on the server. The host activity must implement the nested listener, which onAttach casts.
 * Through it the fragment reports view creation, original-image results and favorite toggling, and
 * it asks the listener for the selected page index. The pager's near-by and selection callbacks
 * start asynchronous full-size loads, while onNearByBeforeFirst and onNearByAfterFirst drop large
 * bitmaps. setCurrentImageIfNecessary only shows a bitmap when its page is within one position of
 * the selected one, and isRealImageLoaded, shared by these paths, marks a load as started, not
 * only as finished.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.FavoriteWorksManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.TrendingWorksManager;
import com.meldelia.bharatiya_janata_party_election_tool.models.FavoriteWork;
import com.meldelia.bharatiya_janata_party_election_tool.models.TrendingWork;
import com.meldelia.boilerplate.base.FbbAppCompatActivity;
import com.meldelia.boilerplate.base.FbbFragment;
import com.meldelia.boilerplate.media.FileIconLoader;
import com.meldelia.boilerplate.utils.FbbApi;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.Size;
import com.meldelia.boilerplate.utils.UserRegistrationManager;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ViewTrendingWorkFragmentForViewPager extends FbbFragment {

    /**
     * Host activity, cast in onAttach; every parent callback and the selected-index lookup go
     * through it, and onAttach runs before onCreateView uses it.
     */
    ViewTrendingWorkFragmentForViewPagerListener parentListener;

    ImageView imgPreview;
    View flCaptionContainer;
    ImageView imgExpandCaption;
    TextView tvCaption;
    /**
     * Only looked up and shown when the user is a trending admin; otherwise it stays null.
     */
    CheckBox chkEnableDisableVerifiedStatus;

    /**
     * Zoom attacher created in the load-complete callback when neither attacher exists yet; later
     * successful loads call update() on it instead.
     */
    PhotoViewAttacher imgPreviewPhotoViewAttacher;
    /**
     * Zoom attacher created when loadRealImageIfNotYetLoaded finds a load already started and no
     * attacher yet; cleanupPhotoViewIfExists releases it and sets it to null.
     */
    PhotoViewAttacher imgRealPreviewPhotoViewAttacher;

    Handler loadRealImageHandler = null;
    Runnable loadRealImageRunnable = null;
    /**
     * Caption state read by updateCaptionView: true shows the full linked text, false at most the
     * first 35 characters.
     */
    boolean isCaptionViewExpanded = false;

    /**
     * Set true as soon as an original-image load starts, so repeated near-by or selection events
     * don't start a second one; reset on load error, in onDestroyView and when a large bitmap is
     * dropped.
     */
    public boolean isRealImageLoaded = false;

    protected FavoriteWorksManager favoriteWorksManager;

    public TrendingWork trendingWork;
    /**
     * True from the start of toggleFavoriteStatusOfTrendingWork until the server replies, on both
     * success and failure; the same value is passed to the parent callbacks.
     */
    public boolean isToggleFavoriteStatusInProgress = false;

    /**
     * Position and work go into fields rather than the arguments bundle, so they exist only on
     * this fragment instance.
     */
    public static ViewTrendingWorkFragmentForViewPager newInstance(int pos, TrendingWork trendingWork) {
        ViewTrendingWorkFragmentForViewPager fragment = new ViewTrendingWorkFragmentForViewPager();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.positionInViewPager = pos;
        fragment.trendingWork = trendingWork;
        return fragment;
    }

    public ViewTrendingWorkFragmentForViewPager() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A kept view is reused: only the preview is blanked, so no bitmap from the earlier pass
        // stays visible, and the parent is not notified again.
        if (rootView != null) {
            imgPreview.setImageResource(R.color.transparent);
        } else {
            rootView = inflateRootView(inflater, container);
            initialize();

            // Sent only on first inflation, after all views are bound, so any call the host makes
            // back finds them ready.
            parentListener.onCreateViewComplete(this, positionInViewPager);
        }
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_view_trending_work_for_view_pager, container, false);
    }

    @Override
    protected void initialize() {

        // Order matters: favoriteWorksManager is set first, and initializeButtons binds
        // flCaptionContainer and imgExpandCaption before initializeTextViews calls
        // updateCaptionView, which uses both.
        isInitialized = true;

        initializeVariables();
        initializeButtons();
        initializePreviewImageArea();
        initializeTextViews();
        initializeEnableDisableRelevantStatus();
    }

    private void initializeEnableDisableRelevantStatus() {
        if(UserRegistrationManager.getInstance(getActivity()).isTrendingAdmin())
        {
            chkEnableDisableVerifiedStatus = (CheckBox) rootView.findViewById(R.id.chkEnableDisableVerifiedStatus);
            chkEnableDisableVerifiedStatus.setVisibility(View.VISIBLE);
            chkEnableDisableVerifiedStatus.setChecked(trendingWork.isVerified());
            // Reacts only when the new state differs from the model, so the setChecked calls in
            // the server callbacks, which always match the model, don't start another request.
            chkEnableDisableVerifiedStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked != trendingWork.isVerified()) {
                        updateRelevantStatusOfTrendingWorkInServer();
                    }
                }
            });
        }
    }

    private void updateRelevantStatusOfTrendingWorkInServer() {
        // The target is the opposite of the model's current flag, e.g. a verified work sends
        // setAsVerified false.
        final boolean setAsVerified;
        if(!trendingWork.isVerified())
        {
            setAsVerified = true;
        }
        else
        {
            setAsVerified = false;
        }

        final FbbAppCompatActivity fbbAppCompatActivity = (FbbAppCompatActivity) getActivity();
        fbbAppCompatActivity.showProgressDialog("Updating Verified Status","Setting to "+setAsVerified);

        FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {

            @Override
            public void onApiRequestDone(JSONObject jsonObject) {
                log("onApiRequestDone : "+jsonObject);

                // The model changes only after the server confirms; on error the checkbox is put
                // back to the unchanged model value.
                trendingWork.setIsVerified(setAsVerified);

                // update the view
                if (!isActivityFinished()) {
                    // Skips view updates once the activity has finished.
                    chkEnableDisableVerifiedStatus.setChecked(setAsVerified);
                }
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                log("onApiRequestError : "+errorMessage);

                if (!isActivityFinished()) {
                    chkEnableDisableVerifiedStatus.setChecked(trendingWork.isVerified());
                }
            }

            @Override
            public void onApiRequestAlways(String jsonResponseStr) {
                log("onApiRequestAlways : "+jsonResponseStr);
                // Dismissed here so the dialog closes after both success and error.
                fbbAppCompatActivity.dismissProgressDialog();
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("setAsVerified",setAsVerified);
                jsonObject.put("uniqueId",trendingWork.getUniqueId());
                jsonObject.put("rowId",trendingWork.getId());
                return jsonObject;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.TOGGLE_VERIFIED_STATUS_OF_TRENDING_WORK;
            }
        });
    }

    @Override
    protected void initializeButtons() {

        flCaptionContainer = rootView.findViewById(R.id.flCaptionContainer);
        imgExpandCaption = (ImageView) rootView.findViewById(R.id.imgExpandCaption);

        // The arrow toggles in both directions with no length limit, unlike a tap on the text.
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
                if (!isCaptionViewExpanded ) {
                    isCaptionViewExpanded = !isCaptionViewExpanded;
                    updateCaptionView();
                } else {

                    String captionString = "" + trendingWork.getCaption();
                    // An expanded caption collapses on a text tap only when it is shorter than 300
                    // characters, e.g. a 500-character caption stays open until the arrow is used;
                    // the "" + prefix turns a null caption into a string instead of throwing.
                    if (captionString.length() < 300) {
                        isCaptionViewExpanded = !isCaptionViewExpanded;
                        updateCaptionView();
                    }
                }

            }
        });

        // With no caption the caption's parent is hidden and updateCaptionView is never called, so
        // it never receives a null caption.
        if (TextUtils.isEmpty(trendingWork.getCaption())) {
            ((View) tvCaption.getParent()).setVisibility(View.GONE);
        } else {
            // LinkMovementMethod is required for the spans added by Linkify to respond to taps.
            tvCaption.setMovementMethod(LinkMovementMethod.getInstance());
            tvCaption.setLinksClickable(true);

            // Captions under 35 characters fit the collapsed view, so the button is hidden and the
            // caption starts expanded; e.g. a 20-character caption always shows in full in the
            // primary text color.
            if (trendingWork.getCaption().length() < 35) {
                imgExpandCaption.setVisibility(View.GONE);
                isCaptionViewExpanded = true;
            }

            updateCaptionView();
        }


    }

    /**
     * Renders the caption for the current isCaptionViewExpanded value: both branches linkify web
     * URLs, resize the expand icon (40dp expanded, 20dp collapsed) and switch text and background
     * colors.
     */
    protected void updateCaptionView() {

        String captionString = trendingWork.getCaption();
        if (isCaptionViewExpanded) {
            SpannableString spannableString = new SpannableString(captionString);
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
            // A 50-character caption becomes its first 35 characters plus " ...", 39 in all; a
            // caption of exactly 35 characters is shown whole and keeps its current icon, since
            // the plus icon is set only when text is cut.
            if (captionString.length() > 35) {
                captionString = captionString.substring(0, 35) + " ...";
                imgExpandCaption.setImageResource(R.drawable.ic_plus_black);
            }
            ViewGroup.LayoutParams layoutParams = imgExpandCaption.getLayoutParams();
            layoutParams.height = FbbUtils.convertDpToPixels(getActivity(), 20);
            layoutParams.width = FbbUtils.convertDpToPixels(getActivity(), 20);
            imgExpandCaption.setLayoutParams(layoutParams);


            SpannableString spannableString = new SpannableString(captionString);
            Linkify.addLinks(spannableString, Linkify.WEB_URLS);
            tvCaption.setText(spannableString);

            tvCaption.setTextColor(getResources().getColor(R.color.secondary_text));
            flCaptionContainer.setBackgroundColor(getResources().getColor(R.color.whiteWithOpacity));
        }

    }

    @Override
    protected void initializeVariables() {
        // Used by toggleFavoriteStatusOfTrendingWork for the server call and the local favorite
        // lookups.
        favoriteWorksManager = FavoriteWorksManager.getInstance(getActivity());
    }


    private void initializePreviewImageArea() {
        imgPreview = (ImageView) rootView.findViewById(R.id.imgPreview);
        // Starts empty; a bitmap only appears through setCurrentImageIfNecessary.
        imgPreview.setImageBitmap(null);
    }

    /**
     * Returns true only when a non-null, unrecycled bitmap was actually shown. When the manager
     * has recycling enabled, the view is first blanked and then its old bitmap recycled, so the
     * view never draws a recycled bitmap. Next, the new bitmap is shown only when this page is
     * within one position of the selected one.
     */
    public boolean setCurrentImageIfNecessary(Bitmap currentBitmap) {
        boolean isSuccess = false;

        if(TrendingWorksManager.getInstance(getActivity()).isBitmapRecyclingEnabled()) {
            try {
                final Drawable drawable = imgPreview.getDrawable();
                if (drawable != null && drawable instanceof BitmapDrawable) {
                    final BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                    final Bitmap oldImage = bitmapDrawable.getBitmap();

                    // recycle if not used by Thumbnail loading strategy anymore
                    if (oldImage != null && !oldImage.isRecycled()) {

                        imgPreview.setImageResource(android.R.color.transparent);

                        // Only bitmaps larger than the GOOD thumbnail size in either dimension are
                        // recycled; smaller ones are just detached from the view.
                        if (oldImage.getWidth() > FileIconLoader.THUMBNAIL_SIZE.GOOD.getWidth() ||
                                oldImage.getHeight() > FileIconLoader.THUMBNAIL_SIZE.GOOD.getHeight()
                                ) {
                            log("\n ** old bitmap recycled : " + oldImage + " || " + trendingWork.getUniqueId() + " -- " + positionInViewPager + " : " + Size.from(oldImage));
                            oldImage.recycle();
                        } else {
                            log("\n ** skipping old bitmap recycle : " + oldImage + " || " + Size.from(oldImage));
                        }
                    }
                }
            } catch (Exception e) {
                // Errors here are logged and ignored so the new bitmap is still handled below.
                log("Excep : setCurrentImageIfNecessary  : " + currentBitmap + " || " + e);
                e.printStackTrace();
            }
        }

        // Null means clear: the view is blanked and false returned; if blanking throws, control
        // falls through to the distance check, which blanks again.
        if(currentBitmap == null)
        {
            try {
                imgPreview.setImageResource(android.R.color.transparent);
                return isSuccess;
            }
            catch (Exception e){
                log("Excep : setCurrentImageIfNecessary  : " + currentBitmap + " || " + e);
                e.printStackTrace();
            }
        }

        // load only if near by
        try {
            int selectedTw = parentListener.getSelectedViewPagerItemIndex();
            // Example: selected index 5 and this page at 7 give distance 2, so the view is blanked
            // and false returned; pages 4, 5 and 6 would show the bitmap.
            int distance = Math.abs(selectedTw - positionInViewPager);
            if (distance <= 1) {
                if (currentBitmap != null && !currentBitmap.isRecycled()) {
                    imgPreview.setImageBitmap(currentBitmap);
                    isSuccess = true;
                } else {
                    imgPreview.setImageResource(android.R.color.transparent);
                }
            } else {
                imgPreview.setImageResource(android.R.color.transparent);
                log("setCurrentImageIfNecessary ignoring : " + distance);
            }
        } catch (Exception e) {
            log("Excep : setCurrentImageIfNecessary  : " + currentBitmap + " || " + e);
            e.printStackTrace();
        }



        return isSuccess;
    }

    /**
     * Starts at most one original-image load until the flag is reset and returns true only when it
     * starts one; it returns false when the view isn't created yet (imgPreview null) or a load was
     * already started.
     */
    public boolean loadRealImageIfNotYetLoaded() {
        boolean isProcessStarted = false;
        if (imgPreview != null) {

            if (isRealImageLoaded) {
                // A load already started: make sure the view has a zoom attacher, creating one
                // only if neither exists.
                if (imgRealPreviewPhotoViewAttacher == null && imgPreviewPhotoViewAttacher == null) {
                    imgRealPreviewPhotoViewAttacher = new PhotoViewAttacher(imgPreview);
                }
            } else {
                // Set before the async call so events arriving while the load runs don't start a
                // duplicate.
                isRealImageLoaded = true;
                trendingWork.getOriginalImageAsync(
                        getActivity(),
                        new FileIconLoader.OnFileIconLoaderListener() {

                            @Override
                            public void onFileIconLoadingComplete(Bitmap bitmap) {
                                // Activity gone: the callback recycles the bitmap it received and
                                // returns without touching views; the flag stays true.
                                if (isActivityFinished()) {
                                    if (!bitmap.isRecycled()) {
                                        bitmap.recycle();
                                    }
                                   return;
                                }

                                // The bitmap is rejected if this page is now more than one
                                // position from the selected one.
                                boolean isSet = setCurrentImageIfNecessary(bitmap);
                                if (isSet) {
                                    // update PhotoViewAttacher
                                    if (imgPreviewPhotoViewAttacher != null) {
                                        imgPreviewPhotoViewAttacher.update();
                                    } else if (imgRealPreviewPhotoViewAttacher != null) {
                                        imgRealPreviewPhotoViewAttacher.update();
                                    } else {
                                        imgPreviewPhotoViewAttacher = new PhotoViewAttacher(imgPreview);
                                    }
                                    originalImageLoadingDone();
                                } else {
                                    // A rejected bitmap was never shown, so it is recycled here
                                    // and handled as a load error, which clears isRealImageLoaded
                                    // so a later event can retry.
                                    if (!bitmap.isRecycled()) {
                                        bitmap.recycle();
                                    }
                                    onFileIconLoadingError();
                                }

                            }

                            @Override
                            public void onFileIconLoadingError() {
                                isRealImageLoaded = false;
                                originalImageLoadingFailed();
                            }
                        }
                );
                isProcessStarted = true;
            }

        }
        return isProcessStarted;
    }

    private void originalImageLoadingDone() {
        parentListener.onOriginalImageLoadingDoneForTrendingWork(trendingWork);
    }

    private void originalImageLoadingFailed() {
        parentListener.onOriginalImageLoadingErrorForTrendingWork(trendingWork);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Throws ClassCastException when the host does not implement the listener, so a wrong
            // host fails at attach time.
            parentListener = (ViewTrendingWorkFragmentForViewPagerListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FbbFragmentEvents");
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        log("onDestroyView tw : " + positionInViewPager);
        // Blanks and possibly recycles the bitmap and releases the real-preview attacher; the flag
        // reset after it makes a recreated view start a fresh load.
        cleanupPhotoViewIfExists();
        isRealImageLoaded = false;

        if (loadRealImageHandler != null) {
            // Drops any pending runnable or message so nothing runs against the destroyed view.
            loadRealImageHandler.removeCallbacksAndMessages(null);
            loadRealImageHandler = null;
        }
    }

    public void cleanupPhotoViewIfExists() {

        try {
            // Null blanks the view and, when recycling is on, recycles a large old bitmap.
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

        // Acts only after a load was started: a bitmap wider or taller than the MEDIUM size is
        // dropped and the flag cleared, so a later near-by or selection event reloads it; it is
        // recycled only if recycling is on and it also exceeds the GOOD size.
        if (isRealImageLoaded) {
            final Drawable drawable = imgPreview.getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                final BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                final Bitmap oldImage = bitmapDrawable.getBitmap();

                // recycle if not used by Thumbnail loading strategy anymore
                if (oldImage != null && !oldImage.isRecycled()) {
                    if (oldImage.getWidth() > FileIconLoader.THUMBNAIL_SIZE.MEDIUM.getWidth() ||
                            oldImage.getHeight() > FileIconLoader.THUMBNAIL_SIZE.MEDIUM.getHeight()
                            ) {
                        log("onNearByBeforeFirst going to recycle : " + isRealImageLoaded);
                        setCurrentImageIfNecessary(null);
                        isRealImageLoaded = false;
                    }
                }
            }
        }
    }

    @Override
    public void onNearByBefore() {
        // Neighbouring and selected pages share this entry; the flag makes repeated calls return
        // at once.
        loadRealImageIfNotYetLoaded();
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
    }

    @Override
    public void onNearByAfter() {
        loadRealImageIfNotYetLoaded();
    }

    @Override
    public void onNearByAfterFirst() {

        log("onNearByAfterFirst : " + isRealImageLoaded);

        // Same as onNearByBeforeFirst: a bitmap above the MEDIUM size is dropped and the flag
        // cleared so the page reloads later.
        if (isRealImageLoaded) {
            final Drawable drawable = imgPreview.getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                final BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                final Bitmap oldImage = bitmapDrawable.getBitmap();

                // recycle if not used by Thumbnail loading strategy anymore
                if (oldImage != null && !oldImage.isRecycled()) {
                    if (oldImage.getWidth() > FileIconLoader.THUMBNAIL_SIZE.MEDIUM.getWidth() ||
                            oldImage.getHeight() > FileIconLoader.THUMBNAIL_SIZE.MEDIUM.getHeight()
                            ) {
                        log("onNearByAfterFirst going to recycle : " + isRealImageLoaded);
                        setCurrentImageIfNecessary(null);
                        isRealImageLoaded = false;
                    }
                }
            }
        }


    }

    /**
     * Flips the favorite state: the parent hears the task is in progress, the server is asked for
     * the opposite of isAddedToFavorites, and only after server success is the local favorite
     * record added or deleted.
     */
    public void toggleFavoriteStatusOfTrendingWork() {

        isToggleFavoriteStatusInProgress = true;
        parentListener.onToggleFavoriteTaskOfTrendingWorkInProgress(trendingWork, isToggleFavoriteStatusInProgress);

        final boolean newSetAsFavorite;
        // Example: a work already in favorites sends false, which removes it.
        final boolean isAddedToFavorites = trendingWork.isAddedToFavorites();
        if (isAddedToFavorites) {
            newSetAsFavorite = false;
        } else {
            newSetAsFavorite = true;
        }

        favoriteWorksManager.toggleFavoriteStatusOfTrendingWorkInServer(trendingWork, newSetAsFavorite, new FavoriteWorksManager.ToggleFavoriteStatusOfTrendingWorkInServerListener() {
            @Override
            public void onToggleFavoriteStatusOfTrendingWorkInServerSuccessful() {
                isToggleFavoriteStatusInProgress = false;
                // The done event reaches the parent before the local store update; the added or
                // removed callback follows only if that update succeeds, and local failures
                // produce no callback.
                parentListener.onToggleFavoriteTaskOfTrendingWorkDone(trendingWork, isToggleFavoriteStatusInProgress);


                if (newSetAsFavorite) {
                    FavoriteWorksManager.getInstance(getActivity()).addTrendingWorkToFavoriteWorksAsync(trendingWork, new FavoriteWorksManager.AddTrendingWorkToFavoriteWorksListener() {
                        @Override
                        public void onAddTrendingWorkToFavoriteWorksSuccessful(FavoriteWork addedFavoriteWork) {
                            parentListener.onFavoriteWorkAddedForTrendingWork(trendingWork, addedFavoriteWork);
                        }

                        @Override
                        public void onAddTrendingWorkToFavoriteWorksFailed(String errorMessage) {
                        }
                    });
                } else {
                    // The local record is looked up by trendingWork.getId() before deletion, so
                    // the removed callback can pass it to the parent.
                    final FavoriteWork favoriteWork = favoriteWorksManager.getFavoriteWorkFromId(trendingWork.getId());
                    favoriteWorksManager.deleteSingleFavoriteWorkFromVaultAsync(favoriteWork, new FavoriteWorksManager.DeleteSingleFavoriteWorkFromVaultListener() {


                        @Override
                        public void onFavoriteWorkDeleteSuccessful() {
                            parentListener.onFavoriteWorkRemovedForTrendingWork(trendingWork, favoriteWork);
                        }

                        @Override
                        public void onFavoriteWorkDeleteError() {
                        }
                    });
                }
            }

            @Override
            public void onToggleFavoriteStatusOfTrendingWorkInServerFailed(String errorMessage) {
                // On failure the parent gets the done event too, so it drops its loading overlay,
                // and the server message is shown.
                isToggleFavoriteStatusInProgress = false;
                parentListener.onToggleFavoriteTaskOfTrendingWorkDone(trendingWork, isToggleFavoriteStatusInProgress);
                FbbUtils.showShortToast(getActivity(), errorMessage);
            }
        });
    }

    @Override
    public String toString() {
        // Used in log lines, e.g. "Fragment @ 3 : " followed by the work's own string.
        return "Fragment @ " + positionInViewPager + " : " + trendingWork;
    }

    /**
     * Contract the host must implement: getSelectedViewPagerItemIndex feeds the one-position
     * distance check, and the two image callbacks report each finished or failed original load.
     */
    public interface ViewTrendingWorkFragmentForViewPagerListener extends FbbFragmentEvents {
        void onOriginalImageLoadingDoneForTrendingWork(TrendingWork trendingWork);

        void onOriginalImageLoadingErrorForTrendingWork(TrendingWork trendingWork);

        int getSelectedViewPagerItemIndex();

        void onToggleFavoriteTaskOfTrendingWorkInProgress(TrendingWork trendingWork, boolean isToggleFavoriteStatusInProgress);

        void onToggleFavoriteTaskOfTrendingWorkDone(TrendingWork trendingWork, boolean isToggleFavoriteStatusInProgress);

        void onFavoriteWorkAddedForTrendingWork(TrendingWork trendingWork, FavoriteWork addedFavoriteWork);

        void onFavoriteWorkRemovedForTrendingWork(TrendingWork trendingWork, FavoriteWork favoriteWork);


    }
}
