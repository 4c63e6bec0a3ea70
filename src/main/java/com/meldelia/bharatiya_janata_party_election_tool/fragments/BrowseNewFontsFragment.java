/*
 * Drives a full-screen font download dialog. initialize shows the cached catalogue at once, then
 * asks the server for a newer one. The request sends the cached version, or 0 when nothing is
 * cached, and a non-empty reply replaces both the prefs cache and the list. Each row takes its
 * state from its NewFont: file on disk, downloading with a percentage, or downloadable. Tapping a
 * row starts downloadNewFont, which sets the flags and refreshes the adapter as progress arrives.
 * Callbacks that touch views first check isActivityFinished.
 */
package com.meldelia.bharatiya_janata_party_election_tool.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldelia.bharatiya_janata_party_election_tool.R;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFontLanguage;
import com.meldelia.boilerplate.base.FbbDialogFragment;
import com.meldelia.boilerplate.utils.FbbApi;
import com.meldelia.boilerplate.utils.FbbFileSystem;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.UserRegistrationManager;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the fonts the server offers (GET_ALL_FONTS_DATA) and downloads the tapped ones into
 * FbbFileSystem.getCustomFontsDirectory()/&lt;language&gt;/&lt;font id&gt;.&lt;ttf|otf&gt;, where
 * CustomFontsManager finds them. The catalogue is kept in shared prefs with its version, so the
 * server answers an unchanged catalogue with an empty list and the cached one is shown. Back and
 * the done button both end with onBrowseNewFontsFragmentDone.
 */
public class BrowseNewFontsFragment extends FbbDialogFragment {

    /**
     * Holds the catalogue as a JSON array string; getCachedFontsJsonArray reads it, and only a
     * non-empty server reply overwrites it.
     */
    private static final String FONTS_JSON_SHARED_PREFS = "BROWSE_NEW_FONTS_JSON_SHARED_PREFS";
    /**
     * The version the server sent with that catalogue, stored as a long and sent back as
     * currentVersion.
     */
    private static final String FONTS_VERSION_SHARED_PREFS = "BROWSE_NEW_FONTS_CURRENT_VERSION_SHARED_PREFS";

    public interface BrowseNewFontsFragmentListener {
        void onBrowseNewFontsFragmentDone();
    }

    public static BrowseNewFontsFragment newInstance(BrowseNewFontsFragmentListener listener) {
        BrowseNewFontsFragment browseNewFontsFragment = new BrowseNewFontsFragment();
        // The listener lives in a field, not in arguments, so a fragment the system recreates has
        // none; handleDone copes with that by checking for null.
        browseNewFontsFragment.parentListener = listener;
        return browseNewFontsFragment;
    }

    BrowseNewFontsFragmentListener parentListener;

