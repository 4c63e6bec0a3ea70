/*
 * Feeds a staggered grid of favorite works, putting full-width banner ad rows among the works
 * unless ads are turned off, and shrinking to a single full-width error row while in error mode.
 * getItemCount, getItemViewType and getItemAtPosition each redo the same ad-slot arithmetic, so a
 * row position maps to a work index by subtracting the ad rows before it. Three holder types share
 * a base that carries the adapter and the listener. Work holders forward taps to the listener and
 * load thumbnails asynchronously, while ad holders build and load their banner lazily on first
 * bind. setToErrorMode and setToNormalMode switch between the two modes and refresh the whole
 * list.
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
import com.meldelia.bharatiya_janata_party_election_tool.models.FavoriteWork;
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

/**
 * Typed on the shared base holder so that one adapter can return any of the three holder kinds
 * from onCreateViewHolder.
 */
public class FavoriteWorksRecyclerAdapter extends RecyclerView.Adapter<FavoriteWorksRecyclerAdapter.FavoriteWorkViewHolderBase> {

    /**
     * Row kinds produced by getItemViewType and switched on in onCreateViewHolder; ad and error
     * rows span every grid column, while work rows take one column each.
     */
    public static final int VIEW_TYPE_ITEM = 1;
    public static final int VIEW_TYPE_AD = 2;
    public static final int VIEW_TYPE_ERROR = 4;
    /**
     * Starts true, but the constructor clears it when the user has removed interstitials or
     * in-stream banners are off; every position calculation reads it, so it shapes both the row
     * count and which work each row shows.
     */
    public boolean areAdsEnabled = true;
    Activity parentActivity;
    RecyclerView recyclerView;
    /**
     * When true the adapter reports exactly one row, of the error type, and getItemAtPosition
     * yields null.
     */
    boolean isError = false;
    private final int itemViewCacheSize;
    private ArrayList<FavoriteWork> favoriteWorks;
    private LayoutInflater inflater;
    private FavoriteWorksRecyclerAdapterListener listener;

    public FavoriteWorksRecyclerAdapter(final Activity parentActivity,
                                        ArrayList<FavoriteWork> favoriteWorks,
                                        RecyclerView recyclerView, int itemViewCacheSize, FavoriteWorksRecyclerAdapterListener listener) {
        this.favoriteWorks = favoriteWorks;
        this.parentActivity = parentActivity;
        this.recyclerView = recyclerView;
        this.itemViewCacheSize = itemViewCacheSize;
        this.inflater = LayoutInflater.from(parentActivity);
        this.listener = listener;
        // Ads start enabled only when the user has not removed interstitials; the next check can
        // still switch them off.
        areAdsEnabled = !UserRegistrationManager.getInstance(parentActivity).isInterstitialRemoved();

        if (!AdNetworkManager.areInStreamBannerAdsEnabled(parentActivity)) {
            areAdsEnabled = false;
        }

        // -1 keeps the RecyclerView's default cache size; any other value is passed straight to
        // setItemViewCacheSize.
        if (itemViewCacheSize != -1) {
            recyclerView.setItemViewCacheSize(itemViewCacheSize);
        }
    }


