/*
 * Feeds a RecyclerView that uses a StaggeredGridLayoutManager with a list of trending works. When
 * ads are on, it puts a full-width banner ad row at every position p where p % 10 == 2. It can
 * also add a trailing loading row, or replace everything with a single error row. getItemCount,
 * getItemViewType and getItemAtPosition must agree on that layout: the count adds the ad rows, the
 * view type picks the row kind, and getItemAtPosition removes the ads before a row to find its
 * list index. The isLoading and isError flags are the shared mode state; the setTo*Mode methods
 * change them and send the matching change notifications.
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

public class TrendingWorksRecyclerAdapter extends RecyclerView.Adapter<TrendingWorksRecyclerAdapter.TrendingWorkViewHolderBase> {

    /**
     * Writes msg through FbbUtils.log with this class's name as the tag; the nested holders log
     * through it too.
     */
    public static void log(String msg) {
        FbbUtils.log("TrendingWorksRecyclerAdapter", msg);
    }

    /*** Instance Variables ******************************************************************/

    private ArrayList<TrendingWork> trendingWorks;
    /**
     * Context used for inflating, animations and creating ad views; the holders reach it through
     * parentAdapter.
     */
    Activity parentActivity;
    RecyclerView recyclerView;
    /**
     * A value of -1 keeps the RecyclerView's own cache size; the constructor applies any other
     * value.
     */
    private final int itemViewCacheSize;
    private LayoutInflater inflater;
    private TrendingWorksRecyclerAdapterListener listener;

    /**
     * Once false, no ad rows are counted, typed or skipped when mapping positions to works.
     */
    boolean areAdsEnabled = true;

    /**
     * Row kinds returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private final int VIEW_TYPE_ITEM = 1;
    private final int VIEW_TYPE_AD = 2;
    private final int VIEW_TYPE_LOADING = 3;
    private final int VIEW_TYPE_ERROR = 4;
    /**
     * Mode flags: isError takes priority over isLoading in every position calculation, and
     * setToErrorMode clears isLoading.
     */
    boolean isLoading = false;
    boolean isError = false;

    /*** Interfaces *********************************************************************/

    public static interface TrendingWorksRecyclerAdapterListener {
        /**
         * Fired when a work's image or its view button is tapped.
         */
        void onTrendingWorkSelected(TrendingWork trendingWork);

        /**
         * Receives the holder as well, so the caller can call setAsToggleFavoriteStatusLoading and
         * later refresh it with updateAddOrRemoveFavoriteButton.
         */
        void onToggleFavoriteClicked(TrendingWork trendingWork, TrendingWorkViewHolder trendingWorkViewHolder);

        /**
         * Fired when the single error row is tapped.
         */
        void onErrorViewClicked();
    }


    /*** Constructors *********************************************************************/

    public TrendingWorksRecyclerAdapter(Activity c, ArrayList<TrendingWork> trendingWorks, RecyclerView rv, int itemViewCacheSize, TrendingWorksRecyclerAdapterListener listener) {
        this.trendingWorks = trendingWorks;
        this.parentActivity = c;
        this.recyclerView = rv;
        this.itemViewCacheSize = itemViewCacheSize;
        this.inflater = LayoutInflater.from(c);
        this.listener = listener;

        // Ads stay on only when interstitials are not removed and in-stream banner ads are
        // enabled; failing either check turns them off.
        areAdsEnabled = UserRegistrationManager.getInstance(c).isInterstitialRemoved() ? false : true;
        areAdsEnabled = AdNetworkManager.areInStreamBannerAdsEnabled(c) ? areAdsEnabled : false;

        if (itemViewCacheSize != -1) rv.setItemViewCacheSize(itemViewCacheSize);
    }


    /*** Methods *********************************************************************/

    @Override
    public TrendingWorkViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
        TrendingWorkViewHolderBase viewHolder = null;

        // Each view type gets its own layout and holder class. The item and error holders attach
        // their click listeners in their constructors, so binding does not repeat that work.
        switch (viewType) {
            case VIEW_TYPE_ITEM:
                View viewFull = inflater.inflate(R.layout.item_trending_work, parent, false);

                viewHolder = new TrendingWorkViewHolder(this, viewFull, listener);
                break;
            case VIEW_TYPE_AD:
                View viewForAd = inflater.inflate(R.layout.item_trending_work_ad, parent, false);
                viewHolder = new TrendingWorkViewHolderForAd(this, viewForAd, listener);

                break;
            case VIEW_TYPE_LOADING:
                View viewForLoading = inflater.inflate(R.layout.item_trending_work_loading, parent, false);
                viewHolder = new TrendingWorkViewHolderForLoading(this, viewForLoading, listener);

                break;
            case VIEW_TYPE_ERROR:
                View viewForError = inflater.inflate(R.layout.item_trending_work_error, parent, false);
                viewHolder = new TrendingWorkViewHolderForError(this, viewForError, listener);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(TrendingWorkViewHolderBase holder, int position) {
        // The holder's class, not the view type, chooses the binding. Ad, loading and error rows
        // are made full span so they stretch across every column. The layout-params cast requires
        // the RecyclerView to use a StaggeredGridLayoutManager.
        if (holder instanceof TrendingWorkViewHolder) {
            TrendingWorkViewHolder trendingWorkViewHolder = ((TrendingWorkViewHolder) holder);
            // getItemAtPosition turns the row position into a list index by skipping the ad rows
            // in front of it.
            trendingWorkViewHolder.setTrendingWork(getItemAtPosition(position));
        } else if (holder instanceof TrendingWorkViewHolderForAd) {
            ((TrendingWorkViewHolderForAd) holder).startLoadingAdmobAds();
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
        } else if (holder instanceof TrendingWorkViewHolderForLoading) {
            ((TrendingWorkViewHolderForLoading) holder).showLoadingAnimation();
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
        } else if (holder instanceof TrendingWorkViewHolderForError) {
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        // Error mode makes every row the error row, and getItemCount then returns 1.
        if (isError)
            viewType = VIEW_TYPE_ERROR;
        else if (position <= getItemCount()) {
            // The loading row always takes the last position, even when that position would
            // otherwise be an ad slot.
            if (isLoading && position == getItemCount() - 1) {
                viewType = VIEW_TYPE_LOADING;
            } else if (!areAdsEnabled) {
                viewType = VIEW_TYPE_ITEM;
            } else if (position % 10 == 2) {
                viewType = VIEW_TYPE_AD;
            } else {
                viewType = VIEW_TYPE_ITEM;
            }
        } else
            viewType = VIEW_TYPE_ITEM;

        return viewType;
    }

    /**
     * Number of works in the list, counting no ad, loading or error rows.
     */
    public int getRealItemCount() {
        return trendingWorks.size();
    }

    @Override
    public int getItemCount() {
        // Each block of ten rows holds nine works. Example with ads on and 25 works: quo = 2 and
        // extra = 7. Since 7 > 2 one more ad is added, giving 25 + 2 + 1 = 28 rows, with ads at 2,
        // 12 and 22. The loading row is counted before the ads are added.
        int size;
        if (isError)
            size = 1;
        else {
            size = trendingWorks.size();
            if (isLoading)
                size++;

            if (!areAdsEnabled) {

            } else if (size > 0) {
                // extra > 2 means the last partial block reaches past its ad slot at offset 2, so
                // that block needs an ad too. With 20 works, extra is 2 and quo is 2, which gives
                // 22 rows with ads only at 2 and 12.
                int extra = size % 9;
                int quo = size / 9;
                size += quo;
                if (extra > 2)
                    ++size;
            }
        }

        return size;
    }

    /**
     * Walks the rows in order, skips every non-item row, and returns the first row whose work
     * equals the given one, or -1 if none does. It is always -1 in error mode, where the only row
     * is the error row. Each step recomputes getItemCount, so the cost grows with the number of
     * rows.
     */
    public int getViewHolderIndexOfItem(TrendingWork trendingWork) {
        int index = -1;
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemViewType(i) != VIEW_TYPE_ITEM)
                continue;
            if (getItemAtPosition(i).equals(trendingWork)) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Reverses the ad layout. Every full block of ten rows before pos holds one ad, and one more
     * ad comes before pos when its offset in its block is past 2. Example: pos 13 gives quo 1 and
     * extra 3, so itemIndex = 13 - 1 - 1 = 11. Meant for item rows only; in error mode it returns
     * null.
     */
    public TrendingWork getItemAtPosition(int pos) {
        if (isError)
            return null;

        int itemIndex = pos;
        if (areAdsEnabled && pos > 0) {
            int extra = pos % 10;
            int quo = pos / 10;
            itemIndex -= quo;
            if (extra > 2)
                --itemIndex;
        }

        return trendingWorks.get(itemIndex);
    }

    public boolean isInLoadingMode() {
        return isLoading;
    }

    public boolean isInErrorMode() {
        return isError;
    }

    /**
     * Collapses all rows into the one error row, so the whole set is redrawn; calling it while
     * already in error mode does nothing.
     */
    public void setToErrorMode() {
        if (!isError) {
            isError = true;
            isLoading = false;
            notifyDataSetChanged();
        }
    }

    /**
     * Does nothing while already loading; otherwise it also leaves error mode.
     */
    public void setToLoadingMode() {
        if (!isLoading) {
            // With at least three rows and no error, only the new trailing rows are announced:
            // the loading row, and an ad row when the loading row reaches another ad slot (11
            // works give 12 rows, then 14). Otherwise everything is redrawn.
            if (!isError && getItemCount() >= 3) {
                int oldItemCount = getItemCount();
                isError = false;
                isLoading = true;

                notifyItemRangeInserted(oldItemCount, getItemCount() - oldItemCount);
            } else {
                isError = false;
                isLoading = true;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Leaves error or loading mode and redraws every row. It returns true only when a flag was
     * actually cleared; otherwise nothing is notified and it returns false.
     */
    public boolean setToNormalMode() {
        boolean modeChanged = false;
        if (isLoading || isError) {
            isError = false;
            isLoading = false;
            notifyDataSetChanged();
            modeChanged = true;
        }

        return modeChanged;
    }


    /**
     * Common base for the four row holders, giving each one the adapter (for parentActivity) and
     * the listener.
     */
    public abstract static class TrendingWorkViewHolderBase extends FbbViewHolder {
        public TrendingWorksRecyclerAdapter parentAdapter;
        TrendingWorksRecyclerAdapterListener listener;

        public TrendingWorkViewHolderBase(TrendingWorksRecyclerAdapter p, View itemView, TrendingWorksRecyclerAdapterListener listener) {
            super(itemView);
            this.parentAdapter = p;
            this.listener = listener;
        }
    }

    /**
     * Holder for a work row with an image, hashtags, an action button and a favorite toggle;
     * trendingWork is the bound work and is what every click reports.
     */
    public static class TrendingWorkViewHolder extends TrendingWorkViewHolderBase {
        ImageView imageView;
        ViewGroup llAddOrRemoveFavoriteButton;
        View llViewButton;


        public TrendingWork trendingWork;
        TextView tvHashtags;
        TextView tvTrendingWorkActionButton;

        public TrendingWorkViewHolder(TrendingWorksRecyclerAdapter p, View itemView, TrendingWorksRecyclerAdapterListener listener) {
            super(p, itemView, listener);
            initialize();
        }

        /**
         * Both the image and the view button report a selection; the favorite button also passes
         * this holder so the caller can drive its loading state.
         */
        protected void initialize() {
            initializeVariables();
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onTrendingWorkSelected(trendingWork);
                }
            });

            llAddOrRemoveFavoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onToggleFavoriteClicked(trendingWork, TrendingWorkViewHolder.this);
                }
            });

            llViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onTrendingWorkSelected(trendingWork);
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
         * Rebinding a work that equals the current one keeps the image and sizing, refreshing only
         * the favorite count and the thumbnail. A different work clears the old image first, so a
         * recycled row does not show the previous picture while the new one loads.
         */
        public void setTrendingWork(TrendingWork trendingWork) {
            if (this.trendingWork != null && this.trendingWork.equals(trendingWork)) {
                updateAddOrRemoveFavoriteButton();
                loadImageThumbnail();
            } else {
                this.trendingWork = trendingWork;
                setImageViewBitmap(null);

                Activity c = parentAdapter.parentActivity;
                // Height limits come from the screen height and the image orientation. On a screen
                // 1920 pixels high, a portrait image gets 600 to 872 pixels (1920/3.2 and
                // 1920/2.2) and a landscape one gets 457 to 600.
                int maxScreenHeightInPixels = FbbApplication.getDeviceScreenInfo().heightPixels;
                if (trendingWork.getImageOrientation() == Orientation.PORTRAIT) {
                    imageView.setMinimumHeight((int) (maxScreenHeightInPixels / 3.2));
                    imageView.setMaxHeight((int) (maxScreenHeightInPixels / 2.2));
                } else {
                    imageView.setMinimumHeight((int) (maxScreenHeightInPixels / 4.2));
                    imageView.setMaxHeight((int) (maxScreenHeightInPixels / 3.2));
                }
                imageView.setScaleType(TrendingWorksManager.getScaleTypeToUseInRecyclerViewImages(c));

                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) itemView.getLayoutParams();
                // Pinned works span all columns and get a 14 dp bottom margin; other works take a
                // single column.
                if (trendingWork.isPinnedPost()) {
                    layoutParams.bottomMargin = FbbUtils.convertDpToPixels(c, 14.0f);
                    layoutParams.setFullSpan(true);
                } else
                    layoutParams.setFullSpan(false);

                tvHashtags.setText(HashtagManager.toHashtagString(trendingWork.getHashtags()));
                // The action label comes from the linked update when there is one, and reads View
                // otherwise.
                if (trendingWork.getLinkedErpUpdate() != null)
                    tvTrendingWorkActionButton.setText(trendingWork.getLinkedErpUpdate().getPrimaryActionText());
                else
                    tvTrendingWorkActionButton.setText("View");


                updateAddOrRemoveFavoriteButton();
                loadImageThumbnail();
            }
        }

        /**
         * Relies on the favorite button's child order: child 0 is the heart ImageView and child 1
         * the count TextView. It ends with setAsToggleFavoriteStatusDone, so refreshing after a
         * toggle also stops the pulse and re-enables taps.
         */
        public void updateAddOrRemoveFavoriteButton() {
            ((TextView) llAddOrRemoveFavoriteButton.getChildAt(1)).setText(String.valueOf(trendingWork.getNumberOfFavorites()));

            if (trendingWork.isAddedToFavorites()) {
                ((ImageView) llAddOrRemoveFavoriteButton.getChildAt(0)).setImageResource(R.drawable.ic_favorite_with_fill);
            } else {
                ((ImageView) llAddOrRemoveFavoriteButton.getChildAt(0)).setImageResource(R.drawable.ic_favorite_border_only);
            }

            setAsToggleFavoriteStatusDone();
        }

        /**
         * A null or recycled bitmap only clears the image; a usable one is shown with a fade-in.
         */
        private void setImageViewBitmap(Bitmap newBitmap) {
            if (newBitmap == null) {
                imageView.setImageBitmap(null);
            } else if (newBitmap.isRecycled()) {
                imageView.setImageBitmap(null);
            } else {
                Animation myFadeInAnimation = AnimationUtils.loadAnimation(parentAdapter.parentActivity, android.R.anim.fade_in);
                imageView.setImageBitmap(newBitmap);
                imageView.startAnimation(myFadeInAnimation);
            }
        }

        /**
         * The callback ignores a load for a work the holder no longer shows. A load that fails
         * keeps the blank image.
         */
        private void loadImageThumbnail() {
            final TrendingWork requestedWork = trendingWork;
            trendingWork.getThumbnailAsync(parentAdapter.parentActivity, new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(Bitmap newBitmap) {
                    // This is a reference check. Rebinding an equal work keeps the same object in
                    // trendingWork, so results from an earlier load for it still apply.
                    if (requestedWork != trendingWork) {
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
         * Blocks repeat taps and pulses the button until setAsToggleFavoriteStatusDone runs,
         * either directly or through updateAddOrRemoveFavoriteButton.
         */
        public void setAsToggleFavoriteStatusLoading() {
            llAddOrRemoveFavoriteButton.setClickable(false);
            Activity c = parentAdapter.parentActivity;
            Animation pulse = AnimationUtils.loadAnimation(c, R.anim.pulse);
            llAddOrRemoveFavoriteButton.startAnimation(pulse);
        }

        public void setAsToggleFavoriteStatusDone() {
            llAddOrRemoveFavoriteButton.setClickable(true);
            llAddOrRemoveFavoriteButton.clearAnimation();
        }
    }

    /**
     * Holder for an ad row; its views and banner are set up on the first startLoadingAdmobAds call
     * that gets past the network check.
     */
    public static class TrendingWorkViewHolderForAd extends TrendingWorkViewHolderBase {
        View admobAdViewPanel;
        LinearLayout admobAdViewPanelAdContainer;
        GoogleProgressBar gpbAdmobAdView;
        AdView admobAdView;

        TextView tvAdViewErrorMessage;

        /**
         * Set when a load is requested and cleared only on failure, so after a success later binds
         * do not request another ad.
         */
        boolean isAdmobAdViewLoadingStarted;

        public TrendingWorkViewHolderForAd(TrendingWorksRecyclerAdapter p, View itemView, TrendingWorksRecyclerAdapterListener listener) {
            super(p, itemView, listener);
            initialize();
        }

        protected void initialize() {
            initializeVariables();

        }


        protected void initializeVariables() {
        }

        /**
         * Returns at once when offline, and also while a load is running or has already succeeded.
         */
        private void startLoadingAdmobAds() {
            if (!BasicNetworkType.isConnectedToInternet(parentAdapter.parentActivity))
                return;

            if (isAdmobAdViewLoadingStarted)
                return;

            // Runs only on the first real call: it finds the panel views and adds a single AdView
            // to this holder, so a recycled ad row reuses its banner.
            if (admobAdViewPanel == null) {
                admobAdViewPanel = itemView.findViewById(R.id.admobAdViewPanel);
                admobAdViewPanelAdContainer = (LinearLayout) admobAdViewPanel.findViewById(R.id.adViewPanelAdContainer);
                gpbAdmobAdView = (GoogleProgressBar) admobAdViewPanel.findViewById(R.id.gpbAdView);
                tvAdViewErrorMessage = (TextView) admobAdViewPanel.findViewById(R.id.tvAdViewErrorMessage);

                admobAdView = new AdView(parentAdapter.parentActivity);
                admobAdView.setAdSize(AdmobInfo.getDefaultAdUnitSize_Large());
                admobAdView.setAdUnitId(AdmobInfo.getBannerInTrendingWorksRecyclerView());
                admobAdViewPanelAdContainer.addView(admobAdView);
            }

            isAdmobAdViewLoadingStarted = true;

            // The panel starts slightly faded and shifted 30 pixels right; onAdLoaded animates it
            // to full opacity and no offset over 300 ms.
            admobAdViewPanel.setAlpha(0.9f);
            admobAdViewPanel.setTranslationX(30);
            String deviceId = "";
            AdRequest adRequest = new AdRequest.Builder().addTestDevice(deviceId).build();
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
                            .alpha(1)
                            .translationX(0);
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    log("admob onAdFailedToLoad : " + i);

                    gpbAdmobAdView.setVisibility(View.GONE);
                    tvAdViewErrorMessage.setVisibility(View.VISIBLE);
                    // Clearing the flag lets the next bind of this row request an ad again.
                    isAdmobAdViewLoadingStarted = false;
                }
            });
        }
    }

    /**
     * Holder for the trailing loading row; it binds no views, and showLoadingAnimation only writes
     * a log line.
     */
    public static class TrendingWorkViewHolderForLoading extends TrendingWorkViewHolderBase {
        public TrendingWorkViewHolderForLoading(TrendingWorksRecyclerAdapter p, View itemView, TrendingWorksRecyclerAdapterListener listener) {
            super(p, itemView, listener);
            initialize();
        }

        protected void initialize() {
            initializeVariables();

        }


        protected void initializeVariables() {
        }

        public void showLoadingAnimation() {
            log("TrendingWorkViewHolderForLoading showLoadingAnimation");
        }
    }

    public static class TrendingWorkViewHolderForError extends TrendingWorkViewHolderBase {
        public TrendingWorkViewHolderForError(TrendingWorksRecyclerAdapter p, View itemView, TrendingWorksRecyclerAdapterListener listener) {
            super(p, itemView, listener);
            initialize();
        }

        protected void initialize() {
            initializeVariables();

        }


        protected void initializeVariables() {
            // The whole error row is clickable and reports each tap to onErrorViewClicked.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onErrorViewClicked();
                }
            });
        }
    }
}
