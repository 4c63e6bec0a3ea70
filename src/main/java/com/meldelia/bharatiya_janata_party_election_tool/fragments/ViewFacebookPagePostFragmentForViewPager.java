/*
 * Shows one Facebook page post as a ViewPager page: a zoomable preview image, a caption that
 * switches between a 35-character teaser and the full linkified text, an optional read-more bar,
 * and, for trending admins, a checkbox that flips the post's verified flag on the server. The
 * hosting activity must implement the nested listener. onAttach casts the activity to it, and the
 * fragment reports image loading, favorite toggling and read-more taps through it and asks it
 * which page is selected. The pager's nearby and selected callbacks decide when the full image
 * loads and when large bitmaps are dropped, and setCurrentImageIfNecessary is where the
 * ImageView's bitmap is swapped and recycled. The inflated root view is kept and reused on later
 * onCreateView calls.
 */
package com.meldelia.bharatiya_janata_party_election_tool.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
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
import com.meldelia.bharatiya_janata_party_election_tool.models.FacebookPagePost;
import com.meldelia.bharatiya_janata_party_election_tool.models.FavoriteWork;
import com.meldelia.boilerplate.base.FbbAppCompatActivity;
import com.meldelia.boilerplate.base.FbbFragment;
import com.meldelia.boilerplate.media.FileIconLoader;
import com.meldelia.boilerplate.network.NetworkImageLoader;
import com.meldelia.boilerplate.utils.FbbApi;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.Size;
import com.meldelia.boilerplate.utils.UserRegistrationManager;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ViewFacebookPagePostFragmentForViewPager extends FbbFragment {

    /**
     * The post shown on this page. Only newInstance sets it, and it is not put in the arguments
     * bundle, so it lives only in this instance.
     */
    public FacebookPagePost facebookPagePost;
    /**
     * Set to true when a full-image load starts, not when it ends, so repeated nearby and selected
     * callbacks do not start a second load. It is reset to false on load error and whenever a
     * large bitmap is dropped.
     */
    public boolean isRealImageLoaded = false;

    /**
     * True from the start of a favorite toggle until the server replies, either way. It is public
     * so the host can read it.
     */
    public boolean isToggleFavoriteStatusInProgress = false;

    ViewFacebookPagePostFragmentForViewPagerListener parentListener;

    ImageView imgPreview;
    /**
     * Created the first time a full image is shown, and later refreshed with update() rather than
     * replaced. cleanupPhotoViewIfExists does not release it.
     */
    PhotoViewAttacher imgPreviewPhotoViewAttacher;
    /**
     * Created only when the page is asked to load again with the loaded flag still set and no
     * attacher exists yet. cleanupPhotoViewIfExists releases it and clears it.
     */
    PhotoViewAttacher imgRealPreviewPhotoViewAttacher;

    protected FavoriteWorksManager favoriteWorksManager;

    /**
     * onDestroyView removes all its pending callbacks and messages, then clears it.
     */
    Handler loadRealImageHandler = null;
    Runnable loadRealImageRunnable = null;


    View flCaptionContainer;
    TextView tvCaption;
    ImageView imgExpandCaption;
    /**
     * Chooses between full linkified text and a truncated caption in updateCaptionView. It starts
     * as true for captions shorter than 35 characters.
     */
    boolean isCaptionViewExpanded = false;

    CheckBox chkEnableDisableVerifiedStatus;


    TextView tvReadMoreButtonText;
    View flReadMoreContainer;

    /**
     * The arguments bundle stays empty; position and post are put straight into fields.
     * positionInViewPager is inherited from FbbFragment.
     */
    public static ViewFacebookPagePostFragmentForViewPager newInstance(int positionInViewPager, FacebookPagePost facebookPagePost) {
        ViewFacebookPagePostFragmentForViewPager fragment = new ViewFacebookPagePostFragmentForViewPager();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        fragment.positionInViewPager = positionInViewPager;
        fragment.facebookPagePost = facebookPagePost;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        if (getArguments() != null) {
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view kept from an earlier call is returned as is, and initialize is not run again,
        // so listeners and caption state survive. The image is cleared so the page stays blank
        // until a pager callback loads it again.
        if (rootView != null) {
            imgPreview.setImageBitmap(null);
            return rootView;

        } else {

            rootView = inflateRootView(inflater, container);
            initialize();
            // Sent only when the view is first inflated, not when the kept view is reused.
            parentListener.onCreateViewComplete(this, positionInViewPager);

            return rootView;
        }


    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_view_facebook_page_post_for_view_pager, container, false);
    }

    @Override
    protected void initialize() {
        // Order matters: initializeButtons looks up imgExpandCaption and flCaptionContainer, which
        // initializeTextViews and updateCaptionView then use. initializeVariables must come first
        // so the favorites manager exists.
        isInitialized = true;

        initializeVariables();
        initializeButtons();
        initializePreviewImageArea();
        initializeTextViews();
        initializeEnableDisableRelevantStatus();


    }

    private void initializeEnableDisableRelevantStatus() {
        // The checkbox is looked up and shown only for trending admins. For other users
        // chkEnableDisableVerifiedStatus stays null.
        if (UserRegistrationManager.getInstance(getActivity()).isTrendingAdmin()) {

            chkEnableDisableVerifiedStatus = (CheckBox) rootView.findViewById(R.id.chkEnableDisableVerifiedStatus);
            chkEnableDisableVerifiedStatus.setVisibility(View.VISIBLE);
            chkEnableDisableVerifiedStatus.setChecked(facebookPagePost.isVerified());


            chkEnableDisableVerifiedStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    // A request goes out only when the new checked state differs from the post's
                    // flag. A setChecked call that brings the box back in line with the post,
                    // after success or error, therefore sends nothing.
                    if (b != facebookPagePost.isVerified()) {
                        updateRelevantStatusOfFacebookPagePostInServer();
                    }
                }
            });
        }
    }

    private void updateRelevantStatusOfFacebookPagePostInServer() {
        boolean setAsVerified;

        // The target is the opposite of the post's current flag, not the checkbox state. Example:
        // the post is unverified and the user ticks the box, so setAsVerified becomes true. On
        // success the flag is set to true and the box stays ticked with no second request.
        if (facebookPagePost.isVerified() == false) {
            setAsVerified = true;
        } else {

            setAsVerified = false;
        }

        // The cast needs the host to be an FbbAppCompatActivity. The progress dialog stays up
        // until onApiRequestAlways.
        FbbAppCompatActivity fbbAppCompatActivity = (FbbAppCompatActivity) getActivity();
        fbbAppCompatActivity.showProgressDialog("Updating Verified Status", "Setting to " + setAsVerified);

        FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {

            boolean newSetAsVerified = setAsVerified;

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {

                JSONObject object = new JSONObject();
                // The payload names the post by both its unique id and its row id, along with the
                // wanted state.
                object.put("setAsVerified", newSetAsVerified);
                object.put("uniqueId", facebookPagePost.getUniqueId());
                object.put("rowId", facebookPagePost.getId());
                return object;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.TOGGLE_VERIFIED_STATUS_OF_TRENDING_WORK;
            }

            @Override
            public void onApiRequestDone(JSONObject result) {
                log("onApiRequestDone : " + result);

                // The local flag changes only after the server confirms, so the post and the
                // server stay in step.
                facebookPagePost.setIsVerified(newSetAsVerified);

                if (!isActivityFinished()) {
                    // Setting the checkbox here may fire the change listener again; since the
                    // post's flag now matches, no further request is sent.
                    chkEnableDisableVerifiedStatus.setChecked(newSetAsVerified);
                }
            }

            @Override
            public void onApiRequestError(String s) {
                log("onApiRequestError : " + s);

                if (!isActivityFinished()) {
                    // On error the box goes back to the unchanged flag, and the change listener
                    // then sees equal values and sends nothing.
                    chkEnableDisableVerifiedStatus.setChecked(facebookPagePost.isVerified());
                }
            }

            @Override
            public void onApiRequestAlways(String s) {
                log("onApiRequestAlways : " + s);

                // Runs on both the success and the error path, so the dialog is always dismissed.
                fbbAppCompatActivity.dismissProgressDialog();
            }
        });
    }


    @Override
    protected void initializeButtons() {

        // The caption container is found here rather than in initializeTextViews, which relies on
        // it already being set.
        flCaptionContainer = rootView.findViewById(R.id.flCaptionContainer);
        imgExpandCaption = (ImageView) rootView.findViewById(R.id.imgExpandCaption);
        imgExpandCaption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow always toggles, even for long captions whose text tap will not
                // collapse them.
                isCaptionViewExpanded = !isCaptionViewExpanded;
                updateCaptionView();
            }
        });

        flReadMoreContainer = rootView.findViewById(R.id.flReadMoreContainer);
        tvReadMoreButtonText = (TextView) rootView.findViewById(R.id.tvReadMoreButtonText);

        // The read-more bar is shown only when the post has button text. A tap hands the post to
        // the host.
        if (facebookPagePost.hasReadMoreButtonText()) {
            tvReadMoreButtonText.setText(facebookPagePost.getReadMoreButtonText());
            flReadMoreContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    parentListener.onReadMoreButtonClicked(facebookPagePost);
                }
            });
            flReadMoreContainer.setVisibility(View.VISIBLE);
        } else {
            flReadMoreContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initializeTextViews() {
        tvCaption = (TextView) rootView.findViewById(R.id.tvCaption);


        tvCaption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // An expanded caption of under 300 characters collapses when tapped. A collapsed
                // caption always expands. Example: a 500-character caption stays expanded when its
                // text is tapped and collapses only through the arrow.
                if (isCaptionViewExpanded) {

                    // long captions stay expanded when tapped so links can be clicked
                    String caption = "" + facebookPagePost.getCaption();
                    if (caption.length() < 300) {

                        isCaptionViewExpanded = !isCaptionViewExpanded;
                        updateCaptionView();
                    }

                } else {
                    isCaptionViewExpanded = !isCaptionViewExpanded;
                    updateCaptionView();
                }


            }
        });

        // An empty or null caption hides the caption's parent view and skips all other caption
        // setup.
        if (TextUtils.isEmpty(facebookPagePost.getCaption())) {
            ((View) (tvCaption.getParent())).setVisibility(View.GONE);
        } else {
            tvCaption.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
            tvCaption.setLinksClickable(true);


            // Short captions fit in collapsed form, so the arrow is hidden and the view starts
            // expanded. A caption of exactly 35 characters keeps the arrow but is shown whole when
            // collapsed, because truncation needs more than 35 characters.
            if (facebookPagePost.getCaption().length() < 35) {
                imgExpandCaption.setVisibility(View.GONE);
                isCaptionViewExpanded = true;
            }
            updateCaptionView();

        }
    }

    /**
     * Rebuilds the caption from isCaptionViewExpanded. Expanded shows the whole caption with web
     * URLs made clickable, a 40dp down arrow, the primary text colour and a darker background.
     * Collapsed shows a 20dp icon, the secondary colour and a lighter background.
     */
    protected void updateCaptionView() {

        String caption = facebookPagePost.getCaption();

        if (isCaptionViewExpanded) {

            SpannableString spannableString = new SpannableString(caption);
            Linkify.addLinks(spannableString, Linkify.WEB_URLS);
            tvCaption.setText(spannableString);

            imgExpandCaption.setImageResource(R.drawable.ic_arrow_down_black);

            ViewGroup.LayoutParams layoutParams = imgExpandCaption.getLayoutParams();
            // The size is converted from dp on every call, so the icon follows screen density.
            layoutParams.height = FbbUtils.convertDpToPixels(getActivity(), 40);
            layoutParams.width = FbbUtils.convertDpToPixels(getActivity(), 40);
            imgExpandCaption.setLayoutParams(layoutParams);


            tvCaption.setTextColor(getResources().getColor(R.color.primary_text));
            flCaptionContainer.setBackgroundColor(getResources().getColor(R.color.whiteWithOpacityDarkestForCaptionExpandedView));


        } else {
            // Example: a 50-character caption shows characters 0 to 34 followed by " ...". The
            // plus icon is set only when text is cut.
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

        // The shared manager instance, used later by toggleFavoriteStatusOfFacebookPagePost.
        favoriteWorksManager = FavoriteWorksManager.getInstance(getActivity());

    }

    private void initializePreviewImageArea() {
        imgPreview = (ImageView) rootView.findViewById(R.id.imgPreview);
        // The page starts with no image. Bitmaps arrive only through setCurrentImageIfNecessary.
        imgPreview.setImageBitmap(null);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Only logs the post and its position; nothing is added to the bundle.
        log("onSaveInstanceState : " + facebookPagePost.getUniqueId() + " -- " + positionInViewPager);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {


        super.onViewStateRestored(savedInstanceState);
    }


    /**
     * Returns true only when it puts a live bitmap on the view. When recycling is enabled it first
     * detaches the current bitmap and recycles it if it is larger than the MEDIUM thumbnail. A
     * null bitmap clears the view and returns false. Any other bitmap is shown only within one
     * page of the selected index. Example: with page 5 selected and this page at 7, the distance
     * is 2, so the view is cleared and false is returned.
     */
    public boolean setCurrentImageIfNecessary(Bitmap bitmap) {

        boolean result = false;

        if (TrendingWorksManager.getInstance(getActivity()).isBitmapRecyclingEnabled()) {

            try {

                Drawable drawable = imgPreview.getDrawable();
                if (drawable != null && (drawable instanceof BitmapDrawable)) {
                    final BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                    final Bitmap oldBitmap = bitmapDrawable.getBitmap();

                    if (oldBitmap != null && !oldBitmap.isRecycled()) {
                        // The view is cleared before any recycle so it never draws a recycled
                        // bitmap.
                        imgPreview.setImageResource(android.R.color.transparent);

                        // Both dimensions must be within MEDIUM for the bitmap to be kept. If
                        // either side is larger, it is recycled.
                        if (oldBitmap.getWidth() <= FileIconLoader.THUMBNAIL_SIZE.MEDIUM.getWidth()
                                && oldBitmap.getHeight() <= FileIconLoader.THUMBNAIL_SIZE.MEDIUM.getHeight()) {

                            // thumbnail-sized bitmaps are not recycled
                            log("\n ** skipping old bitmap recycle : " + oldBitmap + " || " + Size.from(oldBitmap));
                        } else {
                            log("\n ** old bitmap recycled : " + oldBitmap + " || " + facebookPagePost.getUniqueId() + " -- " + positionInViewPager + " : " + Size.from(oldBitmap));
                            oldBitmap.recycle();
                        }

                    }

                }


            } catch (Exception e) {
                log("Excep : setCurrentImageIfNecessary  : " + bitmap + " || " + e);
                e.printStackTrace();
            }


        }

        // The null case returns false early. If clearing the view throws, control falls through to
        // the distance check, which leaves the view cleared as well.
        if (bitmap == null) {

            try {
                imgPreview.setImageResource(android.R.color.transparent);
                return result;
            } catch (Exception e) {
                log("Excep : setCurrentImageIfNecessary  : " + bitmap + " || " + e);
                e.printStackTrace();
            }
        }

        try {


            // The host's currently selected page, compared with this page's position.
            int selectedCurrentItem = parentListener.getSelectedViewPagerItemIndex();

            // only pages next to the selected one keep their image
            if (Math.abs(selectedCurrentItem - positionInViewPager) <= 1) {

                // A bitmap recycled elsewhere in the meantime is not shown; the view is cleared
                // instead.
                if (bitmap != null && !bitmap.isRecycled()) {
                    imgPreview.setImageBitmap(bitmap);
                    result = true;
                } else {
                    imgPreview.setImageResource(android.R.color.transparent);
                }


            } else {
                imgPreview.setImageResource(android.R.color.transparent);


                log("setCurrentImageIfNecessary ignoring : " + Math.abs(selectedCurrentItem - positionInViewPager));
            }
        } catch (Exception e) {
            log("Excep : setCurrentImageIfNecessary  : " + bitmap + " || " + e);
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns true only when it starts a new load. It returns false when the views are not
     * inflated yet or a load has already started. In the second case it only makes sure some zoom
     * attacher exists.
     */
    public boolean loadRealImageIfNotYetLoaded() {
        boolean result = false;

        if (imgPreview == null) {
            //view not initialised
        } else {
            //view initialised

            if (isRealImageLoaded) {
                //img loaded already

                if (imgRealPreviewPhotoViewAttacher == null && imgPreviewPhotoViewAttacher == null) {
                    imgRealPreviewPhotoViewAttacher = new PhotoViewAttacher(imgPreview);
                }


            } else {
                //img not yet loaded
                isRealImageLoaded = true;


                // While the original file is not on disk but the thumbnail is in the network
                // cache, the thumbnail is shown first so the page is not blank during the full
                // load.
                if (!facebookPagePost.getOriginalImageFile().exists() && NetworkImageLoader.hasImageUrlInCache(facebookPagePost.getThumbnailUrl())) {

                    boolean setStatus = setCurrentImageIfNecessary(NetworkImageLoader.getBitmapFromImageUrlInCache(facebookPagePost.getThumbnailUrl()));
                    log("set has in url cache getThumbnailUrl " + setStatus);

                }
                // The callback arrives later, possibly after the activity has finished or the page
                // has moved out of range, and both cases are handled below.
                facebookPagePost.getOriginalImageAsync(getActivity(), new FileIconLoader.OnFileIconLoaderListener() {
                    @Override
                    public void onFileIconLoadingComplete(Bitmap bitmap) {

                        // A finished activity gets no display; the bitmap is recycled instead.
                        if (isActivityFinished()) {
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                        } else {


                            // If the page is no longer next to the selected one, the bitmap is
                            // refused. It is then recycled and handled as an error, which clears
                            // the flag so a later callback can load again.
                            boolean setStatus = setCurrentImageIfNecessary(bitmap);
                            if (setStatus) {


                                // An existing attacher is refreshed so its zoom bounds fit the new
                                // bitmap. A new one is created only when none exists.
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
                                onFileIconLoadingError();
                            }
                        }
                    }

                    @Override
                    public void onFileIconLoadingError() {

                        //reset in case, it's loading failed.
                        isRealImageLoaded = false;

                        // The host is told about the failure after the flag is reset.
                        originalImageLoadingFailed();

                    }
                });

                result = true;
            }


        }

        return result;
    }

    private void originalImageLoadingDone() {
        // Tells the host the full image for this post is now on screen.
        parentListener.onOriginalImageLoadingDoneForFacebookPagePost(facebookPagePost);
    }

    private void originalImageLoadingFailed() {
        parentListener.onOriginalImageLoadingErrorForFacebookPagePost(facebookPagePost);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host must implement the listener; if it does not, attaching fails with a
            // ClassCastException.
            parentListener = (ViewFacebookPagePostFragmentForViewPagerListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FbbFragmentEvents");
        }


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Tearing down the view releases the bitmap and clears the loaded flag. Because the root
        // view is kept and reused, the next nearby or selected callback loads the image again.
        cleanupPhotoViewIfExists();


        if (loadRealImageHandler != null) {
            // Passing null removes every pending callback and message on this handler.
            loadRealImageHandler.removeCallbacksAndMessages(null);
            loadRealImageHandler = null;
        }
    }

    /**
     * Clears the image, which recycles it if it is large and recycling is enabled, resets the
     * loaded flag, and releases the revisit attacher. The first-load attacher is kept and reused
     * through update().
     */
    public void cleanupPhotoViewIfExists() {
        try {

            setCurrentImageIfNecessary(null);
            isRealImageLoaded = false;

            if (imgRealPreviewPhotoViewAttacher != null) {
                imgRealPreviewPhotoViewAttacher.cleanup();
                imgRealPreviewPhotoViewAttacher = null;
            }

        } catch (Exception e) {
            log("Error in " + "cleanupPhotoViewIfExists" + " : " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onNearByBeforeFirst() {
        // Drops the image only if it is larger than the MEDIUM thumbnail in either side. A
        // thumbnail-sized bitmap stays, and so does the loaded flag.
        if (isRealImageLoaded) {
            //img loaded already

            Drawable drawable = imgPreview.getDrawable();
            if (drawable != null && (drawable instanceof BitmapDrawable)) {
                final BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                final Bitmap oldBitmap = bitmapDrawable.getBitmap();

                if (oldBitmap != null
                        && !oldBitmap.isRecycled()
                        && (oldBitmap.getWidth() > FileIconLoader.THUMBNAIL_SIZE.MEDIUM.getWidth()
                        || oldBitmap.getHeight() > FileIconLoader.THUMBNAIL_SIZE.MEDIUM.getHeight())) {
                    // Passing null also recycles the large bitmap when recycling is enabled.
                    // Clearing the flag below lets a later callback reload it.
                    setCurrentImageIfNecessary(null);

                    isRealImageLoaded = false;
                }
            }


        }
    }


    @Override
    public void onNearByBefore() {
        // Starts the full-image load unless one has already started.
        loadRealImageIfNotYetLoaded();
    }

    @Override
    public void onSelected() {
        super.onSelected();
        log("onSelected : " + positionInViewPager);

        // The selected page loads its full image too, in case the nearby callbacks did not.
        loadRealImageIfNotYetLoaded();

    }

    @Override
    public void onUnselected() {
        // Adds nothing beyond the base behaviour; the image stays loaded.
        super.onUnselected();
    }

    @Override
    public void onNearByAfter() {
        // Same as onNearByBefore: loads the full image unless a load has already started.
        loadRealImageIfNotYetLoaded();
    }

    @Override
    public void onNearByAfterFirst() {
        // Mirrors onNearByBeforeFirst: drops only a bitmap larger than the MEDIUM thumbnail and
        // clears the flag.
        if (isRealImageLoaded) {
            //img loaded already

            Drawable drawable = imgPreview.getDrawable();
            if (drawable != null && (drawable instanceof BitmapDrawable)) {
                final BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                final Bitmap oldBitmap = bitmapDrawable.getBitmap();

                if (oldBitmap != null
                        && !oldBitmap.isRecycled()
                        && (oldBitmap.getWidth() > FileIconLoader.THUMBNAIL_SIZE.MEDIUM.getWidth()
                        || oldBitmap.getHeight() > FileIconLoader.THUMBNAIL_SIZE.MEDIUM.getHeight())) {
                    setCurrentImageIfNecessary(null);

                    isRealImageLoaded = false;
                }
            }

        }
    }


    @Override
    public String toString() {
        return "Fragment @ " + positionInViewPager + " : " + facebookPagePost;
    }

    /**
     * Tells the host a toggle is in progress, then asks the server for the opposite of
     * isAddedToFavorites. After the server succeeds, the local favorites store is updated: adding
     * creates a FavoriteWork, and removing looks one up by the post id. On either server outcome,
     * the host is told the task is done.
     */
    public void toggleFavoriteStatusOfFacebookPagePost() {
        isToggleFavoriteStatusInProgress = true;
        parentListener.onToggleFavoriteTaskOfFacebookPagePostInProgress(facebookPagePost, isToggleFavoriteStatusInProgress);

        boolean newSetAsFavorite;

        if (facebookPagePost.isAddedToFavorites()) {
            newSetAsFavorite = false;
        } else {
            newSetAsFavorite = true;
        }

        favoriteWorksManager.toggleFavoriteStatusOfTrendingWorkInServer(facebookPagePost, newSetAsFavorite, new FavoriteWorksManager.ToggleFavoriteStatusOfTrendingWorkInServerListener() {

            @Override
            public void onToggleFavoriteStatusOfTrendingWorkInServerSuccessful() {

                isToggleFavoriteStatusInProgress = false;
                // Done is reported before the local add or delete, so the host sees the task end
                // before the added or removed event.
                parentListener.onToggleFavoriteTaskOfFacebookPagePostDone(facebookPagePost, isToggleFavoriteStatusInProgress);


                if (newSetAsFavorite) {

                    FavoriteWorksManager.getInstance(getActivity()).addTrendingWorkToFavoriteWorksAsync(facebookPagePost, new FavoriteWorksManager.AddTrendingWorkToFavoriteWorksListener() {

                        @Override
                        public void onAddTrendingWorkToFavoriteWorksSuccessful(FavoriteWork favoriteWork) {

                            parentListener.onFavoriteWorkAddedForFacebookPagePost(facebookPagePost, favoriteWork);

                        }

                        @Override
                        public void onAddTrendingWorkToFavoriteWorksFailed(String errMsg) {

                        }
                    });
                } else {

                    // The favorite is found by the post's row id, the same id sent with the
                    // toggle.
                    FavoriteWork favoriteWork = favoriteWorksManager.getFavoriteWorkFromId(facebookPagePost.getId());
                    favoriteWorksManager.deleteSingleFavoriteWorkFromVaultAsync(favoriteWork, new FavoriteWorksManager.DeleteSingleFavoriteWorkFromVaultListener() {
                        @Override
                        public void onFavoriteWorkDeleteSuccessful() {
                            parentListener.onFavoriteWorkRemovedForFacebookPagePost(facebookPagePost, favoriteWork);
                        }

                        @Override
                        public void onFavoriteWorkDeleteError() {

                        }
                    });
                }
            }

            @Override
            public void onToggleFavoriteStatusOfTrendingWorkInServerFailed(String errorMessage) {
                isToggleFavoriteStatusInProgress = false;
                parentListener.onToggleFavoriteTaskOfFacebookPagePostDone(facebookPagePost, isToggleFavoriteStatusInProgress);
                // On server failure only the in-progress state is reset and the server's message
                // is shown as a toast. The local favorites store is left unchanged.
                FbbUtils.showShortToast(getActivity(), errorMessage);
            }
        });
    }

    /**
     * The contract the host activity must meet. getSelectedViewPagerItemIndex decides in
     * setCurrentImageIfNecessary whether an image may be shown, and the other methods receive
     * image, favorite and read-more events.
     */
    public interface ViewFacebookPagePostFragmentForViewPagerListener extends FbbFragmentEvents {
        void onOriginalImageLoadingErrorForFacebookPagePost(FacebookPagePost facebookPagePost);

        void onOriginalImageLoadingDoneForFacebookPagePost(FacebookPagePost facebookPagePost);


        void onFavoriteWorkAddedForFacebookPagePost(FacebookPagePost facebookPagePost, FavoriteWork favoriteWork);

        void onFavoriteWorkRemovedForFacebookPagePost(FacebookPagePost facebookPagePost, FavoriteWork favoriteWork);

        void onToggleFavoriteTaskOfFacebookPagePostInProgress(FacebookPagePost facebookPagePost, boolean isToggleFavoriteStatusInProgress);

        void onToggleFavoriteTaskOfFacebookPagePostDone(FacebookPagePost facebookPagePost, boolean isToggleFavoriteStatusInProgress);

        int getSelectedViewPagerItemIndex();


        void onReadMoreButtonClicked(FacebookPagePost facebookPagePost);
    }

}
