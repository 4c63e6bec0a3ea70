/*
 * Shows the posts cached by FacebookPagePostsManager as swipeable full-screen pages, with a button
 * panel (favorite, share, open link, edit image, report) that acts on the page currently selected
 * in the ViewPager. Setup runs through onCreate, initialize and the initialize* methods in a fixed
 * order, because the manager is fetched in initializeButtons and then used by
 * initializeViewPagers. Each page fragment reports image loading and favorite toggling back
 * through the listener methods, which change the panel only when the report concerns the selected
 * post. Selecting the last page requests the next page from the server and refills the list shared
 * with the adapter from the manager's cache. On exit a result tells the caller whether to open the
 * selected image in an editor or reload favorites, the last pager index is left in a static field,
 * and half a second after setup a banner ad from one of two networks is loaded.
 */
package com.meldelia.bharatiya_janata_party_election_tool.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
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
import com.meldelia.bharatiya_janata_party_election_tool.adapters.FacebookPagePostsViewPagerAdapter;
import com.meldelia.bharatiya_janata_party_election_tool.ads.AdNetworkManager;
import com.meldelia.bharatiya_janata_party_election_tool.ads.AdmobInfo;
import com.meldelia.bharatiya_janata_party_election_tool.ads.AudienceNetworkInfo;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.FacebookPagePostsManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.HashtagManager;
import com.meldelia.bharatiya_janata_party_election_tool.fragments.ViewFacebookPagePostFragmentForViewPager;
import com.meldelia.bharatiya_janata_party_election_tool.models.ErpUpdate;
import com.meldelia.bharatiya_janata_party_election_tool.models.FacebookPagePost;
import com.meldelia.bharatiya_janata_party_election_tool.models.FavoriteWork;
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
import com.facebook.ads.AdSize;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jpardogo.android.googleprogressbar.library.GoogleProgressBar;

import java.util.ArrayList;

/**
 * Implements the fragment listener so every page fragment can ask for the selected index and
 * report image and favorite events back to this activity.
 */
