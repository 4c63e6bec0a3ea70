package com.meldelia.bharatiya_janata_party_election_tool.presenters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;

import com.meldelia.boilerplate.utils.FbbUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Fills an empty share menu with a few common apps that are installed, plus "More" (the system
 * chooser), and shares a file with the chosen one through ACTION_SEND. The text appended to every
 * share message comes from the server's profile data and is kept in prefs.
 */
public class SimpleShareMenuFactory {
    private static final String SHARE_MESSAGE_TO_APPEND = "SHARE_MESSAGE_TO_APPEND";

    /**
     * Menu item ids start here; the entry at index i has id FIRST_MENU_ITEM_ID + i.
     */
    private static final int FIRST_MENU_ITEM_ID = 9100;

    /**
     * Ids are fixed per entry, not per shown position, so getShareMenuEntry still resolves a
     * clicked id when earlier apps are hidden.
     */
    private static final ShareMenuEntry[] SHARE_MENU_ENTRIES = new ShareMenuEntry[]{
            new ShareMenuEntry(FIRST_MENU_ITEM_ID, "WhatsApp", "com.whatsapp"),
            new ShareMenuEntry(FIRST_MENU_ITEM_ID + 1, "Facebook", "com.facebook.katana"),
            new ShareMenuEntry(FIRST_MENU_ITEM_ID + 2, "Instagram", "com.instagram.android"),
            new ShareMenuEntry(FIRST_MENU_ITEM_ID + 3, "Twitter", "com.twitter.android"),
            new ShareMenuEntry(FIRST_MENU_ITEM_ID + 4, "More", null)
    };

    public static String getShareMessageToAppend(Context context) {
        // This returns an empty string when nothing is saved.
        return FbbUtils.getStringFromSharedPreferences(context, SHARE_MESSAGE_TO_APPEND, "");
    }

    public static void setShareMessageToAppend(Context context, String shareMessageToAppend) {
        FbbUtils.saveToSharedPreferences(context, SHARE_MESSAGE_TO_APPEND, shareMessageToAppend);
    }

    /**
     * Adds one item per installed app entry, in the order above, and always "More".
     */
    public static void populateMenuObject(Context context, Menu menu) {
        ArrayList<ShareMenuEntry> entriesToShow = new ArrayList<>();
        for (ShareMenuEntry shareMenuEntry : SHARE_MENU_ENTRIES) {
            // An app counts as installed when it has a launch intent. "More" has no package, so it
            // is always added.
            if (shareMenuEntry.packageName == null
                    || context.getPackageManager().getLaunchIntentForPackage(shareMenuEntry.packageName) != null) {
                entriesToShow.add(shareMenuEntry);
            }
        }
        for (int i = 0; i < entriesToShow.size(); i++) {
            // The order argument is the position among the shown items, so hidden apps leave no
            // gaps.
            menu.add(Menu.NONE, entriesToShow.get(i).menuItemId, i, entriesToShow.get(i).title);
        }
    }

    public static ShareMenuEntry getShareMenuEntry(int menuItemId) {
        for (ShareMenuEntry shareMenuEntry : SHARE_MENU_ENTRIES) {
            if (shareMenuEntry.menuItemId == menuItemId) {
                return shareMenuEntry;
            }
        }
        // null for any id not in the table, such as items from other menus.
        return null;
    }

    public static class ShareMenuEntry {
        int menuItemId;
        String title;
        /**
         * null for "More", which opens the system chooser.
         */
        String packageName;
        /**
         * No entry here needs its own in-app handling; every one shares through shareImage.
         */
        public boolean isHandledWithinWhatsTools = false;

        ShareMenuEntry(int menuItemId, String title, String packageName) {
            this.menuItemId = menuItemId;
            this.title = title;
            this.packageName = packageName;
        }

        /**
         * Sends the file (image/*, or video/* for .mp4) with the message as EXTRA_TEXT when
         * includeMessage is true. The context may be the application context, so the activity is
         * started in a new task.
         */
        public void shareImage(Context context, String fileAbsolutePath, String message, boolean includeMessage) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // Only a ".mp4" ending, in any case, selects video. Every other file is shared as an
            // image.
            shareIntent.setType(fileAbsolutePath.toLowerCase().endsWith(".mp4") ? "video/*" : "image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileAbsolutePath)));
            if (includeMessage) {
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            }
            Intent intentToStart;
            // A named package sends straight to that app. If the app was removed after the menu
            // was built, startActivity fails and the toast below shows.
            if (packageName != null) {
                shareIntent.setPackage(packageName);
                intentToStart = shareIntent;
            } else {
                intentToStart = Intent.createChooser(shareIntent, "Share via");
            }
            intentToStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intentToStart);
            } catch (Exception e) {
                e.printStackTrace();
                FbbUtils.showShortToast(context, "Unable to share : " + e.getMessage());
            }
        }

        public void handleShareClickForImage(Context context, String fileAbsolutePath, String message, boolean includeMessage) {
            shareImage(context, fileAbsolutePath, message, includeMessage);
        }

        @Override
        public String toString() {
            return menuItemId + " --- " + title;
        }
    }
}