    @Override
    public FavoriteWorkViewHolderBase onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Stays null only for a view type outside the three constants, and getItemViewType
        // produces only those three.
        FavoriteWorkViewHolderBase holder = null;
        switch (viewType) {
            case VIEW_TYPE_ITEM: {
                View view = inflater.inflate(R.layout.item_favorite_work, viewGroup, false);
                holder = new FavoriteWorkViewHolder(this, view, listener);
                break;
            }
            case VIEW_TYPE_AD: {
                View view = inflater.inflate(R.layout.item_favorite_work_ad, viewGroup, false);
                holder = new FavoriteWorkViewHolderForAd(this, view, listener);
                break;
            }
            case VIEW_TYPE_ERROR: {
                View view = inflater.inflate(R.layout.item_favorite_work_error, viewGroup, false);
                holder = new FavoriteWorkViewHolderForError(this, view, listener);

                break;
            }
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(FavoriteWorkViewHolderBase viewHolder, int position) {
        // The layout-param casts here assume the RecyclerView uses a StaggeredGridLayoutManager.
        if (viewHolder instanceof FavoriteWorkViewHolder) {
            ((FavoriteWorkViewHolder) viewHolder).setFavoriteWork(getItemAtPosition(position));

            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams)
                    viewHolder.itemView.getLayoutParams();
            layoutParams.setFullSpan(false);
        } else if (viewHolder instanceof FavoriteWorkViewHolderForAd) {
            ((FavoriteWorkViewHolderForAd) viewHolder).startLoadingAdmobAds();

            StaggeredGridLayoutManager.LayoutParams p = (StaggeredGridLayoutManager.LayoutParams)
                    viewHolder.itemView.getLayoutParams();
            p.setFullSpan(true);
        } else if (viewHolder instanceof FavoriteWorkViewHolderForError) {
            StaggeredGridLayoutManager.LayoutParams p = (StaggeredGridLayoutManager.LayoutParams)
                    viewHolder.itemView.getLayoutParams();
            p.setFullSpan(true);
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Example with ads on: positions 2, 12 and 22 give a remainder of 2 and become ad rows,
        // while 0, 1, 3 and 11 stay work rows. In error mode every position is the error type.
        int viewType = VIEW_TYPE_ITEM;
        if (isError) {
            viewType = VIEW_TYPE_ERROR;
        } else if (position <= getItemCount()) {
            if (areAdsEnabled) {
                int modValue = 10;
                int insertPositionNumber = 2;

                if (position % modValue == insertPositionNumber) {
                    viewType = VIEW_TYPE_AD;
                }
            }
        }

        return viewType;
    }


    /**
     * Scans rows from the top, skips ad rows, and compares each row's work by equals. It returns
     * the first matching row position, or -1 when none match, which includes error mode because
     * the only row there is an error row.
     */
    public int getViewHolderIndexOfItem(FavoriteWork favoriteWork) {
        for (int i = 0; i < getItemCount(); i++) {
            log("getViewHolderIndexOfItem : " + i + " -- " + getItemViewType(i) + " ,, " + VIEW_TYPE_ITEM);
            if (getItemViewType(i) == VIEW_TYPE_ITEM) {
                log("getItemAtPosition : " + getItemAtPosition(i));
                if (getItemAtPosition(i).equals(favoriteWork)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        int itemCount;

        if (isError) {
            itemCount = 1;
        } else {
            itemCount = favoriteWorks.size();


            if (areAdsEnabled) {
                if (itemCount > 0) {
                    int modValue = 10;
                    int insertPositionNumber = 2;

                    // Each block of ten rows holds nine works. Example: 25 works gives 25 + 2 = 27
                    // rows, plus one more because the remainder 7 is above 2, for 28 rows. With 2
                    // works the remainder is not above 2, so no ad is added and the row count stays 2.
                    int remainingPostCount = itemCount % (modValue - 1);

                    itemCount = itemCount + itemCount / (modValue - 1);

                    if (remainingPostCount > insertPositionNumber) {
                        itemCount++;
                    }
                }
            }
        }


        return itemCount;
    }

    /**
     * Maps a row position back to an index in favoriteWorks by removing the ad rows above it: one
     * for each full block of ten rows, plus one more when the position lies past slot 2 of its
     * block. Example: position 15 gives 15 - 1 = 14, and its remainder 5 is above 2, so the work
     * index is 13. Position 3 gives 3 - 0 - 1 = 2. Without ads the position is used as it is.
     */
    public FavoriteWork getItemAtPosition(int position) {
        FavoriteWork favoriteWork = null;
        if (isError) {
            favoriteWork = null;
        } else {
            int actualItemPosition = position;
            if (areAdsEnabled && position > 0) {
                int modValue = 10;
                int insertPositionNumber = 2;

                int remainingPostCount = position % modValue;
                actualItemPosition = position - (position / modValue);

                if (remainingPostCount > insertPositionNumber) {
                    actualItemPosition--;
                }
            }


            favoriteWork = favoriteWorks.get(actualItemPosition);
        }

        return favoriteWork;
    }

    public boolean isInErrorMode() {
        return isError;
    }

    /**
     * Refreshes only on the switch into error mode, so repeated calls don't redraw the list.
     */
    public void setToErrorMode() {
        if (!isError) {
            isError = true;
            notifyDataSetChanged();
        }
    }

    /**
     * Always refreshes, even when the adapter is already in normal mode.
     */
    public void setToNormalMode() {
        isError = false;
        notifyDataSetChanged();
    }


    public void log(String log) {
        FbbUtils.log(getClass().getSimpleName(), log);
    }

    public void logError(String log) {
        FbbUtils.logError(getClass().getSimpleName(), log);
    }

    public void logWarning(String log) {
        FbbUtils.logWarning(getClass().getSimpleName(), log);
    }

    /**
     * Callbacks the holders invoke on taps. onRemoveFavoriteClicked also passes the holder, so the
     * caller can reach setAsToggleFavoriteStatusLoading and updateAddOrRemoveFavoriteButton on it.
     */
    public interface FavoriteWorksRecyclerAdapterListener {
        void onFavoriteWorkSelected(FavoriteWork favoriteWork);

        void onErrorViewClicked();

        void onRemoveFavoriteClicked(FavoriteWork favoriteWork, FavoriteWorksRecyclerAdapter.FavoriteWorkViewHolder favoriteWorkViewHolder);
    }

    /**
     * Work row: the image and the view button both report selection, and the favorite button
     * reports a remove request, each for whichever work is bound at the moment of the tap.
     */
    public static class FavoriteWorkViewHolder extends FavoriteWorkViewHolderBase {
        FavoriteWork favoriteWork;
        ImageView imageView;
        TextView tvHashtags;
        View llViewButton;
        ViewGroup llAddOrRemoveFavoriteButton;

        public FavoriteWorkViewHolder
                (FavoriteWorksRecyclerAdapter parentAdapter, View itemView,
                 FavoriteWorksRecyclerAdapterListener listener) {
            super(parentAdapter, itemView, listener);

            initialize();
        }

        @Override
        protected void initialize() {
            initializeVariables();

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onFavoriteWorkSelected(favoriteWork);
                }
            });

            llAddOrRemoveFavoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRemoveFavoriteClicked(favoriteWork, FavoriteWorkViewHolder.this);
                }
            });

            llViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onFavoriteWorkSelected(favoriteWork);
                }
            });
        }

        @Override
        protected void initializeVariables() {
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            llViewButton = itemView.findViewById(R.id.llViewButton);
            llAddOrRemoveFavoriteButton = (ViewGroup) itemView.findViewById(R.id.llAddOrRemoveFavoriteButton);
            tvHashtags = (TextView) itemView.findViewById(R.id.tvHashtags);
        }

        public void setFavoriteWork(FavoriteWork favoriteWork) {
            // Rebinding the same work (by equals) is skipped, so the thumbnail is not loaded again
            // when a row is bound a second time.
            if (this.favoriteWork == null || !this.favoriteWork.equals(favoriteWork)) {
                this.favoriteWork = favoriteWork;

                String hashtagsString = HashtagManager.toHashtagString(favoriteWork.getHashtags());
                tvHashtags.setText(hashtagsString);


                // Clears the previous work's bitmap so it does not show while the new thumbnail
                // loads.
                imageView.setImageBitmap(null);

                // Example on a screen 1920 pixels tall: portrait images get 600 to 872 pixels of
                // height, and all others get 457 to 600.
                int maxScreenHeightInPixels = FbbApplication.getDeviceScreenInfo().heightPixels;

                if (favoriteWork.getImageOrientation() == Orientation.PORTRAIT) {
                    imageView.setMinimumHeight((int) (maxScreenHeightInPixels / 3.2));
                    imageView.setMaxHeight((int) (maxScreenHeightInPixels / 2.2));
                } else {
                    imageView.setMinimumHeight((int) (maxScreenHeightInPixels / 4.2));
                    imageView.setMaxHeight((int) (maxScreenHeightInPixels / 3.2));
                }

                loadImageThumbnail();

                updateAddOrRemoveFavoriteButton();
            }
        }

        private void loadImageThumbnail() {
            // The callback sets the arriving bitmap into this holder's ImageView. If the holder
            // was rebound to another work before the load finished, the late bitmap is ignored.
            final FavoriteWork requestedWork = favoriteWork;
            favoriteWork.getThumbnailAsync(parentAdapter.parentActivity, new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(Bitmap bitmap) {
                    if (requestedWork != favoriteWork) {
                        return;
                    }

                    Animation myFadeInAnimation = AnimationUtils.loadAnimation(parentAdapter.parentActivity, android.R.anim.fade_in);

                    imageView.setImageBitmap(bitmap);
                    imageView.startAnimation(myFadeInAnimation);
                }

                // On failure the ImageView keeps the empty bitmap set during binding.
                @Override
                public void onFileIconLoadingError() {

                }
            });
        }

        /**
         * Reads the second child of the button layout as its label and shows the favorite count
         * there, then ends any pending-toggle state.
         */
        public void updateAddOrRemoveFavoriteButton() {
            TextView favoriteButtonText = (TextView) llAddOrRemoveFavoriteButton.getChildAt(1);
            favoriteButtonText.setText(String.valueOf(favoriteWork.getNumberOfFavorites()));

            setAsToggleFavoriteStatusDone();
        }

        /**
         * Blocks taps and pulses while a toggle is pending. setAsToggleFavoriteStatusDone stops
         * the animation and restores clickability.
         */
        public void setAsToggleFavoriteStatusLoading() {
            llAddOrRemoveFavoriteButton.setClickable(false);
            Animation animation = AnimationUtils.loadAnimation(parentAdapter.parentActivity, R.anim.pulse);
            llAddOrRemoveFavoriteButton.startAnimation(animation);
        }

        public void setAsToggleFavoriteStatusDone() {
            llAddOrRemoveFavoriteButton.clearAnimation();
            llAddOrRemoveFavoriteButton.setClickable(true);
        }
    }

    /**
     * Error row: a tap anywhere on it calls onErrorViewClicked.
     */
    public static class FavoriteWorkViewHolderForError extends FavoriteWorkViewHolderBase {

        public FavoriteWorkViewHolderForError
                (FavoriteWorksRecyclerAdapter parentAdapter, View itemView,
                 FavoriteWorksRecyclerAdapterListener listener) {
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

    public static class FavoriteWorkViewHolderForAd extends FavoriteWorkViewHolderBase {
        AdView admobAdView;
        View admobAdViewPanel;
        LinearLayout admobAdViewPanelAdContainer;
        GoogleProgressBar gpbAdmobAdView;
        TextView tvAdViewErrorMessage;
        /**
         * Set when a load starts and left true after a successful load, so later binds keep the
         * banner already shown; it is cleared on failure so that the next bind tries again.
         */
        boolean isAdmobAdViewLoadingStarted;

        public FavoriteWorkViewHolderForAd
                (FavoriteWorksRecyclerAdapter parentAdapter, View itemView,
                 FavoriteWorksRecyclerAdapterListener listener) {
            super(parentAdapter, itemView, listener);

            initialize();
        }

        @Override
        protected void initialize() {
            initializeVariables();
        }

        /**
         * Left empty because the ad views are looked up lazily on the first load.
         */
        @Override
        protected void initializeVariables() {
        }

        /**
         * Does nothing while offline. The panel's child views and the AdView are created once per
         * holder, on the first load attempt, and kept for later attempts.
         */
        private void startLoadingAdmobAds() {
            if (BasicNetworkType.isConnectedToInternet(parentAdapter.parentActivity)) {
                if (!isAdmobAdViewLoadingStarted) {
                    if (admobAdViewPanel == null) {
                        admobAdViewPanel = itemView.findViewById(R.id.admobAdViewPanel);
                        admobAdViewPanelAdContainer = (LinearLayout) admobAdViewPanel.findViewById(R.id.adViewPanelAdContainer);
                        gpbAdmobAdView = (GoogleProgressBar) admobAdViewPanel.findViewById(R.id.gpbAdView);
                        tvAdViewErrorMessage = (TextView) admobAdViewPanel.findViewById(R.id.tvAdViewErrorMessage);

                        admobAdView = new AdView(parentAdapter.parentActivity);
                        admobAdView.setAdSize(AdmobInfo.getDefaultAdUnitSize_Large());
                        admobAdView.setAdUnitId(AdmobInfo.getBannerInFavoriteWorksRecyclerView());
                        admobAdViewPanelAdContainer.addView(admobAdView);
                    }

                    isAdmobAdViewLoadingStarted = true;

                    // Starts the panel slightly faded and shifted 30 pixels right, so that the
                    // success callback can slide it into place over 300 ms.
                    admobAdViewPanel.setAlpha(0.9f);
                    admobAdViewPanel.setTranslationX(30.0f);

                    AdRequest adRequest = new AdRequest.Builder()
                            .addTestDevice("").build();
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
                                    .alpha(1.0f)
                                    .translationX(0.0f);

                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            log("admob onAdFailedToLoad : " + errorCode);
                            gpbAdmobAdView.setVisibility(View.GONE);
                            // Shows the error text and clears the started flag so the next bind
                            // tries again.
                            tvAdViewErrorMessage.setVisibility(View.VISIBLE);

                            isAdmobAdViewLoadingStarted = false;
                        }
                    });
                }
            }
        }
    }

    /**
     * Shared by all three row kinds so onCreateViewHolder can return any of them; subclasses reach
     * the activity through parentAdapter and the tap callbacks through listener.
     */
    public static abstract class FavoriteWorkViewHolderBase extends FbbViewHolder {
        public FavoriteWorksRecyclerAdapter parentAdapter;
        FavoriteWorksRecyclerAdapterListener listener;

        public FavoriteWorkViewHolderBase(FavoriteWorksRecyclerAdapter parentAdapter,
                                          View itemView,
                                          FavoriteWorksRecyclerAdapterListener listener) {
            super(itemView);
            this.parentAdapter = parentAdapter;
            this.listener = listener;
        }
    }
}
