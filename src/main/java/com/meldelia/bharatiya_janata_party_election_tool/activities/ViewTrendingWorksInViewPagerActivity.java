/*
 * Shows the cached trending works one per page in a ViewPager, opening at the work named by an
 * intent extra, and keeps a header (hashtag title, "n/total" position, favorite count and icon,
 * button-panel loading overlay) in step with the selected page. Page fragments report image
 * loading and favorite toggling back through the listener methods, and each report changes the
 * header only when its work equals the currently selected one. Selecting the last page asks
 * TrendingWorksManager for the next page and refills the shared list from the manager's cache.
 * Leaving returns RESULT_OK with flags for the caller (open the image in an editor, reload
 * favorites), or RESULT_CANCELED when neither flag is set. A pinch-to-zoom tutorial and a banner
 * ad start 500ms after setup.
 */
package com.meldelia.bharatiya_janata_party_election_tool.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.adapters.TrendingWorksViewPagerAdapter;
import com.meldelia.bharatiya_janata_party_election_tool.ads.AdNetworkManager;
import com.meldelia.bharatiya_janata_party_election_tool.ads.AdmobInfo;
import com.meldelia.bharatiya_janata_party_election_tool.ads.AudienceNetworkInfo;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.HashtagManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.TrendingWorksManager;
import com.meldelia.bharatiya_janata_party_election_tool.fragments.ViewTrendingWorkFragmentForViewPager;
import com.meldelia.bharatiya_janata_party_election_tool.models.FavoriteWork;
import com.meldelia.bharatiya_janata_party_election_tool.models.TrendingWork;
import com.meldelia.bharatiya_janata_party_election_tool.presenters.SimpleShareMenuFactory;
import com.meldelia.boilerplate.base.FbbAppCompatActivity;
import com.meldelia.boilerplate.base.FbbApplication;
import com.meldelia.boilerplate.base.FbbFragment;
import com.meldelia.boilerplate.utils.BasicNetworkType;
import com.meldelia.boilerplate.utils.FbbApi;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.UserRegistrationManager;
import com.cocosw.bottomsheet.BottomSheet;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jpardogo.android.googleprogressbar.library.GoogleProgressBar;

import java.util.ArrayList;

/**
 * Implements the fragment listener so each page fragment can push image-loading and
 * favorite-toggle events here, and OnClickListener for the back, favorite, share and edit buttons.
 */
public class ViewTrendingWorksInViewPagerActivity extends FbbAppCompatActivity implements View.OnClickListener, ViewTrendingWorkFragmentForViewPager.ViewTrendingWorkFragmentForViewPagerListener {

    /**
     * Built only when the cache has works; it stays null on the empty path, where the activity
     * finishes at once.
     */
    TrendingWorksViewPagerAdapter trendingWorksViewPagerAdapter;
    /**
     * Set by the edit button just before finishing; it makes the result carry the current work's
     * image path.
     */
    boolean openTrendingWorkImageInEditor = false;
    /**
     * Becomes true after a favorite add, a removal or a finished toggle on the selected work, so
     * the caller is told to reload favorites.
     */
    boolean reloadFavoritesOnExit = false;
    /**
     * Extra keys of the result Intent built in setResultAndFinishActivity and read by whoever
     * started this activity for a result.
     */
    public static final String OPEN_TRENDING_WORK_IMAGE_IN_EDITOR = "OPEN_TRENDING_WORK_IMAGE_IN_EDITOR"; //boolean
    public static final String OPEN_TRENDING_WORK_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH = "OPEN_TRENDING_WORK_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH"; //String
    public static final String RELOAD_FAVORITES_ON_EXIT = "RELOAD_FAVORITES_ON_EXIT";  //boolean

