/*
 * Runs a panel inside the host activity where the user picks how to start a new editor: from a
 * layout, an instant template, a template, a saved draft or a tagged image, each offered on a tab
 * of a ViewPager. The class extends no fragment type; it drives a view that is already in the
 * activity layout. show must be called before anything else, because it stores the listener that
 * every other method reaches the activity through, and its first call runs initialize. Child
 * fragments report a choice through the listener interfaces this class implements. Each choice
 * hides the panel and posts the matching parent callback, while back presses go first to the
 * current tab's fragment.
 */
package com.meldelia.bharatiya_janata_party_election_tool.fragments;

import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.ads.AdNetworkManager;
import com.meldelia.bharatiya_janata_party_election_tool.ads.AdmobInfo;
import com.meldelia.bharatiya_janata_party_election_tool.ads.AudienceNetworkInfo;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.TemplatesManager;
import com.meldelia.bharatiya_janata_party_election_tool.editor.Editor;
import com.meldelia.bharatiya_janata_party_election_tool.editor.EditorLayoutPreset;
import com.meldelia.bharatiya_janata_party_election_tool.models.TaggedImage;
import com.meldelia.bharatiya_janata_party_election_tool.models.Template;
import com.meldelia.boilerplate.base.FbbAppCompatActivity;
import com.meldelia.boilerplate.base.FbbFragment;
import com.meldelia.boilerplate.utils.BasicNetworkType;
import com.meldelia.boilerplate.utils.FbbFileSystem;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.UserRegistrationManager;
import com.meldelia.boilerplate.widgets.viewpager.adapters.FbbFragmentPagerAdapter;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jpardogo.android.googleprogressbar.library.GoogleProgressBar;

import java.io.File;

