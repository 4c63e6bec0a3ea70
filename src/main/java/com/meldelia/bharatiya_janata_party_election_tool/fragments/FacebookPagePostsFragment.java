/*
 * Shows a paged list of Facebook page posts in a two-column staggered grid, first filled from the
 * manager's cache and then reloaded from the server. The list facebookPagePostsToList is given to
 * the recycler adapter and is refilled in place by the first load, by next-page fetches and by
 * cache syncs. The adapter's loading, error and normal modes follow each request. Scrolling to the
 * bottom fetches the next page. Tapping a post or changing a favorite is reported to the host
 * activity through the listener set in onAttach. A banner that can be closed offers a premium
 * purchase through the host activity.
 */
package com.meldelia.bharatiya_janata_party_election_tool.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.activities.MainActivity;
import com.meldelia.bharatiya_janata_party_election_tool.adapters.FacebookPagePostsRecyclerAdapter;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.FacebookPagePostsManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.FavoriteWorksManager;
import com.meldelia.bharatiya_janata_party_election_tool.models.FacebookPagePost;
import com.meldelia.bharatiya_janata_party_election_tool.models.FavoriteWork;
import com.meldelia.bharatiya_janata_party_election_tool.models.RemoveDefaultWatermarkType;
import com.meldelia.boilerplate.base.FbbFragment;
import com.meldelia.boilerplate.utils.BasicNetworkType;
import com.meldelia.boilerplate.utils.FbbApi;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.UserRegistrationManager;

import java.util.ArrayList;

public class FacebookPagePostsFragment extends FbbFragment {
	View llRemoveAdsForOneYear;
	
	SwipeRefreshLayout swipeRefreshLayout;
	RecyclerView rvFacebookPagePosts;
	StaggeredGridLayoutManager staggeredGridLayoutManager;
	FacebookPagePostsRecyclerAdapter facebookPagePostsRecyclerAdapter;
	
	FacebookPagePostsFragmentListener parentListener;
	public FacebookPagePostsManager facebookPagePostsManager;
	FavoriteWorksManager favoriteWorksManager;
	
	/**
	 * Only cleared and refilled, never reassigned after initializeVariables, so the instance
	 * handed to the adapter in initializeRecyclerViews is the one every load updates.
	 */
	ArrayList<FacebookPagePost> facebookPagePostsToList;
	
	/**
	 * Set when a full load or next-page request starts, and set back to null in each success and
	 * error callback of that request.
	 */
	FbbApi.ExecuteApiRequestAsyncTask currentExecuteApiRequestAsyncTask;
	
	public interface FacebookPagePostsFragmentListener extends FbbFragment.FbbFragmentEvents {
		void onFacebookPagePostSelected(FacebookPagePost facebookPagePost);
		
		void onFavoriteWorkAdded(FavoriteWork favoriteWork);
		void onFavoriteWorkRemoved(FavoriteWork favoriteWork, boolean isFavoriteRemovedFromServer);
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// initialize looks up views inside rootView, so rootView must be inflated first.
		inflateRootView(inflater, container);
		initialize();
		return rootView;
	}
	
