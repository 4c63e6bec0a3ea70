/*
 * Represents a trending post taken from a social page. It carries everything a TrendingWork does,
 * plus the parent page, the post's own id on that page and a URL to open. from() builds it from a
 * post JSON object, filling optional flags and texts with defaults before calling the constructor.
 */
package com.meldelia.bharatiya_janata_party_election_tool.models;

import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFontLanguage;
import com.meldelia.boilerplate.utils.FbbUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPagePost extends TrendingWork {
    FacebookPageInfo parentFacebookPageInfo;
    String facebookPostId;
    String urlToOpen;

    public FacebookPageInfo getParentFacebookPageInfo() {
        return parentFacebookPageInfo;
    }

    public String getFacebookPostId() {
        return facebookPostId;
    }


    public String getUrlToOpen() {
        return urlToOpen;
    }

    /**
     * The first sixteen arguments go unchanged to TrendingWork; only the last three are kept in
     * this class.
     */
    public FacebookPagePost(
          long id, String uniqueId, String caption, CustomFontLanguage captionLanguage, int numberOfLikes,
          boolean ifAddedByUser, boolean isVerified, boolean hasTransparency, boolean isGif, boolean isPinnedPost, ErpUpdate linkedErpUpdate,
          JSONObject originalImageJson, JSONObject thumbnailImageJson, String hashtags,
          String readMoreButtonText, String readMoreUrlToOpen, FacebookPageInfo parentFacebookPageInfo, String facebookPostId, String urlToOpen) {
        super(id,
                uniqueId,
                caption,
                captionLanguage,
                numberOfLikes,
                ifAddedByUser,
                isVerified, hasTransparency,
                isGif, isPinnedPost, linkedErpUpdate,
                originalImageJson,
                thumbnailImageJson, hashtags,
                readMoreButtonText, readMoreUrlToOpen);
        this.facebookPostId = facebookPostId;
        this.parentFacebookPageInfo = parentFacebookPageInfo;
        this.urlToOpen = urlToOpen;
    }

    public static FacebookPagePost from(JSONObject post, FacebookPageInfo parentPageInfo, boolean isAddedLocally) throws JSONException {
        boolean isVerified;
        boolean hasTransparency;

        // A missing key counts as false, but a present value that is not a boolean makes
        // getBoolean throw JSONException.
        if (post.has("isVerified") && post.getBoolean("isVerified")) {
            isVerified = true;
        } else {
            isVerified = false;
        }

        if (post.has("hasTransparency") && post.getBoolean("hasTransparency")) {
            hasTransparency = true;
        } else {
            hasTransparency = false;
        }

        ErpUpdate linkedErpUpdate = null;
        // The linked update is parsed only when the key exists and is not JSON null; otherwise it
        // stays null.
        if (post.has("linkedErpUpdate") && !post.isNull("linkedErpUpdate")) {
            linkedErpUpdate = ErpUpdate.from(post.optJSONObject("linkedErpUpdate"));
        }
        // isNull is true both for a missing key and for an explicit null, so either case gives a
        // Java null instead of a string from optString.
        String readMoreButtonTextStr = post.isNull("readMoreButtonText") ? null : post.optString("readMoreButtonText", null);
        String readMoreUrlToOpenStr = post.isNull("readMoreUrlToOpen") ? null : post.optString("readMoreUrlToOpen", null);

        // The keys id, uniqueId, caption, captionLanguage, numberOfFavorites, originalImage,
        // thumbnailImage, hashtags and the post id are required, and a missing one throws
        // JSONException. The favorites count fills the likes slot and showInGifFeedOnly fills
        // isGif. isAddedLocally comes from the caller rather than the JSON.
        return new FacebookPagePost(
                post.getLong("id"),
                post.getString("uniqueId"),
                post.getString("caption"),
                CustomFontLanguage.from(post.getString("captionLanguage")),
                post.getInt("numberOfFavorites"),
                isAddedLocally,
                isVerified,
                hasTransparency,
                post.optBoolean("showInGifFeedOnly", false),
                post.optBoolean("isPinnedPost", false),
                linkedErpUpdate,
                post.getJSONObject("originalImage"),
                post.getJSONObject("thumbnailImage"),
                post.getString("hashtags"),
                readMoreButtonTextStr,
                readMoreUrlToOpenStr,
                parentPageInfo,
                post.getString("facebookPostId"),
                post.optString("urlToOpen", "https://www.facebook.com")
        );


    }

    public static void log(String message) {
        FbbUtils.log("FacebookPagePost", message);
    }
}
