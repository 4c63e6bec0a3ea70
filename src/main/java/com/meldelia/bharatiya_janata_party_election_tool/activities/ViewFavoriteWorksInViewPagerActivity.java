/*
 * Shows the cached favorite works one per page in a swipeable pager, with a bottom panel to share,
 * edit or unfavorite the current work and a banner ad below it. Setup runs in a fixed order: views
 * and buttons are looked up, then the pager is filled from a snapshot of the manager's cache and
 * positioned at the work named in the intent. Each page change refreshes the title, position
 * counter and favorite button from the current item. Exits go through setResultAndFinishActivity,
 * which reports an edit request or a removal in the result intent and leaves the last index and
 * the removed work in static fields. Half a second after setup, a pinch-to-zoom tutorial (shown
 * once while its preference persists) and the banner ad load start.
 */
package com.meldelia.bharatiya_janata_party_election_tool.activities;

import android.annotation.SuppressLint;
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
import com.meldelia.bharatiya_janata_party_election_tool.adapters.FavoriteWorksViewPagerAdapter;
import com.meldelia.bharatiya_janata_party_election_tool.ads.AdNetworkManager;
import com.meldelia.bharatiya_janata_party_election_tool.ads.AdmobInfo;
import com.meldelia.bharatiya_janata_party_election_tool.ads.AudienceNetworkInfo;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.FavoriteWorksManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.HashtagManager;
import com.meldelia.bharatiya_janata_party_election_tool.fragments.ViewFavoriteWorkFragmentForViewPager;
import com.meldelia.bharatiya_janata_party_election_tool.models.FavoriteWork;
import com.meldelia.bharatiya_janata_party_election_tool.presenters.SimpleShareMenuFactory;
import com.meldelia.boilerplate.base.FbbAppCompatActivity;
import com.meldelia.boilerplate.base.FbbApplication;
import com.meldelia.boilerplate.base.FbbFragment;
import com.meldelia.boilerplate.utils.BasicNetworkType;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.UserRegistrationManager;
import com.cocosw.bottomsheet.BottomSheet;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jpardogo.android.googleprogressbar.library.GoogleProgressBar;

import java.util.ArrayList;

public class ViewFavoriteWorksInViewPagerActivity extends FbbAppCompatActivity implements View.OnClickListener,ViewFavoriteWorkFragmentForViewPager.ViewFavoriteWorkFragmentForViewPagerListener {
    /**
     * Intent extra keys: the first is read in initializeViewPagers, and the other three are
     * written into the result intent by setResultAndFinishActivity.
     */
    public static final String TRENDING_WORK_UNIQUE_ID = "TRENDING_WORK_UNIQUE_ID";
    public static final String OPEN_TRENDING_WORK_IMAGE_IN_EDITOR = "OPEN_TRENDING_WORK_IMAGE_IN_EDITOR";
    public static final String OPEN_TRENDING_WORK_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH = "OPEN_TRENDING_WORK_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH";
    public static final String RELOAD_FAVORITES_ON_EXIT = "RELOAD_FAVORITES_ON_EXIT";
    /**
     * Preference key recording that the tutorial was shown. Changing this value makes the tutorial
     * appear again for every user, because flags saved earlier stay under the old key.
     */
    String IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP = "IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP_8";

    /**
     * Overlay on the button panel. It is visible while the current work's original image file does
     * not exist on disk, and hidden once the file exists or the fragment reports that loading is
     * done.
     */
    View flButtonPanelLoadingOverlay;
    View flLoadingNextPageIndicator;
    /**
     * Child 0 must be an ImageView for the heart icon and child 1 a TextView for the count,
     * because updateAddOrRemoveFavoriteButton casts them by index.
     */
    ViewGroup llAddOrRemoveFavoriteButton;
    View llShareButton;
    View llEditImageButton;

    TextView tvTitle;
    TextView tvCurrentItemPositionStatus;


    FavoriteWorksViewPagerAdapter favoriteWorksViewPagerAdapter;
    ViewPager vpFavoriteWorks;


    /**
     * Non-null only while the tutorial is on screen; onBackPressed checks it to hide the tutorial
     * instead of leaving.
     */
    private ShowcaseView showcaseViewForPinchToZoomTutorial;

