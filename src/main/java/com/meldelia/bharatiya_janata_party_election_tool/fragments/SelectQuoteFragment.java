/*
 * Shows quotes in a full-screen dialog where choosing a category refills the quote list below it.
 * Tapping a quote reports it to the listener and dismisses; the close button and the back key both
 * go through handleBackPressed, which reports a cancel and dismisses. quoteItems is the one list
 * backing the adapter, so showQuotesOf changes it in place and never replaces it.
 */
package com.meldelia.bharatiya_janata_party_election_tool.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.controllers.QuotesManager;
import com.meldelia.bharatiya_janata_party_election_tool.models.QuoteCategory;
import com.meldelia.bharatiya_janata_party_election_tool.models.QuoteItem;
import com.meldelia.boilerplate.base.FbbDialogFragment;

import java.util.ArrayList;

/**
 * A spinner of QuotesManager's categories above the list of the chosen category's quotes. The
 * caller makes sure QuotesManager has its shared instance before showing this.
 */
public class SelectQuoteFragment extends FbbDialogFragment {

    public interface SelectQuoteFragmentListener {
        void onQuoteSelected(QuoteItem quoteItem);

        void onQuoteCancelled();
    }

    /**
     * selectedQuoteCategory is the category shown first; null shows the first one.
     */
    public static SelectQuoteFragment newInstance(QuoteCategory selectedQuoteCategory, SelectQuoteFragmentListener listener) {
        SelectQuoteFragment selectQuoteFragment = new SelectQuoteFragment();
        selectQuoteFragment.selectedQuoteCategory = selectedQuoteCategory;
        selectQuoteFragment.parentListener = listener;
        return selectQuoteFragment;
    }

    QuoteCategory selectedQuoteCategory;
    SelectQuoteFragmentListener parentListener;

    ArrayList<QuoteCategory> quoteCategories;
    ArrayList<QuoteItem> quoteItems = new ArrayList<>();

    Spinner spQuoteCategories;
    ListView lvQuoteItems;
    TextView tvNoQuotes;
    QuoteItemsAdapter quoteItemsAdapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back is routed to handleBackPressed so the listener hears a cancel rather than the
        // dialog just closing.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };
        // A window feature has to be requested before any content is set, which is why it is done
        // while the dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretches the window to the full screen in both directions once the base class has
            // started the dialog.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_quote, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        // initializeVariables comes first because the others use its views and quoteCategories,
        // and the list adapter must exist before initializeSpinners calls showQuotesOf.
        initializeVariables();
        initializeButtons();
        initializeListViews();
        initializeSpinners();
    }

    @Override
    protected void initializeVariables() {
        spQuoteCategories = (Spinner) rootView.findViewById(R.id.spSelectQuoteCategories);
        lvQuoteItems = (ListView) rootView.findViewById(R.id.lvSelectQuoteItems);
        tvNoQuotes = (TextView) rootView.findViewById(R.id.tvSelectQuoteNothingFound);
        quoteCategories = QuotesManager.getInstance(getActivity().getApplicationContext()).getQuoteCategories();
        // A null from QuotesManager becomes an empty list, so the spinner has no entries and the
        // list shows its empty view.
        if (quoteCategories == null) {
            quoteCategories = new ArrayList<>();
        }
    }

    @Override
    protected void initializeButtons() {
        rootView.findViewById(R.id.imgSelectQuoteCloseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBackPressed();
            }
        });
    }

    @Override
    protected void initializeListViews() {
        quoteItemsAdapter = new QuoteItemsAdapter();
        lvQuoteItems.setAdapter(quoteItemsAdapter);
        lvQuoteItems.setEmptyView(tvNoQuotes);
        lvQuoteItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null listener is allowed; the dialog still closes.
                if (parentListener != null) {
                    parentListener.onQuoteSelected(quoteItems.get(position));
                }
                dismiss();
            }
        });
    }

    @Override
    protected void initializeSpinners() {
        ArrayList<String> categoryNames = new ArrayList<>();
        // Matching is by id rather than by object, so a category object from an earlier load still
        // selects its entry; with no match the first category is shown.
        int selectedIndex = 0;
        for (int i = 0; i < quoteCategories.size(); i++) {
            QuoteCategory quoteCategory = quoteCategories.get(i);
            categoryNames.add(quoteCategory.getDisplayName());
            if (selectedQuoteCategory != null && selectedQuoteCategory.getId() == quoteCategory.getId()) {
                selectedIndex = i;
            }
        }
        ArrayAdapter<String> categoriesAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, categoryNames);
        categoriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spQuoteCategories.setAdapter(categoriesAdapter);
        spQuoteCategories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showQuotesOf(quoteCategories.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // With no categories nothing is selected and the list stays on its empty view. Otherwise
        // the list is filled directly, and the spinner's own selection callback may fill it again
        // with the same quotes.
        if (!quoteCategories.isEmpty()) {
            spQuoteCategories.setSelection(selectedIndex);
            showQuotesOf(quoteCategories.get(selectedIndex));
        }
    }

    private void showQuotesOf(QuoteCategory quoteCategory) {
        log("showQuotesOf : " + quoteCategory);
        quoteItems.clear();
        // Example: going from a category with 10 quotes to one with 3 leaves exactly 3 rows,
        // because the shared list is cleared first.
        quoteItems.addAll(quoteCategory.getQuoteItems());
        quoteItemsAdapter.notifyDataSetChanged();
        // Scrolls back to the first quote so a new category does not open at the old scroll
        // position.
        lvQuoteItems.setSelection(0);
    }

    private void handleBackPressed() {
        if (parentListener != null) {
            parentListener.onQuoteCancelled();
        }
        dismiss();
    }

    class QuoteItemsAdapter extends ArrayAdapter<QuoteItem> {
        QuoteItemsAdapter() {
            // Resource 0 is passed because getView inflates its own layout; the adapter is built
            // on quoteItems, so clearing and refilling that list changes what it shows.
            super(getActivity(), 0, quoteItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Reuses the row given in convertView and inflates only when there is none.
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_picker_select_quote, parent, false);
            }
            ((TextView) view.findViewById(R.id.tvSelectQuoteItemText)).setText(getItem(position).getTextContentInUnicode());
            return view;
        }
    }
}
