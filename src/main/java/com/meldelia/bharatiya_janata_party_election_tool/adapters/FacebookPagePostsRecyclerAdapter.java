/*
 * Feeds a staggered-grid RecyclerView with post cards, inserting a banner ad row at offset two of
 * every ten rows when ads are enabled, plus an optional trailing loading row, or a single error
 * row in place of everything. getItemCount, getItemViewType and getItemAtPosition each apply the
 * same nine-posts-per-ten-rows arithmetic, so changing the ad offset or spacing means changing all
 * three together. Within this class the isLoading and isError flags are set by setToLoadingMode,
 * setToErrorMode and setToNormalMode, which also send the matching change notifications. Each row
 * type has its own view holder, and clicks on post, favorite and error rows go back to the caller
 * through the listener interface.
 */
package com.meldelia.bharatiya_janata_party_election_tool.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.ads.AdNetworkManager;
import com.meldelia.bharatiya_janata_party_election_tool.ads.AdmobInfo;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.HashtagManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.TrendingWorksManager;
import com.meldelia.bharatiya_janata_party_election_tool.models.FacebookPagePost;
import com.meldelia.bharatiya_janata_party_election_tool.models.TrendingWork;
import com.meldelia.boilerplate.base.FbbApplication;
import com.meldelia.boilerplate.base.FbbViewHolder;
import com.meldelia.boilerplate.media.FileIconLoader;
import com.meldelia.boilerplate.utils.BasicNetworkType;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.Orientation;
import com.meldelia.boilerplate.utils.UserRegistrationManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jpardogo.android.googleprogressbar.library.GoogleProgressBar;

import java.util.ArrayList;

public class FacebookPagePostsRecyclerAdapter extends RecyclerView.Adapter<FacebookPagePostsRecyclerAdapter.FacebookPagePostViewHolderBase> {

    /**
     * Row type codes returned by getItemViewType and switched on in onCreateViewHolder; the two
     * must use the same values.
     */
    private final int VIEW_TYPE_ITEM = 1;
    private final int VIEW_TYPE_AD = 2;
    private final int VIEW_TYPE_LOADING = 3;
    private final int VIEW_TYPE_ERROR = 4;

    private final int itemViewCacheSize;

    /**
     * Offset within each ten-row block where the ad sits; getItemCount, getItemViewType and
     * getItemAtPosition all rely on it.
     */
    public static final int DIVIDER_FOR_AD_VIEW_ITEM = 2;   // On every 10th row, at position 2, a banner ad will be shown
    /**
     * Decided once in the constructor; it is not re-read later, so a change in ad settings takes
     * effect only in a new adapter.
     */
    boolean areAdsEnabled = true;
    boolean isLoading = false, isError = false;

    RecyclerView recyclerView;

    /**
     * Backing list, held by reference; getItemCount reads its size on each call, so the caller
     * must notify the adapter after changing it.
     */
    private ArrayList<FacebookPagePost> facebookPagePosts;

    private LayoutInflater inflater;

    Activity parentActivity;

    private FacebookPagePostsRecyclerAdapterListener listener;


    /**
     * Ads are turned off when the user has removed interstitials or in-stream banners are
     * disabled. Passing -1 as itemViewCacheSize leaves the RecyclerView's own cache size
     * unchanged.
     */
    public FacebookPagePostsRecyclerAdapter(Activity parentActivity, ArrayList<FacebookPagePost> facebookPagePosts, RecyclerView recyclerView, int itemViewCacheSize, FacebookPagePostsRecyclerAdapterListener listener){
        this.facebookPagePosts = facebookPagePosts;
        this.parentActivity = parentActivity;
        this.recyclerView = recyclerView;
        this.itemViewCacheSize = itemViewCacheSize;
        this.inflater = LayoutInflater.from(parentActivity);
        this.listener = listener;

        areAdsEnabled = UserRegistrationManager.getInstance(parentActivity).isInterstitialRemoved() ? false : true;

        if(AdNetworkManager.areInStreamBannerAdsEnabled(parentActivity) == false)
            areAdsEnabled = false;

        if(itemViewCacheSize != -1)
            recyclerView.setItemViewCacheSize(itemViewCacheSize);
    }