    ListView lvNewFonts;
    View llLoadingNewFonts;
    TextView tvNewFontsMessage;
    NewFontsAdapter newFontsAdapter;
    /**
     * The adapter is built on this very list, so showNewFonts clears and refills it in place and
     * then calls notifyDataSetChanged.
     */
    ArrayList<NewFont> newFonts = new ArrayList<>();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The caller makes this not cancelable; back still ends through the done path.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleDone();
            }
        };
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflateRootView must run first because initialize looks up its views on rootView.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_browse_new_fonts, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializeButtons();
        initializeListViews();
        // The cached fonts appear straight away, so the list is not empty while the request runs
        // or if it fails.
        showNewFonts(getCachedFontsJsonArray());
        loadNewFontsFromServer();
    }

    @Override
    protected void initializeVariables() {
        lvNewFonts = (ListView) rootView.findViewById(R.id.lvBrowseNewFontsItems);
        llLoadingNewFonts = rootView.findViewById(R.id.llBrowseNewFontsLoading);
        tvNewFontsMessage = (TextView) rootView.findViewById(R.id.tvBrowseNewFontsMessage);
    }

    @Override
    protected void initializeButtons() {
        rootView.findViewById(R.id.imgBrowseNewFontsCloseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleDone();
            }
        });
        rootView.findViewById(R.id.tvBrowseNewFontsDoneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleDone();
            }
        });
    }

    @Override
    protected void initializeListViews() {
        newFontsAdapter = new NewFontsAdapter();
        lvNewFonts.setAdapter(newFontsAdapter);
    }

    private JSONArray getCachedFontsJsonArray() {
        // A missing key gives null and an unparsable string is logged. Both cases return an empty
        // array, so callers can read length() without a null check.
        String json = FbbUtils.getStringFromSharedPreferences(getActivity(), FONTS_JSON_SHARED_PREFS, null);
        if (!TextUtils.isEmpty(json)) {
            try {
                return new JSONArray(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONArray();
    }

    private void loadNewFontsFromServer() {
        llLoadingNewFonts.setVisibility(View.VISIBLE);
        tvNewFontsMessage.setVisibility(View.GONE);
        FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject response) {
                JSONArray fontsArr = response.optJSONArray("fonts");
                // An empty list means the cached catalogue is still the latest one.
                if (fontsArr != null && fontsArr.length() > 0 && getActivity() != null) {
                    FbbUtils.saveToSharedPreferences(getActivity(), FONTS_JSON_SHARED_PREFS, fontsArr.toString());
                    // A reply without "version" stores 0, and 0 is then what the next request
                    // sends as currentVersion.
                    FbbUtils.saveToSharedPreferences(getActivity(), FONTS_VERSION_SHARED_PREFS, response.optLong("version", 0));
                    if (!isActivityFinished()) {
                        showNewFonts(fontsArr);
                    }
                }
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                log("onApiRequestError : " + errorMessage);
                // The error text appears only when nothing is listed, not even the cache;
                // otherwise the cached fonts stay on screen with no message.
                if (!isActivityFinished() && newFonts.isEmpty()) {
                    tvNewFontsMessage.setText("Failed to load the fonts : " + errorMessage);
                    tvNewFontsMessage.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onApiRequestAlways(String data) {
                if (!isActivityFinished()) {
                    // Hides the spinner shown at the start of the request, whatever the outcome.
                    llLoadingNewFonts.setVisibility(View.GONE);
                }
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject payloadConfig = new JSONObject();
                payloadConfig.put("deviceUniqueId", UserRegistrationManager.getInstance(getActivity().getApplicationContext()).getDeviceUniqueId());
                long currentVersion = 0;
                // Without a cached list, ask for everything.
                if (getCachedFontsJsonArray().length() > 0) {
                    // Example: a cache of 12 fonts with stored version 7 sends currentVersion 7,
                    // while an empty cache sends 0 even when a version is stored.
                    currentVersion = FbbUtils.getLongFromSharedPreferences(getActivity().getApplicationContext(), FONTS_VERSION_SHARED_PREFS, 0);
                }
                payloadConfig.put("currentVersion", currentVersion);
                return payloadConfig;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.GET_ALL_FONTS_DATA;
            }
        });
    }

    private void showNewFonts(JSONArray fontsArr) {
        // Clearing first means a server list replaces the cached one instead of adding to it. An
        // entry that fails to parse, such as one missing id or file.url, is logged and skipped,
        // and the rest are kept.
        newFonts.clear();
        for (int i = 0; i < fontsArr.length(); i++) {
            try {
                newFonts.add(NewFont.from(fontsArr.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        newFontsAdapter.notifyDataSetChanged();
    }

    private void downloadNewFont(final NewFont newFont) {
        // Stops a second download while one is running and skips fonts already on disk; the
        // disabled row does the same on screen, but the click listener stays attached.
        if (newFont.isDownloading || newFont.getFile().exists()) {
            return;
        }
        newFont.isDownloading = true;
        // Reset to 0 so the row shows 0% rather than a value left over from an earlier attempt.
        newFont.downloadProgress = 0;
        newFontsAdapter.notifyDataSetChanged();
        FbbApi.downloadFileFromNetwork(new FbbApi.DownloadFileListener() {
            @Override
            public void onBeforeStart() {
            }

            @Override
            public String getDownloadUrl() {
                // A url starting with "/" is relative to the server root, so ERP_TRIMMED_ROOT is
                // put in front; "/fonts/a.ttf" becomes ERP_TRIMMED_ROOT + "/fonts/a.ttf", while a
                // full url is used unchanged.
                return newFont.url.startsWith("/") ? FbbApi.ERP_TRIMMED_ROOT + newFont.url : newFont.url;
            }

            @Override
            public String getFilePathToSave() {
                // Creates the per-language folder first, because it may not exist yet for this
                // font's language.
                newFont.getFile().getParentFile().mkdirs();
                return newFont.getFile().getAbsolutePath();
            }

            @Override
            public int getFileLengthInBytes() {
                // Passes the catalogue size, or 0 when the entry gave none.
                return (int) newFont.size;
            }

            @Override
            public void onDownloadProgress(int progress) {
                // Progress is kept on the NewFont rather than in the row view because rows are
                // recycled; getView reads it back as the percent label.
                newFont.downloadProgress = progress;
                if (!isActivityFinished()) {
                    newFontsAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onDownloadSuccessful() {
                log("onDownloadSuccessful : " + newFont.getFile().getAbsolutePath());
            }

            @Override
            public void onDownloadFailed(String errorMessage) {
                log("onDownloadFailed : " + newFont.id + " : " + errorMessage);
                if (!isActivityFinished()) {
                    FbbUtils.showShortToast(getActivity(), "Failed to download " + newFont.name);
                }
            }

            @Override
            public void onDownloadAlways(String data) {
                // Cleared whether the download worked or failed, so the row then shows Downloaded
                // if the file exists, or Download again if it does not.
                newFont.isDownloading = false;
                if (!isActivityFinished()) {
                    newFontsAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void handleDone() {
        if (parentListener != null) {
            parentListener.onBrowseNewFontsFragmentDone();
        }
        // Dismisses even when no listener is set.
        dismiss();
    }

    /**
     * One entry of the fonts catalogue: {id, name, language, file:{url, size}}.
     */
    static class NewFont {
        String id;
        String name;
        CustomFontLanguage language;
        String url;
        long size;
        boolean isDownloading;
        int downloadProgress;

        /**
         * id and file.url are required and throw when absent. name falls back to the id, size to
         * 0, and a missing language reaches CustomFontLanguage.from as an empty string.
         */
        static NewFont from(JSONObject jsonObject) throws JSONException {
            NewFont newFont = new NewFont();
            newFont.id = jsonObject.getString("id");
            newFont.name = jsonObject.optString("name", newFont.id);
            newFont.language = CustomFontLanguage.from(jsonObject.optString("language"));
            JSONObject file = jsonObject.getJSONObject("file");
            newFont.url = file.getString("url");
            newFont.size = file.optLong("size", 0);
            return newFont;
        }

        /**
         * The file CustomFontsManager reads: &lt;custom fonts&gt;/&lt;language&gt;/&lt;id&gt;.otf for an
         * .otf url, .ttf otherwise.
         */
        File getFile() {
            // The check is case-insensitive, so a url ending in ".OTF" also gets .otf.
            String extension = url.toLowerCase().endsWith(".otf") ? ".otf" : ".ttf";
            return new File(new File(FbbFileSystem.getCustomFontsDirectory(), language.toString()), id + extension);
        }
    }

    class NewFontsAdapter extends ArrayAdapter<NewFont> {
        NewFontsAdapter() {
            // Resource id 0 is passed because getView inflates its own row layout instead of using
            // ArrayAdapter's default.
            super(getActivity(), 0, newFonts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is reused, and every field is set below on each call, so a recycled row
            // shows no leftover state.
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_picker_new_font, parent, false);
            }
            final NewFont newFont = getItem(position);
            ((TextView) view.findViewById(R.id.tvBrowseNewFontsItemName)).setText(newFont.name);
            ((TextView) view.findViewById(R.id.tvBrowseNewFontsItemLanguage)).setText(newFont.language.getPlusEnglishCallingName(getContext()));
            TextView tvAction = (TextView) view.findViewById(R.id.tvBrowseNewFontsItemAction);
            // An existing file is checked before isDownloading, so a finished font reads
            // Downloaded even before onDownloadAlways clears the flag.
            if (newFont.getFile().exists()) {
                tvAction.setText(R.string.pickersDownloaded);
                tvAction.setEnabled(false);
            } else if (newFont.isDownloading) {
                tvAction.setText(newFont.downloadProgress + "%");
                tvAction.setEnabled(false);
            } else {
                tvAction.setText(R.string.pickersDownload);
                tvAction.setEnabled(true);
            }
            // A fresh listener on each bind ties the tap to this position's NewFont; a disabled
            // row does not deliver clicks.
            tvAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadNewFont(newFont);
                }
            });
            return view;
        }
    }
}