    /**
     * Read in initializeViewPagers to pick the first page; getIntentToStart writes it.
     */
    public static final String TRENDING_WORK_UNIQUE_ID = "TRENDING_WORK_UNIQUE_ID"; //String
    ViewPager vpTrendingWorks;
    View flLoadingNextPageIndicator;
    View flButtonPanelLoadingOverlay;
    View llShareButton, llEditImageButton;
    ViewGroup llAddOrRemoveFavoriteButton;
    TextView tvTitle, tvCurrentItemPositionStatus;
    /**
     * Index of the page opened first: -1 during the lookup, then 0 when the id is missing or
     * unknown; onCreateViewComplete matches fragment positions against it.
     */
    int defaultSelectedItem;
    TrendingWorksManager trendingWorksManager;
    /**
     * Static, so it outlives the instance: holds the page index shown when an instance last
     * finished with a pager, and stays -1 until that happens.
     */
    public static int viewPagerIndexOnFinish = -1;
    /**
     * The same list instance passed to the adapter is cleared and refilled in place after a
     * next-page load rather than replaced.
     */
    ArrayList<TrendingWork> trendingWorksToList;
    /**
     * Non-null only while the tutorial is on screen; onBackPressed checks it to hide the tutorial
     * instead of leaving.
     */
    private ShowcaseView showcaseViewForPinchToZoomTutorial;
    /**
     * SharedPreferences key for the shown-once flag; changing its text makes the stored flag
     * unreachable, so every user would see the tutorial again.
     */
    String IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP = "IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP_8";
    /**
     * The in-flight next-page request returned by the manager; both of its result callbacks reset
     * this to null.
     */
    FbbApi.ExecuteApiRequestAsyncTask currentExecuteApiRequestAsyncTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_trending_works_in_view_pager);
        reloadFavoritesOnExit = false;
        log("onCreate : " + defaultSelectedItem);
        // Called after setContentView because every initializer looks views up in that layout.
        initialize();
    }

    @Override
    protected void initialize() {
        // Order matters: initializeButtons fetches trendingWorksManager, which
        // initializeViewPagers reads, and the overlay and text views must exist before
        // initializeViewPagers calls setSelectedTrendingWorkDetails.
        initializeVariables();
        initializeButtons();
        initializeTextViews();
        initializeViewPagers();

        // Runs 500ms later on the main thread; the isFinishing check skips the tutorial and ads
        // when the activity already finished, for example because the cache was empty.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    showPinchToZoomTutorialIfRequired();
                    startLoadingBannerAds();
                }
            }
        }, 500);
    }


    /**
     * The flag is saved before the showcase is built, so the tutorial is not shown again even if
     * the activity closes before it hides; the null check stops a second showcase while one is up.
     */
    private void showPinchToZoomTutorialIfRequired() {
        if (!FbbUtils.getBooleanFromSharedPreferences(this, IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP, false) && showcaseViewForPinchToZoomTutorial == null) {
            FbbUtils.saveToSharedPreferences(getApplicationContext(), IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP, true);


            Target target = new Target() {
                @Override
                public Point getPoint() {
                    // Aims the showcase at the horizontal centre, one third down the screen; on a
                    // 1080x1920 screen that is (540, 640).
                    DisplayMetrics deviceScreenInfo = FbbApplication.getDeviceScreenInfo();
                    int x = deviceScreenInfo.widthPixels / 2;
                    int y = deviceScreenInfo.heightPixels / 3;
                    return new Point(x, y);
                }
            };

            // blockAllTouches keeps the pager from receiving gestures while the tutorial is up.
            showcaseViewForPinchToZoomTutorial = new ShowcaseView.Builder(this)
                    .setTarget(target)
                    .setContentTitle(getResources().getString(R.string.pinchToZoomTutorialTitle))
                    .setContentText(getResources().getString(R.string.pinchToZoomTutorialDescription))
                    .setStyle(R.style.CustomShowcaseTheme)
                    .blockAllTouches()
                    .setShowcaseEventListener(new OnShowcaseEventListener() {
                        @Override
                        public void onShowcaseViewHide(ShowcaseView showcaseView) {
                            log("onShowcaseViewHide");
                        }

                        @Override
                        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                            FbbUtils.saveToSharedPreferences(getApplicationContext(), IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP, true);
                            log("onShowcaseViewDidHide");
                            // Clearing the field lets the next back press finish the activity.
                            showcaseViewForPinchToZoomTutorial = null;
                        }

                        @Override
                        public void onShowcaseViewShow(ShowcaseView showcaseView) {
                            log("onShowcaseViewShow");
                        }

                        @Override
                        public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                        }
                    })
                    .build();

            // The dismiss button is 120x40dp with a 30dp margin on every side.
            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(FbbUtils.convertDpToPixels(getApplicationContext(), 120), FbbUtils.convertDpToPixels(this, 40));
            lps.addRule(RelativeLayout.CENTER_IN_PARENT);
            lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);


            int margin = FbbUtils.convertDpToPixels(this, 30);
            lps.setMargins(margin, margin, margin, margin);

            showcaseViewForPinchToZoomTutorial.setButtonPosition(lps);

        }

    }


    @Override
    protected void initializeButtons() {
        trendingWorksManager = TrendingWorksManager.getInstance(getApplicationContext());

        // updateAddOrRemoveFavoriteButton expects this group's first child to be an ImageView and
        // its second a TextView.
        llAddOrRemoveFavoriteButton = ((ViewGroup) findViewById(R.id.llAddOrRemoveFavoriteButton));
        llAddOrRemoveFavoriteButton.setOnClickListener(this);
        llShareButton = findViewById(R.id.llShareButton);
        llShareButton.setOnClickListener(this);
        llEditImageButton = findViewById(R.id.llEditImageButton);
        llEditImageButton.setOnClickListener(this);


        findViewById(R.id.imgBackButton).setOnClickListener(this);
    }

    @Override
    protected void initializeVariables() {
        flButtonPanelLoadingOverlay = findViewById(R.id.flButtonPanelLoadingOverlay);
        flLoadingNextPageIndicator = findViewById(R.id.flLoadingNextPageIndicator);
    }

    @Override
    protected void initializeTextViews() {
        tvTitle = ((TextView) findViewById(R.id.tvTitle));
        tvCurrentItemPositionStatus = ((TextView) findViewById(R.id.tvCurrentItemPositionStatus));
    }

    @Override
    protected void initializeViewPagers() {
        trendingWorksToList = new ArrayList<>();
        // Copies the cache's works into this activity's own list, which the next-page load later
        // refills.
        trendingWorksToList.addAll(trendingWorksManager.getTrendingWorksInCache());


        // With nothing to show the activity finishes with RESULT_CANCELED, leaving vpTrendingWorks
        // and the adapter null; the delayed runnable checks isFinishing and
        // getSelectedViewPagerItemIndex checks the pager for that reason.
        if (trendingWorksToList.size() == 0) {
            //if no data to show, finish activity first.
            setResultAndFinishActivity();
        } else {


            trendingWorksViewPagerAdapter = new TrendingWorksViewPagerAdapter(getSupportFragmentManager(), trendingWorksToList);


            defaultSelectedItem = -1;


            if (getIntent() != null) {
                if (getIntent().hasExtra(TRENDING_WORK_UNIQUE_ID)) {
                    String uniqueId = getIntent().getStringExtra(TRENDING_WORK_UNIQUE_ID);
                    // indexOf relies on TrendingWork.equals: the id of the fourth cached work
                    // gives 3, and an id not found in the list gives -1.
                    if (uniqueId != null) {
                        //getting index of this work.
                        defaultSelectedItem = trendingWorksToList.indexOf(trendingWorksManager.getTrendingWorkFromCache(uniqueId));
                    }
                }
            }

            // A missing extra or an unknown id falls back to the first page.
            if (defaultSelectedItem == -1) {
                defaultSelectedItem = 0;
            }


            vpTrendingWorks = ((ViewPager) findViewById(R.id.vpTrendingWorks));
            vpTrendingWorks.setAdapter(trendingWorksViewPagerAdapter);


            // Keeps up to 20 pages on each side of the current one alive, so their fragments and
            // the callbacks they send persist while the user pages nearby.
            vpTrendingWorks.setOffscreenPageLimit(20);


            // Set before the listener is attached, so this first selection fires no
            // onPageSelected; the direct call fills the header instead, and opening on the last
            // item does not start a next-page load.
            vpTrendingWorks.setCurrentItem(defaultSelectedItem);
            setSelectedTrendingWorkDetails();

            vpTrendingWorks.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    setSelectedTrendingWorkDetails();


                    // True on the last page only: with 10 items, selecting index 9 requests the
                    // next page.
                    if (position + 1 == trendingWorksViewPagerAdapter.getCount()) {
                        //view last item
                        //we need to load new items if any left.
                        getNextPageDataOfTrendingWorks();
                    }


                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // Stops parent views from intercepting gestures that start on the pager; returning
            // false still lets the ViewPager handle the event itself.
            vpTrendingWorks.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Disallow the touch request for parent scroll on touch of child view
                    vpTrendingWorks.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });


            DisplayMetrics metrics = FbbApplication.getDeviceScreenInfo();

            // The pager height is the screen height minus a reserved band: 130dp when ads are
            // removed, 200dp when the banner will show. If 130dp converts to 390px on a
            // 1920px-high screen, the height becomes 1530px. The cast requires the pager's parent
            // to be a LinearLayout.
            if (UserRegistrationManager.getInstance(getApplicationContext()).isInterstitialRemoved()) {

                int actualModalHeight = metrics.heightPixels - FbbUtils.convertDpToPixels(getApplicationContext(), 130);
                log(actualModalHeight + " ==  max Height :   -- no ads " );
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) vpTrendingWorks.getLayoutParams();
                layoutParams.height = actualModalHeight;
            } else {
                int actualModalHeight = metrics.heightPixels - FbbUtils.convertDpToPixels(getApplicationContext(), 200);
                log(actualModalHeight + " ==  max Height :   -- with ads");
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) vpTrendingWorks.getLayoutParams();
                layoutParams.height = actualModalHeight;
            }

        }


    }


    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        // Each click first disables its button; the three action buttons are enabled again once
        // their action returns, while the back button stays disabled because the activity is
        // finishing.
        view.setClickable(false);

        switch (view.getId()) {
            case R.id.imgBackButton:
                setResultAndFinishActivity();
                break;

            case R.id.llAddOrRemoveFavoriteButton:
                toggleFavoriteOfSelectedTrendingWork();
                view.setClickable(true);
                break;
            case R.id.llShareButton:
                shareSelectedTrendingWork();
                view.setClickable(true);
                break;
            case R.id.llEditImageButton:
                onEditTrendingWorkImageClicked();
                view.setClickable(true);
                break;

            default:
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // While the tutorial is showing, back only hides it; the hide callback clears the field,
        // so the following press leaves.
        if (showcaseViewForPinchToZoomTutorial != null) {
            showcaseViewForPinchToZoomTutorial.hide();
        } else {
            setResultAndFinishActivity();
        }
    }


    /**
     * Empty with no super call, so neither this activity nor the base class adds view or fragment
     * state to the Bundle; after recreation onCreate rebuilds everything from the cache and the
     * intent.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(Bundle outState) {
    }


    /**
     * Editing leaves this activity; the caller receives the flag and the original image path
     * through the result Intent.
     */
    private void onEditTrendingWorkImageClicked() {
        openTrendingWorkImageInEditor = true;
        setResultAndFinishActivity();
    }

    private void setResultAndFinishActivity() {
        // Null only on the empty-cache path, where the static index keeps whatever value it had
        // before.
        if (vpTrendingWorks != null) {
            viewPagerIndexOnFinish = vpTrendingWorks.getCurrentItem();
        }

        // RESULT_OK is sent only when at least one flag is set, and both extras can appear
        // together.
        if (reloadFavoritesOnExit || openTrendingWorkImageInEditor) {
            Intent resultIntent = new Intent();
            if (openTrendingWorkImageInEditor) {
                // Reads the work under the current page at finish time, so the path belongs to the
                // page on screen.
                TrendingWork trendingWork = trendingWorksViewPagerAdapter.getTrendingWorkAtPosition(vpTrendingWorks.getCurrentItem());
                resultIntent.putExtra(OPEN_TRENDING_WORK_IMAGE_IN_EDITOR, openTrendingWorkImageInEditor);
                resultIntent.putExtra(OPEN_TRENDING_WORK_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH, trendingWork.getOriginalImageFile().getAbsolutePath());
            }

            if (reloadFavoritesOnExit) {
                resultIntent.putExtra(RELOAD_FAVORITES_ON_EXIT, reloadFavoritesOnExit);
            }

            setResult(Activity.RESULT_OK, resultIntent);
            finish();
            // No exit animation, matching FLAG_ACTIVITY_NO_ANIMATION on the start intents.
            overridePendingTransition(0, 0);
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Writes the favorite count into the second child and picks the filled or outline icon for the
     * first, going by child index rather than view id.
     */
    public void updateAddOrRemoveFavoriteButton(TrendingWork trendingWork) {
        ((TextView) llAddOrRemoveFavoriteButton.getChildAt(1)).setText(String.valueOf(trendingWork.getNumberOfFavorites()));
        if (trendingWork.isAddedToFavorites()) {
            ((ImageView) llAddOrRemoveFavoriteButton.getChildAt(0)).setImageResource(R.drawable.ic_favorite_with_fill);
        } else {
            ((ImageView) llAddOrRemoveFavoriteButton.getChildAt(0)).setImageResource(R.drawable.ic_favorite_border_only);
        }
    }

    public void toggleFavoriteOfSelectedTrendingWork() {
        // The toggle itself runs in the page fragment; nothing happens if the adapter has no
        // cached fragment for the current page.
        ViewTrendingWorkFragmentForViewPager currentFragment = ((ViewTrendingWorkFragmentForViewPager) trendingWorksViewPagerAdapter.getFragmentFromCache(vpTrendingWorks.getCurrentItem()));
        if (currentFragment != null) {
            currentFragment.toggleFavoriteStatusOfTrendingWork();
        }
    }


    public void shareSelectedTrendingWork() {
        // Takes the adapter's work for the current page; a new share sheet is built on every
        // click.
        TrendingWork trendingWork = trendingWorksViewPagerAdapter.getTrendingWorkAtPosition(vpTrendingWorks.getCurrentItem());
        showShareMenuForTrendingWork(trendingWork);
    }

    private void vaultGroupUpdated() {
        reloadFavoritesOnExit = true;

        setSelectedTrendingWorkDetails();
    }


    /**
     * Carries no id extra, so the pager opens at the first page.
     */
    public static Intent getIntentToStart(Context context) {
        Intent intent = new Intent(context, ViewTrendingWorksInViewPagerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    /**
     * A null id adds no extra, which also opens the first page.
     */
    public static Intent getIntentToStart(Context context, String defaultSelectedItemUniqueId) {
        Intent intent = new Intent(context, ViewTrendingWorksInViewPagerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if (defaultSelectedItemUniqueId != null) {
            intent.putExtra(TRENDING_WORK_UNIQUE_ID, defaultSelectedItemUniqueId);
        }

        return intent;
    }

    /**
     * A null work falls back to the plain intent; otherwise the work's unique id is passed.
     */
    public static Intent getIntentToStart(Context context, TrendingWork defaultSelectedItem) {
        if (defaultSelectedItem == null) {
            return getIntentToStart(context);
        } else {
            return getIntentToStart(context, defaultSelectedItem.getUniqueId());
        }
    }


    /**
     * Refreshes the header from the current page; index 2 of 15 items shows "3/15".
     */
    private void setSelectedTrendingWorkDetails() {
        TrendingWork trendingWork = trendingWorksViewPagerAdapter.getTrendingWorkAtPosition(vpTrendingWorks.getCurrentItem());


        if (tvCurrentItemPositionStatus != null) {
            tvCurrentItemPositionStatus.setText((vpTrendingWorks.getCurrentItem() + 1) + "/" + (trendingWorksViewPagerAdapter.getCount()));

        }

        updateAddOrRemoveFavoriteButton(trendingWork);

        tvTitle.setText(HashtagManager.toHashtagString(trendingWork.getHashtags()));

        // The overlay stays visible while the original image file is missing or the current
        // fragment has a favorite toggle in progress, and is hidden otherwise.
        if (trendingWork.getOriginalImageFile().exists()) {
            ViewTrendingWorkFragmentForViewPager currentFragment = ((ViewTrendingWorkFragmentForViewPager) trendingWorksViewPagerAdapter.getFragmentFromCache(vpTrendingWorks.getCurrentItem()));
            if (
                    (currentFragment != null && currentFragment.isToggleFavoriteStatusInProgress)
                    ) {
                flButtonPanelLoadingOverlay.setVisibility(View.VISIBLE);
            } else {
                flButtonPanelLoadingOverlay.setVisibility(View.GONE);
            }
        } else {
            //image not available yet, keep overlay shown
            flButtonPanelLoadingOverlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getSelectedViewPagerItemIndex() {

        // -1 when the pager was never created because the cache was empty.
        return vpTrendingWorks == null ? -1 : vpTrendingWorks.getCurrentItem();
    }


    @Override
    public void onOriginalImageLoadingDoneForTrendingWork(TrendingWork trendingWork) {
        // Up to 20 neighbouring fragments stay alive and report too, so only a report about the
        // selected work hides the overlay.
        TrendingWork selectedTrendingWork = trendingWorksViewPagerAdapter.getTrendingWorkAtPosition(vpTrendingWorks.getCurrentItem());
        if (selectedTrendingWork.equals(trendingWork)) {
            flButtonPanelLoadingOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    public void onOriginalImageLoadingErrorForTrendingWork(TrendingWork trendingWork) {
        log("onOriginalImageLoadingErrorForTrendingWork : " + trendingWork);
        TrendingWork selectedTrendingWork = trendingWorksViewPagerAdapter.getTrendingWorkAtPosition(vpTrendingWorks.getCurrentItem());
        // A failed load on the selected work shows the overlay again; failures on other pages are
        // only logged.
        if (selectedTrendingWork.equals(trendingWork)) {
            flButtonPanelLoadingOverlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFavoriteWorkRemovedForTrendingWork(TrendingWork trendingWork, FavoriteWork favoriteWork) {
        TrendingWork selectedTrendingWork = trendingWorksViewPagerAdapter.getTrendingWorkAtPosition(vpTrendingWorks.getCurrentItem());
        // Add and remove events refresh the whole header, which updates the favorite count and
        // icon.
        if (selectedTrendingWork.equals(trendingWork)) {
            //same trending work
            setSelectedTrendingWorkDetails();

            reloadFavoritesOnExit = true;
        }
    }

    @Override
    public void onToggleFavoriteTaskOfTrendingWorkInProgress(TrendingWork trendingWork, boolean isToggleFavoriteStatusInProgress) {
        TrendingWork selectedTrendingWork = trendingWorksViewPagerAdapter.getTrendingWorkAtPosition(vpTrendingWorks.getCurrentItem());
        // Mirrors the in-progress flag onto the overlay, for the selected work only.
        if (selectedTrendingWork.equals(trendingWork)) {
            //same trending work
            if(isToggleFavoriteStatusInProgress){
                //show loading overlay
                flButtonPanelLoadingOverlay.setVisibility(View.VISIBLE);
            }else{
                //hide loading overlay
                flButtonPanelLoadingOverlay.setVisibility(View.GONE);
            }


        }
    }

    @Override
    public void onToggleFavoriteTaskOfTrendingWorkDone(TrendingWork trendingWork, boolean isToggleFavoriteStatusInProgress) {
        TrendingWork selectedTrendingWork = trendingWorksViewPagerAdapter.getTrendingWorkAtPosition(vpTrendingWorks.getCurrentItem());
        // Unlike the add and remove callbacks, this hides the overlay and marks the reload without
        // refreshing the favorite button.
        if (selectedTrendingWork.equals(trendingWork)) {
            //same trending work
            flButtonPanelLoadingOverlay.setVisibility(View.GONE);
            reloadFavoritesOnExit = true;
        }
    }

    @Override
    public void onFavoriteWorkAddedForTrendingWork(TrendingWork trendingWork, FavoriteWork favoriteWork) {
        TrendingWork selectedTrendingWork = trendingWorksViewPagerAdapter.getTrendingWorkAtPosition(vpTrendingWorks.getCurrentItem());
        // Same handling as removal: refresh the header and mark favorites for reload.
        if (selectedTrendingWork.equals(trendingWork)) {
            //same trending work
            setSelectedTrendingWorkDetails();

            reloadFavoritesOnExit = true;
        }
    }

    @Override
    public void onCreateViewComplete(FbbFragment fbbFragment, int p) {
        super.onCreateViewComplete(fbbFragment, p);

        // Runs once the fragment at the opening index reports its view: the adapter is told about
        // two pages on each side, so opening index 3 notifies 1, 2, 3, 4 and 5; for index 0, -2
        // and -1 are passed as they are.
        if (defaultSelectedItem == p && trendingWorksViewPagerAdapter != null) {
            trendingWorksViewPagerAdapter.notifyFragmentNearByBeforeFirst(defaultSelectedItem - 2);
            trendingWorksViewPagerAdapter.notifyFragmentNearByBefore(defaultSelectedItem - 1);
            trendingWorksViewPagerAdapter.notifyFragmentSelected(defaultSelectedItem);
            trendingWorksViewPagerAdapter.notifyFragmentNearByAfter(defaultSelectedItem + 1);
            trendingWorksViewPagerAdapter.notifyFragmentNearByAfterFirst(defaultSelectedItem + 2);
        }
    }


    //checking if server has new items to offer
    boolean isLoadingNextPage = false;

    /**
     * Needs both a further page and a connection; otherwise selecting the last page does nothing.
     * The item count is captured before the request so the success path knows where the old list
     * ended.
     */
    private void getNextPageDataOfTrendingWorks() {

        if (trendingWorksManager.hasNextPage() && BasicNetworkType.isConnectedToInternet(getApplicationContext())) {
            showNextPageLoadingIndicator();
            final int currentTotalNumberOfItems = trendingWorksViewPagerAdapter.getCount();
            currentExecuteApiRequestAsyncTask = trendingWorksManager.getNextPageFromServer(new TrendingWorksManager.GetAllTrendingWorksListener() {
                @Override
                public void onGetAllTrendingWorksSuccessful(ArrayList<TrendingWork> trendingWorks, int totalNumberOfRows, int totalNumberOfPages) {
                    if (!isFinishing()) {
                        hideNextPageLoadingIndicator();
                        // Refills the existing list from the manager's cache, then notifies from
                        // the old last index: 10 items before gives position 9.
                        trendingWorksToList.clear();
                        trendingWorksToList.addAll(trendingWorksManager.getTrendingWorksInCache());
                        trendingWorksViewPagerAdapter.notifyChangeInPosition(currentTotalNumberOfItems - 1);
                        currentExecuteApiRequestAsyncTask = null;
                        // After 500ms the neighbours of the current page are re-notified and the
                        // header is refreshed, so "10/10" reads "10/20" if ten works were added.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    trendingWorksViewPagerAdapter.notifyFragmentNearByBefore(vpTrendingWorks.getCurrentItem() - 1);
                                    trendingWorksViewPagerAdapter.notifyFragmentSelected(vpTrendingWorks.getCurrentItem());
                                    trendingWorksViewPagerAdapter.notifyFragmentNearByAfter(vpTrendingWorks.getCurrentItem() + 1);

                                    setSelectedTrendingWorkDetails();
                                }

                            }
                        }, 500);

                    }
                }

                @Override
                public void onGetAllTrendingWorksError(String message) {
                    // Hides the indicator and shows the manager's message in a toast; leaving the
                    // last page and selecting it again retries.
                    hideNextPageLoadingIndicator();
                    FbbUtils.showShortToast(getApplicationContext(), "Error loading next page data : " + message);
                    currentExecuteApiRequestAsyncTask = null;
                }
            });
        }
    }

    /**
     * The show and hide methods keep isLoadingNextPage in step with the indicator's visibility.
     */
    private void showNextPageLoadingIndicator() {
        isLoadingNextPage = true;
        flLoadingNextPageIndicator.setVisibility(View.VISIBLE);
    }

    private void hideNextPageLoadingIndicator() {
        isLoadingNextPage = false;
        flLoadingNextPageIndicator.setVisibility(View.GONE);
    }

    private void showShareMenuForTrendingWork(final TrendingWork trendingWork) {
        // The sheet starts from an empty menu resource; share targets are added after build by
        // populateMenuObject.
        BottomSheet.Builder builder = new BottomSheet.Builder(this).sheet(R.menu.empty_menu).listener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (trendingWork != null) {
                    log("onMenuItemClick : " + menuItem.getItemId() + ",," + menuItem.getTitle() + " --- " + String.valueOf(trendingWork));
                    // Maps the clicked item id to a share entry; an id with no entry is ignored.
                    SimpleShareMenuFactory.ShareMenuEntry shareMenuEntry = SimpleShareMenuFactory.getShareMenuEntry(menuItem.getItemId());
                    if (shareMenuEntry != null) {
                        // isHandledWithinWhatsTools picks which of the two share calls runs; both
                        // receive the original image path and the work's sharing message.
                        if (!shareMenuEntry.isHandledWithinWhatsTools) {
                            shareMenuEntry.shareImage(getApplicationContext(), trendingWork.getOriginalImageFile().getAbsolutePath(), trendingWork.getSharingMessage(), true);
                        } else {
                            shareMenuEntry.handleShareClickForImage(getApplicationContext(), trendingWork.getOriginalImageFile().getAbsolutePath(), trendingWork.getSharingMessage(), true);
                        }
                    }
                }
                // Returning true marks the click as handled.
                return true;
            }
        }).title("Share Trending Image");
        BottomSheet bottomSheet = builder.build();
        Menu menu = bottomSheet.getMenu();

        SimpleShareMenuFactory.populateMenuObject(getApplicationContext(), menu);
        bottomSheet.show();
    }


    /**
     * Panel views shared by both ad loaders; whichever loader runs first looks them up.
     */
    GoogleProgressBar gpbAdmobAdView;
    AdView admobAdView;
    TextView tvAdViewErrorMessage;

    /**
     * Blocks a second load while one is running; both error callbacks reset it so another call can
     * start a load again.
     */
    boolean isAdmobAdViewLoadingStarted;
    View admobAdViewPanel;
    LinearLayout admobAdViewPanelAdContainer;
    com.facebook.ads.AdView audienceNetworkAdView;


    private void startLoadingBannerAds() {
        if (!isFinishing()) {
            // The banner panel is hidden when ads are removed or there is no connection; otherwise
            // an ad network is chosen.
            if (UserRegistrationManager.getInstance(getApplicationContext()).isInterstitialRemoved()) {
                //hide admob stuffs
                findViewById(R.id.admobAdViewPanel).setVisibility(View.GONE);
            } else if (!BasicNetworkType.isConnectedToInternet(getApplicationContext())) {
                findViewById(R.id.admobAdViewPanel).setVisibility(View.GONE);
            }
            //banner
            else {
                // AdNetworkManager decides the network; any value other than AUDIENCE_NETWORK uses
                // the Google Mobile Ads view.
                if (AdNetworkManager.getBannerAdNetworkToUse(this) == AdNetworkManager.AdNetwork.AUDIENCE_NETWORK) {
                    loadAudienceNetworkBannerAds();
                } else {
                    loadAdmobBannerAds();
                }
            }
        }
    }

    private void loadAudienceNetworkBannerAds() {
        if (!isAdmobAdViewLoadingStarted) {
            // Views are found and the ad view is created only while the panel field is still null,
            // so later loads reuse the same ad view.
            if (admobAdViewPanel == null) {
                //loading only once
                admobAdViewPanel = findViewById(R.id.admobAdViewPanel);
                admobAdViewPanelAdContainer = (LinearLayout) admobAdViewPanel.findViewById(R.id.adViewPanelAdContainer);
                gpbAdmobAdView = ((GoogleProgressBar) admobAdViewPanel.findViewById(R.id.gpbAdView));
                tvAdViewErrorMessage = ((TextView) admobAdViewPanel.findViewById(R.id.tvAdViewErrorMessage));
                // A rectangle banner 250dp high, inserted at the front of the container.
                audienceNetworkAdView = new com.facebook.ads.AdView(this, AudienceNetworkInfo.getBannerInTrendingWorksViewPagerActivity(), com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250);
                admobAdViewPanelAdContainer.addView(audienceNetworkAdView, 0);
            }
            isAdmobAdViewLoadingStarted = true;

            // Starts slightly faded and shifted 30px right; onAdLoaded animates it to full opacity
            // and no offset over 300ms.
            admobAdViewPanel.setAlpha(0.9f);
            admobAdViewPanel.setTranslationX(30);

            gpbAdmobAdView.setVisibility(View.VISIBLE);
            log("audienceNetwork loadAd");
            audienceNetworkAdView.setAdListener(new com.facebook.ads.AdListener() {
                @Override
                public void onError(Ad ad, AdError error) {
                    log("audienceNetwork onAdFailedToLoad : " + error.getErrorMessage());
                    if (!isFinishing()) {
                        gpbAdmobAdView.setVisibility(View.GONE);
                        tvAdViewErrorMessage.setVisibility(View.VISIBLE);
                        // Resetting the flag permits a retry; the progress bar gives way to the
                        // error text.
                        isAdmobAdViewLoadingStarted = false;
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    log("audienceNetwork onAdLoaded");
                    if (!isFinishing()) {
                        gpbAdmobAdView.setVisibility(View.GONE);
                        tvAdViewErrorMessage.setVisibility(View.GONE);

                        admobAdViewPanel.animate().setDuration(300).alpha(1).translationX(0);
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            });
            audienceNetworkAdView.loadAd();
        }

    }

    private void loadAdmobBannerAds() {
        if (!isAdmobAdViewLoadingStarted) {
            if (admobAdViewPanel == null) {
                //loading only once
                admobAdViewPanel = findViewById(R.id.admobAdViewPanel);
                admobAdViewPanelAdContainer = (LinearLayout) admobAdViewPanel.findViewById(R.id.adViewPanelAdContainer);
                gpbAdmobAdView = ((GoogleProgressBar) admobAdViewPanel.findViewById(R.id.gpbAdView));
                tvAdViewErrorMessage = ((TextView) admobAdViewPanel.findViewById(R.id.tvAdViewErrorMessage));
                // Size and ad unit id are set once, when the view is created.
                admobAdView = new AdView(this);
                admobAdView.setAdSize(AdmobInfo.getDefaultAdUnitSize_Large());
                admobAdView.setAdUnitId(AdmobInfo.getBannerInTrendingWorksViewPagerActivity());
                admobAdViewPanelAdContainer.addView(admobAdView, 0);
            }
            isAdmobAdViewLoadingStarted = true;

            admobAdViewPanel.setAlpha(0.9f);
            admobAdViewPanel.setTranslationX(30);

            // The request registers the configured test device id.
            AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdmobInfo.getTestDeviceId()).build();
            admobAdView.loadAd(adRequest);

            gpbAdmobAdView.setVisibility(View.VISIBLE);
            log("admob loadAd");
            admobAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    log("admob onAdLoaded");
                    if (!isFinishing()) {
                        gpbAdmobAdView.setVisibility(View.GONE);
                        tvAdViewErrorMessage.setVisibility(View.GONE);

                        admobAdViewPanel.animate().setDuration(300).alpha(1).translationX(0);

                    }

                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    log("admob onAdFailedToLoad : " + errorCode);
                    if (!isFinishing()) {
                        gpbAdmobAdView.setVisibility(View.GONE);
                        tvAdViewErrorMessage.setVisibility(View.VISIBLE);
                        // Same reset as the other network's error path, so a later call can load
                        // again.
                        isAdmobAdViewLoadingStarted = false;
                    }
                }
            });
        }
    }
}