    /**
     * Together these two flags decide in setResultAndFinishActivity whether RESULT_OK with extras
     * or RESULT_CANCELED is returned.
     */
    boolean openFavoriteWorkImageInEditor = false;
    boolean reloadFavoritesOnExit = false;

    /**
     * A separate list filled from the manager's cache when the pager is built, so later additions
     * to or removals from the cache list do not change this list.
     */
    ArrayList<FavoriteWork> favoriteWorksToList;



    FavoriteWorksManager favoriteWorksManager;

    /**
     * Index of the favorite work the view pager starts at
     */
    int defaultSelectedItem;
    /**
     * A static cache of last index page visit
     */
    public static int viewPagerIndexOnFinish = -1;
    /**
     * The favorite work removed in the last visit, which RELOAD_FAVORITES_ON_EXIT reports
     */
    public static FavoriteWork removedFavoriteWorkOnFinish;

    @Override
    protected void onCreate(Bundle bundle) {
        // defaultSelectedItem is logged before initialize sets it, so the log shows its initial 0
        // here.
        super.onCreate(bundle);
        setContentView(R.layout.activity_view_favorite_works_in_view_pager);
        reloadFavoritesOnExit = false;


        log("onCreate : " + defaultSelectedItem);

        initialize();
    }

    @Override
    protected void initialize() {
        // Order matters: initializeButtons obtains favoriteWorksManager and initializeTextViews
        // finds tvTitle, and initializeViewPagers uses both through
        // setSelectedFavoriteWorkDetails.
        initializeVariables();//1st
        initializeButtons();
        initializeTextViews();

        initializeViewPagers();

        // Runs 500 ms later on the main looper. The isFinishing check skips the tutorial and ads
        // if the user left within that time.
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

    private void showPinchToZoomTutorialIfRequired() {
        // Returns early when the preference says the tutorial was shown or one is already up, so
        // repeated calls never stack two overlays.
        if (FbbUtils.getBooleanFromSharedPreferences(this, IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP, false)
                || showcaseViewForPinchToZoomTutorial != null
                ) {
            return;
        }

        // Saved before the tutorial is built, so it counts as shown even if the activity is killed
        // while it is visible.
        FbbUtils.saveToSharedPreferences(getApplicationContext(), IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP, true);

        // The target point is fixed at the horizontal centre, one third of the way down the
        // screen; on a 1080 x 1920 screen that is (540, 640).
        Target target = new Target() {
            @Override
            public Point getPoint() {
                DisplayMetrics metrics = FbbApplication.getDeviceScreenInfo();
                int x = metrics.widthPixels / 2;
                int y = metrics.heightPixels / 3;
                return new Point(x, y);
            }
        };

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
                        // Repeats the save made before showing, then clears the field so the next
                        // back press finishes the activity.
                        FbbUtils.saveToSharedPreferences(getApplicationContext(), IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP, true);

                        log("onShowcaseViewDidHide");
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


        // Moves the dismiss button into a 120 x 40 dp box with both centre-in-parent and
        // align-left rules and 30 dp margins on every side.
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                FbbUtils.convertDpToPixels(getApplicationContext(), 120),
                FbbUtils.convertDpToPixels(this, 40)
        );
        lps.addRule(RelativeLayout.CENTER_IN_PARENT);
        lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        int margins = FbbUtils.convertDpToPixels(this, 30);
        lps.setMargins(margins, margins, margins, margins);
        showcaseViewForPinchToZoomTutorial.setButtonPosition(lps);
    }

    @Override
    protected void initializeButtons() {
        // The manager singleton is fetched here rather than in initializeVariables.
        // initializeViewPagers depends on it, so this method must run before that one.
        favoriteWorksManager = FavoriteWorksManager.getInstance(getApplicationContext());

        llAddOrRemoveFavoriteButton = (ViewGroup) findViewById(R.id.llAddOrRemoveFavoriteButton);
        // All four buttons share this activity's onClick, which dispatches on the view id.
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


        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvCurrentItemPositionStatus = (TextView) findViewById(R.id.tvCurrentItemPositionStatus);


    }

