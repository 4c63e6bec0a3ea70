/*
 * Shows the user's exported works in a staggered-grid RecyclerView, with banner-ad rows mixed in
 * and a single-row error mode. Row positions are mapped to list indexes by two pieces of shared
 * arithmetic: getItemCount and getItemViewType put an ad at every position whose remainder mod 10
 * is 2, and getItemAtPosition removes those ad slots again. Each view holder keeps a reference
 * back to this adapter to reach its Activity, and sends clicks to the single listener given at
 * construction. Switching modes calls notifyDataSetChanged, so the RecyclerView asks again for
 * counts and view types.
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
import com.meldelia.bharatiya_janata_party_election_tool.models.ExportedEditorImage;
import com.meldelia.boilerplate.base.FbbApplication;
import com.meldelia.boilerplate.base.FbbViewHolder;
import com.meldelia.boilerplate.media.FileIconLoader;
import com.meldelia.boilerplate.utils.BasicNetworkType;
import com.meldelia.boilerplate.utils.Orientation;
import com.meldelia.boilerplate.utils.UserRegistrationManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jpardogo.android.googleprogressbar.library.GoogleProgressBar;

import java.util.ArrayList;

/**
 * Its view types, count and index mapping all depend on isError and areAdsEnabled, so changing
 * either flag changes the row layout.
 */
public class MyWorksRecyclerAdapter extends RecyclerView.Adapter<MyWorksRecyclerAdapter.MyWorkViewHolderBase> {

    /**
     * Each constant is a separate bit, but the adapter only uses them as plain view type ids.
     */
    private final int VIEW_TYPE_ITEM = 0b1;
    private final int VIEW_TYPE_AD = 0b10;
    private final int VIEW_TYPE_ERROR = 0b100;
    Activity parentActivity;
    RecyclerView recyclerView;
    /**
     * When true, the list shrinks to one error row, whatever myWorks holds.
     */
    boolean isError = false;
    public boolean areAdsEnabled = true;
    private ArrayList<ExportedEditorImage> myWorks;
    private LayoutInflater inflater;
    private MyWorksRecyclerAdapterListener listener;
    private final int itemViewCacheSize;

    public MyWorksRecyclerAdapter(Activity parentActivity, ArrayList<ExportedEditorImage> myWorks, RecyclerView recyclerView, int itemViewCacheSize, MyWorksRecyclerAdapterListener listener) {
        this.myWorks = myWorks;
        this.parentActivity = parentActivity;
        this.recyclerView = recyclerView;
        this.itemViewCacheSize = itemViewCacheSize;
        inflater = LayoutInflater.from(parentActivity);
        this.listener = listener;
        // Ads stay on only if the interstitial has not been removed for this user and in-stream
        // banner ads are turned on; if either check fails, the list holds only works.
        areAdsEnabled = !UserRegistrationManager.getInstance(parentActivity).isInterstitialRemoved();
        if (!AdNetworkManager.areInStreamBannerAdsEnabled(parentActivity)) {
            areAdsEnabled = false;
        }
        // -1 leaves the RecyclerView's own view cache size unchanged.
        if (itemViewCacheSize != -1) {
            recyclerView.setItemViewCacheSize(itemViewCacheSize);
        }
    }

