package com.toptoche.searchablespinnerlibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Stand-in for com.toptoche.searchablespinnerlibrary.SearchableSpinner (miteshpithadiya's
 * SearchableSpinner), because no registry this build can reach serves it. A Spinner that, when
 * tapped, opens an AlertDialog with the title, a filter field and the adapter's items (their
 * toString()); a tapped item becomes the spinner's selection. The positive button just closes.
 */
public class SearchableSpinner extends Spinner {

    private String title;
    private String positiveButtonText;

    public SearchableSpinner(Context context) {
        super(context);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPositiveButton(String positiveButtonText) {
        this.positiveButtonText = positiveButtonText;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && isEnabled()) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        showSearchDialog();
        return true;
    }

    private void showSearchDialog() {
        final SpinnerAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }
        Context context = getContext();

        final ArrayList<String> labels = new ArrayList<>();
        final ArrayList<Integer> positions = new ArrayList<>();
        final ArrayAdapter<String> listAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, labels);
        fillMatches(adapter, "", labels, positions);

        final EditText etFilter = new EditText(context);
        etFilter.setSingleLine(true);
        etFilter.setHint(android.R.string.search_go);

        ListView lvItems = new ListView(context);
        lvItems.setAdapter(listAdapter);

        LinearLayout llDialogView = new LinearLayout(context);
        llDialogView.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        llDialogView.setPadding(padding, padding / 2, padding, 0);
        llDialogView.addView(etFilter, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        llDialogView.addView(lvItems, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(llDialogView)
                .setPositiveButton(positiveButtonText != null ? positiveButtonText : context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                })
                .create();

        etFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                fillMatches(adapter, s.toString(), labels, positions);
                listAdapter.notifyDataSetChanged();
            }
        });

        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSelection(positions.get(position));
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Case-insensitive "contains" match of the filter against each item's toString().
     */
    private static void fillMatches(SpinnerAdapter adapter, String filter, ArrayList<String> labels, ArrayList<Integer> positions) {
        labels.clear();
        positions.clear();
        String needle = filter.trim().toLowerCase(Locale.ENGLISH);
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            String label = String.valueOf(item);
            if (needle.isEmpty() || label.toLowerCase(Locale.ENGLISH).contains(needle)) {
                labels.add(label);
                positions.add(i);
            }
        }
    }
}
