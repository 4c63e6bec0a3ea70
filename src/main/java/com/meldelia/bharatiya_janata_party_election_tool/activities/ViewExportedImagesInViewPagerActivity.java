/*
 * Shows exported editor images in a swipeable pager, either one category or all of them (category
 * id -1). The user can share, delete or reopen the current image in the editor, and the outcome is
 * returned to the caller as the activity result. initialize wires the views, loads the list from
 * ExportedEditorImagesManager and picks the start page by unique id from the intent extras. After
 * a 500 ms delay it shows a one-time pinch-to-zoom tutorial and a banner ad. Pager fragments
 * report original-image loading through the listener interface, which toggles an overlay over the
 * button panel; every exit goes through setResultAndFinishActivity.
 */
package com.meldelia.bharatiya_janata_party_election_tool.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.adapters.ExportedEditorImagesViewPagerAdapter;
import com.meldelia.bharatiya_janata_party_election_tool.ads.AdNetworkManager;
import com.meldelia.bharatiya_janata_party_election_tool.ads.AdmobInfo;
import com.meldelia.bharatiya_janata_party_election_tool.ads.AudienceNetworkInfo;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.ExportedEditorImagesManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.HashtagManager;
import com.meldelia.bharatiya_janata_party_election_tool.fragments.ViewExportedEditorImageFragmentForViewPager;
import com.meldelia.bharatiya_janata_party_election_tool.models.ExportedEditorImage;
import com.meldelia.bharatiya_janata_party_election_tool.models.ExportedEditorImageCategory;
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

/**
 * Acts as its own click listener for the button panel and as the callback target for the pager
 * fragments, which query the selected index and report per-image loading results.
 */
public class ViewExportedImagesInViewPagerActivity extends FbbAppCompatActivity implements View.OnClickListener, ViewExportedEditorImageFragmentForViewPager.ViewExportedEditorImageFragmentForViewPagerListener {


	ViewPager vpExportedEditorImages;

    com.facebook.ads.AdView audienceNetworkAdView;
    GoogleProgressBar gpbAdmobAdView;
    View admobAdViewPanel;
    LinearLayout admobAdViewPanelAdContainer;
    AdView admobAdView;
    TextView tvAdViewErrorMessage;

    /**
     * Shared by both banner loaders so only one load runs at a time; it is set when a load starts
     * and cleared only on a load error, which lets a later call try again.
     */
    boolean isAdmobAdViewLoadingStarted;
    /**
     * Pager index shown first; the log in onCreate runs before initialize and so always prints the
     * int default 0.
     */
    int defaultSelectedItem;
	TextView tvTitle;
    TextView tvCurrentItemPositionStatus;

	
	View llEditImageButton;
	ViewGroup llAddOrRemoveFavoriteButton;
	View llShareButton;
	View imgDeleteExportedEditorImageButton;
	
	View flLoadingNextPageIndicator;
	/**
	 * Covers the button panel while the current page's original image file is not yet available,
	 * so share, edit and delete are not usable on a missing file.
	 */
	View flButtonPanelLoadingOverlay;
	
	ExportedEditorImagesManager exportedEditorImagesManager;
	