    @Override
    public MyWorkViewHolderBase onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        MyWorkViewHolderBase myWorkViewHolder = null;
        // Any view type other than the three constants would return null, but getItemViewType only
        // returns those three.
        switch (viewType) {
            case VIEW_TYPE_ITEM:
                View itemView_MyWork = inflater.inflate(R.layout.item_my_work, viewGroup, false);
                myWorkViewHolder = new MyWorkViewHolder(this, itemView_MyWork, listener);
                break;
            case VIEW_TYPE_AD:
                View itemView_MyWorkAd = inflater.inflate(R.layout.item_my_work_ad, viewGroup, false);
                myWorkViewHolder = new MyWorkViewHolderForAd(this, itemView_MyWorkAd, listener);
                break;
            case VIEW_TYPE_ERROR:
                View itemView_MyWorkError = inflater.inflate(R.layout.item_my_work_error, viewGroup, false);
                myWorkViewHolder = new MyWorkViewHolderForError(this, itemView_MyWorkError, listener);
                break;
        }
        return myWorkViewHolder;
    }

    @Override
    public void onBindViewHolder(MyWorkViewHolderBase myWorkViewHolderBase, int position) {

        // Types are checked on the concrete holder class, which onCreateViewHolder picked from the
        // view type.
        if (myWorkViewHolderBase instanceof MyWorkViewHolder) {
            ((MyWorkViewHolder) myWorkViewHolderBase).setExportedEditorImage(getItemAtPosition(position));
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) myWorkViewHolderBase.itemView.getLayoutParams();
            // Set on every bind so a work takes one column of the staggered grid.
            layoutParams.setFullSpan(false);
        } else if (myWorkViewHolderBase instanceof MyWorkViewHolderForAd) {
            ((MyWorkViewHolderForAd) myWorkViewHolderBase).startLoadingAdmobAds();
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) myWorkViewHolderBase.itemView.getLayoutParams();
            // Ad rows span all columns so the banner gets the full width.
            layoutParams.setFullSpan(true);
        } else if (myWorkViewHolderBase instanceof MyWorkViewHolderForError) {
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) myWorkViewHolderBase.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
        }
    }

    @Override
    public int getItemViewType(int position) {

        int viewType = VIEW_TYPE_ITEM;
        if (isError) {
            viewType = VIEW_TYPE_ERROR;
        } else {
            // For any position RecyclerView asks about, this bounds test holds, so only the ads
            // flag decides here.
            if (position <= getItemCount() && areAdsEnabled) {
                // Positions 2, 12, 22 and so on are ads, which gives two works, then an ad, then
                // nine works between each later pair of ads.
                if ((position % 10) == 2) {
                    viewType = VIEW_TYPE_AD;
                }
            }
        }
        return viewType;
    }

    @Override
    public int getItemCount() {
        int itemCount;
        if (isError) {
            itemCount = 1;
        } else {
            int arrayListSize = myWorks.size();
            if (areAdsEnabled) {
                // The formula counts only ad slots that have a work after them: 1 or 2 works give
                // 1 or 2 rows, 3 works give 4 (an ad at 2), 11 give 12, and 12 give 14 with ads at
                // 2 and 12.
                if (arrayListSize > 0) {
                    // one ad slot after the 2nd item and then after every further 9 items
                    itemCount = arrayListSize + ((arrayListSize + 6) / 9);
                } else {
                    itemCount = arrayListSize;
                }
            } else {
                itemCount = arrayListSize;
            }
        }
        return itemCount;
    }

    /**
     * Turns an adapter position into a myWorks index by removing the ad slots before it; returns
     * null in error mode. It is only called for work rows, because an ad position would map onto a
     * real work's index.
     */
    public ExportedEditorImage getItemAtPosition(int viewHolderPosition) {
        ExportedEditorImage exportedEditorImage = null;
        if (!isError) {
            int realAdapterPosition = viewHolderPosition;
            if (areAdsEnabled) {
                if (viewHolderPosition > 0) {
                    int reminder = viewHolderPosition % 10;
                    // One ad comes in every full block of ten, and one more if the remainder is
                    // past 2. Position 13 gives 13 - 1 = 12, and remainder 3 lowers that to 11.
                    // Position 11 gives 10, and remainder 1 keeps it.
                    realAdapterPosition = viewHolderPosition - (viewHolderPosition / 10);
                    if (reminder > 2) {
                        --realAdapterPosition;
                    }
                }
            }
            exportedEditorImage = myWorks.get(realAdapterPosition);
        }
        return exportedEditorImage;
    }

    public boolean isInErrorMode() {
        return isError;
    }

    /**
     * Skips the refresh when already in error mode, so repeated calls do not rebind.
     */
    public void setToErrorMode() {
        if (!isError) {
            isError = true;
            notifyDataSetChanged();
        }
    }

    /**
     * Always refreshes, even when the adapter was not in error mode.
     */
    public void setToNormalMode() {
        isError = false;
        notifyDataSetChanged();
    }

    /**
     * Callbacks for row actions; each holder keeps the same listener instance that the adapter was
     * given.
     */
    public interface MyWorksRecyclerAdapterListener {
        void onMyWorkSelected(ExportedEditorImage exportedEditorImage);

        void onMyWorkShareClicked(ExportedEditorImage exportedEditorImage);

        void onMyWorkShowContextMenuClicked(ExportedEditorImage exportedEditorImage, View clickedButton);

        void onErrorViewClicked();
    }

    /**
     * Common base for the three row kinds. It holds the owning adapter, which gives access to
     * parentActivity, and the click listener.
     */
    public static abstract class MyWorkViewHolderBase extends FbbViewHolder {

        public MyWorksRecyclerAdapter parentAdapter;
        MyWorksRecyclerAdapterListener listener;

        public MyWorkViewHolderBase(MyWorksRecyclerAdapter parentAdapter, View itemView, MyWorksRecyclerAdapterListener listener) {
            super(itemView);
            this.parentAdapter = parentAdapter;
            this.listener = listener;
        }
    }

    /**
     * The only row shown in error mode; tapping anywhere on it reports onErrorViewClicked.
     */
    public static class MyWorkViewHolderForError extends MyWorkViewHolderBase {

        public MyWorkViewHolderForError(MyWorksRecyclerAdapter parentAdapter, View itemView, MyWorksRecyclerAdapterListener listener) {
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
     * Full-width row that creates and loads one banner AdView each time it is bound, unless a load
     * is already under way.
     */
    public static class MyWorkViewHolderForAd extends MyWorkViewHolderBase {
        View admobAdViewPanel;
        LinearLayout admobAdViewPanelAdContainer;
        TextView tvAdViewErrorMessage;
        GoogleProgressBar gpbAdmobAdView;
        AdView admobAdView;
        /**
         * Set when a load starts and cleared when it fails, so a later bind retries only after a
         * failure.
         */
        boolean isAdmobAdViewLoadingStarted;

        public MyWorkViewHolderForAd(MyWorksRecyclerAdapter parentAdapter, View itemView, MyWorksRecyclerAdapterListener listener) {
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
         * Does nothing when there is no internet connection or a load has already started for this
         * holder. On the first pass it looks up the panel views and adds a newly built AdView to
         * the container; later calls reuse them.
         */
        private void startLoadingAdmobAds() {

            if (BasicNetworkType.isConnectedToInternet(parentAdapter.parentActivity) && !isAdmobAdViewLoadingStarted) {
                if (admobAdViewPanel == null) {
                    admobAdViewPanel = itemView.findViewById(R.id.admobAdViewPanel);
                    admobAdViewPanelAdContainer = (LinearLayout) admobAdViewPanel.findViewById(R.id.adViewPanelAdContainer);
                    gpbAdmobAdView = (GoogleProgressBar) admobAdViewPanel.findViewById(R.id.gpbAdView);
                    tvAdViewErrorMessage = (TextView) admobAdViewPanel.findViewById(R.id.tvAdViewErrorMessage);
                    admobAdView = new AdView(parentAdapter.parentActivity);
                    admobAdView.setAdSize(AdmobInfo.getDefaultAdUnitSize_Large());
                    admobAdView.setAdUnitId(AdmobInfo.getBannerInMyWorksRecyclerView());
                    admobAdViewPanelAdContainer.addView(admobAdView);
                }

                // The panel starts a little transparent and shifted 30 pixels to the right, and it
                // moves back into place only once an ad arrives.
                isAdmobAdViewLoadingStarted = true;
                admobAdViewPanel.setAlpha(0.9f);
                admobAdViewPanel.setTranslationX(30.0f);

                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("")
                        .build();
                admobAdView.loadAd(adRequest);
                gpbAdmobAdView.setVisibility(View.VISIBLE);
                log("admob loadAd");
                // On success the spinner and error text are hidden and the panel animates back
                // over 300 ms. On failure the error text is shown and the flag is cleared so the
                // next bind can retry.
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
                        tvAdViewErrorMessage.setVisibility(View.VISIBLE);
                        isAdmobAdViewLoadingStarted = false;
                    }
                });
            }

        }
    }

    /**
     * Row for one exported work: a thumbnail, view and share buttons, and a context-menu button.
     */
    public static class MyWorkViewHolder extends MyWorkViewHolderBase {

        ImageView imageView;
        View llViewButton;
        View llShareButton;
        View imgShowContextMenuOfExportedEditorImage;
        ExportedEditorImage exportedEditorImage;

        public MyWorkViewHolder(MyWorksRecyclerAdapter parentAdapter, View itemView, MyWorksRecyclerAdapterListener listener) {
            super(parentAdapter, itemView, listener);
            initialize();
        }

        /**
         * The views must be found before click listeners can be attached, so initializeVariables
         * runs first.
         */
        @Override
        protected void initialize() {
            initializeVariables();

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listeners read the exportedEditorImage field when clicked, so they
                    // always act on the work most recently bound to this recycled holder.
                    listener.onMyWorkSelected(exportedEditorImage);
                }
            });

            llViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onMyWorkSelected(exportedEditorImage);
                }
            });

            llShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onMyWorkShareClicked(exportedEditorImage);
                }
            });

            imgShowContextMenuOfExportedEditorImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onMyWorkShowContextMenuClicked(exportedEditorImage, imgShowContextMenuOfExportedEditorImage);
                }
            });
        }

        @Override
        protected void initializeVariables() {
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            llViewButton = itemView.findViewById(R.id.llViewButton);
            llShareButton = itemView.findViewById(R.id.llShareButton);
            imgShowContextMenuOfExportedEditorImage = itemView.findViewById(R.id.imgShowContextMenuOfExportedEditorImage);
        }

        /**
         * The argument must not be null, because hasAnimation is called on it. The adapter only
         * binds works from the list, and never while in error mode.
         */
        public void setExportedEditorImage(ExportedEditorImage exportedEditorImage) {

            // Rebinding an equal work returns early, so a visible thumbnail is not cleared and
            // loaded again.
            if (this.exportedEditorImage == null || (!this.exportedEditorImage.equals(exportedEditorImage))) {

                this.exportedEditorImage = exportedEditorImage;

                if (exportedEditorImage.hasAnimation()) {
                    itemView.findViewById(R.id.imgGifIndicator).setVisibility(View.VISIBLE);
                } else {
                    itemView.findViewById(R.id.imgGifIndicator).setVisibility(View.GONE);
                }

                // Clears the old work's bitmap so it does not show while the new thumbnail loads.
                imageView.setImageBitmap(null);

                /*
                For getting optimum image heights for Portrait and Landscape images as per the mobile screen
                 */
                int maxScreenHeightInPixels = FbbApplication.getDeviceScreenInfo().heightPixels;
                // With a 1920-pixel screen height, portrait works get a minimum of 600 and a
                // maximum of 872 pixels, while landscape works get 457 and 600.
                if (exportedEditorImage.getImageOrientation() == Orientation.PORTRAIT) {
                    imageView.setMinimumHeight((int) (maxScreenHeightInPixels / 3.2));
                    imageView.setMaxHeight((int) (maxScreenHeightInPixels / 2.2));
                } else {
                    imageView.setMinimumHeight((int) (maxScreenHeightInPixels / 4.2));
                    imageView.setMaxHeight((int) (maxScreenHeightInPixels / 3.2));
                }

                loadImageThumbnail();
            }
        }

        private void loadImageThumbnail() {
            // Kept so the callback can tell whether this holder still shows the work that asked
            // for the thumbnail.
            final ExportedEditorImage requestedImage = exportedEditorImage;
            exportedEditorImage.getThumbnailAsync(parentAdapter.parentActivity, FileIconLoader.THUMBNAIL_SIZE.MEDIUM, new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(Bitmap bitmap) {
                    // The holder may have been rebound to another work while this load ran.
                    if (requestedImage != exportedEditorImage) {
                        return;
                    }
                    Animation myFadeInAnimation = AnimationUtils.loadAnimation(parentAdapter.parentActivity, android.R.anim.fade_in);
                    imageView.setImageBitmap(bitmap);
                    imageView.startAnimation(myFadeInAnimation);
                }

                @Override
                public void onFileIconLoadingError() {
                }
            });
        }
    }
}
