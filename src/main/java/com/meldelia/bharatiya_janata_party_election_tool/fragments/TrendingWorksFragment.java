/*
 * Shows trending works in a two-column staggered grid, loads the first page from the server with
 * the current filter values, and requests further pages when the grid is scrolled to its end. It
 * also toggles a work's favorite status on the server and then mirrors the change in the local
 * favorite store. trendingWorksToList is the same list object handed to the adapter, so every
 * clear and addAll on it changes what the grid shows. The host activity receives selections and
 * favorite changes through TrendingWorksFragmentListener, which onAttach takes from the activity.
 * The initialize steps run in a fixed order because loading needs the views, the adapter and the
 * filter values to exist first.
 */
package com.meldelia.bharatiya_janata_party_election_tool.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.adapters.TrendingWorksRecyclerAdapter;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.FavoriteWorksManager;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.TrendingWorksManager;
import com.meldelia.bharatiya_janata_party_election_tool.models.FavoriteWork;
import com.meldelia.bharatiya_janata_party_election_tool.models.Hashtag;
import com.meldelia.bharatiya_janata_party_election_tool.models.TrendingWork;
import com.meldelia.boilerplate.base.FbbFragment;
import com.meldelia.boilerplate.utils.BasicNetworkType;
import com.meldelia.boilerplate.utils.FbbApi;
import com.meldelia.boilerplate.utils.FbbUtils;

import java.util.ArrayList;

/**
 * Paging state, such as whether a next page exists, is kept in trendingWorksManager; the fragment
 * only mirrors the manager's cache into its list.
 */
public class TrendingWorksFragment extends FbbFragment {

    /**
     * Obtained through getInstance with the activity in initializeVariables, so it is null until
     * onCreateView has run.
     */
    TrendingWorksManager trendingWorksManager;
    FavoriteWorksManager favoriteWorksManager;
    //Models
    ArrayList<TrendingWork> trendingWorksToList;
    /**
     * Sent with the first-page request; initializeFilterArea resets it to an empty list.
     */
    ArrayList<Hashtag> hashtagsToFilter;
    TrendingWorksManager.FilterDateRange selectedFilterDateRange;
    TrendingWorksManager.OrderByType selectedOrderByType;
    /**
     * Defaults to true and is set to true again by initializeFilterArea, so the first request asks
     * for verified posts only.
     */
    boolean selectedShowOnlyVerifiedPosts = true;
    //Recycler
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView rvTrendingWorks;
    StaggeredGridLayoutManager staggeredGridLayoutManager;
    TrendingWorksRecyclerAdapter trendingWorksRecyclerAdapter;
    /**
     * Holds the task of the request in flight; every success and error callback of both requests
     * sets it back to null.
     */
    FbbApi.ExecuteApiRequestAsyncTask currentExecuteApiRequestAsyncTask;
    //Listener
    TrendingWorksFragmentListener parentListener;

    /**
     * The root view is inflated before initialize so that initialize can find child views inside
     * rootView.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_trending_works, container, false);
        return rootView;
    }

    /**
     * Order matters: the recycler step needs the list from initializeVariables, and
     * startLoadingTrendingWorks uses swipeRefreshLayout, the adapter and the filter values set by
     * the steps before it.
     */
    @Override
    protected void initialize() {
        initializeVariables();
        initializeButtons();
        initializeRecyclerViews();
        initializeFilterArea();
        startLoadingTrendingWorks();
    }

    @Override
    protected void initializeVariables() {
        // Both managers take the activity; getActivity returns null if this runs while the
        // fragment is detached.
        trendingWorksManager = TrendingWorksManager.getInstance(getActivity());
        favoriteWorksManager = FavoriteWorksManager.getInstance(getActivity());

        trendingWorksToList = new ArrayList<>();
        // The list is seeded from the manager's cache, but startLoadingTrendingWorks clears it
        // again straight after, at the end of initialize.
        trendingWorksToList.addAll(trendingWorksManager.getTrendingWorksInCache());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // TrendingWorksFragmentListener.
        parentListener = (TrendingWorksFragmentListener) activity;
    }

    private void initializeFilterArea() {
        //Default filter values.
        hashtagsToFilter = new ArrayList<>();
        selectedFilterDateRange = TrendingWorksManager.FilterDateRange.MONTH;
        selectedOrderByType = TrendingWorksManager.OrderByType.LATEST_FIRST;
        selectedShowOnlyVerifiedPosts = true;
    }