public class StartNewEditorFragment implements
		SelectLayoutToInitializeFragment.SelectLayoutToInitializeFragmentListener,
		SelectOwnDraftsAndTemplatesFragment.SelectOwnDraftsAndTemplatesFragmentListener,
		SelectTemplateFragment.SelectTemplateFragmentListener,
		SelectTaggedImageInViewPagerFragment.SelectTaggedImageFragmentListener
{
	/**
	 * Stays null until initializeViewPager runs on the first show, as does mViewPager.
	 */
	TabLayout tlMain;
	ViewPager mViewPager;
	
	StartNewEditorPagerAdapter startNewEditorPagerAdapter;
	
	/**
	 * Replaced on every show, and used for the activity, its fragment manager, context lookups and
	 * isFinishing checks, so it must be set before initialize runs.
	 */
	StartNewEditorFragmentListener parentListener;
	
	/**
	 * Set once and never cleared, so the setup in initialize happens on the first show only.
	 */
	boolean isInitialized = false;
	
	/**
	 * These four page fragments stay null until the adapter first builds or restores their page in
	 * getItem or instantiateItem; after that the fields point at the instance the pager shows.
	 */
	SelectLayoutToInitializeFragment selectLayoutToInitializeFragment = null;
	SelectTemplateFragment selectTemplateFragment = null;
	SelectOwnDraftsAndTemplatesFragment selectOwnDraftsAndTemplatesFragment = null;
	SelectTaggedImageInViewPagerFragment selectTaggedImageFragment = null;
	
	/**
	 * Stays null until the first show; isVisible and hide both treat a null root as hidden.
	 */
	View rootView;
	
	/**
	 * Implemented by the host. Each selection method is called from a posted Runnable after the
	 * panel has already been hidden.
	 */
	public interface StartNewEditorFragmentListener
	{
		public FbbAppCompatActivity getActivity();

		public void onStartNewEditorFromInstantTemplateSelected(Template instantTemplateSelected);
		public void onStartNewEditorLayoutTypeSelected(Editor.EditorLayoutType layoutTypeSelected);
		public void onStartNewEditorLayoutPresetSelected(EditorLayoutPreset layoutPresetSelected);
		
		public void onStartNewEditorFromTemplateSelected(Template selectedTemplate);
		public void onStartNewEditorFromDraftSelected(File draftSelected);
		public void onStartNewEditorFromImageSelected(File imageFileSelected);
		public void onStartNewEditorCancelled();
	}
	
	public StartNewEditorFragment()
	{
	}
	
	/**
	 * On the first call initialize returns true and the pager keeps its initial page. On later
	 * calls it returns false and the pager is reset to tab 0, so every reopening starts on
	 * Layouts.
	 */
	public void show(StartNewEditorFragmentListener listener)
	{
		this.parentListener = listener;
		
		if(!initialize())
		{
			mViewPager.setCurrentItem(0);
		}
		
		rootView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Only GONE, or a panel never initialized, counts as hidden; INVISIBLE still reports as
	 * visible.
	 */
	public boolean isVisible()
	{
		return rootView != null && rootView.getVisibility() != View.GONE;
	}

	public void hide()
	{
		if(rootView != null)
			rootView.setVisibility(View.GONE);
	}
	
	/**
	 * Returns true only on the call that does the setup. rootView must be found first, because
	 * initializeViewPager and startLoadingBannerAds both look their views up inside it.
	 */
	protected boolean initialize()
	{
		boolean returningVal = false;
		
		if(isInitialized)
		{
			log("Already initialized");
		}
		else
		{
			isInitialized = true;
			returningVal = true;
			
			rootView = parentListener.getActivity().findViewById(R.id.llStartNewEditorFragmentContainer);
			
			initializeViewPager();

			// The download can finish after the panel was hidden or the tab changed. The static
			// flag makes the layouts fragment reload when it next shows, and an immediate reload
			// happens only when the panel is visible and tab 0 is current.
			TemplatesManager.getInstance(parentListener.getActivity().getApplicationContext()).downloadRequiredInstantTemplates(new TemplatesManager.DownloadRequiredInstantTemplatesListener()
			{
				@Override
				public void onDownloadRequiredInstantTemplatesDone()
				{
					log("onDownloadRequiredInstantTemplatesDone");
					
					SelectLayoutToInitializeFragment.reloadInstantTemplatesOnShow = true;
					
					if(isVisible() &&
							selectLayoutToInitializeFragment != null &&
							mViewPager.getCurrentItem() == 0)
					{
						selectLayoutToInitializeFragment.reloadInstantTemplatesIfNecessary();
					}
				}
			});

			// Both extractions run during the one-time setup, before any editor can be started
			// from this panel.
			FbbFileSystem.extractGeneralClipArtsFromAssetsIfRequired(parentListener.getActivity());
			FbbFileSystem.extractChangeImageBasesClipArtsFromAssetsIfRequired(parentListener.getActivity());

			startLoadingBannerAds();
		}
		
		return returningVal;
	}
	
	/**
	 * onPageSelected sends each tab change to onViewPagerIndexChanged, so a tab's fragment does
	 * its deferred initialization when the user first selects it.
	 */
	protected void initializeViewPager()
	{		
		tlMain = (TabLayout) rootView.findViewById(R.id.tlMain);
		
		mViewPager = (ViewPager) rootView.findViewById(R.id.vpStartNewEditor);
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				log(" vp page changed :  " + position);
				onViewPagerIndexChanged(position);
			}
		});
		
		startNewEditorPagerAdapter = new StartNewEditorPagerAdapter(parentListener.getActivity().getSupportFragmentManager());
		mViewPager.setAdapter(startNewEditorPagerAdapter);

		// A limit of 5 on each side is more than the four pages, so once created no page is
		// destroyed while the user switches tabs, and the fragment fields keep pointing at live
		// pages.
		mViewPager.setOffscreenPageLimit(5);
		
		// The tab labels come from the adapter's getPageTitle.
		tlMain.setupWithViewPager(mViewPager);

	}

	/**
	 * Returns the child's doInitIfNecessary result, or false when the fragment is null, the
	 * position is outside 0 to 3, or an exception is caught and logged. The page listener ignores
	 * the value.
	 */
	private boolean onViewPagerIndexChanged(int position)
	{
		boolean returningVal = false;
		
		try
		{
			// Example: with position 0 and the layouts fragment still null, control falls into
			// case 1. If the templates fragment exists, its doInitIfNecessary runs and its result
			// is returned even though Layouts was selected.
			switch (position)
			{
				// Pages 0 and 1 fall through to the next page when their fragment is not created yet
				case 0:
					if(selectLayoutToInitializeFragment != null)
						return selectLayoutToInitializeFragment.reloadInstantTemplatesIfNecessary();

				case 1:
					if(selectTemplateFragment != null)
						return selectTemplateFragment.doInitIfNecessary();

				case 2:
					if(selectOwnDraftsAndTemplatesFragment != null)
						returningVal = selectOwnDraftsAndTemplatesFragment.doInitIfNecessary();

					break;
					
				case 3:
					if(selectTaggedImageFragment != null)
						returningVal = selectTaggedImageFragment.doInitIfNecessary();

					break;
			}
		}
		catch (Exception e)
		{
			log("Exception while doing : doInitIfNecessary for : " + position);
			e.printStackTrace();
		}
		
		return returningVal;
	}



	/**
	 * Hides the panel before posting, so the parent callback runs on a later turn of the message
	 * loop after the hide. new Handler() binds to the calling thread's looper, so the selection
	 * must arrive on a looper thread such as the main thread.
	 */
	@Override
	public void onLayoutToUseSelected(final EditorLayoutPreset editorLayoutPreset)
	{
		log("onLayoutToUseSelected : " + editorLayoutPreset);
		
		hide();
		
		new Handler().post(new Runnable()
		{
			@Override
			public void run()
			{
				parentListener.onStartNewEditorLayoutPresetSelected(editorLayoutPreset);
			}
		});
	}

	/**
	 * Follows the same hide-then-post order as onLayoutToUseSelected, and passes the layout type
	 * through unchanged.
	 */
	@Override
	public void onLayoutTypeToUseSelected(final Editor.EditorLayoutType editorLayoutType)
	{
		log("onLayoutTypeToUseSelected : " + editorLayoutType);
		
		hide();
		
		new Handler().post(new Runnable()
		{
			@Override
			public void run()
			{
				parentListener.onStartNewEditorLayoutTypeSelected(editorLayoutType);
			}
		});
	}

	/**
	 * Instant templates use the same hide-then-post order and reach the parent through their own
	 * callback, separate from onTemplateSelected.
	 */
	@Override
	public void onInstantTemplateItemSelected(final Template instantTemplate)
	{
		log("onInstantTemplateItemSelected : " + instantTemplate);
		
		hide();
		
		new Handler().post(new Runnable()
		{
			@Override
			public void run()
			{
				parentListener.onStartNewEditorFromInstantTemplateSelected(instantTemplate);
			}
		});
	}
	
	/**
	 * The folder chosen on the drafts tab is passed to the parent as the draft to open.
	 */
	@Override
	public void onOwnDraftTemplateSelected(final File selectedFolder)
	{
		log("onOwnDraftTemplateSelected : " + selectedFolder);
		
		hide();
		
		new Handler().post(new Runnable()
		{
			@Override
			public void run()
			{
				parentListener.onStartNewEditorFromDraftSelected(selectedFolder);
			}
		});
	}

	/**
	 * Follows the same hide-then-post order, forwarding the template picked on the templates tab.
	 */
	@Override
	public void onTemplateSelected(final Template template)
	{
		log("onTemplateSelected : " + template);
		
		hide();
		
		new Handler().post(new Runnable()
		{
			@Override
			public void run()
			{
				parentListener.onStartNewEditorFromTemplateSelected(template);
			}
		});
	}
	
	/**
	 * Uses the tagged image's full-size file as the editor's source image.
	 */
	@Override
	public void onTaggedImageSelected(final TaggedImage taggedImage)
	{
		log("onTaggedImageSelected : " + taggedImage);

		final File file = taggedImage.getAvailableFullSizeImageFile();
		
		// When the file does not exist, nothing happens: the panel stays visible and the parent is
		// not notified.
		if (file.exists())
		{
			hide();
			
			new Handler().post(new Runnable()
			{
				@Override
				public void run()
				{
					parentListener.onStartNewEditorFromImageSelected(file);
				}
			});
		}
		
	}

	/**
	 * Returns true whenever the panel is visible, so the host treats back as consumed. A true
	 * result from a child handler only keeps the panel open; otherwise the parent is told of the
	 * cancel and the panel is hidden.
	 */
	public boolean handleBackPressed()
	{
		boolean returningVal = false;
		
		if(isVisible())
		{
			returningVal = true;
			
			// Tab 0 asks no child and cancels at once. On tab 1, a templates fragment that does
			// not consume back falls through to case 2, so the drafts fragment is asked next. Tab
			// 3 falls into default when its fragment declines.
			switch (mViewPager.getCurrentItem())
			{
				case 1:
					if(selectTemplateFragment != null && selectTemplateFragment.handleBackPressed())
						return returningVal;
										
				case 2:
					if(selectOwnDraftsAndTemplatesFragment != null && selectOwnDraftsAndTemplatesFragment.handleBackPressed())
						return returningVal;
					
					break;
										
				case 3:
					if(selectTaggedImageFragment != null && selectTaggedImageFragment.handleBackPressed())
						return returningVal;
										
				default:
					break;
			}
			
			parentListener.onStartNewEditorCancelled();
			hide();
		}
		
		return returningVal;
	}

	/**
	 * Tags each message with this class's simple name.
	 */
	public static void log(String str)
	{
		FbbUtils.log(StartNewEditorFragment.class.getSimpleName(), str);
	}

	/**
	 * These view fields are shared by both banner loaders: whichever loader runs builds the panel
	 * lookups and its own ad view on its first call.
	 */
	LinearLayout admobAdViewPanelAdContainer;
	
	com.facebook.ads.AdView audienceNetworkAdView;
	com.google.android.gms.ads.AdView admobAdView;
	
	GoogleProgressBar gpbAdmobAdView;
	
	View admobAdViewPanelForActivity;
	TextView tvAdViewErrorMessage;

	/**
	 * Set when a load starts, and cleared only when a load fails while the activity is not
	 * finishing. Both loaders do nothing while it is set.
	 */
	boolean isAdmobAdViewLoadingStarted;
	/**
	 * Runs once from initialize. If interstitials are removed or this banner is disabled, the ad
	 * panel is set to GONE. When offline, the panel is left as laid out and no load starts.
	 * Otherwise the configured network chooses the loader.
	 */
	private void startLoadingBannerAds()
	{
		if(!parentListener.getActivity().isFinishing())
		{
			if(UserRegistrationManager.getInstance(parentListener.getActivity()).isInterstitialRemoved())
			{
				rootView.findViewById(R.id.llBannerAdInStartNewEditor).setVisibility(View.GONE);
			}
			else if(!AdNetworkManager.isBannerInsideStartNewEditorFragmentEnabled(parentListener.getActivity()))
			{
				rootView.findViewById(R.id.llBannerAdInStartNewEditor).setVisibility(View.GONE);
			}
			else if(!BasicNetworkType.isConnectedToInternet(parentListener.getActivity()))
			{
				
			}
			else
			{
				if(AdNetworkManager.getBannerInsideStartNewEditorAdNetworkToUse(parentListener.getActivity()) ==
						AdNetworkManager.AdNetwork.AUDIENCE_NETWORK)
				{
					loadAudienceNetworkBannerAds();
				}
				else
				{
					loadAdmobBannerAds();
				}
			}
		}
	}

	/**
	 * On the first call it finds the panel views, builds a 50-high Audience Network banner and
	 * inserts it at index 0 of the container; later calls reuse those views. The panel sits at 0.9
	 * alpha, shifted 30 px right, until the load succeeds.
	 */
	private void loadAudienceNetworkBannerAds()
	{
		if(!isAdmobAdViewLoadingStarted)
		{
				if(admobAdViewPanelForActivity == null)
				{
					admobAdViewPanelForActivity = rootView.findViewById(R.id.llBannerAdInStartNewEditor);
					
					admobAdViewPanelAdContainer = (LinearLayout) admobAdViewPanelForActivity.findViewById(R.id.adViewPanelAdContainer);
					gpbAdmobAdView = (GoogleProgressBar) admobAdViewPanelForActivity.findViewById(R.id.gpbAdView);
					tvAdViewErrorMessage = (TextView) admobAdViewPanelForActivity.findViewById(R.id.tvAdViewErrorMessage);
					
					audienceNetworkAdView = new com.facebook.ads.AdView(parentListener.getActivity(), AudienceNetworkInfo.getBannerInsideStartNewEditorFragment(), AdSize.BANNER_HEIGHT_50);
										
					admobAdViewPanelAdContainer.addView(audienceNetworkAdView, 0);
				}
				
				isAdmobAdViewLoadingStarted = true;
				
				admobAdViewPanelForActivity.setAlpha(0.9F);
				admobAdViewPanelForActivity.setTranslationX(30);
				
				gpbAdmobAdView.setVisibility(View.VISIBLE);
				
				log("audienceNetwork loadAd");
				
				// Both callbacks skip all view updates once the activity is finishing. A failure
				// shows the error text and clears the flag so another load may start, while
				// success animates the panel back to alpha 1 and x offset 0 over 300 ms.
				audienceNetworkAdView.setAdListener(new AdListener()
				{
					@Override
					public void onError(Ad ad, AdError adError)
					{
						log("audienceNetwork onAdFailedToLoad : " + adError.getErrorMessage());
		
						if(!parentListener.getActivity().isFinishing())
						{
							gpbAdmobAdView.setVisibility(View.GONE);
							tvAdViewErrorMessage.setVisibility(View.VISIBLE);
		
							isAdmobAdViewLoadingStarted = false;
						}
					}
		
					@Override
					public void onAdLoaded(Ad ad)
					{
						log("audienceNetwork onAdLoaded");
						
						if(!parentListener.getActivity().isFinishing())
						{
							gpbAdmobAdView.setVisibility(View.GONE);
							tvAdViewErrorMessage.setVisibility(View.GONE);
		
							admobAdViewPanelForActivity.animate()
									.setDuration(300)
									.alpha(1)
									.translationX(0);
						}
					}
		
					@Override
					public void onAdClicked(Ad ad)
					{
		
					}
		
					@Override
					public void onLoggingImpression(Ad ad)
					{
		
					}
				});
				
				// The listener is attached before this call, so the load result is reported to it.
				audienceNetworkAdView.loadAd();

		}
	}
	
	/**
	 * Mirrors the Audience Network loader but builds an AdMob AdView with the default banner size
	 * and the unit for this panel, inserted at index 0 of the same container.
	 */
	private void loadAdmobBannerAds()
	{
		if(!isAdmobAdViewLoadingStarted)
		{	
			if(admobAdViewPanelForActivity == null)
			{
				admobAdViewPanelForActivity = rootView.findViewById(R.id.llBannerAdInStartNewEditor);
				
				admobAdViewPanelAdContainer = (LinearLayout) admobAdViewPanelForActivity.findViewById(R.id.adViewPanelAdContainer);
				gpbAdmobAdView = (GoogleProgressBar) admobAdViewPanelForActivity.findViewById(R.id.gpbAdView);
				tvAdViewErrorMessage = (TextView) admobAdViewPanelForActivity.findViewById(R.id.tvAdViewErrorMessage);
				
				admobAdView = new com.google.android.gms.ads.AdView(parentListener.getActivity());
				admobAdView.setAdSize(AdmobInfo.getDefaultAdUnitSize_Banner());
				admobAdView.setAdUnitId(AdmobInfo.getBannerInsideStartNewEditorFragment());
									
				admobAdViewPanelAdContainer.addView(admobAdView, 0);
			}

			isAdmobAdViewLoadingStarted = true;
			
			admobAdViewPanelForActivity.setAlpha(0.9F);
			admobAdViewPanelForActivity.setTranslationX(30);

			// The request registers the configured test device id through the builder.
			AdRequest adRequest = new AdRequest.Builder()
												.addTestDevice(AdmobInfo.getTestDeviceId())
												.build();
			
			admobAdView.loadAd(adRequest);

			gpbAdmobAdView.setVisibility(View.VISIBLE);

			log("admob loadAd");

			admobAdView.setAdListener(new com.google.android.gms.ads.AdListener()
			{
				@Override
				public void onAdLoaded()
				{
					super.onAdLoaded();
					
					log("admob onAdLoaded");

					// Skipped once the activity is finishing; otherwise it hides the spinner and
					// error text and animates the panel from 0.9 alpha and a 30 px offset to its
					// resting state over 300 ms.
					if(!parentListener.getActivity().isFinishing())
					{
						gpbAdmobAdView.setVisibility(View.GONE);
						tvAdViewErrorMessage.setVisibility(View.GONE);
						
						admobAdViewPanelForActivity.animate()
														.setDuration(300)
														.alpha(1)
														.translationX(0);
					}
				}

				@Override
				public void onAdFailedToLoad(int errorCode)
				{
					super.onAdFailedToLoad(errorCode);
					
					log("admob onAdFailedToLoad : " + errorCode);

					// Only clears the loading flag when the activity is not finishing, leaving the
					// error text visible in place of the banner.
					if(!parentListener.getActivity().isFinishing())
					{
						gpbAdmobAdView.setVisibility(View.GONE);
						tvAdViewErrorMessage.setVisibility(View.VISIBLE);

						isAdmobAdViewLoadingStarted = false;
					}
				}
			});
		}
	}

	/**
	 * Builds and caches the child fragments in the outer class's fields, each created with this
	 * panel as its listener, so page changes and back presses can reach them.
	 */
	public class StartNewEditorPagerAdapter extends FbbFragmentPagerAdapter
	{

		public StartNewEditorPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			// Positions 0 to 3 map to the four tabs. getCount never exceeds 4, so the default
			// title is not reached by the tab layout.
			switch (position)
			{
			case 0:
				return "Layouts";
				
			case 1:
				return "Templates";

			case 2:
				return "Drafts";
				
			case 3:
				return "Memes";

			default:
				return "To Be Implemented";
			}
		}
		
		@Override
		public FbbFragment getItem(int position)
		{
			// Stays null for a position outside 0 to 3.
			FbbFragment returningFragment = null;
			
			switch (position)
			{
				case 0:
					if(selectLayoutToInitializeFragment == null)
					{
						selectLayoutToInitializeFragment = SelectLayoutToInitializeFragment.newInstance(StartNewEditorFragment.this);
					}
					
					returningFragment = selectLayoutToInitializeFragment;
					break;

					
				case 1:
					if(selectTemplateFragment == null)
					{
						 selectTemplateFragment = SelectTemplateFragment.newInstance(StartNewEditorFragment.this);
					}
					
					returningFragment = selectTemplateFragment;
					break;
					
					
				case 2:
					if(selectOwnDraftsAndTemplatesFragment == null)
					{
						selectOwnDraftsAndTemplatesFragment = SelectOwnDraftsAndTemplatesFragment.newInstance(StartNewEditorFragment.this);
					}
					
					returningFragment = selectOwnDraftsAndTemplatesFragment;
					break;
					
					
				case 3:
					if(selectTaggedImageFragment == null)
					{
						selectTaggedImageFragment = SelectTaggedImageInViewPagerFragment.newInstance(StartNewEditorFragment.this);
					}
					
					returningFragment = selectTaggedImageFragment;
					break;
			}
			
			return returningFragment;
		}

		/**
		 * A page that the FragmentManager restored with a recreated activity does not come from
		 * getItem, so it is kept in its field and given this fragment as its listener here.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			Object item = super.instantiateItem(container, position);
			// Overwriting the field on each instantiation keeps it on the instance the pager
			// actually displays, which is the one that onViewPagerIndexChanged and
			// handleBackPressed call.
			if (item instanceof SelectLayoutToInitializeFragment)
			{
				selectLayoutToInitializeFragment = (SelectLayoutToInitializeFragment) item;
				selectLayoutToInitializeFragment.parentListener = StartNewEditorFragment.this;
			}
			else if (item instanceof SelectTemplateFragment)
			{
				selectTemplateFragment = (SelectTemplateFragment) item;
				selectTemplateFragment.parentListener = StartNewEditorFragment.this;
			}
			else if (item instanceof SelectOwnDraftsAndTemplatesFragment)
			{
				selectOwnDraftsAndTemplatesFragment = (SelectOwnDraftsAndTemplatesFragment) item;
				selectOwnDraftsAndTemplatesFragment.parentListener = StartNewEditorFragment.this;
			}
			else if (item instanceof SelectTaggedImageInViewPagerFragment)
			{
				selectTaggedImageFragment = (SelectTaggedImageInViewPagerFragment) item;
				selectTaggedImageFragment.parentListener = StartNewEditorFragment.this;
			}
			return item;
		}
		
		@Override
		public int getCount()
		{
			// Re-evaluated on every call. When meme images are disabled the count is 3, which
			// drops the Memes tab at position 3; otherwise all four tabs show.
			return Editor.isMemeImagesDisabled(parentListener.getActivity()) ? 3 : 4;
		}
	}

}
