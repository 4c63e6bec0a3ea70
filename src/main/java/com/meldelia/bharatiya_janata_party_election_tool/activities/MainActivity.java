/*
 * Runs the app's home screen: it builds a tab list from the enabled features and hands it to a
 * pager adapter whose positions are indices into that list. My Works and Favorites load only when
 * their tab is selected or their static reload flags were set. Shared text and update
 * notifications are handled once, and the notification extras are stripped after use. Tab
 * fragments report clicks through listener callbacks; the activity opens viewer activities for
 * results and, on return, sets reload flags and refreshes the visible tab. A nested
 * InAppBillingPurchase drives one Google Play purchase, and the bottom banner and an on-load
 * interstitial load only while ads are not removed.
 */
package com.meldelia.bharatiya_janata_party_election_tool.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.cocosw.bottomsheet.BottomSheet;
import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.ads.AdNetworkManager;
import com.meldelia.bharatiya_janata_party_election_tool.ads.AdmobInfo;
import com.meldelia.bharatiya_janata_party_election_tool.ads.AudienceNetworkInfo;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.ErpUpdatesManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.TaggedImagesManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.TrendingWorksManager;
import com.meldelia.bharatiya_janata_party_election_tool.fragments.FacebookPagePostsFragment;
import com.meldelia.bharatiya_janata_party_election_tool.fragments.FavoriteWorksFragment;
import com.meldelia.bharatiya_janata_party_election_tool.fragments.HandleProcessTextFragment;
import com.meldelia.bharatiya_janata_party_election_tool.fragments.MyWorksFragment;
import com.meldelia.bharatiya_janata_party_election_tool.fragments.SubmitPlainMemeFragment;
import com.meldelia.bharatiya_janata_party_election_tool.fragments.TrendingWorksFragment;
import com.meldelia.bharatiya_janata_party_election_tool.models.ErpUpdate;
import com.meldelia.bharatiya_janata_party_election_tool.models.ExportedEditorImage;
import com.meldelia.bharatiya_janata_party_election_tool.models.ExportedEditorImageCategory;
import com.meldelia.bharatiya_janata_party_election_tool.models.FacebookPagePost;
import com.meldelia.bharatiya_janata_party_election_tool.models.FavoriteWork;
import com.meldelia.bharatiya_janata_party_election_tool.models.RemoveDefaultWatermarkType;
import com.meldelia.bharatiya_janata_party_election_tool.models.TaggedImage;
import com.meldelia.bharatiya_janata_party_election_tool.models.TrendingWork;
import com.meldelia.bharatiya_janata_party_election_tool.presenters.SimpleShareMenuFactory;
import com.meldelia.bharatiya_janata_party_election_tool.receivers.ConnectivityChangedBroadcastReceiver;
import com.meldelia.boilerplate.base.FbbAppCompatActivity;
import com.meldelia.boilerplate.base.FbbApplication;
import com.meldelia.boilerplate.base.FbbFragment;
import com.meldelia.boilerplate.utils.BasicNetworkType;
import com.meldelia.boilerplate.utils.FbbFileSystem;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.UserRegistrationManager;
import com.meldelia.boilerplate.widgets.viewpager.adapters.FbbFragmentPagerAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

/**
 * The launcher: tabs of the user's works and favourites (plus the public feed and the page posts
 * when those are enabled), the button that starts a new poster, the shared-text entry
 * (PROCESS_TEXT) and the daily-update notification entry.
 */
