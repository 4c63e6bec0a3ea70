/*
 * Shows the user's favorite works in a two-column staggered grid and reports selections and
 * removals to the hosting activity. Setup is deferred: onCreateView only inflates the layout, and
 * doInitIfNecessary must be called from outside to create the manager, buttons and grid and to
 * start the first load. Each load runs a background task that empties the shared favoriteWorks
 * list, fetches every favorite from the manager, refills the list and switches the adapter between
 * normal and error mode. Removing a favorite first turns it off on the server, then deletes it
 * locally, and only then tells the activity. The static reloadFavoritesOnShow flag is shared by
 * all instances and is used up by the next doInitIfNecessary call.
 */
package com.meldelia.bharatiya_janata_party_election_tool.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.adapters.FavoriteWorksRecyclerAdapter;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.FavoriteWorksManager;
import com.meldelia.bharatiya_janata_party_election_tool.models.FavoriteWork;
import com.meldelia.boilerplate.base.FbbFragment;
import com.meldelia.boilerplate.utils.AsyncTaskV2;
import com.meldelia.boilerplate.utils.ExceptionManager;
import com.meldelia.boilerplate.utils.FbbUtils;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public class FavoriteWorksFragment extends FbbFragment {

    /**
     * Set in initializeVariables, so it stays null until doInitIfNecessary has run;
     * removeFavoriteWork and the load task depend on it.
     */
    FavoriteWorksManager favoriteWorksManager;

    //whether to force reload of the favorite works when showing this fragment.
    public static boolean reloadFavoritesOnShow = false;

    /**
     * Assigned in onAttach by casting the activity, so the hosting activity must implement
     * FavoriteWorksFragmentListener or attaching throws ClassCastException.
     */
    FavoriteWorksFragmentListener parentListener;

    public interface FavoriteWorksFragmentListener extends FbbFragmentEvents {
        public void onFavoriteWorkSelected(FavoriteWork favoriteWork);
        public void onFavoriteWorkRemoved(FavoriteWork favoriteWork, boolean needsReloadFromServer);
        public  void onNoFavoriteWorksYetClicked();
    }

    //Views
    RecyclerView rvFavoriteWorks;

    //Layout Managers
    StaggeredGridLayoutManager staggeredGridLayoutManager;

    //Adapters
    FavoriteWorksRecyclerAdapter favoriteWorksRecyclerAdapter;

    //Data
    ArrayList<FavoriteWork> favoriteWorks;


    //Async Tasks
    LoadFavoriteWorksAsyncTask loadFavoriteWorksAsyncTask;


    //Methods
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_favorite_works, container, false);
        return rootView;
    }

    /**
     * Guards the one-time setup in doInitIfNecessary and makes startLoadingFavoriteWorks and
     * removeFavoriteWorkFromRecyclerView do nothing before it.
     */
    boolean isInitialized = false;

    /**
     * Returns true only on the first call. Example: the first call sets everything up, loads and
     * returns true; a later call with reloadFavoritesOnShow false does nothing and returns false;
     * a later call with the flag true reloads, clears the flag and returns false.
     */
    public boolean doInitIfNecessary() {
        boolean firstinit = false;
        if (isInitialized) {
            if(reloadFavoritesOnShow) {
                startLoadingFavoriteWorks();

                //reset
                reloadFavoritesOnShow = false;
            }
        } else {
            // Set before startLoadingFavoriteWorks below, which does nothing while this is false.
            isInitialized = true;
            firstinit = true;

            //also reset flags when doing init, if they were pending from before.
            reloadFavoritesOnShow = false;

            // Order matters: the manager must exist before the load task uses it, and the list and
            // adapter made in initializeRecyclerViews must exist before the task's onPreExecute
            // clears and notifies them.
            initializeVariables();
            initializeButtons();
            initializeRecyclerViews();
            startLoadingFavoriteWorks();
        }
        return firstinit;
    }

    @Override
    protected void initialize() {

        //No need to do anything here. have individual initialize() methods called from outside,
        // that way we can postpone if needed.
    }

    @Override
    protected void initializeVariables() {
        favoriteWorksManager = FavoriteWorksManager.getInstance(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        //Keep the activity updated of the fragment events
        parentListener = (FavoriteWorksFragmentListener) activity;
    }

    @Override
    protected void initializeRecyclerViews() {
        //RecyclerView
        rvFavoriteWorks = (RecyclerView) rootView.findViewById(R.id.rvFavoriteWorks);
        rvFavoriteWorks.setHasFixedSize(true);

        // Two columns, scrolling vertically.
        staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        rvFavoriteWorks.setLayoutManager(staggeredGridLayoutManager);

        //Adapter
        favoriteWorks = new ArrayList<>();
        // The adapter is handed this same list object, so loading and removal change it in place
        // and then notify the adapter rather than passing a new list.
        favoriteWorksRecyclerAdapter = new FavoriteWorksRecyclerAdapter(getActivity(), favoriteWorks, rvFavoriteWorks, 100, new FavoriteWorksRecyclerAdapter.FavoriteWorksRecyclerAdapterListener() {
            @Override
            public void onFavoriteWorkSelected(FavoriteWork favoriteWork) {
                itemSelected(favoriteWork);
            }

            @Override
            public void onRemoveFavoriteClicked(final FavoriteWork favoriteWork, FavoriteWorksRecyclerAdapter.FavoriteWorkViewHolder favoriteWorkViewHolder) {
                removeFavoriteWork(favoriteWork, favoriteWorkViewHolder);

            }

            @Override
            public void onErrorViewClicked() {
                parentListener.onNoFavoriteWorksYetClicked();
            }
        });

        rvFavoriteWorks.setAdapter(favoriteWorksRecyclerAdapter);


        log("rvFavoriteWorks.setAdapter");
    }


    /**
     * Works in two steps: the server toggle runs first, and only on success is the local copy
     * deleted and the activity told, with needsReloadFromServer false because the server was
     * already updated. The grid itself is not changed here.
     */
    public void removeFavoriteWork(final FavoriteWork favoriteWork, FavoriteWorksRecyclerAdapter.FavoriteWorkViewHolder favoriteWorkViewHolder) {
        favoriteWorksManager.toggleFavoriteStatusOfTrendingWorkInServer(favoriteWork, false, new FavoriteWorksManager.ToggleFavoriteStatusOfTrendingWorkInServerListener() {
            @Override
            public void onToggleFavoriteStatusOfTrendingWorkInServerSuccessful() {
                favoriteWorksManager.deleteSingleFavoriteWorkFromVaultAsync(favoriteWork, new FavoriteWorksManager.DeleteSingleFavoriteWorkFromVaultListener() {
                    @Override
                    public void onFavoriteWorkDeleteSuccessful() {
                        parentListener.onFavoriteWorkRemoved(favoriteWork, false);
                    }

                    @Override
                    public void onFavoriteWorkDeleteError() {
                    }
                });
            }

            @Override
            public void onToggleFavoriteStatusOfTrendingWorkInServerFailed(String errorMessage) {
                // On server failure only the message is shown; the local copy and the grid stay
                // unchanged.
                FbbUtils.showShortToast(
                        getActivity(),
                        errorMessage
                );
            }
        });
    }


    /**
     * Restarts loading and returns false if setup has not run yet. Any running task is cancelled
     * first; its onPostExecute then skips its result, so an old result cannot be added after a
     * newer task has cleared the list.
     */
    public boolean startLoadingFavoriteWorks() {

        boolean success = false;
        if (isInitialized) {

            if (loadFavoriteWorksAsyncTask != null) {
                loadFavoriteWorksAsyncTask.cancelAsyncTask(true);
            }
            loadFavoriteWorksAsyncTask = new LoadFavoriteWorksAsyncTask();
            loadFavoriteWorksAsyncTask.executeOnPreferredExecutor();

            success = true;
        }
        return success;
    }

    private void itemSelected(FavoriteWork favoriteWork) {
        parentListener.onFavoriteWorkSelected(favoriteWork);
    }

    class LoadFavoriteWorksAsyncTask extends AsyncTaskV2<Object, Integer, ArrayList<FavoriteWork>> {


        @Override
        protected void onPreExecute() {


            //for refreshing, need to clear first.
            favoriteWorks.clear();
            // Clearing before the fetch empties the grid at once and keeps the later addAll from
            // duplicating entries on a reload.
            favoriteWorksRecyclerAdapter.notifyDataSetChanged();
        }

        @Override
        protected Executor getPreferredExecutor() {
            return EXECUTORS.PARALLEL;
        }

        @Override
        public void cancelAsyncTask(boolean shouldInterruptTask) {
            // The argument is ignored; cancel is always called with interruption allowed.
            cancel(true);
        }


        @Override
        protected ArrayList<FavoriteWork> doInBackground(Object... params) {
            //prevent null pointer exceptions in case wanted to send back null for any reason
            ArrayList<FavoriteWork> loadedFavoriteWorks = new ArrayList<>();

            // Both Errors and Exceptions are caught and reported, and the empty list made above is
            // returned instead, which makes onPostExecute switch to error mode.
            try {

                loadedFavoriteWorks = favoriteWorksManager.getAllFavoriteWorks();


            }catch (Error err) {
                ExceptionManager.processCaughtException(getActivity(), err, "Error in loading favorite works async task ");
            }
            catch (Exception exp) {
                ExceptionManager.processCaughtException(getActivity(), exp, "Error in loading favorite works async task ");
            }
            return loadedFavoriteWorks;



        }

        @Override
        protected void onPostExecute(ArrayList<FavoriteWork> loadedFavoriteWorks) {
            // A cancelled task leaves the list alone, because a newer task owns it.
            if (!isCancelled()) {

                if (loadedFavoriteWorks != null) {
                    favoriteWorks.addAll(loadedFavoriteWorks);
                }
                //Send data to UI
                if (favoriteWorks.size() > 0) {
                    favoriteWorksRecyclerAdapter.setToNormalMode();
                } else {
                    favoriteWorksRecyclerAdapter.setToErrorMode();
                }



            }
        }



    }


    public  static FavoriteWorksFragment newInstance(int pos) {
        // The position is kept in the field inherited from the base fragment.
        FavoriteWorksFragment messageFola = new FavoriteWorksFragment();
        messageFola.positionInViewPager = pos;
        return messageFola;
    }

    /**
     * Drops one favorite from the grid without reloading. It only acts if the item is found both
     * in the adapter's views and in the list. When the last favorite goes, a reload runs so that
     * the adapter ends up in error mode.
     */
    public void removeFavoriteWorkFromRecyclerView(FavoriteWork favoriteWork) {


        if( !isInitialized ) {
            return; //no removal required, nothing was even loaded
        }
        log("Removing From R V : "+favoriteWork);
        int viewPos = favoriteWorksRecyclerAdapter.getViewHolderIndexOfItem(favoriteWork);
        int listPos = favoriteWorks.indexOf(favoriteWork);
        if (viewPos != -1 && listPos != -1) {
            favoriteWorks.remove(listPos);
            //Remove special card if needed
            if (favoriteWorksRecyclerAdapter.getItemViewType(favoriteWorksRecyclerAdapter.getItemCount()) == 2) {
                favoriteWorksRecyclerAdapter.notifyItemRemoved(favoriteWorksRecyclerAdapter.getItemCount());
            }
            // Uses the adapter's own index rather than listPos, because the index the adapter
            // reports for the card may differ from the list index.
            favoriteWorksRecyclerAdapter.notifyItemRemoved(viewPos);

            //refresh list if needed
            if (favoriteWorks.size() == 0) {
                startLoadingFavoriteWorks();
            }
        }
    }
}