    /**
     * These two flags decide in setResultAndFinishActivity whether the caller gets RESULT_OK with
     * extras or RESULT_CANCELED.
     */
    boolean isExportedEditorImageDeleted = false;
    boolean openExportedEditorImageImageInEditor = false;
    /**
     * Stays -1 when the intent carries no category extra, and is passed as is to
     * getAllExportedEditorImages.
     */
    int selectedCategoryId = -1;
    /**
     * Keys of the result extras that the launching activity reads after this one finishes.
     */
    public static final String OPEN_EXPORTED_EDITOR_IMAGE_IN_EDITOR = "OPEN_EXPORTED_EDITOR_IMAGE_IN_EDITOR";
    public static final String OPEN_EXPORTED_EDITOR_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH = "OPEN_EXPORTED_EDITOR_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH";
    public static final String EXPORTED_EDITOR_IMAGE_UNIQUE_ID_TO_OPEN_IN_EDITOR = "EXPORTED_EDITOR_IMAGE_UNIQUE_ID_TO_OPEN_IN_EDITOR";
    public static final String EXPORTED_EDITOR_IMAGE_ID_TO_OPEN_IN_EDITOR = "EXPORTED_EDITOR_IMAGE_ID_TO_OPEN_IN_EDITOR";
    public static final String IS_EXPORTED_EDITOR_IMAGE_DELETED = "IS_EXPORTED_EDITOR_IMAGE_DELETED";
	
	
	/**
	 * Keys of the input extras written by the getIntentToStart overloads and read in
	 * initializeViewPagers.
	 */
	static final String EXPORTED_EDITOR_IMAGE_CATEGORY_ID = "EXPORTED_EDITOR_IMAGE_CATEGORY_ID";
	static final String EXPORTED_EDITOR_IMAGE_UNIQUE_ID = "EXPORTED_EDITOR_IMAGE_UNIQUE_ID";
	
