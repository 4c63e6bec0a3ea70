/*
 * Makes three downloads fail. The synchronous FbbApi call and the listener-driven call both target
 * a loopback port that nothing listens on. The third asks for a watermark logo that the running
 * server does not have. Download records which end callbacks fire and keeps the final result JSON,
 * which the test polls for before checking the outcome and that no file exists.
 */
package com.meldelia.bharatiya_janata_party_election_tool;

import android.content.Context;

import com.meldelia.bharatiya_janata_party_election_tool.models.WatermarkItem;
import com.meldelia.boilerplate.utils.FbbApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A download from a server that is down, or that lacks the file, gives an error result and leaves
 * no file behind, instead of crashing.
 */
@RunWith(AppTestRunner.class)
public class ServerDownTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void downloadsFromAServerThatIsDownOrLacksTheFileFailWithoutAFile() throws Exception {
        String downServerUrl = "http://127.0.0.1:" + closedPort() + "/uploads/watermarks/1.png";
        File target = new File(context.getCacheDir(), "download.png");

        // The synchronous call returns its result as a JSON string; an error key with no success
        // key marks a failure.
        JSONObject result = new JSONObject(FbbApi.downloadFileFromNetworkSync(downServerUrl, target.getAbsolutePath()));
        assertTrue(result.has("error"));
        assertFalse(result.has("success"));
        assertFalse(target.exists());

        Download download = new Download(downServerUrl, target);
        FbbApi.downloadFileFromNetwork(download);
        // The result arrives only through onDownloadAlways, so the test waits for it before
        // reading the outcome list.
        TestSupport.waitFor("the download to end", () -> download.resultJson != null);
        // Exactly one failed callback and no succeeded one may have fired.
        assertEquals(Collections.singletonList("failed"), download.outcomes);
        assertTrue(new JSONObject(download.resultJson).has("error"));
        assertFalse(target.exists());

        // The server is up but has no such logo (HTTP 404): the watermark gives no bitmap.
        WatermarkItem missingLogo = WatermarkItem.from(new JSONObject("{id:99, name:'Missing',"
                + " logoImage:{url:'/uploads/watermarks/99.png', size:100, width:48, height:48}}"));
        assertNull(missingLogo.getOriginalImageSync(context));
        // The missing file shows that no partial download was kept after the 404.
        assertFalse(missingLogo.getOriginalImageFile().exists());
    }

    /** A port of 127.0.0.1 that nothing listens on. */
    private static int closedPort() throws Exception {
        // Binding port 0 lets the system choose a free port, and the socket is closed when the try
        // ends, so nothing listens on that port afterwards.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /**
     * Only the end callbacks record anything; start and progress notices are ignored.
     */
    private static class Download implements FbbApi.DownloadFileListener {
        private final String url;
        private final File target;
        final List<String> outcomes = new ArrayList<>();
        /**
         * Stays null until onDownloadAlways runs, which is the condition the test waits on.
         */
        String resultJson;

        Download(String url, File target) {
            this.url = url;
            this.target = target;
        }

        @Override
        public void onBeforeStart() {
        }

        @Override
        public String getDownloadUrl() {
            return url;
        }

        @Override
        public String getFilePathToSave() {
            return target.getAbsolutePath();
        }

        @Override
        public int getFileLengthInBytes() {
            return 0;
        }

        @Override
        public void onDownloadProgress(int progressPercent) {
        }

        @Override
        public void onDownloadSuccessful() {
            outcomes.add("succeeded");
        }

        @Override
        public void onDownloadFailed(String errorMessage) {
            outcomes.add("failed");
        }

        @Override
        public void onDownloadAlways(String resultJson) {
            this.resultJson = resultJson;
        }
    }
}