public class ViewFacebookPagePostsInViewPagerActivity extends FbbAppCompatActivity implements
        View.OnClickListener,
        ViewFacebookPagePostFragmentForViewPager.ViewFacebookPagePostFragmentForViewPagerListener{

    /**
     * Set only by the edit button; makes setResultAndFinishActivity return the selected image's
     * path with RESULT_OK.
     */
    boolean openFacebookPagePostImageInEditor = false;
    /**
     * Index of the page shown first: the position of the post whose unique id came in the intent,
     * or 0 when no id was given or it was not found. onCreateViewComplete compares fragment
     * positions against it.
     */
    int defaultSelectedItem;
    /**
     * The same list instance is handed to the adapter, so clearing and refilling it after a
     * next-page load changes what the adapter sees without building a new adapter.
     */
    ArrayList<FacebookPagePost> facebookPagePostsToList;
    FacebookPagePostsViewPagerAdapter facebookPagePostsViewPagerAdapter;
    ViewPager vpFacebookPagePosts;
    TextView tvTitle;
    TextView tvCurrentItemPositionStatus;
    FacebookPagePostsManager facebookPagePostsManager;

    /**
     * Intent extra keys: the first selects the starting post, the other three are result extras
     * read by the caller.
     */
    public static final String TRENDING_WORK_UNIQUE_ID = "TRENDING_WORK_UNIQUE_ID";
    public static final String OPEN_TRENDING_WORK_IMAGE_IN_EDITOR = "OPEN_TRENDING_WORK_IMAGE_IN_EDITOR";
    public static final String OPEN_TRENDING_WORK_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH = "OPEN_TRENDING_WORK_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH";
    public static final String RELOAD_FAVORITES_ON_EXIT = "RELOAD_FAVORITES_ON_EXIT";
    /**
     * Static so the caller can read the last shown index after this activity is gone; it keeps its
     * previous value when the pager was never created, as on an empty cache.
     */
    public static int viewPagerIndexOnFinish = -1;
    /**
     * Set by any confirmed favorite change on the selected post; makes the result RESULT_OK with
     * RELOAD_FAVORITES_ON_EXIT.
     */
    boolean reloadFavoritesOnExit = false;
    int selectedItemFromSavedInstanceState = -1;

    /**
     * Shared-preferences key recording that the pinch-to-zoom tutorial was shown; a different key
     * string makes the tutorial appear once more for every user.
     */
    String IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP= "IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP_8";
    /**
     * True between showNextPageLoadingIndicator and hideNextPageLoadingIndicator.
     */
    boolean isLoadingNextPage = false;
    View flLoadingNextPageIndicator;
    /**
     * Holds the running next-page request; set back to null on both success and error.
     */
    FbbApi.ExecuteApiRequestAsyncTask currentExecuteApiRequestAsyncTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null to super stops the framework from restoring saved fragments; the only
        // restored state is the pager index, read from the bundle below.
        super.onCreate(null);
        setContentView(R.layout.activity_view_facebook_page_posts_in_view_pager);

        // -1 means no saved index was found.
        selectedItemFromSavedInstanceState = -1;
        if(savedInstanceState!=null){
            if(savedInstanceState.containsKey("CURRENT_VIEW_PAGER_INDEX")){
                selectedItemFromSavedInstanceState = savedInstanceState.getInt("CURRENT_VIEW_PAGER_INDEX");
            }
        }

        reloadFavoritesOnExit = false;
        log("onCreate : "+defaultSelectedItem + " | "+ selectedItemFromSavedInstanceState);
        initialize();
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializeButtons();
        initializeTextViews();
        initializeViewPagers();

        // Delayed by 500 ms so the tutorial overlay and ad loading start after the first layout;
        // the isFinishing check skips both when initializeViewPagers already finished the activity
        // on an empty cache.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!isFinishing()) {
                    showPinchToZoomTutorialIfRequired();
                    startLoadingBannerAds();
                }
            }
        }, 500);

    }
    private ShowcaseView showcaseViewForPinchToZoomTutorial;
    /**
     * Shows the tutorial at most once: the preference is written before the overlay is built, so
     * it will not come back even if the activity is killed while it is on screen, and the null
     * check prevents a second overlay within one instance.
     */
    private void showPinchToZoomTutorialIfRequired() {
        if(!FbbUtils.getBooleanFromSharedPreferences(this, IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP, false)){
            if(showcaseViewForPinchToZoomTutorial==null){

                FbbUtils.saveToSharedPreferences(getApplicationContext(), IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP, true);
                // Points the highlight at the horizontal centre and upper third of the screen; on
                // a 1080 x 1920 display this gives (540, 640).
                Target viewTarget = new Target() {
                    @Override
                    public Point getPoint() {
                        DisplayMetrics metrics = FbbApplication.getDeviceScreenInfo();
                        int x = metrics.widthPixels/2;
                        int y = metrics.heightPixels/3;
                        return  new Point(x,y);
                    }
                };
                // While shown, the overlay takes all touches, so the pager cannot be swiped until
                // the overlay is dismissed by its button or by back.
                showcaseViewForPinchToZoomTutorial = new ShowcaseView.Builder(this)
                        .setTarget(viewTarget)
                        .setContentTitle(getResources().getString( R.string.pinchToZoomTutorialTitle))
                        .setContentText(getResources().getString( R.string.pinchToZoomTutorialDescription))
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
                                // Clearing the reference lets onBackPressed finish the activity
                                // again instead of trying to hide an overlay that is already gone.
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

                // Places the dismiss button as a 120 x 40 dp box at the left edge, vertically
                // centred, with a 30 dp margin on every side.
                RelativeLayout.LayoutParams buttonParam = new RelativeLayout.LayoutParams(FbbUtils.convertDpToPixels(getApplicationContext(), 120), FbbUtils.convertDpToPixels(this, 40));
                buttonParam.addRule(RelativeLayout.CENTER_IN_PARENT);
                buttonParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                int margin = FbbUtils.convertDpToPixels(this, 30);
                buttonParam.setMargins(margin,margin,margin,margin);
                showcaseViewForPinchToZoomTutorial.setButtonPosition(buttonParam);
            }
        }
    }

    @Override
    protected void initializeButtons() {
        // The manager is obtained here rather than in initializeVariables, and
        // initializeViewPagers relies on it, so initializeButtons must run before
        // initializeViewPagers.
        facebookPagePostsManager = FacebookPagePostsManager.getInstance(getApplicationContext());
        llAddOrRemoveFavoriteButton = (ViewGroup)findViewById(R.id.llAddOrRemoveFavoriteButton);
        llAddOrRemoveFavoriteButton.setOnClickListener(this);
        llShareButton = findViewById(R.id.llShareButton);
        llShareButton.setOnClickListener(this);
        llOpenPostButton = findViewById(R.id.llOpenPostButton);
        llOpenPostButton.setOnClickListener(this);
        llEditImageButton = findViewById(R.id.llEditImageButton);
        llEditImageButton.setOnClickListener(this);
        imgShowContextMenuOfFacebookPagePost = findViewById(R.id.imgShowContextMenuOfFacebookPagePost);
        imgShowContextMenuOfFacebookPagePost.setOnClickListener(this);

        findViewById(R.id.imgBackButton).setOnClickListener(this);
    }


    /**
     * Overlay over the button panel, visible while the selected post's original image is missing,
     * failed to load, or its favorite toggle is running.
     */
    View flButtonPanelLoadingOverlay;
    @Override
    protected void initializeVariables() {
        flButtonPanelLoadingOverlay = findViewById(R.id.flButtonPanelLoadingOverlay);

        flLoadingNextPageIndicator = findViewById(R.id.flLoadingNextPageIndicator);
    }

    @Override
    protected void initializeTextViews() {
        tvTitle = (TextView)findViewById(R.id.tvTitle);
        tvCurrentItemPositionStatus = (TextView)findViewById(R.id.tvCurrentItemPositionStatus);
    }


    @Override
    protected void initializeViewPagers() {

        // A fresh list each time, filled with the current cache contents.
        facebookPagePostsToList =  new ArrayList<>();

        facebookPagePostsToList.addAll( facebookPagePostsManager.getFacebookPagePostsInCache() );
        if(facebookPagePostsToList.size()==0){
            // With nothing to show, the activity finishes at once and the pager, adapter and
            // listeners are never created.
            setResultAndFinishActivity();

        }else{
            facebookPagePostsViewPagerAdapter = new FacebookPagePostsViewPagerAdapter(getSupportFragmentManager(), facebookPagePostsToList);
            defaultSelectedItem = -1;
            if(getIntent()!=null){

                if(getIntent().hasExtra(TRENDING_WORK_UNIQUE_ID)) {
                    String uniqueId = getIntent().getStringExtra(TRENDING_WORK_UNIQUE_ID);
                    if(uniqueId!=null) {
                        // When the cache has no post with that id, indexOf yields -1, which the
                        // next check turns into 0.
                        defaultSelectedItem = facebookPagePostsToList.indexOf(facebookPagePostsManager.getFacebookPagePostFromCache(uniqueId));
                    }
                }
            }
            if(defaultSelectedItem==-1) {
                defaultSelectedItem = 0;
            }

            vpFacebookPagePosts = (ViewPager) findViewById(R.id.vpFacebookPagePosts);
            vpFacebookPagePosts.setAdapter(facebookPagePostsViewPagerAdapter);
            // Keeps up to 20 pages on each side of the current one alive, so many fragments may
            // load images and report back at once; this is why each listener callback checks that
            // it concerns the selected post.
            vpFacebookPagePosts.setOffscreenPageLimit(20);

            vpFacebookPagePosts.setCurrentItem(defaultSelectedItem);


            // The page-change listener is added after setCurrentItem, so the starting page's
            // title, counter and panel are filled in explicitly here.
            setSelectedFacebookPagePostDetails();

            vpFacebookPagePosts.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                    setSelectedFacebookPagePostDetails();

                    // Loads more when the last page is selected: with 20 posts, selecting index 19
                    // gives 19 + 1 == 20.
                    if (position + 1 == facebookPagePostsViewPagerAdapter.getCount()) {
                        getNextPageDataOfFacebookPagePosts();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            vpFacebookPagePosts.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Stops parent views from intercepting the gesture so swipes and pinches reach
                    // the pager; returning false leaves the event to the pager's own handling.
                    vpFacebookPagePosts.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });

            // The pager's height is the screen height minus a fixed 130 dp, or 200 dp when ads are
            // shown. At density 3 on a 1920 px screen that is 1920 - 390 = 1530 px without ads and
            // 1920 - 600 = 1320 px with ads.
            DisplayMetrics metrics = FbbApplication.getDeviceScreenInfo();
            if(UserRegistrationManager.getInstance(getApplicationContext()).isInterstitialRemoved()){
                int newHeight = metrics.heightPixels - FbbUtils.convertDpToPixels(getApplicationContext(),130);

                log(newHeight + " ==  max Height :   -- no ads ");
                // Changes the existing layout params in place; onCreate has not finished, so the
                // first layout pass already uses the new height.
                LinearLayout.LayoutParams pr = (LinearLayout.LayoutParams)vpFacebookPagePosts.getLayoutParams();
                pr.height =newHeight;

            }else{
                int newHeight = metrics.heightPixels - FbbUtils.convertDpToPixels(getApplicationContext(),200);
                log(newHeight + " ==  max Height :   -- with ads");
                LinearLayout.LayoutParams pr = (LinearLayout.LayoutParams)vpFacebookPagePosts.getLayoutParams();
                pr.height =newHeight;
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
    public void onClick(View v) {
        // Each button is made unclickable while its action runs and re-enabled afterwards, so a
        // double tap does not run the action twice; the back button stays disabled because the
        // activity finishes.
        v.setClickable(false);
        switch (v.getId()){
            case R.id.imgShowContextMenuOfFacebookPagePost:
                showContextMenuOfFacebookPagePost();
                v.setClickable(true);
                break;

            case R.id.llOpenPostButton:
                openPostLinkOfSelectedFacebookPagePost();
                v.setClickable(true);
                break;

            case R.id.llAddOrRemoveFavoriteButton:
                toggleFavoriteOfSelectedFacebookPagePost();
                v.setClickable(true);
                break;

            case R.id.llShareButton:
                shareSelectedFacebookPagePost();
                v.setClickable(true);
                break;

            case R.id.llEditImageButton:
                onEditFacebookPagePostImageClicked();
                v.setClickable(true);
                break;

            case R.id.imgBackButton:
                setResultAndFinishActivity();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first dismisses the tutorial overlay if it is on screen; only a second press
        // leaves.
        if(showcaseViewForPinchToZoomTutorial!=null){
            showcaseViewForPinchToZoomTutorial.hide();
        }else{
            setResultAndFinishActivity();
        }
    }

    /**
     * Saves only the current pager index, under the key onCreate reads, without calling super, so
     * no view or fragment state is stored; this matches the null passed to super.onCreate.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if(outState!=null){
            outState.putInt("CURRENT_VIEW_PAGER_INDEX", vpFacebookPagePosts.getCurrentItem());
        }
        log("onSaveInstanceState : " + outState);
    }

    /**
     * Editing is handed back to the caller: the flag makes setResultAndFinishActivity return the
     * selected image's path.
     */
    private void onEditFacebookPagePostImageClicked() {
        openFacebookPagePostImageInEditor = true;
        setResultAndFinishActivity();
    }

    /**
     * Returns RESULT_CANCELED when no favorite changed and no edit was asked for; otherwise
     * RESULT_OK with the edit flag and image path, the reload flag, or both. Toggling a favorite
     * and then tapping edit sets both extras.
     */
    private void setResultAndFinishActivity() {

        // Null only when the cache was empty and the pager was never created.
        if(vpFacebookPagePosts!=null){
          viewPagerIndexOnFinish = vpFacebookPagePosts.getCurrentItem();
        }
        if( (!reloadFavoritesOnExit ) && !openFacebookPagePostImageInEditor){
            setResult(RESULT_CANCELED);
            finish();
            // Zero transitions after finish suppress the exit animation, matching the no-animation
            // flag set by getIntentToStart.
            overridePendingTransition(0, 0);
        }else{
            Intent resultIntent = new Intent();

            if(openFacebookPagePostImageInEditor) {
                // The path comes from the post at the current index, the same one the panel shows.
                FacebookPagePost facebookPagePost = facebookPagePostsViewPagerAdapter.getFacebookPagePostAtPosition(vpFacebookPagePosts.getCurrentItem());
                resultIntent.putExtra(OPEN_TRENDING_WORK_IMAGE_IN_EDITOR, openFacebookPagePostImageInEditor);
                resultIntent.putExtra(OPEN_TRENDING_WORK_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH, facebookPagePost.getOriginalImageFile().getAbsolutePath());
            }
            if(reloadFavoritesOnExit){
                resultIntent.putExtra(RELOAD_FAVORITES_ON_EXIT, reloadFavoritesOnExit);
            }

            setResult(RESULT_OK, resultIntent);
            finish();
            overridePendingTransition(0, 0);
        }
    }





    /**
     * Button panel views, found in initializeButtons; the favorite button is a ViewGroup because
     * its icon and count are reached by child index.
     */
    ViewGroup llAddOrRemoveFavoriteButton;
    View llShareButton;
    View llOpenPostButton;
    View llEditImageButton;
    View imgShowContextMenuOfFacebookPagePost;


    /**
     * Expects the favorite button's child 0 to be an ImageView and child 1 a TextView; a different
     * child order in the layout breaks these casts.
     */
    public void updateAddOrRemoveFavoriteButton(FacebookPagePost facebookPagePost) {
        ((TextView)llAddOrRemoveFavoriteButton.getChildAt(1)).setText( String.valueOf(facebookPagePost.getNumberOfFavorites()) );
        if(facebookPagePost.isAddedToFavorites()){
            ((ImageView)llAddOrRemoveFavoriteButton.getChildAt(0)).setImageResource(R.drawable.ic_favorite_with_fill);
        }else{
            ((ImageView)llAddOrRemoveFavoriteButton.getChildAt(0)).setImageResource(R.drawable.ic_favorite_border_only);
        }
    }
    public void toggleFavoriteOfSelectedFacebookPagePost(){

        // The toggle is done by the page fragment, which reports progress and result through the
        // listener callbacks below; a page whose fragment is not in the adapter's cache is
        // ignored.
        ViewFacebookPagePostFragmentForViewPager currentFragment = (ViewFacebookPagePostFragmentForViewPager) facebookPagePostsViewPagerAdapter.getFragmentFromCache(vpFacebookPagePosts.getCurrentItem());
        if(currentFragment!=null){
            currentFragment.toggleFavoriteStatusOfFacebookPagePost();
        }
    }

    public void shareSelectedFacebookPagePost() {
        FacebookPagePost facebookPagePost = facebookPagePostsViewPagerAdapter.getFacebookPagePostAtPosition(vpFacebookPagePosts.getCurrentItem());
        showShareMenuForFacebookPagePost(facebookPagePost);
    }

    /**
     * Does nothing when the post has no read-more button text.
     */
    public void openReadMoreUrlOfFacebookPagePost(FacebookPagePost facebookPagePost){
        log("openReadMoreUrlOfFacebookPagePost : "+ facebookPagePost);
        if(facebookPagePost.hasReadMoreButtonText()){
            FbbUtils.openWebsiteInBrowser(getApplicationContext(), facebookPagePost.getReadMoreUrlToOpen());
        }
    }

    public void showContextMenuOfFacebookPagePost(){
        // Anchored to the overflow icon; the only handled item opens the report page, and every
        // click is reported as consumed.
        PopupMenu popup = new PopupMenu(this, imgShowContextMenuOfFacebookPagePost);
        popup.getMenuInflater().inflate(R.menu.menu_facebook_page_post, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()){
                    case R.id.menuFacebookPagePost_reportFile:
                        showReportFacebookPagePostDialog();
                        break;
                }

                return true;
            }
        });

        popup.show();
    }

    public void showReportFacebookPagePostDialog(){
        // Builds the report URL from the API root plus a string resource, fills the @uniqueId@ and
        // @fbPostId@ tokens with the selected post's ids, and opens it in the browser.
        String  url = FbbApi.ERP_TRIMMED_ROOT + getResources().getString( R.string.report_spam_url);
        FacebookPagePost facebookPagePost = facebookPagePostsViewPagerAdapter.getFacebookPagePostAtPosition(vpFacebookPagePosts.getCurrentItem());

        url = url.replace("@uniqueId@", facebookPagePost.getUniqueId());
        url = url.replace("@fbPostId@", facebookPagePost.getFacebookPostId());
        FbbUtils.openWebsiteInBrowser(this, url);
    }


    public void openPostLinkOfSelectedFacebookPagePost(){
        FacebookPagePost facebookPagePost = facebookPagePostsViewPagerAdapter.getFacebookPagePostAtPosition(vpFacebookPagePosts.getCurrentItem());

        // Picks one action in order: a linked update wins, then the read-more link, then a
        // facebook.com URL opened as a post, and finally any other URL in the browser.
        if(facebookPagePost.getLinkedErpUpdate()!=null){
            doErpUpdateAction(facebookPagePost.getLinkedErpUpdate());
        }else {
            if(facebookPagePost.hasReadMoreButtonText()){
                openReadMoreUrlOfFacebookPagePost(facebookPagePost);
            }else if(facebookPagePost.getUrlToOpen().contains("facebook.com")){
                FbbUtils.openFacebookPost(getApplicationContext(), facebookPagePost.getFacebookPostId()  , facebookPagePost.getUrlToOpen());
            }else{
                FbbUtils.openWebsiteInBrowser(getApplicationContext(), facebookPagePost.getUrlToOpen());
            }
        }

    }
    /**
     * Only the two handled update types open anything; any other type is just logged.
     */
    private void doErpUpdateAction(ErpUpdate erpUpdate){
        switch ( erpUpdate.getType()){
            case OPEN_CUSTOM_WEBSITE_IN_BROWSER:
                FbbUtils.openWebsiteInBrowser(getApplicationContext(), erpUpdate.getWebsiteLinkToOpen() ) ;
                break;
            case OPEN_CUSTOM_APP_IN_PLAY_STORE:
                FbbUtils.openGooglePlayListingOfApplication(getApplicationContext(), erpUpdate.getAppPackageNameToOpen() );
                break;
            default:
                log("doErpUpdateAction : default ");
        }

    }



    /**
     * Marks favorites for reload on exit and refreshes the panel for the selected post.
     */
    private void vaultGroupUpdated() {
        reloadFavoritesOnExit = true;
        setSelectedFacebookPagePostDetails();


    }

    /**
     * FLAG_ACTIVITY_NO_ANIMATION pairs with the zero transitions used when the activity finishes.
     */
    public static Intent getIntentToStart(Context context) {
        Intent intent = new Intent(context, ViewFacebookPagePostsInViewPagerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }
    /**
     * Without a unique id no extra is added and the pager starts at index 0.
     */
    public static Intent getIntentToStart(Context context, String defaultSelectedItemUniqueId) {
        Intent intent = new Intent(context, ViewFacebookPagePostsInViewPagerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if(defaultSelectedItemUniqueId!=null){
            intent.putExtra(TRENDING_WORK_UNIQUE_ID, defaultSelectedItemUniqueId);
        }
        return intent;
    }
    /**
     * A null post falls back to the overload without an id.
     */
    public static Intent getIntentToStart(Context context, FacebookPagePost defaultSelectedItem) {
        if(defaultSelectedItem==null){
            return getIntentToStart(context);
        }
        return getIntentToStart(context, defaultSelectedItem.getUniqueId());
    }



    /**
     * Refreshes title, counter, favorite button and overlay from the post at the current index;
     * called at start, on each page change, after favorite changes and after a next-page load.
     */
    private void setSelectedFacebookPagePostDetails(){
        FacebookPagePost facebookPagePost = facebookPagePostsViewPagerAdapter.getFacebookPagePostAtPosition(vpFacebookPagePosts.getCurrentItem());
        if(tvCurrentItemPositionStatus!=null){
            // The int additions run before the string join, so current item 2 of 10 shows "3/10".
            tvCurrentItemPositionStatus.setText(vpFacebookPagePosts.getCurrentItem() +1 + "/"+facebookPagePostsViewPagerAdapter.getCount());

        }
        updateAddOrRemoveFavoriteButton(facebookPagePost);
        tvTitle.setText(HashtagManager.toHashtagString(facebookPagePost.getHashtags()));

        // The overlay stays visible until the original image file exists, and also while the
        // selected fragment's favorite toggle is in progress.
        if(facebookPagePost.getOriginalImageFile().exists()) {
            ViewFacebookPagePostFragmentForViewPager currentFragment = (ViewFacebookPagePostFragmentForViewPager)facebookPagePostsViewPagerAdapter.getFragmentFromCache(vpFacebookPagePosts.getCurrentItem() );
            if(currentFragment!=null && currentFragment.isToggleFavoriteStatusInProgress){
                flButtonPanelLoadingOverlay.setVisibility(View.VISIBLE);
            }else{
                flButtonPanelLoadingOverlay.setVisibility(View.GONE);
            }
        }else{
            flButtonPanelLoadingOverlay.setVisibility(View.VISIBLE);
        }
    }





    @Override
    public int getSelectedViewPagerItemIndex() {

        // -1 before initializeViewPagers has created the pager, or when it never did.
        return vpFacebookPagePosts==null?-1: vpFacebookPagePosts.getCurrentItem();
    }

    @Override
    public void onOriginalImageLoadingDoneForFacebookPagePost(FacebookPagePost facebookPagePostLoaded) {
        FacebookPagePost selectedFacebookPagePost = facebookPagePostsViewPagerAdapter.getFacebookPagePostAtPosition(vpFacebookPagePosts.getCurrentItem());
        // Image loads from neighbouring pages are ignored; only the selected post's load hides the
        // overlay.
        if(selectedFacebookPagePost.equals(facebookPagePostLoaded)){
            flButtonPanelLoadingOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    public void onOriginalImageLoadingErrorForFacebookPagePost(FacebookPagePost facebookPagePostLoaded ) {
        log("onOriginalImageLoadingErrorForFacebookPagePost : "+facebookPagePostLoaded);
        FacebookPagePost selectedFacebookPagePost = facebookPagePostsViewPagerAdapter.getFacebookPagePostAtPosition(vpFacebookPagePosts.getCurrentItem());
        if(selectedFacebookPagePost.equals(facebookPagePostLoaded)){
            // On error the overlay is shown for the selected post, keeping its buttons covered.
            flButtonPanelLoadingOverlay.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onFavoriteWorkRemovedForFacebookPagePost(FacebookPagePost facebookPagePostWhereFavoriteStateChanged, FavoriteWork favoriteWork) {
        FacebookPagePost selectedFacebookPagePost = facebookPagePostsViewPagerAdapter.getFacebookPagePostAtPosition(vpFacebookPagePosts.getCurrentItem());
        // A removal on the selected post refreshes count and icon and marks favorites for reload;
        // changes on other pages show up when they are selected, since onPageSelected refreshes
        // the panel.
        if(selectedFacebookPagePost.equals(facebookPagePostWhereFavoriteStateChanged)){
            setSelectedFacebookPagePostDetails();
            reloadFavoritesOnExit = true;
        }
    }



    @Override
    public void onToggleFavoriteTaskOfFacebookPagePostInProgress(FacebookPagePost facebookPagePostWhereFavoriteStateTaskStarted, boolean isFavoriteStatusSet) {
        FacebookPagePost selectedFacebookPagePost = facebookPagePostsViewPagerAdapter.getFacebookPagePostAtPosition(vpFacebookPagePosts.getCurrentItem());
        if(selectedFacebookPagePost.equals(facebookPagePostWhereFavoriteStateTaskStarted)){
            // A true isFavoriteStatusSet shows the overlay while the toggle runs; false hides it.
            if(isFavoriteStatusSet){
                flButtonPanelLoadingOverlay.setVisibility(View.VISIBLE);
            }else{
                flButtonPanelLoadingOverlay.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onToggleFavoriteTaskOfFacebookPagePostDone(FacebookPagePost facebookPagePostWhereFavoriteStateTaskStarted, boolean isFavoriteStatusSet) {
        FacebookPagePost selectedFacebookPagePost = facebookPagePostsViewPagerAdapter.getFacebookPagePostAtPosition(vpFacebookPagePosts.getCurrentItem());
        // Hides the overlay and marks favorites for reload without refreshing the button; count
        // and icon are refreshed by the added and removed callbacks.
        if(selectedFacebookPagePost.equals(facebookPagePostWhereFavoriteStateTaskStarted)){
            flButtonPanelLoadingOverlay.setVisibility(View.GONE);
            reloadFavoritesOnExit = true;
        }
    }

    @Override
    public void onFavoriteWorkAddedForFacebookPagePost(FacebookPagePost facebookPagePostWhereFavoriteStateChanged, FavoriteWork favoriteWork) {
        FacebookPagePost selectedFacebookPagePost = facebookPagePostsViewPagerAdapter.getFacebookPagePostAtPosition(vpFacebookPagePosts.getCurrentItem());
        if(selectedFacebookPagePost.equals(facebookPagePostWhereFavoriteStateChanged)){
            setSelectedFacebookPagePostDetails();
            reloadFavoritesOnExit = true;
        }
    }

    @Override
    public void onReadMoreButtonClicked(FacebookPagePost facebookPagePostWhereReadMoreButtonClicked) {
        // Same route as the open button's read-more case.
        openReadMoreUrlOfFacebookPagePost(facebookPagePostWhereReadMoreButtonClicked);
    }

    /**
     * When the starting page's fragment finishes creating its view, the adapter is told which
     * pages are two before, one before, selected, one after and two after it. For a start at 0
     * these are positions -2, -1, 0, 1 and 2, passed without clamping.
     */
    @Override
    public void onCreateViewComplete(FbbFragment fragment, int itemAdapterPosition) {
        super.onCreateViewComplete(fragment, itemAdapterPosition);

        if(defaultSelectedItem == itemAdapterPosition) {
            if (facebookPagePostsViewPagerAdapter != null) {
                facebookPagePostsViewPagerAdapter.notifyFragmentNearByBeforeFirst(defaultSelectedItem - 2);
                facebookPagePostsViewPagerAdapter.notifyFragmentNearByBefore(defaultSelectedItem - 1);
                facebookPagePostsViewPagerAdapter.notifyFragmentSelected(defaultSelectedItem);
                facebookPagePostsViewPagerAdapter.notifyFragmentNearByAfter(defaultSelectedItem + 1);
                facebookPagePostsViewPagerAdapter.notifyFragmentNearByAfterFirst(defaultSelectedItem + 2);

            }
        }

    }


    // ============================   get next page data starts here  =======================
    private void getNextPageDataOfFacebookPagePosts() {

            // Requests the next page only when the manager reports one and the device is online;
            // otherwise reaching the last page does nothing.
            if( facebookPagePostsManager.hasNextPage()
             && BasicNetworkType.isConnectedToInternet(getApplicationContext())  ){


            showNextPageLoadingIndicator();
            // Captured before the request so the success callback knows the old count: 20 items
            // give old last index 19.
            int currentTotalNumberOfItems = facebookPagePostsViewPagerAdapter.getCount();

            currentExecuteApiRequestAsyncTask  = facebookPagePostsManager.getNextPageFromServer(
                    new FacebookPagePostsManager.GetAllFacebookPagePostsListener() {

                        @Override
                        public void onGetAllFacebookPagePostsSuccessful(ArrayList<FacebookPagePost> facebookPagePosts, int totalNumberOfRows, int totalNumberOfPages) {
                            if(!isFinishing()) {
                                hideNextPageLoadingIndicator();

                                // The list is refilled from the manager's cache instead of
                                // appending the returned page, so it mirrors the cache; the
                                // returned list and counts are not used.
                                facebookPagePostsToList.clear();
                                facebookPagePostsToList.addAll( facebookPagePostsManager.getFacebookPagePostsInCache() );
                                facebookPagePostsViewPagerAdapter.notifyChangeInPosition(currentTotalNumberOfItems-1);
                                currentExecuteApiRequestAsyncTask = null;

                                // After 500 ms the neighbours of the current page are re-notified
                                // and the panel is refreshed so the counter shows the new total;
                                // the isFinishing check covers an activity closed during the
                                // delay.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(!isFinishing()) {
                                            facebookPagePostsViewPagerAdapter.notifyFragmentNearByBefore(vpFacebookPagePosts.getCurrentItem() - 1);
                                            facebookPagePostsViewPagerAdapter.notifyFragmentSelected(vpFacebookPagePosts.getCurrentItem());
                                            facebookPagePostsViewPagerAdapter.notifyFragmentNearByAfter(vpFacebookPagePosts.getCurrentItem() + 1);

                                            setSelectedFacebookPagePostDetails();
                                        }
                                    }
                                }, 500);

                            }
                        }


                        @Override
                        public void onGetAllFacebookPagePostsError(String message) {
                            // On error the indicator is hidden and a short toast shows the
                            // message; leaving and reselecting the last page calls this method
                            // again and starts a new request.
                            hideNextPageLoadingIndicator();
                            FbbUtils.showShortToast(getApplicationContext(), "Error loading next page data : "+message );
                            currentExecuteApiRequestAsyncTask = null;
                        }

                    });
        }
    }

    /**
     * Flag and indicator always change together, here and in hideNextPageLoadingIndicator.
     */
    private void showNextPageLoadingIndicator(){
        isLoadingNextPage = true;
        flLoadingNextPageIndicator.setVisibility(View.VISIBLE);
    }
    private void hideNextPageLoadingIndicator(){
        isLoadingNextPage = false;
        flLoadingNextPageIndicator.setVisibility(View.GONE);
    }
    // ============================   get next page data ends here  =======================


    // ============================ share menu starts ========================================

    private void showShareMenuForFacebookPagePost(final FacebookPagePost facebookPagePost) {

        // The sheet starts from an empty menu resource and is filled by SimpleShareMenuFactory
        // after build, so its entries come from the factory, and the click listener maps each item
        // id back to its factory entry.
        BottomSheet.Builder builder = new BottomSheet.Builder(this)
                .sheet(R.menu.empty_menu)
                .listener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menu) {
                        if(facebookPagePost!=null) {
                            log("onMenuItemClick : " + menu.getItemId() + ",," + menu.getTitle()+" --- "+ facebookPagePost );
                            SimpleShareMenuFactory.ShareMenuEntry shareMenuEntry = SimpleShareMenuFactory.getShareMenuEntry(menu.getItemId());
                            if(shareMenuEntry!=null) {
                                // Entries not flagged isHandledWithinWhatsTools share through
                                // shareImage, flagged ones through handleShareClickForImage; both
                                // get the original image path and the sharing message.
                                if (!shareMenuEntry.isHandledWithinWhatsTools) {
                                    shareMenuEntry.shareImage(getApplicationContext(), facebookPagePost.getOriginalImageFile().getAbsolutePath(), facebookPagePost.getSharingMessage(), true);
                                } else {
                                    shareMenuEntry.handleShareClickForImage(getApplicationContext(), facebookPagePost.getOriginalImageFile().getAbsolutePath(), facebookPagePost.getSharingMessage(), true);
                                }

                            }
                        }
                        return true;
                    }
                })
                .title( "Share Trending Image");
        BottomSheet bottomSheet = builder.build();
        Menu menu = bottomSheet.getMenu();

        SimpleShareMenuFactory.populateMenuObject(getApplicationContext(), menu);
        bottomSheet.show();
    }

    // ============================ share menu ends ========================================



    // ===============  Banner ads starts here =============================
    GoogleProgressBar gpbAdmobAdView;
    TextView tvAdViewErrorMessage;
    LinearLayout admobAdViewPanelAdContainer;
    View admobAdViewPanel;
    boolean isAdmobAdViewLoadingStarted ;
    com.facebook.ads.AdView audienceNetworkAdView;
    AdView admobAdView ;


    /**
     * Shows no banner when interstitials are removed for the user or the device is offline;
     * otherwise AdNetworkManager picks which network's loader runs.
     */
    private void startLoadingBannerAds() {
        if(!isFinishing()) {
            if (UserRegistrationManager.getInstance(getApplicationContext()).isInterstitialRemoved()) {

                findViewById(R.id.admobAdViewPanel).setVisibility(View.GONE);

            } else if (!BasicNetworkType.isConnectedToInternet(getApplicationContext())) {

                findViewById(R.id.admobAdViewPanel).setVisibility(View.GONE);

            } else {
                if (AdNetworkManager.getBannerAdNetworkToUse(this)== AdNetworkManager.AdNetwork.AUDIENCE_NETWORK){
                    loadAudienceNetworkBannerAds();
                }else {
                    loadAdmobBannerAds();
                }
            }
        }
    } private void loadAdmobBannerAds() {
        // Both loaders share the panel, this flag and the progress and error views; the flag stops
        // a second request while one is running.
        if(!isAdmobAdViewLoadingStarted) {

            // Panel views and the ad view are looked up and created only on the first call; later
            // calls reuse them.
            if(admobAdViewPanel==null){
                admobAdViewPanel = findViewById(R.id.admobAdViewPanel);
                admobAdViewPanelAdContainer = (LinearLayout)admobAdViewPanel.findViewById(R.id.adViewPanelAdContainer);
                gpbAdmobAdView =(GoogleProgressBar) admobAdViewPanel.findViewById(R.id.gpbAdView);
                tvAdViewErrorMessage        = (TextView)admobAdViewPanel.findViewById(R.id.tvAdViewErrorMessage);

                admobAdView = new AdView(this);
                admobAdView.setAdSize(AdmobInfo.getDefaultAdUnitSize_Large());
                admobAdView.setAdUnitId(AdmobInfo.getBannerInFacebookPagesViewPagerActivity());
                // Added at index 0 so the ad view sits before the container's other children.
                admobAdViewPanelAdContainer.addView(admobAdView, 0);
            }


            isAdmobAdViewLoadingStarted = true;
            // The panel starts faded to 0.9 and shifted 30 px to the right, and slides into place
            // over 300 ms once an ad loads.
            admobAdViewPanel.setAlpha(0.9f);
            admobAdViewPanel.setTranslationX( 30 );

            AdRequest adRequest ;
            // The request carries the configured test device id.
            adRequest = new AdRequest.Builder()
                    .addTestDevice(AdmobInfo.getTestDeviceId())
                    .build();

            admobAdView.loadAd(adRequest);
            gpbAdmobAdView.setVisibility(View.VISIBLE);
            log("admob loadAd");
            admobAdView.setAdListener(new com.google.android.gms.ads.AdListener(){
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    log("admob onAdLoaded");
                    if(!isFinishing()) {
                        gpbAdmobAdView.setVisibility(View.GONE);
                        tvAdViewErrorMessage.setVisibility(View.GONE);
                        admobAdViewPanel.animate()
                                .setDuration(300)
                                .alpha(1)
                                .translationX(0);
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    log("admob onAdFailedToLoad : "+errorCode);
                    if(!isFinishing()) {
                        gpbAdmobAdView.setVisibility(View.GONE);
                        tvAdViewErrorMessage.setVisibility(View.VISIBLE);
                        // Cleared so another call can start a new request; the error text stays
                        // visible.
                        isAdmobAdViewLoadingStarted = false;
                    }
                }


            });
        }
    }
    private void loadAudienceNetworkBannerAds() {
        if(!isAdmobAdViewLoadingStarted) {

            if(admobAdViewPanel==null){
                admobAdViewPanel = findViewById(R.id.admobAdViewPanel);
                admobAdViewPanelAdContainer = (LinearLayout)admobAdViewPanel.findViewById(R.id.adViewPanelAdContainer);
                gpbAdmobAdView =(GoogleProgressBar) admobAdViewPanel.findViewById(R.id.gpbAdView);
                tvAdViewErrorMessage        = (TextView)admobAdViewPanel.findViewById(R.id.tvAdViewErrorMessage);

                // Created once with a 250 dp rectangle size and this screen's placement id.
                audienceNetworkAdView = new com.facebook.ads.AdView(this, AudienceNetworkInfo.getBannerInFacebookPagesViewPagerActivity(), AdSize.RECTANGLE_HEIGHT_250);
                admobAdViewPanelAdContainer.addView(audienceNetworkAdView, 0);
            }


            isAdmobAdViewLoadingStarted = true;
            admobAdViewPanel.setAlpha(0.9f);
            admobAdViewPanel.setTranslationX( 30 );
            gpbAdmobAdView.setVisibility(View.VISIBLE);
            log("audienceNetwork loadAd");


            // Mirrors the AdMob listener: progress hidden on either outcome, error text and a
            // cleared flag on failure, slide-in animation on success; clicks and impressions are
            // ignored.
            com.facebook.ads.AdListener listener = new com.facebook.ads.AdListener() {
                @Override
                public void onError(Ad ad, com.facebook.ads.AdError adError) {
                    log("audienceNetwork onAdFailedToLoad : "+adError.getErrorMessage());
                    if(!isFinishing()) {
                        gpbAdmobAdView.setVisibility(View.GONE);
                        tvAdViewErrorMessage.setVisibility(View.VISIBLE);
                        isAdmobAdViewLoadingStarted = false;
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    log("audienceNetwork onAdLoaded");
                    if(!isFinishing()) {
                        gpbAdmobAdView.setVisibility(View.GONE);
                        tvAdViewErrorMessage.setVisibility(View.GONE);
                        admobAdViewPanel.animate()
                                .setDuration(300)
                                .alpha(1)
                                .translationX(0);
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            };

            // Request an ad
            audienceNetworkAdView.setAdListener(listener);
            // Starts the request; the outcome arrives through the listener attached just above.
            audienceNetworkAdView.loadAd();

        }
    }

}
