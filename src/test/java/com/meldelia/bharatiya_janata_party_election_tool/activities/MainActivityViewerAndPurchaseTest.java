/*
 * Drives MainActivity and the activities it starts under Robolectric, following results from one
 * to the next. A stored work opens in the viewer, is shared through a chooser, and comes back as
 * an edit result that starts EditorActivity. The remove-ads banner and the purchase callback
 * change which ad panels show, and ad loads end in logged failures. Asynchronous work is awaited
 * with TestSupport.waitFor polling a Callable, or by polling ShadowLog for an exact message. The
 * purchase flag lives on the UserRegistrationManager singleton, so the @After hook clears it after
 * every test.
 */
package com.meldelia.bharatiya_janata_party_election_tool.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;

import com.meldelia.bharatiya_janata_party_election_tool.AppTestRunner;
import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.TestSupport;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.ExportedEditorImagesManager;
import com.meldelia.bharatiya_janata_party_election_tool.editor.Editor;
import com.meldelia.bharatiya_janata_party_election_tool.models.ExportedEditorImage;
import com.meldelia.bharatiya_janata_party_election_tool.models.RemoveDefaultWatermarkType;
import com.meldelia.boilerplate.base.FbbApplication;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.UserRegistrationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity's My Works jobs: the viewer with its share sheet and "open in editor" result, and
 * the premium purchase offered in the My Works tab; and the ads the server's profile data switches
 * on, which the stand-ins answer with "no fill".
 */
@RunWith(AppTestRunner.class)
public class MainActivityViewerAndPurchaseTest {

    /**
     * The UserRegistrationManager singleton, and with it a purchase, outlives the test.
     */
    @After
    public void forgetThePurchase() {
        // Runs even when a test fails, so a purchase made in the interstitial test cannot leak
        // into premiumPurchaseWithoutBillingTellsSoAndUnlocksNothing, which asserts the flag is
        // false.
        UserRegistrationManager.getInstance(RuntimeEnvironment.getApplication()).setIsInterstitialRemoved(false);
    }

    @Test
    public void myWorkOpensTheViewerWhoseEditResultOpensTheEditor() throws Exception {
        // Both storage permissions are granted before the export and before MainActivity is built,
        // so checks for them pass without any prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The returned work is kept so its unique id and original file can be compared with the
        // extras of each intent that follows.
        ExportedEditorImage work = (ExportedEditorImage) ExportedEditorImagesManager.getInstance(RuntimeEnvironment.getApplication())
                .exportEditorInstanceSync(false, Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888));

        // setup() runs create, start and resume, but My Works fills in later, which is why
        // firstMyWork waits for a row.
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View item = firstMyWork(mainActivity);
        item.findViewById(R.id.llViewButton).performClick();
        // getNextStartedActivity removes the intent from the queue, so the later call on
        // mainActivity sees only the editor intent.
        Intent viewerIntent = shadowOf(mainActivity).getNextStartedActivity();
        assertEquals(ViewExportedImagesInViewPagerActivity.class.getName(), viewerIntent.getComponent().getClassName());
        assertEquals(work.getUniqueId(), viewerIntent.getStringExtra(ViewExportedImagesInViewPagerActivity.EXPORTED_EDITOR_IMAGE_UNIQUE_ID));

        // Building the viewer from the captured intent gives it exactly the extras MainActivity
        // sent, including the unique id.
        ViewExportedImagesInViewPagerActivity viewer = Robolectric.buildActivity(ViewExportedImagesInViewPagerActivity.class, viewerIntent).setup().get();
        // Share opens the sheet, whose "More" entry sends the image through the system chooser.
        viewer.findViewById(R.id.llShareButton).performClick();
        // The share sheet is a dialog from the bottomsheet library, so its grid is found by that
        // library's id.
        GridView entries = ShadowDialog.getLatestDialog().findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        // Position 0 is clicked with the child view and its adapter id, as a real tap on the first
        // entry would pass them.
        entries.performItemClick(entries.getChildAt(0), 0, entries.getItemIdAtPosition(0));
        // The chooser is read from the application's shadow rather than the viewer's.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, so the stream is read from that
        // inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(work.getOriginalImageFile()), send.getParcelableExtra(Intent.EXTRA_STREAM));

