/*
 * Shows the user's exported images in a two-column staggered grid, filtered by one category chosen
 * from a row of tabs. Setup is lazy: onCreateView only inflates the layout, and doInitIfNecessary,
 * when called later, builds the views and tabs, shows the purchase banner and starts a background
 * load. Selecting a tab or moving an image to another category through its context menu restarts
 * the load, and each new load cancels the previous one. A separate overlay in the activity's
 * layout lets categories be reordered by dragging; pressing Done saves the order through
 * ExportedEditorImagesManager and rebuilds the tabs.
 */
package com.meldelia.bharatiya_janata_party_election_tool.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.activities.MainActivity;
import com.meldelia.bharatiya_janata_party_election_tool.adapters.ExportedEditorImageCategoriesRecyclerAdapter;
import com.meldelia.bharatiya_janata_party_election_tool.adapters.MyWorksRecyclerAdapter;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.ExportedEditorImagesManager;
import com.meldelia.bharatiya_janata_party_election_tool.models.ExportedEditorImage;
import com.meldelia.bharatiya_janata_party_election_tool.models.ExportedEditorImageCategory;
import com.meldelia.bharatiya_janata_party_election_tool.models.RemoveDefaultWatermarkType;
import com.meldelia.boilerplate.base.FbbApplication;
import com.meldelia.boilerplate.base.FbbFragment;
import com.meldelia.boilerplate.utils.AsyncTaskV2;
import com.meldelia.boilerplate.utils.ExceptionManager;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.UserRegistrationManager;
import com.meldelia.boilerplate.widgets.recyclerview.FbbRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executor;

public class MyWorksFragment extends FbbFragment {

    /**
     * Read and cleared only in doInitIfNecessary; when it is true and the fragment is already set
     * up, the next call reloads the grid once. Being static, it is shared by all instances.
     */
    public static boolean reloadMyWorksOnShow = false;
    /**
     * -1 means no tab has been selected yet; otherwise it holds the id of the last selected
     * category and is returned by getExportedEditorImageCategoryToUseForNewInsertion.
     */
    public static int exportedEditorImageCategoryIdToUseForNewInsertion = -1;

    /**
     * onAttach casts the host activity to this interface, so the activity must implement it or
     * attaching throws ClassCastException.
     */
    public interface MyWorksFragmentListener extends FbbFragment.FbbFragmentEvents {
        void onMyWorkSelected(ExportedEditorImage exportedEditorImage, ExportedEditorImageCategory exportedEditorImageCategory);

        void onMyWorkShareClicked(ExportedEditorImage exportedEditorImage);

        void onNoWorksYetClicked();
    }

    StaggeredGridLayoutManager staggeredGridLayoutManager;
    RecyclerView rvMyWorks;
    MyWorksRecyclerAdapter myWorksRecyclerAdapter;
    /**
     * The adapter holds this same list, so it is only cleared and refilled in place by
     * LoadMyWorksAsyncTask and never replaced.
     */
    ArrayList<ExportedEditorImage> myWorks;

    FbbRecyclerView rvExportedEditorImageCategories;
    ExportedEditorImageCategoriesRecyclerAdapter exportedEditorImageCategoryRecyclerAdapter;
    /**
     * Backs the manage-categories overlay; dragging reorders it in place, and
     * hideExportedEditorImageCategoryPopup(true) passes it to the manager to save.
     */
    ArrayList<ExportedEditorImageCategory> categoriesToShowInExportedEditorImageCategoryRecyclerView;

    /**
     * The latest load; startLoadingMyWorks cancels it before starting a new one, so results for a
     * category the user has left are dropped.
     */
    LoadMyWorksAsyncTask loadMyWorksAsyncTask;

    ExportedEditorImagesManager exportedEditorImagesManager;
    MyWorksFragmentListener parentListener;

    /**
     * Guards startLoadingMyWorks, because the list, adapter and selected category are null until
     * doInitIfNecessary has run.
     */
    boolean isInitialized = false;