public class MainActivity extends FbbAppCompatActivity implements
        MyWorksFragment.MyWorksFragmentListener,
        FavoriteWorksFragment.FavoriteWorksFragmentListener,
        TrendingWorksFragment.TrendingWorksFragmentListener,
        FacebookPagePostsFragment.FacebookPagePostsFragmentListener,
        HandleProcessTextFragment.HandleProcessTextListener,
        SubmitPlainMemeFragment.SubmitPlainMemeFragmentListener {

    /**
     * Shared-preferences key of a boolean read by startLoadingInterstitialAdOnLoad. It defaults to
     * false when never written, so no on-load interstitial shows until
     * setShallShowInterstitialAdOnLoadValue stores true.
     */
    private static final String SHALL_SHOW_INTERSTITIAL_AD_ON_LOAD = "SHALL_SHOW_INTERSTITIAL_AD_ON_LOAD";
    /**
     * Bundle key under which processTextContent survives recreation, so the
     * HandleProcessTextFragment choices still find the text afterwards.
     */
    private static final String PROCESS_TEXT_CONTENT = "PROCESS_TEXT_CONTENT";

    /**
     * Extras of the notification posted by ErpUpdate.postBigPictureStyleNotification.
     */
    private static final String INCOMING_ERP_UPDATE_ID = "INCOMING_ERP_UPDATE_ID";
    /**
     * Holds a timing-method name parsed by ErpUpdate.TimingMethod.from; handleIncomingIntent reads
     * it only when INCOMING_ERP_UPDATE_ID is absent.
     */
    private static final String INCOMING_ERP_UPDATE_TIMING_METHOD = "INCOMING_ERP_UPDATE_TIMING_METHOD";

    /**
     * Request codes for this activity's own permission and viewer requests;
     * onRequestPermissionsResult and onActivityResult dispatch on them, so they must stay
     * distinct.
     */
    private static final int REQUEST_CODE_STORAGE_PERMISSIONS = 100;
    private static final int REQUEST_CODE_VIEW_EXPORTED_IMAGES = 101;
    private static final int REQUEST_CODE_VIEW_FAVORITE_WORKS = 102;
    private static final int REQUEST_CODE_VIEW_TRENDING_WORKS = 103;
    private static final int REQUEST_CODE_VIEW_FACEBOOK_PAGE_POSTS = 104;

    /**
     * Tab kinds with their fixed display titles. The enum order does not set the tab order:
     * initializeVariables appends the enabled ones in its own order.
     */
    enum MainTab {
        TRENDING("Public"), PAGES("Pages"), MY_WORKS("My Works"), FAVORITES("Favorites");

        final String title;

        MainTab(String title) {
            this.title = title;
        }
    }

    /**
     * Indexed by pager position. It must be filled before the adapter is created, since getCount,
     * getItem and getPageTitle all read it.
     */
    ArrayList<MainTab> tabs;
    TabLayout tlMain;
    ViewPager vpMain;
    MainPagerAdapter mainPagerAdapter;

    /**
     * The text handed over by PROCESS_TEXT, kept for the choice made in HandleProcessTextFragment.
     */
    String processTextContent;

    /**
     * Null until a purchase starts, and null again whenever InAppBillingPurchase.start finds no
     * billing service; each use checks for null.
     */
    InAppBillingPurchase inAppBillingPurchase;
    /**
     * The bottom banner; the My Works ad rows use the same id.
     */
    View adViewPanel;

    /**
     * Stores the flag that the next startLoadingInterstitialAdOnLoad reads, that is, the next time
     * this activity is created. It has no effect on an activity that is already running.
     */
    public static void setShallShowInterstitialAdOnLoadValue(Context context, boolean shallShowInterstitialAdOnLoad) {
        FbbUtils.saveToSharedPreferences(context, SHALL_SHOW_INTERSTITIAL_AD_ON_LOAD, shallShowInterstitialAdOnLoad);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initialize();
        // A recreated activity already handled its intent before.
        if (savedInstanceState == null) {
            handleIncomingIntent(getIntent());
        } else {
            // Only the text is restored; the notification extras were removed from the intent when
            // it was first handled.
            processTextContent = savedInstanceState.getString(PROCESS_TEXT_CONTENT);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when null, in which case getString gives null back on restore.
        outState.putString(PROCESS_TEXT_CONTENT, processTextContent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent pointing at the newest intent, whose extras handleIncomingIntent then
        // strips.
        setIntent(intent);
        handleIncomingIntent(intent);
    }

    @Override
    protected void initialize() {
        // Order matters: tabs must exist before initializeViewPagers builds the adapter from them.
        initializeVariables();
        initializeButtons();
        initializeViewPagers();

        // When the permission is already held, the post-permission setup runs now; otherwise it
        // runs from onRequestPermissionsResult once the user grants both storage permissions.
        if (FbbApplication.arePermissionsAlreadyGranted(this)) {
            FbbApplication.onAllPermissionGrantedInMainActivity(this);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE_PERMISSIONS);
        }

        // Manifest CONNECTIVITY_CHANGE receivers get nothing on Android 7+, so the daily alarms
        // are (re)scheduled on every start.
        ConnectivityChangedBroadcastReceiver.resetDailyNotificationCheckAlarms(this);

        // Without the public tab nothing else asks the server for the profile data (ads, daily
        // notification hours, premium flags), so the first trending page is requested for it, once
        // the device is registered: only a registered device's request carries the profile.
        if (!FbbApplication.isPublicTabEnabled()) {
            UserRegistrationManager.getInstance(this).registerUserIfNotYetRegistered(new UserRegistrationManager.RegisterUserListener() {
                @Override
                public void onUserRegistrationSuccessful() {
                    // Called only for its side effect of fetching the profile; no trending tab
                    // exists in this case to show its result.
                    TrendingWorksManager.getInstance(MainActivity.this).getAllTrendingWorksFromServerMockForGettingProfileData();
                }

                @Override
                public void onUserRegistrationFailed(String errorMessage) {
                    // A failure is only logged, and the profile fetch is then skipped for this
                    // start.
                    log("onUserRegistrationFailed : " + errorMessage);
                }
            });
        }

        // AdMob is set up only when AdNetworkManager allows it; the banner and interstitial below
        // may still pick another network.
        if (AdNetworkManager.AdNetwork.ADMOB.shallInitialize(this)) {
            AdmobInfo.initialize(this);
        }
        // Banner loading also assigns adViewPanel, which the purchase callback in
        // showBuyPremiumViaGoogleInAppBilling uses, so it runs on every start, even for users
        // without ads.
        startLoadingBannerAds();
        startLoadingInterstitialAdOnLoad();
    }

    @Override
    protected void initializeVariables() {
        // Example: with the public tab off and the pages tab on, tabs is [PAGES, MY_WORKS,
        // FAVORITES], so My Works sits at pager position 1.
        tabs = new ArrayList<>();
        if (FbbApplication.isPublicTabEnabled()) {
            tabs.add(MainTab.TRENDING);
        }
        if (FbbApplication.isPagesTabEnabled()) {
            tabs.add(MainTab.PAGES);
        }
        // My Works and Favorites are always added, so tabs is never empty and getCurrentItem
        // always maps to an entry.
        tabs.add(MainTab.MY_WORKS);
        tabs.add(MainTab.FAVORITES);
    }

    @Override
    protected void initializeButtons() {
        findViewById(R.id.llStartNewPosterButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNewPoster();
            }
        });
    }

    @Override
    protected void initializeViewPagers() {
        tlMain = (TabLayout) findViewById(R.id.tlMainTabs);
        vpMain = (ViewPager) findViewById(R.id.vpMain);

        mainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        vpMain.setAdapter(mainPagerAdapter);
        // Every tab stays alive, so a fragment found in the cache is the one on screen.
        vpMain.setOffscreenPageLimit(tabs.size());
        // setupWithViewPager takes the tab labels from getPageTitle, so they come from
        // MainTab.title.
        tlMain.setupWithViewPager(vpMain);
        // Switching tabs lazily loads the newly selected list.
        vpMain.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                initializeSelectedTabIfNecessary();
            }
        });
        // The pages exist only after the pager's first layout.
        vpMain.post(new Runnable() {
            @Override
            public void run() {
                initializeSelectedTabIfNecessary();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks up works exported or favourites changed while another screen was on top.
        initializeSelectedTabIfNecessary();
        showNewUpdateAvailableForAppIfAny();
    }

    /**
     * The server's latestAppVersionDetails (kept by FbbApplication when hasVersionChanged) is
     * offered once, with the app's store listing as the action.
     */
    private void showNewUpdateAvailableForAppIfAny() {
        if (FbbApplication.getNewUpdateAvailableForAppDetails() == null) {
            return;
        }
        FbbApplication.setNewUpdateAvailableForAppDetails(null);
        new AlertDialog.Builder(this)
                .setMessage(R.string.activitiesNewAppVersionAvailable)
                .setPositiveButton(R.string.activitiesUpdateApp, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FbbUtils.openGooglePlayListingOfApplication(getApplicationContext(), getPackageName());
                    }
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    @Override
    protected void onDestroy() {
        if (inAppBillingPurchase != null) {
            inAppBillingPurchase.release();
        }
        super.onDestroy();
    }

    @SuppressWarnings("unchecked")
    private <T extends FbbFragment> T getTabFragment(MainTab tab) {
        return (T) mainPagerAdapter.getFragmentFromCache(tabs.indexOf(tab));
    }

    /**
     * My Works and Favorites load lazily: the first showing initializes them, later showings
     * reload only when their reload flag was set.
     */
    private void initializeSelectedTabIfNecessary() {
        // getCurrentItem is a position in tabs and is mapped back to its MainTab. Only My Works
        // and Favorites need this lazy init.
        MainTab selectedTab = tabs.get(vpMain.getCurrentItem());
        if (selectedTab == MainTab.MY_WORKS) {
            MyWorksFragment myWorksFragment = getTabFragment(MainTab.MY_WORKS);
            // A fragment that is not found is skipped; a later onPageSelected, posted or onResume
            // call tries again.
            if (myWorksFragment != null) {
                myWorksFragment.doInitIfNecessary();
            }
        } else if (selectedTab == MainTab.FAVORITES) {
            FavoriteWorksFragment favoriteWorksFragment = getTabFragment(MainTab.FAVORITES);
            if (favoriteWorksFragment != null) {
                favoriteWorksFragment.doInitIfNecessary();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the storage request is handled. A denial leaves the folders uncreated and shows a
        // toast, and the request is made again only on the next creation of this activity.
        if (requestCode == REQUEST_CODE_STORAGE_PERMISSIONS) {
            if (FbbApplication.arePermissionsAlreadyGranted(this)) {
                // The folders could not be created before the permission was granted.
                FbbFileSystem.initialize(this);
                FbbApplication.onAllPermissionGrantedInMainActivity(this);
                // Both lists are marked stale so each reloads on its next showing, now that the
                // files can be read; the call below reloads the visible one at once.
                MyWorksFragment.reloadMyWorksOnShow = true;
                FavoriteWorksFragment.reloadFavoritesOnShow = true;
                initializeSelectedTabIfNecessary();
            } else {
                FbbUtils.showLongToast(this, getString(R.string.activitiesStoragePermissionNeeded));
            }
        }
    }

    private void startNewPoster() {
        startActivity(EditorActivity.getIntentToStart(this));
    }

    /* ------------------------------- Incoming intents ------------------------------- */

    private void handleIncomingIntent(Intent intent) {
        // Only a non-empty PROCESS_TEXT selection opens the chooser. The text is kept in the field
        // because the chooser's callbacks carry no text back.
        if (Intent.ACTION_PROCESS_TEXT.equals(intent.getAction())) {
            CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
            if (!TextUtils.isEmpty(text)) {
                processTextContent = text.toString();
                HandleProcessTextFragment.newInstance(processTextContent, this).show(getSupportFragmentManager(), "fragment_handle_process_text");
            }
        }

        ErpUpdatesManager erpUpdatesManager = ErpUpdatesManager.getInstance(this);
        // An id extra shows the current DEFAULT-timed update only when its id matches. Example: a
        // notification for id 42 does nothing once the current update is 43. -1 is the fallback
        // when the extra holds no long.
        if (intent.hasExtra(INCOMING_ERP_UPDATE_ID)) {
            ErpUpdate erpUpdate = erpUpdatesManager.getCurrentErpUpdate(ErpUpdate.TimingMethod.DEFAULT);
            if (erpUpdate != null && erpUpdate.getId() == intent.getLongExtra(INCOMING_ERP_UPDATE_ID, -1)) {
                showIncomingErpUpdate(erpUpdate);
            }
        } else if (intent.hasExtra(INCOMING_ERP_UPDATE_TIMING_METHOD)) {
            // Without an id, the current update for the named timing method is shown; a null or
            // expired result is dropped inside showIncomingErpUpdate.
            showIncomingErpUpdate(erpUpdatesManager.getCurrentErpUpdate(ErpUpdate.TimingMethod.from(intent.getStringExtra(INCOMING_ERP_UPDATE_TIMING_METHOD))));
        }
        // Handled once; a recreated or re-delivered intent must not act again.
        intent.removeExtra(INCOMING_ERP_UPDATE_ID);
        intent.removeExtra(INCOMING_ERP_UPDATE_TIMING_METHOD);
    }

    /**
     * An update marked doActionDirectly acts at once; any other is shown first with its primary
     * action as the button.
     */
    private void showIncomingErpUpdate(final ErpUpdate erpUpdate) {
        // Guards both entry paths, since a lookup can give null and a notification can outlive its
        // update.
        if (erpUpdate == null || erpUpdate.isExpired()) {
            log("showIncomingErpUpdate : no live erp update " + erpUpdate);
            return;
        }
        if (erpUpdate.doActionDirectly()) {
            doErpUpdateAction(erpUpdate);
        } else {
            // The description is rendered as HTML, so its markup shows as formatting.
            new AlertDialog.Builder(this)
                    .setTitle(erpUpdate.getTitle())
                    .setMessage(Html.fromHtml(erpUpdate.getDescription()))
                    .setPositiveButton(erpUpdate.getPrimaryActionText(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doErpUpdateAction(erpUpdate);
                        }
                    })
                    .setNegativeButton(R.string.close, null)
                    .show();
        }
    }

    private void doErpUpdateAction(ErpUpdate erpUpdate) {
        // The status is reported before the action runs, for every type, including the types that
        // only log.
        erpUpdate.doSendActionStatusToServer(getApplicationContext());
        // Only the website and store types open another app here.
        switch (erpUpdate.getType()) {
            case OPEN_CUSTOM_WEBSITE_IN_BROWSER:
                FbbUtils.openWebsiteInBrowser(getApplicationContext(), erpUpdate.getWebsiteLinkToOpen());
                break;
            case OPEN_CUSTOM_APP_IN_PLAY_STORE:
                FbbUtils.openGooglePlayListingOfApplication(getApplicationContext(), erpUpdate.getAppPackageNameToOpen());
                break;
            // New templates, clip arts and quotes are already on the device; they show in the
            // editor's pickers.
            default:
                log("doErpUpdateAction : default " + erpUpdate.getType());
        }
    }

    @Override
    public void onHandleProcessTextContinueToEditorClicked(boolean transliterate) {
        // Reads the field, not a parameter, so after recreation this works only because onCreate
        // restored the field.
        startActivity(EditorActivity.getIntentToStartWithText(this, processTextContent, transliterate));
    }

    /**
     * The screen's person and movie spinners list the tagged-images catalogue, so it is loaded first.
     */
    @Override
    public void onHandleProcessTextContinueToPlainMemeClicked() {
        // The dialog is shown only after the catalogue arrives, and isFinishing skips it when the
        // callback returns after the user has left.
        TaggedImagesManager.getInstance(this).getLatestTaggedImagesDataFromServerIfRequired(false, new TaggedImagesManager.GetAllTaggedImagesDataListener() {
            @Override
            public void onGetAllTaggedImagesDataSuccessful(ArrayList<TaggedImage> taggedImages) {
                if (!isFinishing()) {
                    SubmitPlainMemeFragment submitPlainMemeFragment = SubmitPlainMemeFragment.newInstance(MainActivity.this);
                    // STYLE_NORMAL with the app theme gives the dialog fragment the app's regular
                    // theme instead of a dialog theme.
                    submitPlainMemeFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);
                    submitPlainMemeFragment.show(getSupportFragmentManager(), "fragment_submit_plain_meme");
                }
            }

            @Override
            public void onGetAllTaggedImagesDataError(String errorMessage) {
                // No retry is offered; the user must choose the option again.
                FbbUtils.showShortToast(MainActivity.this, "Failed to load the persons and movies. Please check your internet connection");
            }
        });
    }

    @Override
    public void onHandleProcessTextCancelled() {
        log("onHandleProcessTextCancelled");
    }

    @Override
    public void onSubmitPlainMemeFragmentListenerDone() {
        log("onSubmitPlainMemeFragmentListenerDone");
    }

    /* ------------------------------- Tab listeners ------------------------------- */

    @Override
    public void onMyWorkSelected(ExportedEditorImage exportedEditorImage, ExportedEditorImageCategory exportedEditorImageCategory) {
        startActivityForResult(ViewExportedImagesInViewPagerActivity.getIntentToStart(this, exportedEditorImage.getUniqueId(), exportedEditorImageCategory), REQUEST_CODE_VIEW_EXPORTED_IMAGES);
    }

    @Override
    public void onMyWorkShareClicked(final ExportedEditorImage exportedEditorImage) {
        // The sheet starts from an empty menu resource and SimpleShareMenuFactory fills it, so
        // each item id maps back to a ShareMenuEntry. An unknown id is ignored, and the click is
        // still consumed.
        BottomSheet bottomSheet = new BottomSheet.Builder(this).sheet(R.menu.empty_menu).listener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                SimpleShareMenuFactory.ShareMenuEntry shareMenuEntry = SimpleShareMenuFactory.getShareMenuEntry(menuItem.getItemId());
                if (shareMenuEntry != null) {
                    // Shares the work's original image file together with its sharing message.
                    shareMenuEntry.shareImage(getApplicationContext(), exportedEditorImage.getOriginalImageFile().getAbsolutePath(), exportedEditorImage.getSharingMessage(), true);
                }
                return true;
            }
        }).title(getString(R.string.share)).build();
        Menu menu = bottomSheet.getMenu();
        SimpleShareMenuFactory.populateMenuObject(getApplicationContext(), menu);
        bottomSheet.show();
    }

    @Override
    public void onNoWorksYetClicked() {
        // The empty-list prompt leads to the same new-poster path as the main button.
        startNewPoster();
    }

    @Override
    public void onFavoriteWorkSelected(FavoriteWork favoriteWork) {
        startActivityForResult(ViewFavoriteWorksInViewPagerActivity.getIntentToStart(this, favoriteWork), REQUEST_CODE_VIEW_FAVORITE_WORKS);
    }

    @Override
    public void onNoFavoriteWorksYetClicked() {
        startNewPoster();
    }

    @Override
    public void onTrendingWorkSelected(TrendingWork trendingWork) {
        startActivityForResult(ViewTrendingWorksInViewPagerActivity.getIntentToStart(this, trendingWork), REQUEST_CODE_VIEW_TRENDING_WORKS);
    }

    @Override
    public void onFacebookPagePostSelected(FacebookPagePost facebookPagePost) {
        startActivityForResult(ViewFacebookPagePostsInViewPagerActivity.getIntentToStart(this, facebookPagePost), REQUEST_CODE_VIEW_FACEBOOK_PAGE_POSTS);
    }

    @Override
    public void onFavoriteWorkAdded(FavoriteWork favoriteWork) {
        // Only marks the list stale; initializeSelectedTabIfNecessary reloads it when it is shown.
        FavoriteWorksFragment.reloadFavoritesOnShow = true;
    }

    /**
     * Takes the favourite out of the favourites list and un-hearts it in the feeds, unless a feed
     * removed it (needsReloadFromServer): that cell already shows the server's count.
     */
    @Override
    public void onFavoriteWorkRemoved(FavoriteWork favoriteWork, boolean needsReloadFromServer) {
        // Each fragment lookup is null-checked, because TRENDING or PAGES may be absent from tabs
        // (indexOf then gives -1) or not created yet.
        FavoriteWorksFragment favoriteWorksFragment = getTabFragment(MainTab.FAVORITES);
        if (favoriteWorksFragment != null) {
            favoriteWorksFragment.removeFavoriteWorkFromRecyclerView(favoriteWork);
        }
        if (needsReloadFromServer) {
            return;
        }
        TrendingWorksFragment trendingWorksFragment = getTabFragment(MainTab.TRENDING);
        if (trendingWorksFragment != null) {
            trendingWorksFragment.updateTrendingWorkFavoriteInfoInRecyclerView(favoriteWork);
        }
        FacebookPagePostsFragment facebookPagePostsFragment = getTabFragment(MainTab.PAGES);
        if (facebookPagePostsFragment != null) {
            facebookPagePostsFragment.updateFacebookPagePostFavoriteInfoInRecyclerView(favoriteWork);
        }
    }

    /* ------------------------------- Viewer results ------------------------------- */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing results come first: when the BillingProcessor claims the result, nothing below
        // runs, not even the tab refresh.
        if (inAppBillingPurchase != null && inAppBillingPurchase.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
        // Extras are read only from an OK result that carries data; a cancelled or empty result
        // reads no extras.
        boolean isOk = resultCode == RESULT_OK && data != null;
        switch (requestCode) {
            case REQUEST_CODE_VIEW_EXPORTED_IMAGES:
                // A deletion marks My Works stale, and the final initializeSelectedTabIfNecessary
                // reloads it if it is visible.
                if (isOk && data.getBooleanExtra(ViewExportedImagesInViewPagerActivity.IS_EXPORTED_EDITOR_IMAGE_DELETED, false)) {
                    MyWorksFragment.reloadMyWorksOnShow = true;
                }
                if (isOk && data.getBooleanExtra(ViewExportedImagesInViewPagerActivity.OPEN_EXPORTED_EDITOR_IMAGE_IN_EDITOR, false)) {
                    // The viewer passes the image id and the file path; -1 is the fallback id when
                    // that extra is missing.
                    startActivity(EditorActivity.getIntentToStartWithExportedEditorImage(this,
                            data.getLongExtra(ViewExportedImagesInViewPagerActivity.EXPORTED_EDITOR_IMAGE_ID_TO_OPEN_IN_EDITOR, -1),
                            data.getStringExtra(ViewExportedImagesInViewPagerActivity.OPEN_EXPORTED_EDITOR_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH)));
                }
                break;

            case REQUEST_CODE_VIEW_FAVORITE_WORKS:
                if (isOk && data.getBooleanExtra(ViewFavoriteWorksInViewPagerActivity.RELOAD_FAVORITES_ON_EXIT, false)) {
                    FavoriteWorksFragment.reloadFavoritesOnShow = true;
                    // The removed favourite comes from a static field of the viewer, not from the
                    // result intent. Passing false also updates the hearts in the feeds.
                    onFavoriteWorkRemoved(ViewFavoriteWorksInViewPagerActivity.removedFavoriteWorkOnFinish, false);
                }
                if (isOk && data.getBooleanExtra(ViewFavoriteWorksInViewPagerActivity.OPEN_TRENDING_WORK_IMAGE_IN_EDITOR, false)) {
                    startActivity(EditorActivity.getIntentToStartWithImage(this, data.getStringExtra(ViewFavoriteWorksInViewPagerActivity.OPEN_TRENDING_WORK_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH)));
                }
                break;

            case REQUEST_CODE_VIEW_TRENDING_WORKS:
                // The feed is refreshed from its cache after every result, even a cancelled one,
                // at the static index where the viewer stopped. |= keeps an earlier reload request
                // pending: if the flag was already true from onFavoriteWorkAdded and this result
                // gives false, it stays true.
                boolean reloadFavoritesAfterTrending = isOk && data.getBooleanExtra(ViewTrendingWorksInViewPagerActivity.RELOAD_FAVORITES_ON_EXIT, false);
                FavoriteWorksFragment.reloadFavoritesOnShow |= reloadFavoritesAfterTrending;
                TrendingWorksFragment trendingWorksFragment = getTabFragment(MainTab.TRENDING);
                if (trendingWorksFragment != null) {
                    trendingWorksFragment.loadCurrentTrendingWorksFromCacheIfNecessary(ViewTrendingWorksInViewPagerActivity.viewPagerIndexOnFinish, reloadFavoritesAfterTrending);
                }
                if (isOk && data.getBooleanExtra(ViewTrendingWorksInViewPagerActivity.OPEN_TRENDING_WORK_IMAGE_IN_EDITOR, false)) {
                    startActivity(EditorActivity.getIntentToStartWithImage(this, data.getStringExtra(ViewTrendingWorksInViewPagerActivity.OPEN_TRENDING_WORK_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH)));
                }
                break;

            case REQUEST_CODE_VIEW_FACEBOOK_PAGE_POSTS:
                // Same handling as the trending viewer, applied to the page posts tab.
                boolean reloadFavoritesAfterPagePosts = isOk && data.getBooleanExtra(ViewFacebookPagePostsInViewPagerActivity.RELOAD_FAVORITES_ON_EXIT, false);
                FavoriteWorksFragment.reloadFavoritesOnShow |= reloadFavoritesAfterPagePosts;
                FacebookPagePostsFragment facebookPagePostsFragment = getTabFragment(MainTab.PAGES);
                if (facebookPagePostsFragment != null) {
                    facebookPagePostsFragment.loadCurrentFacebookPagePostsFromCacheIfNecessary(ViewFacebookPagePostsInViewPagerActivity.viewPagerIndexOnFinish, reloadFavoritesAfterPagePosts);
                }
                if (isOk && data.getBooleanExtra(ViewFacebookPagePostsInViewPagerActivity.OPEN_TRENDING_WORK_IMAGE_IN_EDITOR, false)) {
                    startActivity(EditorActivity.getIntentToStartWithImage(this, data.getStringExtra(ViewFacebookPagePostsInViewPagerActivity.OPEN_TRENDING_WORK_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH)));
                }
                break;
        }
        // Applies any reload flags set above to the tab now on screen.
        initializeSelectedTabIfNecessary();
    }

    /* ------------------------------- Back key ------------------------------- */

    @Override
    public void onBackPressed() {
        // Back first closes the My Works category popup if it is showing, and only otherwise
        // leaves the activity.
        MyWorksFragment myWorksFragment = getTabFragment(MainTab.MY_WORKS);
        if (myWorksFragment != null && myWorksFragment.isExportedEditorImageCategoryPopupVisible()) {
            myWorksFragment.hideExportedEditorImageCategoryPopup(false);
        } else {
            super.onBackPressed();
        }
    }

    /* ------------------------------- Premium purchase ------------------------------- */

    /**
     * Buys the type's SKU on Google Play. Where the Play billing service is missing the user is
     * told so and nothing changes.
     */
    public void showBuyPremiumViaGoogleInAppBilling(RemoveDefaultWatermarkType removeDefaultWatermarkType) {
        // A purchase already in progress is released first, so at most one BillingProcessor is
        // held at a time.
        if (inAppBillingPurchase != null) {
            inAppBillingPurchase.release();
        }
        inAppBillingPurchase = InAppBillingPurchase.start(this, removeDefaultWatermarkType, new Runnable() {
            @Override
            public void run() {
                // adViewPanel is assigned in startLoadingBannerAds during initialize, so it is set
                // by the time a purchase completes.
                adViewPanel.setVisibility(View.GONE);
                MyWorksFragment myWorksFragment = getTabFragment(MainTab.MY_WORKS);
                if (myWorksFragment != null) {
                    // The purchase area exists once the tab was initialized.
                    myWorksFragment.doInitIfNecessary();
                    myWorksFragment.hidePurchasePremiumArea();
                }
                // The pages fragment's premium area is hidden without a doInitIfNecessary call,
                // unlike the My Works area.
                FacebookPagePostsFragment facebookPagePostsFragment = getTabFragment(MainTab.PAGES);
                if (facebookPagePostsFragment != null) {
                    facebookPagePostsFragment.hidePurchasePremiumArea();
                }
            }
        });
    }

    /**
     * One Google Play purchase of a RemoveDefaultWatermarkType's SKU through the anjlab
     * BillingProcessor, shared by MainActivity and EditorActivity. The host passes its
     * onActivityResult to handleActivityResult and calls release when done.
     */
    public static class InAppBillingPurchase implements BillingProcessor.IBillingHandler {
        /**
         * Fixed at construction. billingProcessor is set in start right after the constructor, so
         * handleActivityResult and release assume the instance came from start.
         */
        final FbbAppCompatActivity activity;
        final RemoveDefaultWatermarkType removeDefaultWatermarkType;
        final Runnable onPurchased;
        BillingProcessor billingProcessor;

        private InAppBillingPurchase(FbbAppCompatActivity activity, RemoveDefaultWatermarkType removeDefaultWatermarkType, Runnable onPurchased) {
            this.activity = activity;
            this.removeDefaultWatermarkType = removeDefaultWatermarkType;
            this.onPurchased = onPurchased;
        }

        /**
         * Returns null, after telling the user, where the Play billing service is not available.
         * onPurchased runs on the UI thread after Play reports the purchase.
         */
        public static InAppBillingPurchase start(FbbAppCompatActivity activity, RemoveDefaultWatermarkType removeDefaultWatermarkType, Runnable onPurchased) {
            // Availability is checked before anything is created, so a null return leaves no
            // BillingProcessor to release.
            if (!BillingProcessor.isIabServiceAvailable(activity)) {
                FbbUtils.showLongToast(activity, activity.getString(R.string.activitiesInAppBillingNotAvailable));
                return null;
            }
            InAppBillingPurchase inAppBillingPurchase = new InAppBillingPurchase(activity, removeDefaultWatermarkType, onPurchased);
            // This instance is the handler, so its callbacks drive the flow: initialize leads to
            // onBillingInitialized, which starts the purchase, and then onProductPurchased or
            // onBillingError ends it.
            inAppBillingPurchase.billingProcessor = BillingProcessor.newBillingProcessor(activity, FbbApplication.getBase64EncodedPublicKey(), inAppBillingPurchase);
            inAppBillingPurchase.billingProcessor.initialize();
            return inAppBillingPurchase;
        }

        public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
            return billingProcessor.handleActivityResult(requestCode, resultCode, data);
        }

        public void release() {
            billingProcessor.release();
        }

        @Override
        public void onBillingInitialized() {
            // The purchase starts only once billing is ready, using the SKU of the type given to
            // start.
            billingProcessor.purchase(activity, removeDefaultWatermarkType.getSku());
        }

        /**
         * Every purchase removes the ads; the premium ones also remove the default watermark.
         */
        @Override
        public void onProductPurchased(String productId, TransactionDetails transactionDetails) {
            FbbUtils.log("InAppBillingPurchase", "onProductPurchased : " + productId + " , " + transactionDetails);
            UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(activity);
            userRegistrationManager.setIsInterstitialRemoved(true);
            // Example: ADS_ONLY_FOR_ONE_YEAR sets only the interstitial-removed flag; any other
            // type sets both flags.
            if (removeDefaultWatermarkType != RemoveDefaultWatermarkType.ADS_ONLY_FOR_ONE_YEAR) {
                userRegistrationManager.setIsWatermarkRemoved(true);
            }
            FbbUtils.showLongToast(activity, activity.getString(R.string.activitiesPurchaseDone));
            // Runs after both flags are saved and the toast is shown.
            onPurchased.run();
        }

        @Override
        public void onPurchaseHistoryRestored() {
            // Restored history is only logged; no flags are set from it here.
            FbbUtils.log("InAppBillingPurchase", "onPurchaseHistoryRestored");
        }

        @Override
        public void onBillingError(int errorCode, Throwable error) {
            FbbUtils.log("InAppBillingPurchase", "onBillingError : " + errorCode + " , " + error);
            // The numeric code is appended in parentheses to the failure message; for example,
            // code 1 adds " (1)".
            FbbUtils.showLongToast(activity, activity.getString(R.string.activitiesPurchaseFailed) + " (" + errorCode + ")");
        }
    }

    /* ------------------------------- Bottom banner ------------------------------- */

    /**
     * The panel stays hidden for users without ads or without a connection, and goes away when
     * no ad comes.
     */
    private void startLoadingBannerAds() {
        // Assigned before the early return, so the purchase callback can hide the panel even when
        // no ad was requested.
        adViewPanel = findViewById(R.id.admobAdViewPanel);
        // isInterstitialRemoved also turns off the banner, since every purchase sets it.
        if (UserRegistrationManager.getInstance(this).isInterstitialRemoved() || !BasicNetworkType.isConnectedToInternet(this)) {
            return;
        }
        // The panel is shown before loading. onBannerAdLoadingDone then hides gpbAdView, and also
        // hides the whole panel when no ad loaded.
        adViewPanel.setVisibility(View.VISIBLE);
        AdNetworkManager.loadBannerAd(this, (LinearLayout) adViewPanel.findViewById(R.id.adViewPanelAdContainer), AdNetworkManager.getBannerAdNetworkToUse(this),
                AdmobInfo.getBannerInMainActivityBottom(), AudienceNetworkInfo.getBannerAtMainActivityBottom(), new AdNetworkManager.BannerAdListener() {
                    @Override
                    public void onBannerAdLoadingDone(boolean isLoaded) {
                        MainActivity.this.onBannerAdLoadingDone(adViewPanel, isLoaded);
                    }
                });
    }

    private void onBannerAdLoadingDone(View adViewPanel, boolean isLoaded) {
        // Skipped once the activity is finishing, since the callback can arrive after the user has
        // left.
        if (!isFinishing()) {
            adViewPanel.findViewById(R.id.gpbAdView).setVisibility(View.GONE);
            if (!isLoaded) {
                adViewPanel.setVisibility(View.GONE);
            }
        }
    }

    /* ------------------------------- Interstitial on load ------------------------------- */

    /**
     * Shown as soon as it loads; when none comes the app goes on.
     */
    private void startLoadingInterstitialAdOnLoad() {
        // Both the stored opt-in and the ad-removal flag must allow it, so a purchase turns it off
        // whatever the stored value.
        if (!FbbUtils.getBooleanFromSharedPreferences(this, SHALL_SHOW_INTERSTITIAL_AD_ON_LOAD, false) || UserRegistrationManager.getInstance(this).isInterstitialRemoved()) {
            return;
        }
        // Audience Network is used only when it is chosen explicitly; any other choice falls
        // through to AdMob.
        if (AdNetworkManager.getInterstitialAdNetworkToUse(this) == AdNetworkManager.AdNetwork.AUDIENCE_NETWORK) {
            final com.facebook.ads.InterstitialAd audienceNetworkInterstitialAd = new com.facebook.ads.InterstitialAd(this, AudienceNetworkInfo.getFirstIntersitialBetweenPages());
            audienceNetworkInterstitialAd.setAdListener(new com.facebook.ads.InterstitialAdListener() {
                // The listener interface requires these empty callbacks; only the load and error
                // callbacks act here.
                @Override
                public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
                }

                @Override
                public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
                }

                @Override
                public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
                    log("audienceNetwork interstitial onError : " + adError.getErrorMessage());
                }

                @Override
                public void onAdLoaded(com.facebook.ads.Ad ad) {
                    audienceNetworkInterstitialAd.show();
                }

                @Override
                public void onAdClicked(com.facebook.ads.Ad ad) {
                }

                @Override
                public void onLoggingImpression(com.facebook.ads.Ad ad) {
                }
            });
            audienceNetworkInterstitialAd.loadAd();
        } else {
            final InterstitialAd admobInterstitialAd = new InterstitialAd(this);
            // Both networks use the same kind of unit, taken from their own info classes.
            admobInterstitialAd.setAdUnitId(AdmobInfo.getFirstIntersitialBetweenPages());
            admobInterstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    admobInterstitialAd.show();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    log("admob interstitial onAdFailedToLoad : " + errorCode);
                }
            });
            // The request registers AdmobInfo's test device id, so that device receives test ads.
            admobInterstitialAd.loadAd(new AdRequest.Builder().addTestDevice(AdmobInfo.getTestDeviceId()).build());
        }
    }

    /**
     * Its positions are indices into tabs, so tabs must be final before the adapter is set on the
     * pager.
     */
    class MainPagerAdapter extends FbbFragmentPagerAdapter {

        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public FbbFragment getItem(int position) {
            // The default branch serves FAVORITES, the only kind left. Each fragment receives its
            // own position, for example 1 for MY_WORKS when tabs is [PAGES, MY_WORKS, FAVORITES].
            switch (tabs.get(position)) {
                case TRENDING:
                    return TrendingWorksFragment.newInstance(position);
                case PAGES:
                    return FacebookPagePostsFragment.newInstance(position);
                case MY_WORKS:
                    return MyWorksFragment.newInstance(position);
                default:
                    return FavoriteWorksFragment.newInstance(position);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).title;
        }

        @Override
        public int getCount() {
            // Between two and four pages, depending on which optional tabs are enabled.
            return tabs.size();
        }
    }
}