        viewer.findViewById(R.id.llEditImageButton).performClick();
        // The viewer reports the edit request only through setResult, which the shadow records as
        // a result code and intent.
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());

        // Robolectric does not pass results between activities built separately, so the viewer's
        // result intent is handed to MainActivity by hand, matched by the intent it started the
        // viewer with.
        shadowOf(mainActivity).receiveResult(viewerIntent, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
        Intent editorIntent = shadowOf(mainActivity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editorIntent.getComponent().getClassName());
        // The editor must receive the absolute path of the same original file that was shared
        // above.
        assertEquals(work.getOriginalImageFile().getAbsolutePath(), editorIntent.getStringExtra(Editor.BASE_IMAGE_FILE_PATH));
    }

    @Test
    public void premiumPurchaseWithoutBillingTellsSoAndUnlocksNothing() throws Exception {
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View removeAdsBanner = mainActivity.findViewById(R.id.llRemoveAdsForOneYear);
        // The banner shows only after asynchronous work finishes, so the click waits until it is
        // VISIBLE.
        TestSupport.waitFor("the remove-ads banner", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return removeAdsBanner.getVisibility() == View.VISIBLE;
            }
        });
        // No billing service is registered in this test, unlike the interstitial test, so the
        // click ends in the "not available" toast.
        removeAdsBanner.performClick();

        assertEquals(mainActivity.getString(R.string.activitiesInAppBillingNotAvailable), ShadowToast.getTextOfLatestToast());
        assertFalse(UserRegistrationManager.getInstance(mainActivity).isInterstitialRemoved());
    }

    @Test
    public void interstitialLoadsOnStartAndAPurchaseHidesTheBottomBannerNotTheMyWorksAdRow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The first ad row of My Works follows the second of three works.
        for (int i = 0; i < 3; i++) {
            ExportedEditorImagesManager.getInstance(app).exportEditorInstanceSync(false, Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888));
        }
        // Showing an interstitial on start is decided by the stored profile data, so the activity
        // under test is the one started after that data was fetched.
        MainActivity mainActivity = startAgainAfterTheProfileSync();
        // The exact message, code included, is matched under the tag
        // MainActivity.class.getSimpleName(); seeing it shows the interstitial was requested on
        // start.
        waitForLog(MainActivity.class, "admob interstitial onAdFailedToLoad : 3");
        final RecyclerView rvMyWorks = mainActivity.findViewById(R.id.rvMyWorks);
        TestSupport.waitFor("the ad row in My Works", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll scrolls first, because findViewByPosition returns null for a row that
                // is not laid out; with works at positions 0 and 1, the ad row is position 2.
                rvMyWorks.scrollToPosition(2);
                View row = rvMyWorks.getLayoutManager().findViewByPosition(2);
                return row != null && row.findViewById(R.id.admobAdViewPanel) != null;
            }
        });

        // A ResolveInfo is registered for the billing bind intent so a query for the service finds
        // one, while declareActionUnbindable makes the bind itself fail; the purchase is then
        // completed by calling onProductPurchased directly.
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo billingService = new ResolveInfo();
        billingService.serviceInfo = new ServiceInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(billing, billingService);
        shadowOf(app).declareActionUnbindable(billing.getAction());
        // The same RemoveDefaultWatermarkType supplies the SKU passed to onProductPurchased, so
        // the purchased product matches the one offered.
        mainActivity.showBuyPremiumViaGoogleInAppBilling(RemoveDefaultWatermarkType.ADS_ONLY_FOR_ONE_YEAR);
        // As Google Play reports a completed purchase.
        mainActivity.inAppBillingPurchase.onProductPurchased(RemoveDefaultWatermarkType.ADS_ONLY_FOR_ONE_YEAR.getSku(), null);

        // After the purchase the bottom banner panel is gone while the My Works ad row at position
        // 2 keeps showing; the test pins both.
        assertEquals(View.GONE, mainActivity.adViewPanel.getVisibility());
        assertEquals(View.VISIBLE, rvMyWorks.getLayoutManager().findViewByPosition(2).findViewById(R.id.admobAdViewPanel).getVisibility());
    }

    @Test
    public void editorShowsItsBannerAndLoadsARewardedVideoForTheWatermark() throws Exception {
        final EditorActivity editorActivity = Robolectric.buildActivity(EditorActivity.class,
                EditorActivity.getIntentToStartWithText(RuntimeEnvironment.getApplication(), "Vote", false)).setup().get();
        final View banner = editorActivity.findViewById(R.id.llBannerAdInsideEditor);
        TestSupport.waitFor("the editor and its banner's no fill", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait needs both the editor and the banner's error text, which shows only
                // after the banner's ad request has failed.
                return editorActivity.editor != null && banner.findViewById(R.id.tvAdViewErrorMessage).getVisibility() == View.VISIBLE;
            }
        });

        editorActivity.onRemoveDefaultWatermarkClicked();
        ShadowAlertDialog options = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The option is found by its label, so the test does not depend on where "Watch a video"
        // sits in the list.
        options.clickOnItem(Arrays.asList(options.getItems()).indexOf("Watch a video"));
        waitForLog(EditorActivity.class, "admob rewarded video onRewardedVideoAdFailedToLoad : 3");
        // The toast is checked only after the failure log appears, so it is the one shown for the
        // failed video load.
        assertEquals("No video is available right now. Please try again later.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A start after the device's registration fetches the profile data (as a new process would:
     * the cache flag is static); the next start reads what it stored.
     */
    private static MainActivity startAgainAfterTheProfileSync() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // The profile fetch follows registration, so the restart waits until the device is
        // registered.
        TestSupport.waitFor("the registration", UserRegistrationManager.getInstance(app)::isUserRegistered);
        // Marking the cache expired makes the next MainActivity start fetch the profile data
        // again.
        FbbApplication.setAsLatestProfileDataCacheExpired();
        // This activity is not kept; it is built only so that its start triggers the fetch.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor("the profile data", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The default is false, so the wait ends only once the fetched profile data has
                // stored true under this key.
                return FbbUtils.getBooleanFromSharedPreferences(app, "SHALL_SHOW_INTERSTITIAL_AD_ON_LOAD", false);
            }
        });
        // A second start reads the stored flag and so loads the interstitial on start.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Polls every entry logged under the class's simple name and ends at the first whose message
     * equals the given text exactly.
     */
    private static void waitForLog(final Class<?> activityClass, final String message) throws Exception {
        TestSupport.waitFor(message, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ShadowLog.LogItem logItem : ShadowLog.getLogsForTag(activityClass.getSimpleName())) {
                    if (message.equals(logItem.msg)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Waits until the first child holds a view button, so it is a work row and not some other kind
     * of row, then returns that child.
     */
    private static View firstMyWork(MainActivity mainActivity) throws Exception {
        final RecyclerView rvMyWorks = mainActivity.findViewById(R.id.rvMyWorks);
        TestSupport.waitFor("a work in My Works", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rvMyWorks.getChildCount() > 0 && rvMyWorks.getChildAt(0).findViewById(R.id.llViewButton) != null;
            }
        });
        return rvMyWorks.getChildAt(0);
    }
}