	@Override
	protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.fragment_facebook_page_posts, container, false);
		return rootView;
	}
	
	@Override
	protected void initialize() {
		// initializeVariables must run before initializeRecyclerViews, which passes
		// facebookPagePostsToList to the adapter. initializeRecyclerViews must run before
		// startLoadingFacebookPagePosts, which uses swipeRefreshLayout and the adapter.
		initializeVariables();
		initializeButtons();
		initializePurchasePremiumArea();
		
		initializeRecyclerViews();
		
		startLoadingFacebookPagePosts();
	}
	
	@Override
	protected void initializeVariables() {
		facebookPagePostsManager = FacebookPagePostsManager.getInstance(getActivity());
		favoriteWorksManager = FavoriteWorksManager.getInstance(getActivity());
		
		facebookPagePostsToList = new ArrayList<>();
		// The cached posts seed the list, but startLoadingFacebookPagePosts clears it again at the
		// end of initialize.
		facebookPagePostsToList.addAll(facebookPagePostsManager.getFacebookPagePostsInCache());
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity does not implement
		// FacebookPagePostsFragmentListener; item selection and favorite changes are all reported
		// through parentListener.
		parentListener = (FacebookPagePostsFragmentListener) activity;
	}
	
	protected void initializePurchasePremiumArea() {
		llRemoveAdsForOneYear = rootView.findViewById(R.id.llRemoveAdsForOneYear);
		
		// When this is false the banner keeps the visibility set in its layout; only the else
		// branch makes it VISIBLE and wires its clicks.
		if(!UserRegistrationManager.getInstance(getActivity()).shallShowPurchasePremiumView()) {
			log("User already has interstitial removed or this view closed : not showing llRemoveAdsForOneYear (shallShowPurchasePremiumView is false) ");
		} else {
			llRemoveAdsForOneYear.setVisibility(View.VISIBLE);
			llRemoveAdsForOneYear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showBuyPremiumToRemoveAdsFlow();
				}
			});
			
			llRemoveAdsForOneYear.findViewById(R.id.ivRemoveAdsForOneYearClose)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							removePurchasePremiumArea();
						}
					});
		}
	}
	
	public void hidePurchasePremiumArea() {
		llRemoveAdsForOneYear.setVisibility(View.GONE);
	}
	
	/**
	 * Unlike hidePurchasePremiumArea, which only hides the view, closing also records the choice
	 * through setAsPurchasePremiumViewClosed.
	 */
	protected void removePurchasePremiumArea() {
		llRemoveAdsForOneYear.setVisibility(View.GONE);
		UserRegistrationManager.getInstance(getActivity()).setAsPurchasePremiumViewClosed();
	}
	
	/**
	 * The cast requires the host to be MainActivity; any other host activity makes it throw
	 * ClassCastException.
	 */
	protected void showBuyPremiumToRemoveAdsFlow() {
		((MainActivity) getActivity()).showBuyPremiumViaGoogleInAppBilling(RemoveDefaultWatermarkType.ADS_ONLY_FOR_ONE_YEAR);
	}
	
	protected void showContactUsToResolveIssuesDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Contact Us Via Phone?");
		
		String message = getResources().getString(R.string.callUsDialogDescription);
		// The placeholder token in the string resource is replaced by the support number; each
		// button handler fetches the same number again.
		message = message.replace("@primarySupportNumber@", FbbUtils.getPrimarySupportPhoneNumber(getActivity()));
		
		builder.setMessage(message);
		builder.setPositiveButton("Call", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				FbbUtils.callToPhoneNo(getActivity(), FbbUtils.getPrimarySupportPhoneNumber(getActivity()));
			} });
		builder.setNeutralButton("Copy Phone No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				FbbUtils.setClipboardData(getActivity(), FbbUtils.getPrimarySupportPhoneNumber(getActivity()));
				FbbUtils.showShortToast(getActivity(), "Phone Number copied to clipboard");
			} });
		builder.show();
	}
	
	@Override
	protected void initializeRecyclerViews() {
		swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
		// The pull gesture is turned off, so the layout serves only as a refreshing indicator
		// driven by setRefreshing in the load callbacks.
		swipeRefreshLayout.setEnabled(false);
		
		rvFacebookPagePosts = (RecyclerView) rootView.findViewById(R.id.rvFacebookPagePosts);
		rvFacebookPagePosts.setHasFixedSize(true);
		
		staggeredGridLayoutManager = new StaggeredGridLayoutManager(2,
				StaggeredGridLayoutManager.VERTICAL);
		rvFacebookPagePosts.setLayoutManager(staggeredGridLayoutManager);
		
		// The adapter callbacks route back into this fragment: a tap goes to itemSelected, the
		// favorite button to toggleFavoriteStatusOfFacebookPagePost, and a tap on the error view
		// restarts the full load.
		facebookPagePostsRecyclerAdapter = new FacebookPagePostsRecyclerAdapter(getActivity(),
				facebookPagePostsToList, rvFacebookPagePosts, 100,
				new FacebookPagePostsRecyclerAdapter.FacebookPagePostsRecyclerAdapterListener() {
					@Override
					public void onFacebookPagePostSelected(FacebookPagePost facebookPagePost) {
						itemSelected(facebookPagePost);
					}
					
					@Override
					public void onToggleFavoriteClicked(FacebookPagePost facebookPagePost,
														FacebookPagePostsRecyclerAdapter.FacebookPagePostViewHolder
																facebookPagePostViewHolder) {
						toggleFavoriteStatusOfFacebookPagePost(facebookPagePost, facebookPagePostViewHolder);
					}
					
					@Override
					public void onErrorViewClicked() {
						startLoadingFacebookPagePosts();
					}
				});
		
		rvFacebookPagePosts.setAdapter(facebookPagePostsRecyclerAdapter);
		rvFacebookPagePosts.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// canScrollVertically(1) is false once the bottom is reached. onScrolled fires
				// many times, so the loading and error checks stop a second fetch while one is
				// shown; the network check stops a fetch while offline.
				if(!recyclerView.canScrollVertically(1) && !facebookPagePostsRecyclerAdapter.isInLoadingMode() &&
						!facebookPagePostsRecyclerAdapter.isInErrorMode() &&
						BasicNetworkType.isConnectedToInternet(getActivity())) {
					getNextPageDataOfFacebookPagePosts();
				}
			}
		});
	}
	
	private void toggleFavoriteStatusOfFacebookPagePost
			(FacebookPagePost facebookPagePost,
			 FacebookPagePostsRecyclerAdapter.FacebookPagePostViewHolder facebookPagePostViewHolder) {
		// The holder stays in its loading state until the server answers; the failure callback
		// resets it with setAsToggleFavoriteStatusDone.
		facebookPagePostViewHolder.setAsToggleFavoriteStatusLoading();
		
		// The requested state is the inverse of the current one; for example, a post already in
		// favorites gives false and takes the removal branch below.
		final boolean newSetAsFavorite = !facebookPagePost.isAddedToFavorites();
		favoriteWorksManager.toggleFavoriteStatusOfTrendingWorkInServer(facebookPagePost,
				newSetAsFavorite,
				new FavoriteWorksManager.ToggleFavoriteStatusOfTrendingWorkInServerListener() {
					@Override
					public void onToggleFavoriteStatusOfTrendingWorkInServerSuccessful() {
						facebookPagePostViewHolder.updateAddOrRemoveFavoriteButton();
						
						// After the server accepts the change, the local favorites store is
						// updated to match. The host is told only when that local step succeeds,
						// because both failure callbacks are empty.
						if(newSetAsFavorite) {
							FavoriteWorksManager.getInstance(getActivity()).addTrendingWorkToFavoriteWorksAsync
									(facebookPagePost,
											new FavoriteWorksManager.AddTrendingWorkToFavoriteWorksListener() {
												@Override
												public void onAddTrendingWorkToFavoriteWorksSuccessful
														(FavoriteWork favoriteWork) {
													parentListener.onFavoriteWorkAdded(favoriteWork);
												}
												@Override
												public void onAddTrendingWorkToFavoriteWorksFailed
														(String errorMessage) {
												}
											});
						} else {
							// Looked up by the post's id and held final so that the delete
							// callback can hand this same object to the host, with true marking
							// the removal as already done on the server.
							final FavoriteWork favoriteWork = favoriteWorksManager.getFavoriteWorkFromId
									(facebookPagePost.getId());
							
							favoriteWorksManager.deleteSingleFavoriteWorkFromVaultAsync(favoriteWork,
									new FavoriteWorksManager.DeleteSingleFavoriteWorkFromVaultListener() {
										@Override
										public void onFavoriteWorkDeleteSuccessful() {
											parentListener.onFavoriteWorkRemoved(favoriteWork, true);
										}
										
										@Override
										public void onFavoriteWorkDeleteError() {
										}
									});
						}
					}
					
					@Override
					public void onToggleFavoriteStatusOfTrendingWorkInServerFailed(String errorMessage) {
						facebookPagePostViewHolder.setAsToggleFavoriteStatusDone();
						FbbUtils.showShortToast(getActivity(), errorMessage);
					}
				});
	}
	
	private void getNextPageDataOfFacebookPagePosts() {
		// With no next page nothing happens, and the adapter stays in whatever mode it is in.
		if(facebookPagePostsManager.hasNextPage()) {
			// The mode change and scroll are posted instead of done inside onScrolled, so they run
			// after the current scroll callback. The scroll goes to the last adapter position to
			// show the end of the list.
			rvFacebookPagePosts.post(new Runnable() {
				@Override
				public void run() {
					facebookPagePostsRecyclerAdapter.setToLoadingMode();
					
					rvFacebookPagePosts.scrollToPosition(facebookPagePostsRecyclerAdapter.getItemCount() - 1);
				}
			});
			
			currentExecuteApiRequestAsyncTask = facebookPagePostsManager.getNextPageFromServer(
					new FacebookPagePostsManager.GetAllFacebookPagePostsListener() {
						@Override
						public void onGetAllFacebookPagePostsSuccessful(ArrayList<FacebookPagePost>
																				newFacebookPagePosts,
																		int totalNumberOfRows,
																		int totalNumberOfPages) {
							// The list is rebuilt from the whole cache rather than by appending
							// newFacebookPagePosts, so the manager's cache stays the one source of
							// what is shown.
							facebookPagePostsToList.clear();
							facebookPagePostsToList.addAll(facebookPagePostsManager.getFacebookPagePostsInCache());
							
							facebookPagePostsRecyclerAdapter.setToNormalMode();
							
							currentExecuteApiRequestAsyncTask = null;
						}
						
						@Override
						public void onGetAllFacebookPagePostsError(String errorMessage) {
							// A next-page error returns the adapter to normal mode rather than
							// error mode, so a later scroll to the bottom can try again.
							FbbUtils.showShortToast(getActivity(), "Error loading next page data : "
									+ errorMessage);
							
							facebookPagePostsRecyclerAdapter.setToNormalMode();
							currentExecuteApiRequestAsyncTask = null;
						}
					});
		}
	}
	
	private void startLoadingFacebookPagePosts() {
		swipeRefreshLayout.setRefreshing(true);
		// The list is emptied before the request and, on success, receives only the posts the
		// server returned. On error it stays empty and the adapter shows its error view, whose tap
		// calls this method again.
		facebookPagePostsToList.clear();
		
		rvFacebookPagePosts.post(new Runnable() {
			@Override
			public void run() {
				facebookPagePostsRecyclerAdapter.setToLoadingMode();
			}
		});
		
		currentExecuteApiRequestAsyncTask = facebookPagePostsManager.getAllFacebookPagePostsFromServer
				(null, new FacebookPagePostsManager.GetAllFacebookPagePostsListener() {
			@Override
			public void onGetAllFacebookPagePostsSuccessful(ArrayList<FacebookPagePost>
																	newFacebookPagePosts,
															int totalNumberOfRows, int totalNumberOfPages) {
				swipeRefreshLayout.setRefreshing(false);
				facebookPagePostsToList.addAll(newFacebookPagePosts);
				
				facebookPagePostsRecyclerAdapter.setToNormalMode();
				
				currentExecuteApiRequestAsyncTask = null;
				
				log("onGetAllFacebookPagePostsSuccessful : " + totalNumberOfPages + ", "
						+ totalNumberOfRows + ", "
						+ facebookPagePostsManager.getFacebookPageInfos().size());
			}
			
			@Override
			public void onGetAllFacebookPagePostsError(String errorMessage) {
				swipeRefreshLayout.setRefreshing(false);
				
				facebookPagePostsRecyclerAdapter.setToErrorMode();
				currentExecuteApiRequestAsyncTask = null;
			}
		});
	}
	
	/**
	 * Copies the cache into the list when forced or when the sizes differ, then scrolls a little
	 * past positionToBeSelected, clamped to the last index. With 10 items, position 3 gives 5, and
	 * position 8 gives 9 then 10, clamped to 9. Position 0, or any position at or beyond the size,
	 * causes no scroll.
	 */
	public void loadCurrentFacebookPagePostsFromCacheIfNecessary(int positionToBeSelected,
																 boolean forceNotifyDatasetChanged) {
		log("loadCurrentFacebookPagePostsFromCacheIfNecessary ("
				+ forceNotifyDatasetChanged + ") : "
				+ facebookPagePostsToList.size() + " ,, "
				+ facebookPagePostsManager.getFacebookPagePostsInCache().size());
		
		// Only the sizes are compared, so a cache with the same count but different posts is not
		// picked up unless forceNotifyDatasetChanged is true.
		if(forceNotifyDatasetChanged ||
				facebookPagePostsToList.size()
						!= facebookPagePostsManager.getFacebookPagePostsInCache().size()) {
			facebookPagePostsToList.clear();
			facebookPagePostsToList.addAll(facebookPagePostsManager.getFacebookPagePostsInCache());
			
			log("added items from cache ");
			
			// When setToNormalMode returns false, the adapter is notified here so that the
			// refilled list is redrawn.
			if(!facebookPagePostsRecyclerAdapter.setToNormalMode()) {
				facebookPagePostsRecyclerAdapter.notifyDataSetChanged();
			}
			
			int newPosition = positionToBeSelected;
			// Each of the two steps adds one and undoes it if that passes the last index, so the
			// result is at most two beyond the start and never past size - 1.
			if(newPosition > 0 && facebookPagePostsToList.size() > newPosition) {
				newPosition++;
				
				if(newPosition >= facebookPagePostsToList.size()) {
					newPosition--;
				}
				
				newPosition++;
				if(newPosition >= facebookPagePostsToList.size()) {
					newPosition--;
				}
				
				log("newPosition : " + newPosition + " : " + positionToBeSelected);
				
				// safe check
				if(newPosition == -1) {
					newPosition = 0;
				}
				
				rvFacebookPagePosts.scrollToPosition(newPosition);
			}
		} else {
			// Same scroll rule as above, but the list is left as it is because it already matches
			// the cache size.
			int newPosition = positionToBeSelected;
			if(newPosition > 0 && facebookPagePostsToList.size() > newPosition) {
				newPosition++;
				
				if(newPosition >= facebookPagePostsToList.size()) {
					newPosition--;
				}
				
				newPosition++;
				if(newPosition >= facebookPagePostsToList.size()) {
					newPosition--;
				}
				
				log("newPosition : " + newPosition + " : " + positionToBeSelected);
				
				rvFacebookPagePosts.scrollToPosition(newPosition);
			}
		}
	}
	
	private void itemSelected(FacebookPagePost facebookPagePost) {
		parentListener.onFacebookPagePostSelected(facebookPagePost);
	}
	
	/**
	 * The page index is stored directly in the inherited positionInViewPager field.
	 */
	public static FacebookPagePostsFragment newInstance(int position) {
		FacebookPagePostsFragment fragment = new FacebookPagePostsFragment();
		fragment.positionInViewPager = position;
		return fragment;
	}
	
	/**
	 * The adapter's own post is changed and an off-screen cell is marked for a rebind, so it shows
	 * it when it comes back; a ViewHolder that is on screen is refreshed. A post not found (-1) is
	 * left as it is. This always marks the post as not favorited.
	 */
	public void updateFacebookPagePostFavoriteInfoInRecyclerView(FavoriteWork favoriteWork) {
		// The adapter looks up the post matching favoriteWork; -1 means it is not in the list.
		int indexOfItem = facebookPagePostsRecyclerAdapter.getViewHolderIndexOfItem(favoriteWork);
		
		log("indexOfItem  : " + indexOfItem);
		
		if(indexOfItem != -1) {
			FacebookPagePost facebookPagePost = facebookPagePostsRecyclerAdapter.getItemAtPosition(indexOfItem);
			// The favorite count is taken from favoriteWork, so the cell shows the count carried
			// by the removed favorite.
			facebookPagePost.setNumberOfFavorites(favoriteWork.getNumberOfFavorites());
			facebookPagePost.setIsAddedToFavorites(false);
			
			// indexOfItem is basically the ViewHolder index of favoriteWork among all ViewHolders
			// we would get the FacebookPagePostViewHolder as below
			FacebookPagePostsRecyclerAdapter.FacebookPagePostViewHolder facebookPagePostViewHolder
					= (FacebookPagePostsRecyclerAdapter.FacebookPagePostViewHolder) rvFacebookPagePosts
					.findViewHolderForAdapterPosition(indexOfItem);
			
			log("getIndexOfItem findViewHolderForAdapterPosition : " + facebookPagePostViewHolder);
			
			if(facebookPagePostViewHolder != null) {
				facebookPagePostViewHolder.updateAddOrRemoveFavoriteButton();
			} else {
				facebookPagePostsRecyclerAdapter.notifyItemChanged(indexOfItem);
			}
		}
	}
}