    @Override
    protected void initializeViewPagers() {

        favoriteWorksToList = new ArrayList<>();
        favoriteWorksToList.addAll(favoriteWorksManager.getFavoriteWorksInCache());


        favoriteWorksViewPagerAdapter = new FavoriteWorksViewPagerAdapter(getSupportFragmentManager(), favoriteWorksToList);

        defaultSelectedItem = -1;
        if (getIntent() != null && getIntent().hasExtra(TRENDING_WORK_UNIQUE_ID)) {
            String uniqueId = getIntent().getStringExtra(TRENDING_WORK_UNIQUE_ID);
            if (uniqueId != null) {
                // indexOf compares with equals; if the lookup returns the third item of this list,
                // defaultSelectedItem becomes 2. An id with no match yields -1.
                defaultSelectedItem = favoriteWorksToList.indexOf(favoriteWorksManager.getFavoriteWorkFromCache(uniqueId));
            }
        }

        if (defaultSelectedItem == -1) { //If can't find work to use as default work, set default one.
            defaultSelectedItem = 0;
        }

        vpFavoriteWorks = (ViewPager) findViewById(R.id.vpFavoriteWorks);
        vpFavoriteWorks.setAdapter(favoriteWorksViewPagerAdapter);
        // The page limit equals the list size, so each page's fragment is kept once created
        // instead of being destroyed when swiped away; with 20 favorites, all 20 fragments stay in
        // memory.
        vpFavoriteWorks.setOffscreenPageLimit(favoriteWorksToList.size());
        // The current item is set before the listener is added, so this initial selection fires no
        // onPageSelected. The explicit details call below fills the panel instead.
        vpFavoriteWorks.setCurrentItem(defaultSelectedItem);



        setSelectedFavoriteWorkDetails();


        vpFavoriteWorks.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Reads the pager's current item rather than the position argument; the two agree
                // once the page is selected.
                setSelectedFavoriteWorkDetails();

                if (position + 1 == favoriteWorksViewPagerAdapter.getCount()) {//Last page selected

                }


            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        // As soon as any touch reaches the pager, its ancestors are asked to stop intercepting, so
        // an enclosing container cannot take over swipes or zoom gestures. Returning false leaves
        // the event to the pager itself.
        vpFavoriteWorks.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                vpFavoriteWorks.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Pager height is the screen height minus 130 dp for users without ads, or minus 200 dp
        // when the banner is shown. At a 3x density on a 1920 px tall screen, that gives 1920 -
        // 390 = 1530 px or 1920 - 600 = 1320 px.
        DisplayMetrics metrics = FbbApplication.getDeviceScreenInfo();
        if(UserRegistrationManager.getInstance (getApplicationContext () ).isInterstitialRemoved ()){
            int maxHeight = metrics.heightPixels - FbbUtils.convertDpToPixels(getApplicationContext(), 130);
            log(maxHeight + " ==  max Height :   -- no ads ");

            // The cast requires the pager's parent in the layout to be a LinearLayout; otherwise a
            // ClassCastException is thrown.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vpFavoriteWorks.getLayoutParams();
            params.height = maxHeight;


        }else{
            int maxHeight = metrics.heightPixels - FbbUtils.convertDpToPixels(getApplicationContext(), 200);
            log(maxHeight + " ==  max Height :   -- with ads");
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vpFavoriteWorks.getLayoutParams();
            params.height = maxHeight;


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
        // Each clicked button is disabled first, so a second tap cannot start the same action
        // twice. Share and edit re-enable at once, back does not because the activity finishes,
        // and remove re-enables only when the server or vault step fails.
        view.setClickable(false);

        switch (view.getId()) {
            case R.id.imgBackButton:
                setResultAndFinishActivity();
                break;
            case R.id.llEditImageButton:
                onEditFavoriteWorkImageClicked();
                view.setClickable(true);
                break;
            case R.id.llShareButton:
                shareSelectedFavoriteWork();
                view.setClickable(true);
                break;
            case R.id.llAddOrRemoveFavoriteButton:
                removeSelectedFavoriteWork(view);
                break;


            default:
                break;

        }
    }


    @Override
    public void onBackPressed() {
        // While the tutorial is visible, back only hides it. The hide callback then clears the
        // field, so the next back press leaves.
        if (showcaseViewForPinchToZoomTutorial != null) {
            showcaseViewForPinchToZoomTutorial.hide();
        } else {
            setResultAndFinishActivity();

        }
    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(Bundle outState) {

    }


    private void onEditFavoriteWorkImageClicked() {
        // The flag must be set before finishing so that setResultAndFinishActivity puts the image
        // path into the result.
        openFavoriteWorkImageInEditor = true;
        setResultAndFinishActivity();
    }




    private void setResultAndFinishActivity() {
        // Stores the current page in the static field for the caller to read after this activity
        // ends; the value stays until the next finish overwrites it.
        viewPagerIndexOnFinish = vpFavoriteWorks.getCurrentItem();

        // For example, removing a favorite sets reloadFavoritesOnExit, so the result is RESULT_OK
        // with RELOAD_FAVORITES_ON_EXIT set to true. A plain back with no change yields
        // RESULT_CANCELED and no data.
        if (reloadFavoritesOnExit || openFavoriteWorkImageInEditor) {
            Intent intent = new Intent();

            if (openFavoriteWorkImageInEditor) {
                // Sends the absolute path of the current work's original image file, which the
                // caller receives under the path key next to the editor flag.
                FavoriteWork favoriteWork = favoriteWorksViewPagerAdapter.getFavoriteWorkAtPosition(vpFavoriteWorks.getCurrentItem());

                intent.putExtra(OPEN_TRENDING_WORK_IMAGE_IN_EDITOR, openFavoriteWorkImageInEditor);
                intent.putExtra(OPEN_TRENDING_WORK_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH, favoriteWork.getOriginalImageFile().getAbsolutePath());


            }

            if (reloadFavoritesOnExit) {
                intent.putExtra(RELOAD_FAVORITES_ON_EXIT, reloadFavoritesOnExit);
            }
            setResult(RESULT_OK, intent);
            finish();
            // Passing 0 for both animations removes the exit transition, matching the no-animation
            // flag the intent builders set on entry.
            overridePendingTransition(0, 0);


        } else {
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(0, 0);
        }
    }



    /**
     * Shows the work's favorite count, with a filled heart if the work is marked as added to
     * favorites and an outlined heart otherwise.
     */
    public void updateAddOrRemoveFavoriteButton(FavoriteWork favoriteWork) {
        ((TextView) llAddOrRemoveFavoriteButton.getChildAt(1)).setText(String.valueOf(favoriteWork.getNumberOfFavorites()));

        if (favoriteWork.isAddedToFavorites()) {
            ((ImageView) llAddOrRemoveFavoriteButton.getChildAt(0)).setImageResource(R.drawable.ic_favorite_with_fill);

        } else {
            ((ImageView) llAddOrRemoveFavoriteButton.getChildAt(0)).setImageResource(R.drawable.ic_favorite_border_only);
        }


    }

    public void shareSelectedFavoriteWork() {
        // Shares whichever work is on screen at the moment of the tap.
        FavoriteWork favoriteWork = favoriteWorksViewPagerAdapter.getFavoriteWorkAtPosition(vpFavoriteWorks.getCurrentItem());

        showShareMenuForFavoriteWork(
                favoriteWork);
    }


    /**
     * Server first, then local vault, as FavoriteWorksFragment.removeFavoriteWork does; on success
     * the caller reloads its favorites.
     */
    private void removeSelectedFavoriteWork(final View button) {
        final FavoriteWork favoriteWork = favoriteWorksViewPagerAdapter.getFavoriteWorkAtPosition(vpFavoriteWorks.getCurrentItem());
        // Asks the server to set the work's favorite status to false; only on success is the work
        // deleted from the local vault asynchronously. The button stays disabled throughout and is
        // re-enabled in either failure callback.
        favoriteWorksManager.toggleFavoriteStatusOfTrendingWorkInServer(favoriteWork, false, new FavoriteWorksManager.ToggleFavoriteStatusOfTrendingWorkInServerListener() {
            @Override
            public void onToggleFavoriteStatusOfTrendingWorkInServerSuccessful() {
                favoriteWorksManager.deleteSingleFavoriteWorkFromVaultAsync(favoriteWork, new FavoriteWorksManager.DeleteSingleFavoriteWorkFromVaultListener() {
                    @Override
                    public void onFavoriteWorkDeleteSuccessful() {
                        // The removed work is stored in the static field and the reload flag is
                        // set only after both steps succeed, so a failed removal leaves the result
                        // unchanged.
                        removedFavoriteWorkOnFinish = favoriteWork;
                        vaultGroupUpdated();
                        setResultAndFinishActivity();
                    }

                    @Override
                    public void onFavoriteWorkDeleteError() {
                        button.setClickable(true);
                    }
                });
            }

            @Override
            public void onToggleFavoriteStatusOfTrendingWorkInServerFailed(String errorMessage) {
                button.setClickable(true);
                FbbUtils.showShortToast(getApplicationContext(), errorMessage);
            }
        });
    }

    private void vaultGroupUpdated() {
        // Sets the flag that makes the exit result RESULT_OK with RELOAD_FAVORITES_ON_EXIT, then
        // refreshes the details panel for the current page.
        reloadFavoritesOnExit = true;
        setSelectedFavoriteWorkDetails();
    }

    /**
     * No unique-id extra is added, so the pager opens at its first page.
     */
    public static Intent getIntentToStart(Context context) {
        Intent intent = new Intent(context, ViewFavoriteWorksInViewPagerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        return intent;
    }

    public static Intent getIntentToStart(Context context, String defaultSelectedItemUniqueId) {
        Intent intent = new Intent(context, ViewFavoriteWorksInViewPagerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // A null id adds no extra, which also leads initializeViewPagers to the first page.
        if (defaultSelectedItemUniqueId != null)
            intent.putExtra(ViewFavoriteWorksInViewPagerActivity.TRENDING_WORK_UNIQUE_ID, defaultSelectedItemUniqueId);

        return intent;
    }

    public static Intent getIntentToStart(Context context, FavoriteWork defaultSelectedItem) {
        // A null work falls back to the plain intent instead of being dereferenced for its id.
        if (defaultSelectedItem == null) {
            return getIntentToStart(context);
        }
        return getIntentToStart(context, defaultSelectedItem.getUniqueId());
    }



    /**
     * Refreshes the bottom panel and the title from the pager's current item. It runs at setup, on
     * each page change and after a removal.
     */
    private void setSelectedFavoriteWorkDetails() {
        FavoriteWork favoriteWork = favoriteWorksViewPagerAdapter.getFavoriteWorkAtPosition(vpFavoriteWorks.getCurrentItem());


        if (tvCurrentItemPositionStatus != null) {
            // Shows a one-based position; for example, the third of eight works reads 3/8.
            tvCurrentItemPositionStatus.setText((vpFavoriteWorks.getCurrentItem() + 1) + "/" + favoriteWorksViewPagerAdapter.getCount());
        }

        updateAddOrRemoveFavoriteButton(favoriteWork);
        tvTitle.setText(HashtagManager.toHashtagString(favoriteWork.getHashtags()));
        // The overlay follows whether the original image is on disk; the fragment callbacks below
        // update it when loading later finishes or fails.
        if (favoriteWork.getOriginalImageFile().exists()) {
            flButtonPanelLoadingOverlay.setVisibility(View.GONE);
        } else {
            flButtonPanelLoadingOverlay.setVisibility(View.VISIBLE);
        }




    }

    @Override
    public int getSelectedViewPagerItemIndex() {
        // Returns -1 before initializeViewPagers has created the pager, so a fragment that asks
        // early can tell that no page is selected yet.
        return vpFavoriteWorks == null ? -1 : vpFavoriteWorks.getCurrentItem();
    }

    @Override
    public void onOriginalImageLoadingDoneForFavoriteWork(FavoriteWork favoriteWork) {
        // Callbacks can arrive for any loaded page, since all fragments stay alive. Only a match
        // with the current page changes the overlay, so a neighbour finishing its load does not
        // hide the overlay of the page on screen.
        FavoriteWork selectedFavoriteWork = favoriteWorksViewPagerAdapter.getFavoriteWorkAtPosition(vpFavoriteWorks.getCurrentItem());

        if (selectedFavoriteWork.equals(favoriteWork)) {
            flButtonPanelLoadingOverlay.setVisibility(View.GONE);
        }


    }

    @Override
    public void onOriginalImageLoadingErrorForFavoriteWork(FavoriteWork favoriteWork) {
        log("onOriginalImageLoadingErrorForFavoriteWork : " + favoriteWork);
        FavoriteWork selectedFavoriteWork = favoriteWorksViewPagerAdapter.getFavoriteWorkAtPosition(vpFavoriteWorks.getCurrentItem());

        if (selectedFavoriteWork.equals(favoriteWork)) {
            flButtonPanelLoadingOverlay.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onCreateViewComplete(FbbFragment fbbFragment, int pos) {
        super.onCreateViewComplete(fbbFragment, pos);
        // When the fragment at the starting page finishes its view, the adapter is told about the
        // positions from two before to two after it; a start of 5 notifies 3, 4, 5, 6 and 7. Near
        // the edges the indices can fall below 0 or past the end, and they are passed on
        // unchanged.
        if (defaultSelectedItem == pos && favoriteWorksViewPagerAdapter != null) {
            favoriteWorksViewPagerAdapter.notifyFragmentNearByBeforeFirst(defaultSelectedItem - 2);
            favoriteWorksViewPagerAdapter.notifyFragmentNearByBefore(defaultSelectedItem - 1);
            favoriteWorksViewPagerAdapter.notifyFragmentSelected(defaultSelectedItem);
            favoriteWorksViewPagerAdapter.notifyFragmentNearByAfter(defaultSelectedItem + 1);
            favoriteWorksViewPagerAdapter.notifyFragmentNearByAfterFirst(defaultSelectedItem + 2);

        }


    }

    private void showShareMenuForFavoriteWork(final FavoriteWork favoriteWork) {
        // The sheet is built from an empty menu resource and filled by SimpleShareMenuFactory
        // before it is shown, so the listener maps each clicked item id back to its share entry.
        BottomSheet.Builder builder = new BottomSheet.Builder(ViewFavoriteWorksInViewPagerActivity.this)
                .sheet(R.menu.empty_menu)
                .listener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem menuItem) {
                        if (favoriteWork != null) {
                            log("onMenuItemClick : " + menuItem.getItemId() + ",," + menuItem.getTitle() + " --- " + String.valueOf(favoriteWork));

                            final SimpleShareMenuFactory.ShareMenuEntry shareMenuEntry = SimpleShareMenuFactory.getShareMenuEntry(menuItem.getItemId());
                            if (shareMenuEntry != null) {
                                // Entries not handled within WhatsTools share the image path and
                                // sharing message directly; the others go through
                                // handleShareClickForImage.
                                if (!shareMenuEntry.isHandledWithinWhatsTools) {
                                    shareMenuEntry.shareImage(getApplicationContext(), favoriteWork.getOriginalImageFile().getAbsolutePath(), favoriteWork.getSharingMessage(), true);
                                } else {
                                    shareMenuEntry.handleShareClickForImage(getApplicationContext(), favoriteWork.getOriginalImageFile().getAbsolutePath(), favoriteWork.getSharingMessage(), true);
                                }

                            }
                        }
                        // Returning true marks every click as consumed, whether or not an entry
                        // was found.
                        return true;
                    }
                })
                .title("Share Favorite Image");

        BottomSheet bottomSheet = builder.build();

        Menu menuInocce = bottomSheet.getMenu();
        SimpleShareMenuFactory.populateMenuObject(getApplicationContext(), menuInocce);
        bottomSheet.show();

    }

    /**
     * Ad state: only one of the two ad views is created, depending on the network chosen in
     * startLoadingBannerAds. Both use the same panel, progress bar and error text.
     */
    AdView admobAdView;
    com.facebook.ads.AdView audienceNetworkAdView;

    LinearLayout admobAdViewPanelAdContainer;
    GoogleProgressBar gpbAdmobAdView;
    TextView tvAdViewErrorMessage;

    /**
     * Prevents a second load while one is running or done. It is cleared only in the error
     * callbacks, so a later call may load again.
     */
    boolean isAdmobAdViewLoadingStarted;
    View admobAdViewPanel;

    /**
     * Ads are skipped and the panel hidden when the user has removed interstitials or the device
     * is offline.
     */
    private void startLoadingBannerAds() {
        if (isFinishing()) return;
        if (UserRegistrationManager.getInstance(getApplicationContext()).isInterstitialRemoved()) {
            findViewById(R.id.admobAdViewPanel).setVisibility(View.GONE);
            return;
        }
        if (!BasicNetworkType.isConnectedToInternet(getApplicationContext())) {
            findViewById(R.id.admobAdViewPanel).setVisibility(View.GONE);
            return;
        }

        if (AdNetworkManager.getBannerAdNetworkToUse(this) == AdNetworkManager.AdNetwork.AUDIENCE_NETWORK) {
            loadAudienceNetworkBannerAds();
        } else {
            loadAdmobBannerAds();
        }


    }

    private void loadAudienceNetworkBannerAds() {
        if (isAdmobAdViewLoadingStarted) {
            return;
        }
        // The views and the ad view are created only on the first call; later calls reuse them.
        if (admobAdViewPanel == null) {
            admobAdViewPanel = findViewById(R.id.admobAdViewPanel);
            admobAdViewPanelAdContainer = (LinearLayout) admobAdViewPanel.findViewById(R.id.adViewPanelAdContainer);
            gpbAdmobAdView = (GoogleProgressBar) admobAdViewPanel.findViewById(R.id.gpbAdView);
            tvAdViewErrorMessage = (TextView) admobAdViewPanel.findViewById(R.id.tvAdViewErrorMessage);

            audienceNetworkAdView = new com.facebook.ads.AdView(ViewFavoriteWorksInViewPagerActivity.this, AudienceNetworkInfo.getBannerInViewFavoriteImagesViewPagerActivity(), AdSize.RECTANGLE_HEIGHT_250);
            admobAdViewPanelAdContainer.addView(audienceNetworkAdView, 0);
        }
        isAdmobAdViewLoadingStarted = true;
        // The panel starts faded and shifted 30 px to the right, and the load callback animates it
        // to full opacity and its normal place over 300 ms.
        admobAdViewPanel.setAlpha(0.9f);
        admobAdViewPanel.setTranslationX(30);

        gpbAdmobAdView.setVisibility(View.VISIBLE);
        log("audienceNetwork loadAd");


        audienceNetworkAdView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                log("audienceNetwork onAdFailedToLoad : " + adError.getErrorMessage());
                // The isFinishing checks stop callbacks that arrive after the user has left from
                // updating views.
                if (!isFinishing()) {
                    gpbAdmobAdView.setVisibility(View.GONE);
                    tvAdViewErrorMessage.setVisibility(View.VISIBLE);
                    isAdmobAdViewLoadingStarted = false;
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                log("audienceNetwork onAdLoaded");

                if (!isFinishing()) {
                    gpbAdmobAdView.setVisibility(View.GONE);
                    tvAdViewErrorMessage.setVisibility(View.GONE);
                    admobAdViewPanel.animate().setDuration(300).alpha(1f).translationX(0);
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

    private void loadAdmobBannerAds() {
        if (isAdmobAdViewLoadingStarted) {
            return;
        }

        if (admobAdViewPanel == null) {
            admobAdViewPanel = findViewById(R.id.admobAdViewPanel);
            admobAdViewPanelAdContainer = (LinearLayout) admobAdViewPanel.findViewById(R.id.adViewPanelAdContainer);
            gpbAdmobAdView = (GoogleProgressBar) admobAdViewPanel.findViewById(R.id.gpbAdView);
            tvAdViewErrorMessage = (TextView) admobAdViewPanel.findViewById(R.id.tvAdViewErrorMessage);

            admobAdView = new AdView(this);

            admobAdView.setAdSize(AdmobInfo.getDefaultAdUnitSize_Large());
            admobAdView.setAdUnitId(AdmobInfo.getBannerInViewFavoriteWorkActivity());

            admobAdViewPanelAdContainer.addView(admobAdView, 0);
        }

        isAdmobAdViewLoadingStarted = true;

        admobAdViewPanel.setAlpha(0.9f);
        admobAdViewPanel.setTranslationX(30);

        final AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdmobInfo.getTestDeviceId())
                .build();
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
                    admobAdViewPanel.animate().setDuration(300)
                            .alpha(1f).translationX(0);
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                log("admob onAdFailedToLoad : " + i);

                if (!isFinishing()) {
                    gpbAdmobAdView.setVisibility(View.GONE);
                    tvAdViewErrorMessage.setVisibility(View.VISIBLE);
                    isAdmobAdViewLoadingStarted = false;

                }
            }


        });

    }

}