	/**
	 * Static, so the last viewed page index stays readable after this activity is gone; each
	 * finish through setResultAndFinishActivity overwrites it.
	 */
	public static int viewPagerIndexOnFinish = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initialize, because every initializer looks its views up
		// with findViewById.
		setContentView(R.layout.activity_view_exported_images_in_view_pager);
		log("onCreate : "+ defaultSelectedItem);
		initialize();
		
	}

	@Override
	protected void initialize() {
		// Order matters: initializeVariables finds the overlay and initializeButtons fetches the
		// manager, and initializeTextViews finds tvTitle. initializeViewPagers needs all three,
		// because it loads the list and calls setSelectedExportedEditorImageDetails at once.
		initializeVariables();
		initializeButtons();
		initializeTextViews();
		initializeViewPagers();
		
		// Delays the tutorial and the ad request by 500 ms so the pager appears first; the
		// activity may have been closed within that time, hence the isFinishing check.
		new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if(isFinishing()) return;

                    showPinchToZoomTutorialIfRequired();
                    startLoadingBannerAds();

				}
			
			}, 500);
		
	}

    /**
     * Shows the tutorial at most once per install and never twice at the same time, keyed by the
     * preference name declared near the end of the class.
     */
    private void showPinchToZoomTutorialIfRequired(){
        if(!FbbUtils.getBooleanFromSharedPreferences(this, IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP, false)){
            if(showcaseViewForPinchToZoomTutorial == null){
                // The flag is saved before the tutorial is built, so leaving the activity without
                // dismissing it still stops it from appearing again; onShowcaseViewDidHide saves
                // it once more.
                FbbUtils.saveToSharedPreferences(getApplicationContext(), IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP, true);

                Target target = new Target() {
                    @Override
                    public Point getPoint() {
                        // Highlights a point centred horizontally and one third down the screen;
                        // on a 1080x1920 display that is (540, 640).
                        DisplayMetrics displayMetrics = FbbApplication.getDeviceScreenInfo();
                        int x = (displayMetrics.widthPixels /2) ;
                        int y = (displayMetrics.heightPixels/3 );
                        return new Point(x , y);
                    }
                };

                // blockAllTouches keeps the pager from being swiped under the tutorial; the field
                // stays non-null until the tutorial is hidden, which onBackPressed relies on.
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
                                // Clearing the field lets the next back press finish the activity
                                // instead of trying to hide the tutorial again.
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

                // The dismiss button is 120 x 40 dp with a 30 dp margin on every side, each
                // converted to pixels for the current density.
                RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(FbbUtils.convertDpToPixels(getApplicationContext(), 120), FbbUtils.convertDpToPixels(this, 40));
                lps.addRule(RelativeLayout.CENTER_IN_PARENT);
                lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                int margin = FbbUtils.convertDpToPixels(this, 30);
                lps.setMargins(margin, margin, margin, margin);
                showcaseViewForPinchToZoomTutorial.setButtonPosition(lps);

            }
        }
    }

	
	@Override
	protected void initializeButtons() {
		// The manager is fetched here rather than in initializeVariables, and initializeViewPagers
		// uses it, so this method must run before that one.
		exportedEditorImagesManager = ExportedEditorImagesManager.getInstance(getApplicationContext());
		
		llAddOrRemoveFavoriteButton = (ViewGroup) findViewById(R.id.llAddOrRemoveFavoriteButton);
		llAddOrRemoveFavoriteButton.setOnClickListener(this);
		
		
		llShareButton = findViewById(R.id.llShareButton);
		llShareButton.setOnClickListener(this);

        llEditImageButton = findViewById(R.id.llEditImageButton);
        llEditImageButton.setOnClickListener(this);

		imgDeleteExportedEditorImageButton = findViewById(R.id.imgDeleteExportedEditorImageButton);
		imgDeleteExportedEditorImageButton.setOnClickListener(this);

        findViewById(R.id.imgBackButton).setOnClickListener(this);
	}

	
	@Override
	protected void initializeVariables() {
		// Looked up first because setSelectedExportedEditorImageDetails, called during pager
		// setup, changes this overlay's visibility.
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
		ArrayList<ExportedEditorImage> exportedEditorImagesToList = new ArrayList<ExportedEditorImage>();
		
		// Without the category extra, selectedCategoryId keeps -1; with it, getIntExtra's -1
		// default is not reached because hasExtra was checked first.
		if(getIntent() !=null &&  getIntent().hasExtra(EXPORTED_EDITOR_IMAGE_CATEGORY_ID)){
			int categoryIdToSearch =  getIntent().getIntExtra(EXPORTED_EDITOR_IMAGE_CATEGORY_ID, -1);
			log("categoryIdToSearch  : "+ categoryIdToSearch);
			selectedCategoryId = categoryIdToSearch;
		}
		// The adapter and the exportedEditorImagesToList field share this one list, so a pager
		// position is also a valid index into the field.
		exportedEditorImagesToList.addAll(exportedEditorImagesManager.getAllExportedEditorImages(selectedCategoryId));
		
		exportedEditorImagesViewPagerAdapter = new ExportedEditorImagesViewPagerAdapter(getSupportFragmentManager(), exportedEditorImagesToList);
		
		this.exportedEditorImagesToList = exportedEditorImagesToList;
		
		
		// Reset, then found by a linear search on unique id; a missing extra, null id or no match
		// leaves -1, which becomes 0. An id matching the third image gives index 2, and the
		// counter shows "3/N".
		defaultSelectedItem = -1;
		
		if(getIntent() !=null &&  getIntent().hasExtra(EXPORTED_EDITOR_IMAGE_UNIQUE_ID)){
			String uniqueId =  getIntent().getStringExtra(EXPORTED_EDITOR_IMAGE_UNIQUE_ID);
			log("defaultSelectedItem uniqueId : "+ uniqueId+ " -- "+ exportedEditorImagesToList.indexOf(uniqueId));
			if(uniqueId !=null){
				for(int i=0; i< exportedEditorImagesToList.size(); i++){
					if(exportedEditorImagesToList.get(i).getUniqueId().equals(uniqueId)){
						defaultSelectedItem=i;
						break;
					}
				}
			}
		}
		
		if(defaultSelectedItem == -1){
			defaultSelectedItem = 0;
		}
		
		
		
		vpExportedEditorImages =  (ViewPager) findViewById(R.id.vpExportedEditorImages);
		
		vpExportedEditorImages.setAdapter(exportedEditorImagesViewPagerAdapter);
		// Setting the offscreen limit to the list size keeps every page's fragment alive, so no
		// page is recreated while swiping.
		vpExportedEditorImages.setOffscreenPageLimit(exportedEditorImagesToList.size());
		// The start page is set before the listener is added, so onPageSelected does not fire for
		// it; the details are filled by the direct call on the next line.
		vpExportedEditorImages.setCurrentItem(defaultSelectedItem);
		
		
		setSelectedExportedEditorImageDetails();
		vpExportedEditorImages.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Refreshes the title, the counter and the overlay state for the newly selected
				// page.
				setSelectedExportedEditorImageDetails();
				
				
				if((position +1 == exportedEditorImagesViewPagerAdapter.getCount())){
				}
				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
				
			}
		});
		
		
		// Tells the parent views not to intercept touch events that start on the pager, so swipe
		// and zoom gestures reach it; returning false lets the pager still handle the event
		// itself.
		vpExportedEditorImages.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        vpExportedEditorImages.getParent().requestDisallowInterceptTouchEvent(true);
		        return false;
		    }
		});



        // The pager height is the screen height minus 130 dp without ads, or minus 200 dp to leave
        // room for the banner. At 1920 px and density 3, that is 1920 - 390 = 1530 px or 1920 -
        // 600 = 1320 px. The existing layout params object is changed in place.
        DisplayMetrics displayMetrics = FbbApplication.getDeviceScreenInfo();
        if(UserRegistrationManager.getInstance(getApplicationContext()).isInterstitialRemoved()){
            LinearLayout.LayoutParams layoutParams = null;
            int montoMaxHeight = displayMetrics.heightPixels - FbbUtils.convertDpToPixels(getApplicationContext(), 130);
            log(montoMaxHeight  +" ==  max Height :   -- no ads ");
            layoutParams  = (LinearLayout.LayoutParams) vpExportedEditorImages.getLayoutParams();
            layoutParams.height = montoMaxHeight;
        }else{
            LinearLayout.LayoutParams layoutParams = null;
            int montoMaxHeight = displayMetrics.heightPixels - FbbUtils.convertDpToPixels(getApplicationContext(), 200);
            log(montoMaxHeight  +" ==  max Height :   -- with ads");
            layoutParams  = (LinearLayout.LayoutParams) vpExportedEditorImages.getLayoutParams();
            layoutParams.height = montoMaxHeight;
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
		// The tapped view is disabled while its action runs to absorb repeated taps, and
		// re-enabled afterwards; the back button is left disabled because the activity finishes.
		view.setClickable(false);
		switch (view.getId()) {

		case R.id.imgDeleteExportedEditorImageButton:
			// Only shows the confirmation dialog, so clickability can come back at once; the
			// deletion itself waits for the dialog.
			verifyWithUserAndDelete();
			view.setClickable(true);
			break;
            case R.id.llEditImageButton:
                onEditExportedEditorImageImageClicked();
                view.setClickable(true);
                break;
		case R.id.llShareButton:
			shareSelectedExportedEditorImage();
			view.setClickable(true);
			break;
        case R.id.imgBackButton:
            setResultAndFinishActivity();
            break;

		default:
			break;
		}
		
	}

    @Override
    public void onBackPressed() {
        // While the tutorial is showing, back only hides it; a later back press finishes with the
        // current result.
        if(showcaseViewForPinchToZoomTutorial != null){
            showcaseViewForPinchToZoomTutorial.hide();
        }else{
            setResultAndFinishActivity();
        }
    }

    @SuppressLint("MissingSuperCall")
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}
	
	
	private void onEditExportedEditorImageImageClicked(){
        // The flag must be set before finishing so setResultAndFinishActivity returns RESULT_OK
        // with the editor extras for the current page.
        openExportedEditorImageImageInEditor = true;
        setResultAndFinishActivity();
	}
	
	/**
	 * Only the negative button, labelled "Delete", deletes; "Back" and cancelling the dialog leave
	 * everything unchanged.
	 */
	private void verifyWithUserAndDelete() {
		// Showing Alert Message
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		alertDialogBuilder.setMessage("Delete Item?");
		alertDialogBuilder.setTitle("Delete File");
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setPositiveButton("Back", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alertDialogBuilder.setNegativeButton("Delete",new DialogInterface.OnClickListener() {
					
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteExportedEditorImage();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void deleteExportedEditorImage() {
		ExportedEditorImagesManager exportedEditorImagesManager = ExportedEditorImagesManager.getInstance(this);
		
		// The progress dialog stays up until either async callback dismisses it.
		showProgressDialog("Deleting Image", "Please Wait...");
		
		// The image to delete is taken from the pager's current index at the moment the user
		// confirms.
		exportedEditorImagesManager.deleteSingleExportedEditorImageFromVaultAsync(exportedEditorImagesToList.get(vpExportedEditorImages.getCurrentItem()), new ExportedEditorImagesManager.DeleteSingleExportedEditorImageFromVaultListener() {
			
			@Override
			public void onExportedEditorImageDeleteSuccessful() {
				dismissProgressDialog();
				// The callback can arrive after the user has left, so the result is set only if
				// the activity is still running.
				if(!isFinishing()){
					isExportedEditorImageDeleted = true;
                    setResultAndFinishActivity();
				}
			}
			
			@Override
			public void onExportedEditorImageDeleteError() {
				dismissProgressDialog();
				// On failure the activity stays open on the same page, and the delete button can
				// be used again.
				if(!isFinishing()){
					FbbUtils.showShortToast(getApplicationContext(), "Error deleting image");
				}
				
			}
		});
	}


	/**
	 * Builds the result from the two flags. After an edit tap, the result is RESULT_OK with the
	 * open flag, absolute file path, unique id and id of the current image. After a deletion, it
	 * is RESULT_OK with IS_EXPORTED_EDITOR_IMAGE_DELETED set to true. With neither, it is
	 * RESULT_CANCELED with no data.
	 */
	private void setResultAndFinishActivity() {
		// Recorded on every exit path before finishing, including a cancelled one.
		viewPagerIndexOnFinish = vpExportedEditorImages.getCurrentItem();
		
		if(isExportedEditorImageDeleted || openExportedEditorImageImageInEditor){
			Intent resultIntent = new Intent();
			
			if(openExportedEditorImageImageInEditor){
                ExportedEditorImage  exportedEditorImage = exportedEditorImagesViewPagerAdapter.getExportedEditorImageAtPosition(vpExportedEditorImages.getCurrentItem());
                resultIntent.putExtra(OPEN_EXPORTED_EDITOR_IMAGE_IN_EDITOR, openExportedEditorImageImageInEditor);
                resultIntent.putExtra(OPEN_EXPORTED_EDITOR_IMAGE_IN_EDITOR_FILE_ABSOLUTE_PATH, exportedEditorImage.getOriginalImageFile().getAbsolutePath());
                resultIntent.putExtra(EXPORTED_EDITOR_IMAGE_UNIQUE_ID_TO_OPEN_IN_EDITOR, exportedEditorImage.getUniqueId());
                resultIntent.putExtra(EXPORTED_EDITOR_IMAGE_ID_TO_OPEN_IN_EDITOR, exportedEditorImage.getId());
            }
			
			if(isExportedEditorImageDeleted){
                resultIntent.putExtra(IS_EXPORTED_EDITOR_IMAGE_DELETED, isExportedEditorImageDeleted);
			}
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
            // Called right after finish so the exit transition uses no animation.
            overridePendingTransition(0, 0);

		}else{
            setResult(Activity.RESULT_CANCELED);
            finish();
            overridePendingTransition(0, 0);
        }
	}

	public void shareSelectedExportedEditorImage() {
		// Shares whichever image the pager shows when the button is tapped.
		ExportedEditorImage  exportedEditorImage = exportedEditorImagesViewPagerAdapter.getExportedEditorImageAtPosition(vpExportedEditorImages.getCurrentItem());
		showShareMenuForExportedEditorImage(exportedEditorImage);
		
		
	}
	
	
	
	/**
	 * Carries no extras, so the activity lists every category (-1) and opens at the first page.
	 */
	public static Intent getIntentToStart(Context context){
		Intent intent = new Intent(context, ViewExportedImagesInViewPagerActivity.class);
        intent.setFlags(0x10000);
		return intent;
	}
	
	/**
	 * Null arguments are simply left out of the intent; the category is stored by its int id,
	 * which initializeViewPagers reads with getIntExtra.
	 */
	public static Intent getIntentToStart(Context context, String defaultSelectedItemUniqueId, ExportedEditorImageCategory exportedEditorImageCategory){
		Intent intent = new Intent(context, ViewExportedImagesInViewPagerActivity.class);
        intent.setFlags(0x10000);
		
		if(defaultSelectedItemUniqueId !=null){
			intent.putExtra(EXPORTED_EDITOR_IMAGE_UNIQUE_ID, defaultSelectedItemUniqueId);
		}
		if(exportedEditorImageCategory !=null){
			intent.putExtra(EXPORTED_EDITOR_IMAGE_CATEGORY_ID, exportedEditorImageCategory.getId());
		}
		return intent;
	}

    /**
     * A null image gives an intent with no extras; otherwise only the unique id is passed, so the
     * pager lists all categories and opens on that image.
     */
    public static Intent getIntentToStart(Context context, ExportedEditorImage defaultSelectedItem){
        if(defaultSelectedItem == null)
            return getIntentToStart(context);
        else
            return getIntentToStart(context, defaultSelectedItem.getUniqueId(),null);
    }
	
	/*-----------------------------View Pager region start -------------------------------------*/
	ExportedEditorImagesViewPagerAdapter exportedEditorImagesViewPagerAdapter;
	ArrayList<ExportedEditorImage> exportedEditorImagesToList;
	
	/**
	 * Updates the header for the current page. The counter is 1-based, so index 2 of 5 shows
	 * "3/5". The title is built from the image's hashtags. The overlay hides only if the original
	 * file already exists; otherwise it stays until the fragment reports that loading is done.
	 */
	private void setSelectedExportedEditorImageDetails(){
		ExportedEditorImage  exportedEditorImage = exportedEditorImagesViewPagerAdapter.getExportedEditorImageAtPosition(vpExportedEditorImages.getCurrentItem());
        if(tvCurrentItemPositionStatus !=null)
		tvCurrentItemPositionStatus.setText((vpExportedEditorImages.getCurrentItem() + 1) +"/"+ exportedEditorImagesViewPagerAdapter.getCount());
		tvTitle.setText(HashtagManager.toHashtagString(exportedEditorImage.getHashtags()));


		if(exportedEditorImage.getOriginalImageFile().exists()){
			flButtonPanelLoadingOverlay.setVisibility(View.GONE);
		}else{
			flButtonPanelLoadingOverlay.setVisibility(View.VISIBLE);
		}
		
		
		
	}

    @Override
    public int getSelectedViewPagerItemIndex() {
        // Returns -1 before the pager is set up, which fragments can treat as "nothing selected
        // yet".
        return vpExportedEditorImages==null?-1: vpExportedEditorImages.getCurrentItem();
    }

    @Override
	public void onOriginalImageLoadingDoneForExportedEditorImage(ExportedEditorImage exportedEditorImage) {
		// Only a callback about the page currently on screen changes the overlay; other pages
		// finishing their loads in the background are ignored.
		ExportedEditorImage  selectedExportedEditorImage = exportedEditorImagesViewPagerAdapter.getExportedEditorImageAtPosition(vpExportedEditorImages.getCurrentItem());
		if(selectedExportedEditorImage.equals(exportedEditorImage)){
			flButtonPanelLoadingOverlay.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void onOriginalImageLoadingErrorForExportedEditorImage(ExportedEditorImage exportedEditorImage) {
		log("onOriginalImageLoadingErrorForExportedEditorImage : "+ exportedEditorImage);
		// A failed load on the current page keeps the overlay visible, so its buttons stay
		// covered.
		ExportedEditorImage  selectedExportedEditorImage = exportedEditorImagesViewPagerAdapter.getExportedEditorImageAtPosition(vpExportedEditorImages.getCurrentItem());
		if(selectedExportedEditorImage.equals(exportedEditorImage)){
			flButtonPanelLoadingOverlay.setVisibility(View.VISIBLE);
		}
		
	}

	@Override
	public void onCreateViewComplete(FbbFragment fragment, int position) {
		super.onCreateViewComplete(fragment, position);
		
		// Once the start page's fragment has its view, the adapter is told the role of the five
		// positions from start-2 to start+2. They are passed as computed even outside the list;
		// start 0 gives -2, -1, 0, 1 and 2.
		if(defaultSelectedItem == position && exportedEditorImagesViewPagerAdapter!=null){
			exportedEditorImagesViewPagerAdapter.notifyFragmentNearByBeforeFirst(defaultSelectedItem-2);
			exportedEditorImagesViewPagerAdapter.notifyFragmentNearByBefore(defaultSelectedItem-1);
			exportedEditorImagesViewPagerAdapter.notifyFragmentSelected(defaultSelectedItem);
			exportedEditorImagesViewPagerAdapter.notifyFragmentNearByAfter(defaultSelectedItem+1);
			exportedEditorImagesViewPagerAdapter.notifyFragmentNearByAfterFirst(defaultSelectedItem+2);
		}
		
		
	}
	
	/*-----------------------------View Pager region end -------------------------------------*/
	
	
	
	/*----------------------------- Share Menu helper methods region start -------------------*/
	
	private void showShareMenuForExportedEditorImage(final ExportedEditorImage exportedEditorImage){
		
		// The sheet starts from an empty menu resource and SimpleShareMenuFactory fills it before
		// it is shown. A click maps the item id back to a share entry; an unknown id or a null
		// image does nothing, and the click is always consumed.
		BottomSheet.Builder builder = new BottomSheet.Builder(this).sheet(R.menu.empty_menu).listener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				if(exportedEditorImage !=null){
					log("onMenuItemClick : "+menuItem.getItemId()+ ",,"+ menuItem.getTitle()+ " --- "+ String.valueOf(exportedEditorImage));
					
					SimpleShareMenuFactory.ShareMenuEntry shareMenuEntry = SimpleShareMenuFactory.getShareMenuEntry(menuItem.getItemId());
					
					if(shareMenuEntry !=null){
						// Entries flagged isHandledWithinWhatsTools go through
						// handleShareClickForImage, the rest through shareImage. Both receive the
						// original file's absolute path and the image's sharing message.
						if(!shareMenuEntry.isHandledWithinWhatsTools){
                            shareMenuEntry.shareImage(getApplicationContext(), exportedEditorImage.getOriginalImageFile().getAbsolutePath(), exportedEditorImage.getSharingMessage(), true);
                        }else{
                            shareMenuEntry.handleShareClickForImage(getApplicationContext(), exportedEditorImage.getOriginalImageFile().getAbsolutePath(), exportedEditorImage.getSharingMessage(), true);
                        }
					}
					
				}
				
				return true;
			}
		}).title("Share Favorite Image");
		
		
		BottomSheet bottomsSheet = builder.build();
		
		Menu menu = bottomsSheet.getMenu();
		
		SimpleShareMenuFactory.populateMenuObject(getApplicationContext(),menu);
		
		bottomsSheet.show();
		
		
	}
	
	
	/*----------------------------- Share Menu helper methods region end   --------------------*/

    /*----------------------------------Admob and Audience Network Banner Ads region start-------------------------*/


    private void startLoadingBannerAds(){
        // Runs from the delayed task, so it checks again that the activity is alive. The ad panel
        // is hidden when interstitials are removed or there is no internet. Otherwise
        // AdNetworkManager picks Audience Network or AdMob.
        if(isFinishing()) return;

        if(UserRegistrationManager.getInstance(getApplicationContext()).isInterstitialRemoved()){
            findViewById(R.id.admobAdViewPanel).setVisibility(View.GONE);
        }else if (!BasicNetworkType.isConnectedToInternet(getApplicationContext())) {
            findViewById(R.id.admobAdViewPanel).setVisibility(View.GONE);
        } else {
            if(AdNetworkManager.getBannerAdNetworkToUse(this) == AdNetworkManager.AdNetwork.AUDIENCE_NETWORK){
                loadAudienceNetworkBannerAds();
            }else{
                loadAdmobBannerAds();
            }
        }
    }


    private void loadAudienceNetworkBannerAds() {
        // The guard keeps a second call from starting a load while one is running or after one has
        // succeeded.
        if (!isAdmobAdViewLoadingStarted) {

            // The panel views and the ad view are created only once; a retry after an error reuses
            // them.
            if (admobAdViewPanel == null) {
                admobAdViewPanel = findViewById(R.id.admobAdViewPanel);
                admobAdViewPanelAdContainer = (LinearLayout) admobAdViewPanel.findViewById(R.id.adViewPanelAdContainer);
                gpbAdmobAdView = (GoogleProgressBar) admobAdViewPanel.findViewById(R.id.gpbAdView);
                tvAdViewErrorMessage = (TextView) admobAdViewPanel.findViewById(R.id.tvAdViewErrorMessage);

                // A rectangle ad 250 dp high, inserted at index 0 so it sits ahead of the
                // container's other children.
                audienceNetworkAdView = new com.facebook.ads.AdView(this, AudienceNetworkInfo.getBannerInViewMyWorkActivity(), AdSize.RECTANGLE_HEIGHT_250);

                admobAdViewPanelAdContainer.addView(audienceNetworkAdView, 0);

            }


            isAdmobAdViewLoadingStarted = true;

            // While loading, the panel is drawn at alpha 0.9 and shifted 30 px right; a successful
            // load animates it to full opacity and position 0 over 300 ms.
            admobAdViewPanel.setAlpha(0.9f);
            admobAdViewPanel.setTranslationX(30);
            gpbAdmobAdView.setVisibility(View.VISIBLE);


            log("audienceNetwork loadAd");
            audienceNetworkAdView.setAdListener(new AdListener() {

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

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
                public void onError(Ad ad, AdError adError) {
                    log("audienceNetwork onAdFailedToLoad : " + adError.getErrorMessage());
                    if (!isFinishing()) {

                        gpbAdmobAdView.setVisibility(View.GONE);
                        tvAdViewErrorMessage.setVisibility(View.VISIBLE);
                        // Clearing the flag allows a new load attempt, but nothing here schedules
                        // one; the error text stays visible until then.
                        isAdmobAdViewLoadingStarted = false;
                    }
                }
            });

            audienceNetworkAdView.loadAd();

        }
    }

    private void loadAdmobBannerAds() {
        if (!isAdmobAdViewLoadingStarted) {

            // Same one-time setup as the Audience Network loader, but with an AdMob view whose
            // size and unit id come from AdmobInfo.
            if (admobAdViewPanel == null){
                admobAdViewPanel = findViewById(R.id.admobAdViewPanel);
                admobAdViewPanelAdContainer =    (LinearLayout) admobAdViewPanel.findViewById(R.id.adViewPanelAdContainer);
                gpbAdmobAdView = (GoogleProgressBar) admobAdViewPanel.findViewById(R.id.gpbAdView);
                tvAdViewErrorMessage = (TextView) admobAdViewPanel.findViewById(R.id.tvAdViewErrorMessage);

                admobAdView = new AdView(this);
                admobAdView.setAdSize(AdmobInfo.getDefaultAdUnitSize_Large());
                admobAdView.setAdUnitId(AdmobInfo.getBannerInViewMyWorkActivity());

                admobAdViewPanelAdContainer.addView(admobAdView, 0);

            }


            isAdmobAdViewLoadingStarted = true;

            admobAdViewPanel.setAlpha(0.9f);
            admobAdViewPanel.setTranslationX(30);

            // The request registers the test device id from AdmobInfo before loading.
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
                        // As with the other network, only an error clears the guard, so a
                        // successful banner is never reloaded from here.
                        isAdmobAdViewLoadingStarted = false;
                    }

                }

            });
        }
    }




    /*--------------------------------Admob and Audience Network Banner Ads region end--------------------------*/

    //PinchToZoom region start
    String IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP = "IS_PINCH_TO_ZOOM_TUTORIAL_SHOWN_ALREADY_VP_8";
    /**
     * Non-null only while the tutorial is on screen. The preference key above it carries a suffix;
     * changing that suffix makes stored flags unreadable under the new key, so the tutorial would
     * show again for every user.
     */
    private ShowcaseView showcaseViewForPinchToZoomTutorial;
    //PinchToZoom region end


}
