/*
 * Holds StartApp app and account id constants.
 */
package com.meldelia.bharatiya_janata_party_election_tool.ads;

public class StartAppInfo {
    public static final String APP_ID = "YOUR_STARTAPP_APP_ID";
    public static final String ACCOUNT_ID = "YOUR_STARTAPP_ACCOUNT_ID";
}