    /**
     * Inflates one layout per row type. Any type other than the four codes leaves holder null, but
     * getItemViewType only ever returns those four.
     */
    @Override
    public FacebookPagePostViewHolderBase onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView;

        FacebookPagePostViewHolderBase holder = null;

        switch (viewType) {

            case VIEW_TYPE_ITEM:
                itemView = inflater.inflate(R.layout.item_trending_work, viewGroup, false);
                holder = new FacebookPagePostViewHolder(this, itemView, listener);
                break;


            case VIEW_TYPE_AD:
                itemView = inflater.inflate(R.layout.item_trending_work_ad, viewGroup, false);
                holder = new FacebookPagePostViewHolderForAd(this, itemView, listener);
                break;

            case VIEW_TYPE_LOADING:
                itemView = inflater.inflate(R.layout.item_trending_work_loading, viewGroup, false);
                holder = new FacebookPagePostViewHolderForLoading(this, itemView, listener);
                break;

            case VIEW_TYPE_ERROR:
                itemView = inflater.inflate(R.layout.item_trending_work_error, viewGroup, false);
                holder = new FacebookPagePostViewHolderForError(this, itemView, listener);
                break;
        }


        return holder;
    }

    /**
     * Post rows get their data; ad, loading and error rows are stretched across every grid column.
     * The layout-params casts assume the RecyclerView uses a StaggeredGridLayoutManager.
     */
    @Override
    public void onBindViewHolder(FacebookPagePostViewHolderBase viewHolder, int i) {

        if (viewHolder instanceof FacebookPagePostViewHolder) {

            FacebookPagePost facebookPagePost = getItemAtPosition(i);

            ((FacebookPagePostViewHolder) viewHolder).setFacebookPagePost(facebookPagePost);

        } else if (viewHolder instanceof FacebookPagePostViewHolderForAd) {

            ((FacebookPagePostViewHolderForAd) viewHolder).startLoadingAdmobAds();

            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);

        } else if (viewHolder instanceof FacebookPagePostViewHolderForLoading) {

            ((FacebookPagePostViewHolderForLoading) viewHolder).showLoadingAnimation();

            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);

        } else if (viewHolder instanceof FacebookPagePostViewHolderForError) {

            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);

        }

    }

    /**
     * Error mode makes every row an error row; getItemCount then reports one row. Otherwise the
     * last row is the loading row while loading, and with ads on every position whose remainder
     * mod 10 is 2 (2, 12, 22...) is an ad. The loading check comes first, so the loading row wins
     * if it lands on an ad slot.
     */
    @Override
    public int getItemViewType(int position) {

        int viewType = VIEW_TYPE_ITEM;

        if (isError)
            viewType = VIEW_TYPE_ERROR;

        else if (position <= getItemCount()) {

            if (isLoading && position == getItemCount() - 1)
                viewType = VIEW_TYPE_LOADING;

            else if (areAdsEnabled) {
                if ((position % 10) == DIVIDER_FOR_AD_VIEW_ITEM)
                    viewType = VIEW_TYPE_AD;
            }

        }


        return viewType;
    }

    /**
     * Raw number of posts, without ad, loading or error rows.
     */
    public int getRealItemCount(){
        return facebookPagePosts.size();
    }

    @Override
    public int getItemCount() {

        // Each block of ten rows holds nine posts. Worked example with ads on: 25 posts give 25 +
        // 2 = 27, and remainder 7 > 2 adds one more, 28 rows with ads at 2, 12 and 22. With 11
        // posts the remainder 2 adds nothing: 11 + 1 = 12.
        int itemCount;

        if (isError)
            itemCount = 1;

        else {
            itemCount = facebookPagePosts.size();

            if (isLoading)
                itemCount++;

            if (areAdsEnabled) {
                if (itemCount > 0) {
                    int reminder = itemCount % 9;
                    itemCount += (itemCount / 9);
                    if (reminder > DIVIDER_FOR_AD_VIEW_ITEM)
                        itemCount++;
                }
            }

        }

        return itemCount;
    }


    /**
     * Linear scan over adapter rows that skips non-post rows and compares with equals. Returns the
     * first matching row index, or -1 when the post is not shown.
     */
    public int getViewHolderIndexOfItem(TrendingWork facebookPagePost) {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemViewType(i) == VIEW_TYPE_ITEM)
                if (getItemAtPosition(i).equals(facebookPagePost))
                    return i;
        }

        return -1;
    }


    /**
     * Maps an adapter row back to a list index by subtracting the ad rows before it: one per full
     * ten rows, plus one more when the remainder is past 2. Row 13 gives 13 - 1 - 1 = 11, and row
     * 25 gives 25 - 2 - 1 = 22. Returns null in error mode. The result is only meaningful for post
     * rows, so callers check the view type first, as getViewHolderIndexOfItem does.
     */
    public FacebookPagePost getItemAtPosition(int position) {

        FacebookPagePost facebookPagePost = null;

        if (isError) {

            facebookPagePost = null;

        } else {

            int realAdapterPosition = position;

            if (areAdsEnabled && position > 0) {
                int reminder = realAdapterPosition % 10;
                realAdapterPosition -= (position / 10);
                if (reminder > DIVIDER_FOR_AD_VIEW_ITEM)
                    realAdapterPosition--;
            }

            facebookPagePost = facebookPagePosts.get(realAdapterPosition);

        }

        return facebookPagePost;
    }

    public boolean isInLoadingMode() {
        return isLoading;
    }

    public boolean isInErrorMode() {
        return isError;
    }

    /**
     * Does nothing when already in error mode. Otherwise it drops loading mode and redraws
     * everything, since the whole list collapses to one error row.
     */
    public void setToErrorMode() {

        if (isError == false) {
            isError = true;
            isLoading = false;
            notifyDataSetChanged();
        }

    }

    /**
     * Does nothing when already loading.
     */
    public void setToLoadingMode() {

        if (isLoading == false) {

            // Coming out of error, or with under three rows, the whole set is redrawn; otherwise
            // only the newly added rows are announced: the loading row, and an ad row when the
            // loading row reaches another ad slot (11 posts give 12 rows, then 14).
            if (isError || getItemCount() < 3) {

                isError = false;
                isLoading = true;
                notifyDataSetChanged();

            } else {

                // The old count must be read before the flags change, because getItemCount depends
                // on them.
                int oldItemCount = getItemCount();
                isError = false;
                isLoading = true;

                notifyItemRangeInserted(oldItemCount, getItemCount() - oldItemCount);

            }

        }

    }

    /**
     * Clears both modes and redraws the whole list. Returns true only when a mode was actually
     * active, so callers can tell whether a redraw happened.
     */
    public boolean setToNormalMode() {

        boolean changed = false;

        if (isLoading || isError) {

            isError = false;
            isLoading = false;
            notifyDataSetChanged();
            changed = true;

        }

        return changed;
    }



    // ==============================================   ViewHolder classes
    public static abstract class FacebookPagePostViewHolderBase extends FbbViewHolder {

        /**
         * Back-reference used by subclasses to reach the hosting activity.
         */
        public FacebookPagePostsRecyclerAdapter parentAdapter;
        FacebookPagePostsRecyclerAdapterListener listener;

        /**
         * Each subclass constructor calls initialize() itself after this, so subclass views are
         * looked up once per holder.
         */
        public FacebookPagePostViewHolderBase(FacebookPagePostsRecyclerAdapter parentAdapter, View itemView, FacebookPagePostsRecyclerAdapterListener listener) {
            super(itemView);
            this.parentAdapter = parentAdapter;
            this.listener = listener;
        }

    }



    /**
     * Holds one banner slot; the AdView is created on the first bind and reused by later binds of
     * the same holder.
     */
    public static class FacebookPagePostViewHolderForAd extends FacebookPagePostViewHolderBase {

        View admobAdViewPanel;
        LinearLayout admobAdViewPanelAdContainer;
        AdView admobAdView;
        GoogleProgressBar gpbAdmobAdView;
        TextView tvAdViewErrorMessage;

        /**
         * Set when a request starts and cleared on failure, so rebinding a loaded or loading slot
         * sends no new request, while a failed slot retries on its next bind.
         */
        boolean isAdmobAdViewLoadingStarted;


        public FacebookPagePostViewHolderForAd(FacebookPagePostsRecyclerAdapter parentAdapter, View itemView, FacebookPagePostsRecyclerAdapterListener listener) {
            super(parentAdapter, itemView, listener);

            initialize();
        }

        @Override
        protected void initialize() {
            initializeVariables();
        }

        @Override
        protected void initializeVariables() {

        }


        /**
         * Skips everything when there is no internet connection, leaving the slot as inflated. The
         * panel starts slightly faded and shifted right by 30 px, and slides and fades in once an
         * ad arrives.
         */
        private void startLoadingAdmobAds() {

            if (BasicNetworkType.isConnectedToInternet(parentAdapter.parentActivity)) {

                if (isAdmobAdViewLoadingStarted == false) {

                    // Views are found and the AdView is built and attached to its container only
                    // once per holder.
                    if (admobAdViewPanel == null) {
                        admobAdViewPanel = itemView.findViewById(R.id.admobAdViewPanel);
                        admobAdViewPanelAdContainer = (LinearLayout) admobAdViewPanel.findViewById(R.id.adViewPanelAdContainer);
                        gpbAdmobAdView = (GoogleProgressBar) admobAdViewPanel.findViewById(R.id.gpbAdView);
                        tvAdViewErrorMessage = (TextView) admobAdViewPanel.findViewById(R.id.tvAdViewErrorMessage);

                        admobAdView = new AdView(parentAdapter.parentActivity);
                        admobAdView.setAdSize(AdmobInfo.getDefaultAdUnitSize_Large());
                        admobAdView.setAdUnitId(AdmobInfo.getBannerInFacebookPagePostsRecyclerView());
                        admobAdViewPanelAdContainer.addView(admobAdView);
                    }

                    isAdmobAdViewLoadingStarted = true;


                    admobAdViewPanel.setAlpha(0.9f);
                    admobAdViewPanel.setTranslationX(30);

                    AdRequest adRequest = new AdRequest.Builder()
                            .addTestDevice("")
                            .build();

                    admobAdView.loadAd(adRequest);
                    gpbAdmobAdView.setVisibility(View.VISIBLE);

                    log("admob loadAd");


                    admobAdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();

                            log("admob onAdLoaded");

                            gpbAdmobAdView.setVisibility(View.GONE);
                            tvAdViewErrorMessage.setVisibility(View.GONE);

                            admobAdViewPanel.animate()
                                    .setDuration(300)
                                    .alpha(1f)
                                    .translationX(0);

                        }

                        // Shows the error text and clears the started flag so the next bind tries
                        // again.
                        @Override
                        public void onAdFailedToLoad(int i) {
                            super.onAdFailedToLoad(i);

                            log("admob onAdFailedToLoad : " + i);

                            gpbAdmobAdView.setVisibility(View.GONE);
                            tvAdViewErrorMessage.setVisibility(View.VISIBLE);

                            isAdmobAdViewLoadingStarted = false;

                        }
                    });

                }

            }

        }
    }




    /**
     * Shows one post: its thumbnail, hashtags, action label and favorite count and state.
     */
    public static class FacebookPagePostViewHolder extends FacebookPagePostViewHolderBase {

        ImageView imageView;
        View llViewButton;
        ViewGroup llAddOrRemoveFavoriteButton;
        TextView tvHashtags;
        TextView tvTrendingWorkActionButton;
        public FacebookPagePost facebookPagePost;


        public FacebookPagePostViewHolder(FacebookPagePostsRecyclerAdapter parentAdapter, View itemView, FacebookPagePostsRecyclerAdapterListener listener) {
            super(parentAdapter, itemView, listener);

            initialize();
        }

        /**
         * Views must be looked up before the listeners are attached. The image and the view button
         * both open the post; the favorite button passes this holder so the listener can call
         * setAsToggleFavoriteStatusLoading and setAsToggleFavoriteStatusDone on it.
         */
        @Override
        protected void initialize() {
            initializeVariables();

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onFacebookPagePostSelected(facebookPagePost);
                }
            });

            llAddOrRemoveFavoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onToggleFavoriteClicked(facebookPagePost, FacebookPagePostViewHolder.this);
                }
            });

            llViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onFacebookPagePostSelected(facebookPagePost);
                }
            });


        }

        @Override
        protected void initializeVariables() {
            imageView = (ImageView) itemView.findViewById(R.id.imageView);

            llViewButton = itemView.findViewById(R.id.llViewButton);

            llAddOrRemoveFavoriteButton = (ViewGroup) itemView.findViewById(R.id.llAddOrRemoveFavoriteButton);

            tvHashtags = (TextView) itemView.findViewById(R.id.tvHashtags);

            tvTrendingWorkActionButton = (TextView) itemView.findViewById(R.id.tvTrendingWorkActionButton);
        }


        /**
         * When the holder is rebound to an equal post, only the favorite state and thumbnail are
         * refreshed; otherwise sizing, span, texts and image are rebuilt.
         */
        public void setFacebookPagePost(FacebookPagePost facebookPagePost) {

            if (this.facebookPagePost != null && this.facebookPagePost.equals(facebookPagePost)) {
                updateAddOrRemoveFavoriteButton();
                loadImageThumbnail();

            } else {

                this.facebookPagePost = facebookPagePost;

                // Reset imageView bitmap
                setImageViewBitmap(null);

                final int maxScreenHeightInPixels = FbbApplication.getDeviceScreenInfo().heightPixels;

                ImageView.ScaleType scaleTypeToUse = TrendingWorksManager.getScaleTypeToUseInRecyclerViewImages(parentAdapter.parentActivity);

                // Cards span every column when the image is not portrait and center-cropped, or
                // when the post is pinned.
                boolean useFullSpan = false;

                if(facebookPagePost.getImageOrientation() != Orientation.PORTRAIT && scaleTypeToUse == ImageView.ScaleType.CENTER_CROP)
                    useFullSpan = true;

                if(facebookPagePost.isPinnedPost())
                    useFullSpan = true;

                // Heights are fractions of the screen height: on a 1920 px screen, portrait gets a
                // 600 px minimum, other orientations 457, and both a 872 px maximum.
                if(!useFullSpan){
                    if(facebookPagePost.getImageOrientation() == Orientation.PORTRAIT)
                        imageView.setMinimumHeight((int) (maxScreenHeightInPixels / 3.2));
                    else
                        imageView.setMinimumHeight((int) (maxScreenHeightInPixels / 4.2));

                    imageView.setMaxHeight((int) (maxScreenHeightInPixels / 2.2));

                    ((StaggeredGridLayoutManager.LayoutParams)itemView.getLayoutParams()).setFullSpan(false);
                }

                else
                {
                    imageView.setMinimumHeight((int) (maxScreenHeightInPixels / 3.2));
                    imageView.setMaxHeight((int) (maxScreenHeightInPixels / 2.2));

                    StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams)itemView.getLayoutParams();

                    // Only pinned posts get the extra 14 dp bottom margin.
                    if(facebookPagePost.isPinnedPost()) {
                        layoutParams.bottomMargin = FbbUtils.convertDpToPixels(parentAdapter.parentActivity, 14);
                    }

                    layoutParams.setFullSpan(true);
                }


                imageView.setScaleType(scaleTypeToUse);
                tvHashtags.setText(HashtagManager.toHashtagString(facebookPagePost.getHashtags()));


                // The action label comes from the linked update when there is one, otherwise it
                // falls back to "View".
                if(facebookPagePost.getLinkedErpUpdate() != null)
                    tvTrendingWorkActionButton.setText(facebookPagePost.getLinkedErpUpdate().getPrimaryActionText());
                else
                    tvTrendingWorkActionButton.setText("View");



                updateAddOrRemoveFavoriteButton();
                loadImageThumbnail();
            }

        }


        /**
         * Depends on the favorite button layout: child 0 is the heart icon and child 1 the count
         * text. Ending with setAsToggleFavoriteStatusDone re-enables the button after a toggle
         * finishes.
         */
        public void updateAddOrRemoveFavoriteButton() {

            ((TextView)llAddOrRemoveFavoriteButton.getChildAt(1)).setText(String.valueOf(facebookPagePost.getNumberOfFavorites()));
            if(facebookPagePost.isAddedToFavorites())
                ((ImageView)llAddOrRemoveFavoriteButton.getChildAt(0)).setImageResource(R.drawable.ic_favorite_with_fill);
            else
                ((ImageView)llAddOrRemoveFavoriteButton.getChildAt(0)).setImageResource(R.drawable.ic_favorite_border_only);

            setAsToggleFavoriteStatusDone();

        }




        /**
         * A recycled bitmap is treated like null, so the view never draws one. Only a usable
         * bitmap gets the fade-in.
         */
        private void setImageViewBitmap(Bitmap newBitmap) {

            if (newBitmap == null) {

                imageView.setImageBitmap(null);

            } else {

                if (newBitmap.isRecycled()) {

                    imageView.setImageBitmap(null);

                } else {

                    Animation myFadeInAnimation = AnimationUtils.loadAnimation(parentAdapter.parentActivity, android.R.anim.fade_in);

                    imageView.setImageBitmap(newBitmap);

                    imageView.startAnimation(myFadeInAnimation);

                }

            }

        }

        /**
         * Clears the old image first so a recycled holder does not briefly show the previous
         * post's picture.
         */
        private void loadImageThumbnail() {

            setImageViewBitmap(null);

            // A late load for a post this holder no longer shows is ignored. Load errors leave the
            // image empty.
            final FacebookPagePost requestedPost = facebookPagePost;
            facebookPagePost.getThumbnailAsync(parentAdapter.parentActivity, new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(Bitmap newBitmap) {
                    if (requestedPost != facebookPagePost) {
                        return;
                    }
                    setImageViewBitmap(newBitmap);
                }

                @Override
                public void onFileIconLoadingError() {

                }
            });

        }


        /**
         * Blocks further taps and pulses the button while a favorite toggle is in progress;
         * setAsToggleFavoriteStatusDone undoes both.
         */
        public void setAsToggleFavoriteStatusLoading(){
            llAddOrRemoveFavoriteButton.setClickable(false);
            Animation pulse = AnimationUtils.loadAnimation(parentAdapter.parentActivity, R.anim.pulse);
            llAddOrRemoveFavoriteButton.startAnimation(pulse);
        }

        public void setAsToggleFavoriteStatusDone(){
            llAddOrRemoveFavoriteButton.setClickable(true);
            llAddOrRemoveFavoriteButton.clearAnimation();
        }


    }




    /**
     * Single full-width row shown in error mode; tapping anywhere on it reports back through
     * onErrorViewClicked.
     */
    public static class FacebookPagePostViewHolderForError extends FacebookPagePostViewHolderBase {

        public FacebookPagePostViewHolderForError(FacebookPagePostsRecyclerAdapter parentAdapter, View itemView, FacebookPagePostsRecyclerAdapterListener listener) {
            super(parentAdapter, itemView, listener);

            initialize();
        }

        @Override
        protected void initialize() {
            initializeVariables();

        }

        @Override
        protected void initializeVariables() {

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onErrorViewClicked();
                }
            });
        }

    }

    /**
     * Trailing full-width row shown while more posts load; its bind step only writes a log line.
     */
    public static class FacebookPagePostViewHolderForLoading extends FacebookPagePostViewHolderBase {

        public FacebookPagePostViewHolderForLoading(FacebookPagePostsRecyclerAdapter parentAdapter, View itemView, FacebookPagePostsRecyclerAdapterListener listener) {
            super(parentAdapter, itemView, listener);

            initialize();
        }

        @Override
        protected void initialize() {
            initializeVariables();

        }

        @Override
        protected void initializeVariables() {

        }

        public void showLoadingAnimation() {

            log("FacebookPagePostViewHolderForLoading showLoadingAnimation");

        }

    }


    /**
     * Implemented by the screen hosting the list to handle opening a post, toggling a favorite and
     * retrying after an error.
     */
    public interface FacebookPagePostsRecyclerAdapterListener {

        public void onToggleFavoriteClicked(FacebookPagePost facebookPagePost, FacebookPagePostViewHolder viewHolder);

        public void onErrorViewClicked();

        public void onFacebookPagePostSelected(FacebookPagePost facebookPagePost);

    }

    // == logging
    public static void log(String data) {
        FbbUtils.log("FacebookPagePostsRecyclerAdapter", data);
    }

}