    ItemTouchHelper rvExportedEditorImageCategoriesItemTouchHelper;

    //ui
    View llRemoveAdsForOneYear;
    View llManageExportedEditorImageCategoriesDoneButton;

    TabLayout tlExportedEditorImageCategories;

    /**
     * Categories shown as tabs; the context menu builds its move targets from the same list.
     */
    ArrayList<ExportedEditorImageCategory> exportedEditorImageCategoriesToShow;
    ExportedEditorImageCategory selectedExportedEditorImageCategory;
    View imgManageExportedEditorImageCategoryButton;
    View llExportedEditorImageCategoryContainer;

    public static MyWorksFragment newInstance(int position) {
        MyWorksFragment myFragment = new MyWorksFragment();
        // positionInViewPager is declared in FbbFragment.
        myFragment.positionInViewPager = position;
        return myFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_my_works, container, false);
        return rootView;
    }

    /**
     * Returns true only on the call that performs first-time setup. Order matters: the manager is
     * needed by the categories area and the load, the recycler must exist before
     * LoadMyWorksAsyncTask.onPreExecute touches myWorks and the adapter, and the selected category
     * must be set before doInBackground reads it. isInitialized is set first, otherwise
     * startLoadingMyWorks would return without loading.
     */
    public boolean doInitIfNecessary() {
        boolean initedNow = false;
        if (isInitialized) {
            // On later calls only a pending reload request is served, and the flag is cleared so
            // it runs once.
            if(reloadMyWorksOnShow) {
                startLoadingMyWorks();
                reloadMyWorksOnShow = false;
            }
        } else {
            isInitialized = true;
            initedNow = true;
            reloadMyWorksOnShow = false;
            initializeVariables();
            initializeButtons();
            initializeRecyclerViews();
            initializePurchasePremiumArea();
            initializeCategoriesArea();
            startLoadingMyWorks();
        }
        return initedNow;
    }

    @Override
    protected void initialize() {

    }

    @Override
    protected void initializeVariables() {
        exportedEditorImagesManager = ExportedEditorImagesManager.getInstance(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        parentListener = (MyWorksFragmentListener) activity;
    }

    protected void initializeCategoriesArea() {
        tlExportedEditorImageCategories = (TabLayout) rootView.findViewById(R.id.tlExportedEditorImageCategories);

        exportedEditorImageCategoriesToShow = new ArrayList<>();
        exportedEditorImageCategoriesToShow.addAll(exportedEditorImagesManager.getAllExportedEditorImageCategories());

        // Needs at least one category; an empty list makes get(0) throw. The first category is
        // selected by default, while the static insertion id keeps its value until a tab is
        // selected.
        selectedExportedEditorImageCategory = exportedEditorImageCategoriesToShow.get(0);

        // Each tab carries its category as the tag, which onTabSelected casts back. The first
        // added tab becomes selected, but the listener is attached only afterwards, so this setup
        // does not trigger a load.
        for (ExportedEditorImageCategory catToDisplay : exportedEditorImageCategoriesToShow) {
            TabLayout.Tab tab = tlExportedEditorImageCategories.newTab();
            tab.setText(catToDisplay.displayName);
            tab.setTag(catToDisplay);
            tlExportedEditorImageCategories.addTab(tab);
        }

        // Selecting a tab switches the category and reloads; reselecting the current tab does
        // nothing.
        tlExportedEditorImageCategories.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                log("setSelectedExportedEditorImageCategory : " + tab.getTag());
                setSelectedExportedEditorImageCategory((ExportedEditorImageCategory) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        imgManageExportedEditorImageCategoryButton = rootView.findViewById(R.id.imgManageExportedEditorImageCategoryButton);
        imgManageExportedEditorImageCategoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showManageExportedEditorImageCategoryPopup();
            }
        });
    }

    /**
     * Resolves the target category in three ways: the stored id if a tab was selected; else the id
     * of the first category from the manager, reached through the application context; else 1000
     * when the context is null or any exception occurs. Example: no tab ever selected and
     * categories with ids 5 and 7 gives 5.
     */
    public static int getExportedEditorImageCategoryToUseForNewInsertion() {
        int catToReturn = 1000;
        try {
            if (exportedEditorImageCategoryIdToUseForNewInsertion != -1) {
                return exportedEditorImageCategoryIdToUseForNewInsertion;
            } else {
                //return the id of first category on screen
                Context ctx = FbbApplication.getSharedApplicationContext();
                if (ctx != null) {
                    ArrayList<ExportedEditorImageCategory> cats = ExportedEditorImagesManager.getInstance(ctx).getAllExportedEditorImageCategories();
                    catToReturn = cats.get(0).getId();
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return catToReturn;
    }

    /**
     * Called after the overlay saves. Removing all tabs and adding the first new one selects it,
     * which now fires the listener, so the first category becomes current and its works reload.
     */
    private void reloadCategoriesArea() {
        exportedEditorImageCategoriesToShow.clear();
        exportedEditorImageCategoriesToShow.addAll(exportedEditorImagesManager.getAllExportedEditorImageCategories());

        tlExportedEditorImageCategories.removeAllTabs();
        for (ExportedEditorImageCategory catToDisplay : exportedEditorImageCategoriesToShow) {
            TabLayout.Tab tab = tlExportedEditorImageCategories.newTab();
            tab.setText(catToDisplay.displayName);
            tab.setTag(catToDisplay);
            tlExportedEditorImageCategories.addTab(tab);
        }
    }

    /**
     * The static id also makes newly created images go to the category on screen.
     */
    private void setSelectedExportedEditorImageCategory(ExportedEditorImageCategory toSet) {
        selectedExportedEditorImageCategory = toSet;
        exportedEditorImageCategoryIdToUseForNewInsertion = toSet.getId();
        startLoadingMyWorks();
    }

    /**
     * Runs once, on the first showManageExportedEditorImageCategoryPopup. The views are looked up
     * in the activity, not in rootView, and the overlay starts hidden.
     */
    public void initExportedEditorImageCategoryPopup() {
        llExportedEditorImageCategoryContainer = getActivity().findViewById(R.id.llManageExportedEditorImageCategoriesContainer);
        llExportedEditorImageCategoryContainer.setVisibility(View.GONE);

        llManageExportedEditorImageCategoriesDoneButton = llExportedEditorImageCategoryContainer.findViewById(R.id.llManageExportedEditorImageCategoriesDoneButton);
        llManageExportedEditorImageCategoriesDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the dragged order and hides first, so the rebuilt tabs read the new order
                // back from the manager.
                hideExportedEditorImageCategoryPopup(true);
                reloadCategoriesArea();
            }
        });

        categoriesToShowInExportedEditorImageCategoryRecyclerView = new ArrayList<>();
        rvExportedEditorImageCategories = (FbbRecyclerView) llExportedEditorImageCategoryContainer.findViewById(R.id.rvExportedEditorImageCategories);
        rvExportedEditorImageCategories.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rvExportedEditorImageCategories.setLayoutManager(linearLayoutManager);

        exportedEditorImageCategoryRecyclerAdapter = new ExportedEditorImageCategoriesRecyclerAdapter(getActivity(),
                categoriesToShowInExportedEditorImageCategoryRecyclerView, rvExportedEditorImageCategories,
                100, new ExportedEditorImageCategoriesRecyclerAdapter.ExportedEditorImageCategoriesRecyclerAdapterListener() {
            @Override
            public void doStartDrag(ExportedEditorImageCategory category, RecyclerView.ViewHolder viewHolder) {
                log("doStartDrag : " + category);
                // Drags start only through this adapter callback, because long-press drag is
                // disabled below. The helper field is assigned after the adapter, but is read only
                // when a drag begins.
                rvExportedEditorImageCategoriesItemTouchHelper.startDrag(viewHolder);
            }
        });

        rvExportedEditorImageCategories.setAdapter(exportedEditorImageCategoryRecyclerAdapter);

        rvExportedEditorImageCategoriesItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Only vertical reordering; swipe flags are 0, so items cannot be swiped away.
                final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                final int swipeFlags = 0;
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                log("onMove");
                // Each step swaps two neighbouring slots, so a longer drag is a chain of swaps.
                // Example: dragging the item at 0 to 2 does swap(0,1), then swap(1,2), leaving it
                // at 2 with the others shifted up.
                Collections.swap(categoriesToShowInExportedEditorImageCategoryRecyclerView, viewHolder.getAdapterPosition(), target.getAdapterPosition());
                exportedEditorImageCategoryRecyclerAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                log("Swiped");
            }

            @Override
            public void onMoved(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
                log("Moved");
            }

        });
        rvExportedEditorImageCategoriesItemTouchHelper.attachToRecyclerView(rvExportedEditorImageCategories);
    }

    public boolean isExportedEditorImageCategoryPopupVisible() {
        // False before the overlay has ever been created.
        return (llExportedEditorImageCategoryContainer != null && llExportedEditorImageCategoryContainer.getVisibility() != View.GONE);
    }

    /**
     * Returns true only if the overlay was visible and has now been hidden. With save false the
     * reordering is not stored, and the next show reloads the list from the manager.
     */
    public boolean hideExportedEditorImageCategoryPopup(boolean save) {
        boolean successful = false;
        log("hideExportedEditorImageCategoryPopup : " + save);
        if (llExportedEditorImageCategoryContainer != null && llExportedEditorImageCategoryContainer.getVisibility() != View.GONE) {
            if (save) {
                exportedEditorImagesManager.updateExportedEditorImageCategories(categoriesToShowInExportedEditorImageCategoryRecyclerView);
            }
            llExportedEditorImageCategoryContainer.setVisibility(View.GONE);
            successful = true;
        }
        return successful;
    }

    /**
     * The overlay is created on first use, then refilled from the manager on every show, so
     * unsaved drags from an earlier opening are dropped.
     */
    public void showManageExportedEditorImageCategoryPopup() {
        if (llExportedEditorImageCategoryContainer == null) {
            initExportedEditorImageCategoryPopup();
        }

        llExportedEditorImageCategoryContainer.setVisibility(View.VISIBLE);
        reloadExportedEditorImageCategoryRecyclerView();
    }

    public void reloadExportedEditorImageCategoryRecyclerView() {
        categoriesToShowInExportedEditorImageCategoryRecyclerView.clear();
        categoriesToShowInExportedEditorImageCategoryRecyclerView.addAll(exportedEditorImagesManager.getAllExportedEditorImageCategories());
        exportedEditorImageCategoryRecyclerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initializeRecyclerViews() {
        rvMyWorks = (RecyclerView) rootView.findViewById(R.id.rvMyWorks);
        rvMyWorks.setHasFixedSize(true);

        // Two vertical columns whose items may have different heights.
        staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        rvMyWorks.setLayoutManager(staggeredGridLayoutManager);

        myWorks = new ArrayList<>();

        myWorksRecyclerAdapter = new MyWorksRecyclerAdapter(getActivity(), myWorks, rvMyWorks, 100, new MyWorksRecyclerAdapter.MyWorksRecyclerAdapterListener() {
            @Override
            public void onMyWorkSelected(ExportedEditorImage exportedEditorImage) {
                itemSelected(exportedEditorImage);
            }

            @Override
            public void onMyWorkShareClicked(ExportedEditorImage exportedEditorImage) {
                onMyWorkShowShareClicked(exportedEditorImage);
            }

            @Override
            public void onMyWorkShowContextMenuClicked(ExportedEditorImage exportedEditorImage, View imgContextMenu) {
                handleOnMyWorkShowContextMenuClicked(exportedEditorImage, imgContextMenu);
            }

            @Override
            public void onErrorViewClicked() {
                // The adapter's error view, shown when the grid is empty, passes the tap on to the
                // host.
                parentListener.onNoWorksYetClicked();
            }

        });
        rvMyWorks.setAdapter(myWorksRecyclerAdapter);
        log("rvMyWorks.setAdapter");
    }

    /**
     * Returns false and does nothing before setup; otherwise cancels any running load and starts a
     * new one.
     */
    public boolean startLoadingMyWorks() {
        boolean startedLoading = false;
        if (isInitialized) {
            if (loadMyWorksAsyncTask != null) {
                loadMyWorksAsyncTask.cancelAsyncTask(true);
            }
            loadMyWorksAsyncTask = new LoadMyWorksAsyncTask();
            loadMyWorksAsyncTask.executeOnPreferredExecutor();
            startedLoading = true;
        }
        return startedLoading;
    }

    private void itemSelected(ExportedEditorImage exportedEditorImage) {
        parentListener.onMyWorkSelected(exportedEditorImage, selectedExportedEditorImageCategory);
    }

    private void onMyWorkShowShareClicked(ExportedEditorImage exportedEditorImage) {
        parentListener.onMyWorkShareClicked(exportedEditorImage);
    }

    private void handleOnMyWorkShowContextMenuClicked(final ExportedEditorImage exportedEditorImage, View imgContextMenu) {
        PopupMenu popup = new PopupMenu(getActivity(), imgContextMenu);
        //Inflating the Popup using xml file
        final Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(R.menu.menu_item_exported_editor_image, menu);
        // A disabled header item precedes one item per tab category, whose item id is that
        // category's id. The image's current category is marked checked and hidden, so only other
        // categories are offered.
        MenuItem subMenuTitle = menu.add(0, 0, 0, "Choose Category"); //groupId, itemId, order, title
        subMenuTitle.setEnabled(false);
        for (ExportedEditorImageCategory cat : exportedEditorImageCategoriesToShow) {
            MenuItem subMenuItem = menu.add(0, cat.getId(), 0, cat.getDisplayName());
            if (exportedEditorImage.getCategoryId() == cat.getId()) {
                subMenuItem.setChecked(true);
                subMenuItem.setVisible(false);
            }
        }

        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                // The clicked item's id is taken as the target category; the change runs 100 ms
                // later through a Handler on the current thread's looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Writes the new category to the image's file, then reloads, so the moved
                        // image leaves the current category's grid.
                        exportedEditorImage.updateCategoryIdToFile(item.getItemId());
                        FbbUtils.showShortToast(getActivity(), "Moved to : " + item.getTitle());
                        startLoadingMyWorks();
                    }
                }, 100);
                return true;
            }
        });
        popup.show();//showing popup menu
    }

    /**
     * The banner is set up only when the pages tab is disabled and UserRegistrationManager says to
     * show it; otherwise its visibility stays as in the layout.
     */
    protected void initializePurchasePremiumArea() {
        llRemoveAdsForOneYear = rootView.findViewById(R.id.llRemoveAdsForOneYear);

        if (!FbbApplication.isPagesTabEnabled()) {
            if (!UserRegistrationManager.getInstance(getActivity()).shallShowPurchasePremiumView()) {
                log("User already has interstitial removed or this view closed : not showing llRemoveAdsForOneYear (shallShowPurchasePremiumView is false) ");
            } else {
                llRemoveAdsForOneYear.setVisibility(View.VISIBLE);
                llRemoveAdsForOneYear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showBuyPremiumToRemoveAdsFlow();
                    }
                });
                llRemoveAdsForOneYear.findViewById(R.id.ivRemoveAdsForOneYearClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removePurchasePremiumArea();
                    }
                });
            }
        }

    }

    /**
     * Changes visibility only, unlike removePurchasePremiumArea, which also records the close.
     */
    public void hidePurchasePremiumArea() {
        llRemoveAdsForOneYear.setVisibility(View.GONE);
    }

    protected void removePurchasePremiumArea() {
        llRemoveAdsForOneYear.setVisibility(View.GONE);
        // Records the close through UserRegistrationManager, in addition to hiding the banner.
        UserRegistrationManager.getInstance(getActivity()).setAsPurchasePremiumViewClosed();
    }

    /**
     * Requires the host to be MainActivity; any other activity makes the cast throw.
     */
    protected void showBuyPremiumToRemoveAdsFlow() {
        ((MainActivity) getActivity()).showBuyPremiumViaGoogleInAppBilling(RemoveDefaultWatermarkType.ADS_ONLY_FOR_ONE_YEAR);
    }

    protected void showContactUsToResolveIssuesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Contact Us Via Phone?");

        String dialogDescription = getResources().getString(R.string.callUsDialogDescription);
        // The placeholder in the string resource is replaced with the support number, which the
        // Call and Copy buttons look up again.
        dialogDescription = dialogDescription.replace("@primarySupportNumber@", FbbUtils.getPrimarySupportPhoneNumber(getActivity()));

        builder.setMessage(dialogDescription);
        builder.setPositiveButton("Call", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                FbbUtils.callToPhoneNo(getActivity(), FbbUtils.getPrimarySupportPhoneNumber(getActivity()));
            }
        });
        builder.setNeutralButton("Copy Phone No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                FbbUtils.setClipboardData(getActivity(), FbbUtils.getPrimarySupportPhoneNumber(getActivity()));
                FbbUtils.showShortToast(getActivity(), "Phone Number copied to clipboard");
            }
        });

        builder.show();
    }


    /**
     * Clears the grid on the main thread, fetches the selected category's images in the background
     * and appends them on completion, unless this task has been cancelled.
     */
    class LoadMyWorksAsyncTask extends AsyncTaskV2<Object, Integer, ArrayList<ExportedEditorImage>> {
        @Override
        protected void onPreExecute() {
            // Clearing before the fetch empties the grid at once, so the previous category's
            // images are not shown while loading.
            myWorks.clear();
            myWorksRecyclerAdapter.notifyDataSetChanged();
        }

        @Override
        protected Executor getPreferredExecutor() {
            // Runs on the parallel executor provided by AsyncTaskV2.
            return EXECUTORS.PARALLEL;
        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {
            // Ignores the argument and always asks for interruption.
            this.cancel(true);
        }

        @Override
        protected ArrayList<ExportedEditorImage> doInBackground(Object... params) {
            ArrayList<ExportedEditorImage> loadedMyWorks = new ArrayList<>();
            try {
                // The category is read when the background work runs, not when the task is
                // created.
                int idToSearch = selectedExportedEditorImageCategory.getId();
                loadedMyWorks = exportedEditorImagesManager.getAllExportedEditorImages(idToSearch);
            } catch (Error e) {
                ExceptionManager.processCaughtException(getActivity(), e, "Error in loading Files And Folder async task ");
            } catch (Exception exp) {
                ExceptionManager.processCaughtException(getActivity(), exp, "Error in loading Files And Folder async task ");
            }
            return loadedMyWorks;
        }

        @Override
        protected void onPostExecute(ArrayList<ExportedEditorImage> loadedMyWorks) {
            // A cancelled task adds nothing, since the newer task has already cleared the list for
            // its own results.
            if (!isCancelled()) {
                if (loadedMyWorks != null) {
                    myWorks.addAll(loadedMyWorks);
                }
                // An empty result switches the adapter to its error view, whose tap calls
                // onNoWorksYetClicked.
                if (myWorks.size() > 0) {
                    myWorksRecyclerAdapter.setToNormalMode();
                } else {
                    myWorksRecyclerAdapter.setToErrorMode();
                }
            }
        }
    }
}