    @Override
    protected void initializeRecyclerViews() {
        /**
         *  Get the SwipeRefreshLayout; pull-to-refresh is disabled, it is only used as a loading indicator.
         */
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setEnabled(false);

        /**
         *  Set up the recycler view with a two column vertical staggered grid.
         */
        rvTrendingWorks = (RecyclerView) rootView.findViewById(R.id.rvTrendingWorks);
        // The RecyclerView's own size does not depend on the adapter's contents, so item changes
        // need no new layout pass for the RecyclerView itself.
        rvTrendingWorks.setHasFixedSize(true);
        // Two spans laid out vertically, so the list scrolls up and down in two columns.
        staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        rvTrendingWorks.setLayoutManager(staggeredGridLayoutManager);

        /**
         *  Create the adapter that shows the trending works.
         */
        trendingWorksRecyclerAdapter = new TrendingWorksRecyclerAdapter(
                getActivity(),
                trendingWorksToList,
                rvTrendingWorks,
                100,
                new TrendingWorksRecyclerAdapter.TrendingWorksRecyclerAdapterListener() {
                    @Override
                    public void onTrendingWorkSelected(TrendingWork trendingWork) {
                        itemSelected(trendingWork);
                    }

                    @Override
                    public void onToggleFavoriteClicked(TrendingWork trendingWork, TrendingWorksRecyclerAdapter.TrendingWorkViewHolder trendingWorkViewHolder) {
                        toggleFavoriteStatusOfTrendingWork(trendingWork, trendingWorkViewHolder);
                    }

                    @Override
                    public void onErrorViewClicked() {
                        // Tapping the error view restarts from the first page, clearing the list
                        // and showing the spinner again.
                        startLoadingTrendingWorks();
                    }
                }
        );
        //Attach the adapter to the recycler view.
        rvTrendingWorks.setAdapter(trendingWorksRecyclerAdapter);
        //Add a scroll listener to identify when the recycler gets scrolled to the end.
        rvTrendingWorks.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false once no more content lies below. onScrolled
                // fires on every scroll event, so the loading-mode check stops duplicate page
                // requests. The error-mode check stops automatic retries after a failed first
                // load. The connectivity check avoids requests while offline.
                if (!recyclerView.canScrollVertically(1) && !trendingWorksRecyclerAdapter.isInLoadingMode() && !trendingWorksRecyclerAdapter.isInErrorMode()
                        && BasicNetworkType.isConnectedToInternet(getActivity())) {
                    //On Scrolled to bottom.
                    getNextPageDataOfTrendingWorks();
                }
            }
        });
    }


    /**
     * Updates the server first and the local favorite store only after the server succeeds; the
     * host is told only once the local step also succeeds.
     */
    private void toggleFavoriteStatusOfTrendingWork(final TrendingWork trendingWork, final TrendingWorksRecyclerAdapter.TrendingWorkViewHolder trendingWorkViewHolder) {
        // The favorite button enters a loading state here. It is refreshed on server success and
        // released with a toast on failure.
        trendingWorkViewHolder.setAsToggleFavoriteStatusLoading();
        // The target state is fixed before the request, so both callbacks act on the value that
        // was sent and do not read the work's flag again.
        final boolean newSetAsFavorite = !trendingWork.isAddedToFavorites();
        //Set this on server asynchronously...
        favoriteWorksManager.toggleFavoriteStatusOfTrendingWorkInServer(trendingWork, newSetAsFavorite, new FavoriteWorksManager.ToggleFavoriteStatusOfTrendingWorkInServerListener() {
            @Override
            public void onToggleFavoriteStatusOfTrendingWorkInServerSuccessful() {
                //Favorite status set to server successfully...

                trendingWorkViewHolder.updateAddOrRemoveFavoriteButton();

                //Now, take appropriate action for sync with local vault..
                if (newSetAsFavorite) {
                    //SET AS FAVORITE...
                    //Add local favorite work asynchronously...
                    FavoriteWorksManager.getInstance(getActivity()).addTrendingWorkToFavoriteWorksAsync(trendingWork, new FavoriteWorksManager.AddTrendingWorkToFavoriteWorksListener() {
                        // Only a successful local add is reported to the host; a local failure is
                        // dropped and the server change stands.
                        @Override
                        public void onAddTrendingWorkToFavoriteWorksSuccessful(FavoriteWork favoriteWork) {
                            //Added locally successfully...
                            parentListener.onFavoriteWorkAdded(favoriteWork);
                        }

                        @Override
                        public void onAddTrendingWorkToFavoriteWorksFailed(String errorMessage) {
                            //Failed adding locally. Ignored.
                        }
                    });
                } else {
                    //UN SET AS FAVORITE...
                    //Remove the locally added favorite work...
                    final FavoriteWork favoriteWork = favoriteWorksManager.getFavoriteWorkFromId(trendingWork.getId());
                    // The local entry is found by the trending work's id and then deleted
                    // asynchronously; the host hears of it only when the delete succeeds.
                    favoriteWorksManager.deleteSingleFavoriteWorkFromVaultAsync(favoriteWork, new FavoriteWorksManager.DeleteSingleFavoriteWorkFromVaultListener() {
                        // true is passed as deletedFromVault because this path has just deleted
                        // the entry from the local store.
                        @Override
                        public void onFavoriteWorkDeleteSuccessful() {
                            //Deleted locally successfully...
                            parentListener.onFavoriteWorkRemoved(favoriteWork, true);
                        }

                        @Override
                        public void onFavoriteWorkDeleteError() {
                            //Do nothing...
                        }
                    });
                }
            }

            @Override
            public void onToggleFavoriteStatusOfTrendingWorkInServerFailed(String errorMessage) {
                //Failed to set favorite by API. Show message...
                trendingWorkViewHolder.setAsToggleFavoriteStatusDone();
                FbbUtils.showShortToast(getActivity(), errorMessage);
            }
        });
    }

    /**
     * Does nothing once the manager reports no next page, so scrolling at the end of the last page
     * sends no requests.
     */
    private void getNextPageDataOfTrendingWorks() {
        if (trendingWorksManager.hasNextPage()) {
            trendingWorksRecyclerAdapter.setToLoadingMode();
            // Scrolls to the last position counted after switching to loading mode, so the end of
            // the grid stays in view while the page loads.
            rvTrendingWorks.scrollToPosition(trendingWorksRecyclerAdapter.getItemCount() - 1);
            this.currentExecuteApiRequestAsyncTask = trendingWorksManager.getNextPageFromServer(new TrendingWorksManager.GetAllTrendingWorksListener() {
                @Override
                public void onGetAllTrendingWorksSuccessful(ArrayList<TrendingWork> newTrendingWorks, int totalNumberOfRows, int totalNumberOfPages) {
                    // The list is rebuilt from the manager's whole cache rather than appending
                    // newTrendingWorks, so it keeps the same order and contents as the cache.
                    trendingWorksToList.clear();
                    trendingWorksToList.addAll(trendingWorksManager.getTrendingWorksInCache());
                    trendingWorksRecyclerAdapter.setToNormalMode();
                    currentExecuteApiRequestAsyncTask = null;
                }

                @Override
                public void onGetAllTrendingWorksError(String errorMessage) {
                    // Unlike a failed first load, a failed next page returns to normal mode, so
                    // scrolling to the bottom again sends a new request.
                    FbbUtils.showShortToast(getActivity(), "Error loading next page data : " + errorMessage);
                    trendingWorksRecyclerAdapter.setToNormalMode();
                    currentExecuteApiRequestAsyncTask = null;
                }
            });
        }
    }


    /**
     * Empties the list and puts the adapter into loading mode before the request, so older items
     * are not shown under the new filter values.
     */
    private void startLoadingTrendingWorks() {
        swipeRefreshLayout.setRefreshing(true);
        trendingWorksToList.clear();
        trendingWorksRecyclerAdapter.setToLoadingMode();

        //Load the first page from the server with the current filter values.
        this.currentExecuteApiRequestAsyncTask = trendingWorksManager.getAllTrendingWorksFromServer(hashtagsToFilter,
                selectedFilterDateRange,
                selectedOrderByType,
                selectedShowOnlyVerifiedPosts,
                new TrendingWorksManager.GetAllTrendingWorksListener() {
                    @Override
                    public void onGetAllTrendingWorksSuccessful(ArrayList<TrendingWork> newTrendingWorks, int totalNumberOfRows, int totalNumberOfPages) {
                        swipeRefreshLayout.setRefreshing(false);
                        //Add the loaded items to the recycler list.
                        trendingWorksToList.addAll(newTrendingWorks);
                        trendingWorksRecyclerAdapter.setToNormalMode();
                        currentExecuteApiRequestAsyncTask = null;
                    }

                    @Override
                    public void onGetAllTrendingWorksError(String errorMessage) {
                        swipeRefreshLayout.setRefreshing(false);
                        // Error mode blocks scroll paging; only a tap on the error view starts a
                        // new load.
                        trendingWorksRecyclerAdapter.setToErrorMode();
                        currentExecuteApiRequestAsyncTask = null;
                    }
                });
    }


    /**
     * Reloads the list from the cache when it changed (or when forced) and scrolls near the given position.
     */
    public void loadCurrentTrendingWorksFromCacheIfNecessary(int positionToBeSelected, boolean forceNotifyDatasetChanged) {
        log("loadCurrentTrendingWorksFromCacheIfNecessary (" + forceNotifyDatasetChanged + ") : " + trendingWorksToList.size() + " ,, " + trendingWorksManager.getTrendingWorksInCache().size());
        // A count mismatch detects added or removed items only; callers pass
        // forceNotifyDatasetChanged to refresh when items changed but their count stayed the same.
        if (forceNotifyDatasetChanged || trendingWorksToList.size() != trendingWorksManager.getTrendingWorksInCache().size()) {
            //If there are changes with the items in the local cache, then add the items again back to the work list of recyclerview
            trendingWorksToList.clear();
            trendingWorksToList.addAll(trendingWorksManager.getTrendingWorksInCache());
            log("added items from cache ");

            // setToNormalMode reports whether it added any new item; when it did not, the whole
            // data set is marked changed so edited items are redrawn.
            boolean isAddedAnyNewItem = trendingWorksRecyclerAdapter.setToNormalMode();
            if (!isAddedAnyNewItem) {
                //New items not added. So notify about data change.
                trendingWorksRecyclerAdapter.notifyDataSetChanged();
            }
            // Each step below moves on by one only while the next index stays inside the list, so
            // the scroll lands up to two positions past the given one. With 10 items, 3 becomes 5,
            // 8 becomes 9 and 9 stays 9. Position 0 or an index past the end causes no scroll.
            int newPosition = positionToBeSelected;
            if (positionToBeSelected > 0 && trendingWorksToList.size() > newPosition) {
                newPosition = (newPosition + 1 >= trendingWorksToList.size() ? newPosition : newPosition + 1);
                newPosition = (newPosition + 1 >= trendingWorksToList.size() ? newPosition : newPosition + 1);
                log("newPosition : " + newPosition + " : " + positionToBeSelected);
                rvTrendingWorks.scrollToPosition(newPosition);
            }
        } else {
            //List unchanged, only scroll to the position.
            int newPosition = positionToBeSelected;
            if (positionToBeSelected > 0 && trendingWorksToList.size() > newPosition) {
                newPosition = (newPosition + 1 >= trendingWorksToList.size() ? newPosition : newPosition + 1);
                newPosition = (newPosition + 1 >= trendingWorksToList.size() ? newPosition : newPosition + 1);
                log("newPosition : " + newPosition + " : " + positionToBeSelected);
                rvTrendingWorks.scrollToPosition(newPosition);
            }
        }
    }

    /**
     * Forwards the tapped work to the host activity unchanged.
     */
    private void itemSelected(TrendingWork trendingWork) {
        parentListener.onTrendingWorkSelected(trendingWork);
    }


    /**
     * Sets the inherited positionInViewPager field directly rather than passing it through an
     * arguments bundle.
     */
    public static TrendingWorksFragment newInstance(int position) {
        TrendingWorksFragment trendingWorkFragment = new TrendingWorksFragment();
        trendingWorkFragment.positionInViewPager = position;
        return trendingWorkFragment;
    }

    /**
     * The host activity must implement this; onAttach casts the activity to it.
     */
    public interface TrendingWorksFragmentListener extends FbbFragmentEvents {
        void onTrendingWorkSelected(TrendingWork trendingWork);

        void onFavoriteWorkAdded(FavoriteWork favoriteWork);

        void onFavoriteWorkRemoved(FavoriteWork favoriteWork, boolean deletedFromVault);
    }


    /**
     * Sets the matching work's favorite count from favoriteWork and always clears its
     * added-to-favorites flag, so it reflects a favorite that was removed elsewhere.
     */
    public void updateTrendingWorkFavoriteInfoInRecyclerView(FavoriteWork favoriteWork) {
        int indexOfItem = trendingWorksRecyclerAdapter.getViewHolderIndexOfItem(favoriteWork);
        log("indexOfItem  : " + indexOfItem);
        // -1 means the adapter holds no item matching favoriteWork, so nothing is updated.
        if (indexOfItem != -1) {
            // The adapter's own item is changed, so an off-screen cell shows it when it is bound again.
            TrendingWork trendingWork = trendingWorksRecyclerAdapter.getItemAtPosition(indexOfItem);
            trendingWork.setNumberOfFavorites(favoriteWork.getNumberOfFavorites());
            trendingWork.setIsAddedToFavorites(false);
            TrendingWorksRecyclerAdapter.TrendingWorkViewHolder viewHolder = (TrendingWorksRecyclerAdapter.TrendingWorkViewHolder)
                    rvTrendingWorks.findViewHolderForAdapterPosition(indexOfItem);
            log("getIndexOfItem findViewHolderForAdapterPosition : " + viewHolder);
            // A bound, on-screen holder is redrawn now; a cached one is marked for a rebind.
            if (viewHolder != null) {
                viewHolder.updateAddOrRemoveFavoriteButton();
            } else {
                trendingWorksRecyclerAdapter.notifyItemChanged(indexOfItem);
            }
        }
    }

}
