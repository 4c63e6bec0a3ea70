/*
 * A small replacement of the app's backend server, which can't be had, for local runs and tests.
 * It serves the endpoints of FbbApi.ApiEndpoints (see README.md) on 127.0.0.1 only: POST /api/<endpoint> with JSON
 * bodies (two endpoints take multipart/form-data), GET /api/getTrendingWorkImage/<uniqueId>/full|thumb,
 * GET /api/transliterate, GET /report (a page post reported from the app's browser), and GET of any other path from
 * <dataDir>/files/.
 * Seed data is read from <dataDir> at start; everything the clients change lives in memory only.
 */
package com.meldelia.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReplacementServer {

    private static final long HOUR = 60L * 60L * 1000L;
    private static final long DAY = 24L * HOUR;

    /** Catalogue endpoint paths and the data/catalogues/<name>.json each answers from. */
    private static final Map<String, String> CATALOGUES = new HashMap<String, String>();

    static {
        CATALOGUES.put("getAllTemplatesData", "templates");
        CATALOGUES.put("getAllClipArtsData", "clipArts");
        CATALOGUES.put("getAllBackgroundFramesData", "backgroundFrames");
        CATALOGUES.put("getAllPatternsData", "patterns");
        CATALOGUES.put("getAllQuotesData", "quotes");
        CATALOGUES.put("getAllTaggedImagesData", "taggedImages");
        CATALOGUES.put("getWatermarks", "watermarks");
        CATALOGUES.put("getAllFontsData", "fonts");
    }

    /** A trending work or a Facebook page post: its public JSON plus what the server keeps aside. */
    private static final class Work {
        final Map<String, Object> json;
        final long createdAt;
        String ownerDeviceUniqueId;
        String uniqueIdInDevice;
        byte[] imageBytes;
        String imageExtension;

        Work(Map<String, Object> json, long createdAt) {
            this.json = json;
            this.createdAt = createdAt;
        }

        String uniqueId() {
            return Json.getString(json, "uniqueId", "");
        }

        long id() {
            return Json.getLong(json, "id", -1);
        }

        int numberOfFavorites() {
            return (int) Json.getLong(json, "numberOfFavorites", 0);
        }

        boolean isVerified() {
            return Json.getBoolean(json, "isVerified", false);
        }
    }

    private static final class Registration {
        final long userId;
        String deviceSecret;
        long appVersionCode;
        String firebaseToken;

        Registration(long userId) {
            this.userId = userId;
        }
    }

    private static final class ApiException extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final File dataDir;
    private final File filesDir;
    private final Object lock = new Object();
    private final Random random = new Random();
    private HttpServer httpServer;
    private ExecutorService executor;
    private boolean verbose;

    // seed data
    private Map<String, Object> profileData = new LinkedHashMap<String, Object>();
    /** Per device (by deviceUniqueId): the account flags of that user, e.g. isTemplateAdmin. */
    private Map<String, Object> users = new LinkedHashMap<String, Object>();
    private long facebookPagesVersion = 1;
    private List<Object> facebookPages = new ArrayList<Object>();
    private List<Object> erpUpdates = new ArrayList<Object>();
    private long hashtagsVersion = 1000000;
    private final Set<String> hashtagKeywords = new LinkedHashSet<String>();

    // state
    private final List<Work> trendingWorks = new ArrayList<Work>();
    private final List<Work> facebookPagePosts = new ArrayList<Work>();
    private final Map<String, Registration> registrations = new LinkedHashMap<String, Registration>();
    private long nextUserId = 1001;
    private long nextTrendingWorkId = 100001;
    private long nextSubmittedImageId = 1;
    private final Map<String, Set<String>> favoritesByDevice = new HashMap<String, Set<String>>();
    private final List<Map<String, Object>> submittedTaggedImages = new ArrayList<Map<String, Object>>();
    private final List<byte[]> submittedTaggedImageBytes = new ArrayList<byte[]>();
    private final List<Map<String, Object>> exceptionReports = new ArrayList<Map<String, Object>>();
    private final List<Map<String, Object>> erpUpdateActions = new ArrayList<Map<String, Object>>();
    private final List<Map<String, Object>> postReports = new ArrayList<Map<String, Object>>();

    private ReplacementServer(File dataDir) {
        this.dataDir = dataDir;
        this.filesDir = new File(dataDir, "files");
    }

    public static ReplacementServer start(int port, File dataDir) throws IOException {
        ReplacementServer server = new ReplacementServer(dataDir);
        server.loadSeedData();
        server.httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.executor = Executors.newFixedThreadPool(4);
        server.httpServer.setExecutor(server.executor);
        final ReplacementServer self = server;
        server.httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                self.handle(exchange);
            }
        });
        server.httpServer.start();
        return server;
    }

    public int getPort() {
        return httpServer.getAddress().getPort();
    }

    public void stop() {
        httpServer.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        ReplacementServer server = start(port, dataDir);
        server.verbose = true;
        System.out.println("Replacement server on http://127.0.0.1:" + server.getPort() + " with data from " + dataDir.getAbsolutePath());
        Thread.currentThread().join();
    }

    // region seed data

    private void loadSeedData() throws IOException {
        long now = System.currentTimeMillis();
        Map<String, Object> file;

        file = readDataFile("profileData.json");
        if (file != null) {
            profileData = file;
        }

        file = readDataFile("users.json");
        if (file != null) {
            users = file;
        }

        file = readDataFile("hashtags.json");
        if (file != null) {
            hashtagsVersion = Json.getLong(file, "latestVersion", hashtagsVersion);
            hashtagKeywords.addAll(csvToNames(Json.getString(file, "keywords", "")));
        }

        file = readDataFile("trendingWorks.json");
        if (file != null) {
            for (Object item : Json.getArray(file, "trendingWorks")) {
                trendingWorks.add(seedWork(item, now));
            }
        }

        file = readDataFile("facebookPages.json");
        if (file != null) {
            facebookPagesVersion = Json.getLong(file, "version", facebookPagesVersion);
            facebookPages = Json.getArray(file, "facebookPages");
        }

        file = readDataFile("facebookPagePosts.json");
        if (file != null) {
            for (Object item : Json.getArray(file, "facebookPagePosts")) {
                facebookPagePosts.add(seedWork(item, now));
            }
        }

        file = readDataFile("erpUpdates.json");
        if (file != null) {
            erpUpdates = Json.getArray(file, "erpUpdates");
        }

        for (Work work : trendingWorks) {
            nextTrendingWorkId = Math.max(nextTrendingWorkId, work.id() + 1);
        }
    }

    private Map<String, Object> readDataFile(String name) throws IOException {
        File file = new File(dataDir, name);
        return file.isFile() ? Json.readObjectFile(file) : null;
    }

    /** Seed works give their age as createdHoursAgo (relative to the server start), or createdAt in ms. */
    @SuppressWarnings("unchecked")
    private static Work seedWork(Object item, long now) {
        Map<String, Object> json = (Map<String, Object>) item;
        long createdAt = now;
        if (json.containsKey("createdHoursAgo")) {
            createdAt = now - (long) (((Number) json.remove("createdHoursAgo")).doubleValue() * HOUR);
        } else if (json.containsKey("createdAt")) {
            createdAt = Json.getLong(json, "createdAt", now);
            json.remove("createdAt");
        }
        return new Work(json, createdAt);
    }

    // endregion

    // region HTTP plumbing

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        try {
            status = route(exchange);
        } catch (ApiException e) {
            status = e.status;
            sendJson(exchange, e.status, failure(e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            sendJson(exchange, 500, failure("server error: " + e));
        } finally {
            exchange.close();
        }
        if (verbose) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        }
    }

    private int route(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();

        if (path.equals("/report")) {
            return reportPost(exchange);
        }
        if (!path.startsWith("/api/")) {
            if (!method.equals("GET") && !method.equals("HEAD")) {
                throw new ApiException(405, "only GET is served for files");
            }
            return serveFile(exchange, path);
        }

        String endpoint = path.substring("/api/".length());
        if (endpoint.equals("transliterate")) {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String text = query.get("text");
            if (text == null) {
                throw new ApiException(400, "text is required");
            }
            Map<String, Object> answer = Json.object("query", text,
                    "suggestions", new ArrayList<Object>(Transliterator.suggestions(text, query.get("lang"))));
            sendJson(exchange, 200, answer);
            return 200;
        }
        if (endpoint.startsWith("getTrendingWorkImage/")) {
            return serveTrendingWorkImage(exchange, endpoint.substring("getTrendingWorkImage/".length()));
        }
        if (!method.equals("POST")) {
            if (isKnownEndpoint(endpoint)) {
                throw new ApiException(405, endpoint + " takes POST");
            }
            throw new ApiException(404, "unknown endpoint: " + method + " " + path);
        }

        byte[] body = Json.readAllBytes(exchange.getRequestBody());
        Map<String, Object> answer;
        if (endpoint.equals("addExportedImageAsTrending")) {
            answer = addExportedImageAsTrending(readMultipart(exchange, body));
        } else if (endpoint.equals("insertUserSubmittedTaggedImage")) {
            answer = insertUserSubmittedTaggedImage(readMultipart(exchange, body));
        } else {
            if (!isKnownEndpoint(endpoint)) {
                throw new ApiException(404, "unknown endpoint: " + endpoint);
            }
            Map<String, Object> request;
            try {
                request = Json.parseObject(new String(body, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw new ApiException(400, e.getMessage());
            }
            answer = answerJsonEndpoint(endpoint, request);
        }
        sendJson(exchange, 200, answer);
        return 200;
    }

    private static boolean isKnownEndpoint(String endpoint) {
        if (CATALOGUES.containsKey(endpoint)) {
            return true;
        }
        String[] known = {"getTrendingWorks", "getFacebookPagePosts", "toggleFavoriteStatusOfTrendingWork",
                "toggleVerifiedStatusOfTrendingWork", "addExportedImageAsTrending", "removeExportedImageFromTrending",
                "insertUserSubmittedTaggedImage", "trackErpUpdateActionStatus", "registerUser",
                "updateUserCurrentAppVersion", "postExceptionReport", "getLatestErpUpdate", "getLatestDailyErpUpdate"};
        for (String name : known) {
            if (name.equals(endpoint)) {
                return true;
            }
        }
        return false;
    }

    private Map<String, Object> answerJsonEndpoint(String endpoint, Map<String, Object> request) throws Exception {
        if (CATALOGUES.containsKey(endpoint)) {
            return catalogue(CATALOGUES.get(endpoint), request);
        }
        synchronized (lock) {
            if (endpoint.equals("getTrendingWorks")) {
                return getTrendingWorks(request);
            } else if (endpoint.equals("getFacebookPagePosts")) {
                return getFacebookPagePosts(request);
            } else if (endpoint.equals("toggleFavoriteStatusOfTrendingWork")) {
                return toggleFavoriteStatus(request);
            } else if (endpoint.equals("toggleVerifiedStatusOfTrendingWork")) {
                return toggleVerifiedStatus(request);
            } else if (endpoint.equals("removeExportedImageFromTrending")) {
                return removeExportedImageFromTrending(request);
            } else if (endpoint.equals("trackErpUpdateActionStatus")) {
                return trackErpUpdateActionStatus(request);
            } else if (endpoint.equals("registerUser")) {
                return registerUser(request);
            } else if (endpoint.equals("updateUserCurrentAppVersion")) {
                return updateUserCurrentAppVersion(request);
            } else if (endpoint.equals("postExceptionReport")) {
                return postExceptionReport(request);
            } else if (endpoint.equals("getLatestErpUpdate")) {
                return getLatestErpUpdate(request);
            } else if (endpoint.equals("getLatestDailyErpUpdate")) {
                return getLatestDailyErpUpdate(request);
            }
        }
        throw new ApiException(404, "unknown endpoint: " + endpoint);
    }

    private static Multipart readMultipart(HttpExchange exchange, byte[] body) throws ApiException {
        String boundary = Multipart.boundaryOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (boundary == null) {
            throw new ApiException(400, "multipart/form-data with a boundary is expected");
        }
        try {
            return Multipart.parse(body, boundary);
        } catch (IllegalArgumentException e) {
            throw new ApiException(400, e.getMessage());
        }
    }

    private static Map<String, Object> success() {
        return Json.object("success", true);
    }

    private static Map<String, Object> failure(String message) {
        return Json.object("success", false, "message", message);
    }

    private static void sendJson(HttpExchange exchange, int status, Map<String, Object> answer) throws IOException {
        sendBytes(exchange, status, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean noBody = exchange.getRequestMethod().equals("HEAD") || bytes.length == 0;
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
        }
        exchange.sendResponseHeaders(status, noBody ? -1 : bytes.length);
        if (!noBody) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return query;
    }

    private static String contentTypeOf(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".gif")) {
            return "image/gif";
        } else if (lower.endsWith(".mp4")) {
            return "video/mp4";
        } else if (lower.endsWith(".zip")) {
            return "application/zip";
        } else if (lower.endsWith(".ttf")) {
            return "font/ttf";
        } else if (lower.endsWith(".json")) {
            return "application/json; charset=utf-8";
        }
        return "application/octet-stream";
    }

    // endregion

    // region files and images

    private int serveFile(HttpExchange exchange, String path) throws Exception {
        synchronized (lock) {
            for (Work work : trendingWorks) {
                if (work.imageBytes != null && path.equals(publishedImagePath(work))) {
                    sendBytes(exchange, 200, contentTypeOf(path), work.imageBytes);
                    return 200;
                }
            }
        }
        File file = fileUnderFilesDir(path);
        if (file == null) {
            throw new ApiException(404, "no such file: " + path);
        }
        sendBytes(exchange, 200, contentTypeOf(file.getName()), Files.readAllBytes(file.toPath()));
        return 200;
    }

    /** The file for a server path under data/files, or null when there is none (or the path leaves it). */
    private File fileUnderFilesDir(String path) throws IOException {
        File file = new File(filesDir, path).getCanonicalFile();
        String root = filesDir.getCanonicalPath() + File.separator;
        if (!file.getPath().startsWith(root) || !file.isFile()) {
            return null;
        }
        return file;
    }

    private int serveTrendingWorkImage(HttpExchange exchange, String rest) throws Exception {
        String[] parts = rest.split("/");
        if (parts.length != 2 || !(parts[1].equals("full") || parts[1].equals("thumb"))) {
            throw new ApiException(404, "expected /api/getTrendingWorkImage/<uniqueId>/full|thumb");
        }
        byte[] bytes = null;
        String name = null;
        synchronized (lock) {
            Work work = findWork(parts[0], -1);
            if (work == null) {
                throw new ApiException(404, "no trending work " + parts[0]);
            }
            if (work.imageBytes != null) {
                bytes = work.imageBytes;
                name = publishedImagePath(work);
            } else {
                Map<String, Object> image = Json.getObject(work.json, parts[1].equals("full") ? "originalImage" : "thumbnailImage");
                name = image == null ? null : Json.getString(image, "url", null);
            }
        }
        if (bytes == null) {
            File file = name != null && name.startsWith("/") ? fileUnderFilesDir(name) : null;
            if (file == null) {
                throw new ApiException(404, "no image for trending work " + parts[0]);
            }
            bytes = Files.readAllBytes(file.toPath());
        }
        sendBytes(exchange, 200, contentTypeOf(name), bytes);
        return 200;
    }

    private static String publishedImagePath(Work work) {
        return "/uploads/trending/" + work.uniqueId() + "." + work.imageExtension;
    }

    /** By uniqueId first, then by id, among trending works and page posts. */
    private Work findWork(String uniqueId, long id) {
        List<Work> all = new ArrayList<Work>(trendingWorks);
        all.addAll(facebookPagePosts);
        for (Work work : all) {
            if (uniqueId != null && work.uniqueId().equals(uniqueId)) {
                return work;
            }
        }
        for (Work work : all) {
            if (id >= 0 && work.id() == id) {
                return work;
            }
        }
        return null;
    }

    // endregion

    // region feeds

    @SuppressWarnings("unchecked")
    private Map<String, Object> getTrendingWorks(Map<String, Object> request) {
        long now = System.currentTimeMillis();
        boolean onlyVerified = Json.getBoolean(request, "showOnlyVerifiedPosts", false);
        String dateRange = Json.getString(request, "filterDateRange", "ALL_TIME").toUpperCase();
        long since = Long.MIN_VALUE;
        if (dateRange.equals("TODAY")) {
            since = now - DAY;
        } else if (dateRange.equals("WEEK")) {
            since = now - 7 * DAY;
        } else if (dateRange.equals("MONTH")) {
            since = now - 30 * DAY;
        }
        Set<String> wantedHashtags = csvToNames(Json.getString(request, "hashtags", ""));

        List<Work> matching = new ArrayList<Work>();
        for (Work work : trendingWorks) {
            if (onlyVerified && !work.isVerified()) {
                continue;
            }
            if (work.createdAt < since) {
                continue;
            }
            if (!wantedHashtags.isEmpty()) {
                Set<String> workHashtags = csvToNames(Json.getString(work.json, "hashtags", ""));
                workHashtags.retainAll(wantedHashtags);
                if (workHashtags.isEmpty()) {
                    continue;
                }
            }
            matching.add(work);
        }
        boolean favoritesFirst = Json.getString(request, "orderByType", "LATEST_FIRST").equalsIgnoreCase("FAVORITES_FIRST");
        sortWorks(matching, favoritesFirst);

        Map<String, Object> answer = success();
        List<Object> page = new ArrayList<Object>();
        answer.put("pager", pageOf(matching, request, page));
        answer.put("trendingWorks", page);

        if (Json.getBoolean(request, "getLatestProfileData", false)) {
            String device = Json.getString(request, "deviceUniqueId", null);
            Map<String, Object> profile = (Map<String, Object>) Json.copy(profileData);
            List<Object> trendingWorksInfo = new ArrayList<Object>();
            for (Work work : trendingWorks) {
                if (device != null && device.equals(work.ownerDeviceUniqueId)) {
                    trendingWorksInfo.add(Json.object("uniqueIdInDevice", work.uniqueIdInDevice,
                            "numberOfFavorites", work.numberOfFavorites()));
                }
            }
            Map<String, Object> user = device == null ? null : Json.getObject(users, device);
            profile.put("isTemplateAdmin", user != null && Json.getBoolean(user, "isTemplateAdmin", false));
            profile.put("isTrendingAdmin", user != null && Json.getBoolean(user, "isTrendingAdmin", false));
            profile.put("trendingWorksInfo", trendingWorksInfo);
            List<Object> favoriteWorksInfo = new ArrayList<Object>();
            Set<String> favorites = device == null ? null : favoritesByDevice.get(device);
            if (favorites != null) {
                for (String uniqueId : favorites) {
                    Work work = findWork(uniqueId, -1);
                    if (work != null) {
                        favoriteWorksInfo.add(Json.object("uniqueId", uniqueId, "numberOfFavorites", work.numberOfFavorites()));
                    }
                }
            }
            profile.put("favoriteWorksInfo", favoriteWorksInfo);
            answer.put("profileData", profile);

            if (Json.getLong(request, "hashtagsVersion", -1) < hashtagsVersion) {
                answer.put("hashtags", Json.object("latestVersion", hashtagsVersion,
                        "keywords", joinCsv(hashtagKeywords)));
            }
            answer.put("latestAppVersionDetails", Json.object("hasVersionChanged", false));
        }
        return answer;
    }

    private Map<String, Object> getFacebookPagePosts(Map<String, Object> request) {
        boolean onlyVerified = Json.getBoolean(request, "showOnlyVerifiedPosts", false);
        long parentPage = request.get("parentFacebookPage") == null ? -1 : Json.getLong(request, "parentFacebookPage", -1);

        List<Work> matching = new ArrayList<Work>();
        for (Work post : facebookPagePosts) {
            if (onlyVerified && !post.isVerified()) {
                continue;
            }
            if (parentPage >= 0 && Json.getLong(post.json, "parentFacebookPage", -2) != parentPage) {
                continue;
            }
            matching.add(post);
        }
        sortWorks(matching, false);

        Map<String, Object> answer = success();
        List<Object> page = new ArrayList<Object>();
        answer.put("pager", pageOf(matching, request, page));
        answer.put("facebookPagePosts", page);
        if (Json.getBoolean(request, "getLatestFacebookPages", false)) {
            answer.put("facebookPages", Json.copy(facebookPages));
            answer.put("facebookPagesVersion", facebookPagesVersion);
        }
        return answer;
    }

    private static void sortWorks(List<Work> works, final boolean favoritesFirst) {
        Collections.sort(works, new Comparator<Work>() {
            @Override
            public int compare(Work a, Work b) {
                if (favoritesFirst && a.numberOfFavorites() != b.numberOfFavorites()) {
                    return b.numberOfFavorites() - a.numberOfFavorites();
                }
                if (a.createdAt != b.createdAt) {
                    return a.createdAt > b.createdAt ? -1 : 1;
                }
                return Long.compare(b.id(), a.id());
            }
        });
    }

    /** Fills page with copies of the requested page (pageIndex is 1-based) and returns the pager. */
    private static Map<String, Object> pageOf(List<Work> works, Map<String, Object> request, List<Object> page) {
        int pageIndex = (int) Math.max(1, Json.getLong(request, "pageIndex", 1));
        int pageSize = (int) Math.max(1, Json.getLong(request, "pageSize", 20));
        int totalRows = works.size();
        int totalPages = (totalRows + pageSize - 1) / pageSize;
        for (int i = (pageIndex - 1) * pageSize; i < Math.min(totalRows, pageIndex * pageSize); i++) {
            page.add(Json.copy(works.get(i).json));
        }
        return Json.object("pageIndex", pageIndex, "pageSize", pageSize,
                "totalNumberOfRows", totalRows, "totalNumberOfPages", totalPages);
    }

    /** Hashtag names from a CSV: '#' removed, trimmed, lower case, empty ones dropped. */
    private static Set<String> csvToNames(String csv) {
        Set<String> names = new LinkedHashSet<String>();
        for (String part : csv.split(",")) {
            String name = part.replace("#", "").trim().toLowerCase();
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return names;
    }

    private static String joinCsv(Set<String> names) {
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(name);
        }
        return sb.toString();
    }

    // endregion

    // region favourites, verified flags, publishing

    private Map<String, Object> toggleFavoriteStatus(Map<String, Object> request) throws ApiException {
        String device = Json.getString(request, "deviceUniqueId", null);
        if (device == null) {
            throw new ApiException(400, "deviceUniqueId is required");
        }
        Work work = findWork(Json.getString(request, "trendingWorkUniqueId", null), Json.getLong(request, "trendingWorkId", -1));
        if (work == null) {
            return failure("no such trending work");
        }
        Set<String> favorites = favoritesByDevice.get(device);
        if (favorites == null) {
            favorites = new LinkedHashSet<String>();
            favoritesByDevice.put(device, favorites);
        }
        boolean setAsFavorite = Json.getBoolean(request, "setAsFavorite", true);
        int count = work.numberOfFavorites();
        if (setAsFavorite && favorites.add(work.uniqueId())) {
            count++;
        } else if (!setAsFavorite && favorites.remove(work.uniqueId())) {
            count = Math.max(0, count - 1);
        }
        work.json.put("numberOfFavorites", count);
        Map<String, Object> answer = success();
        answer.put("numberOfFavorites", count);
        answer.put("isFavorite", favorites.contains(work.uniqueId()));
        return answer;
    }

    private Map<String, Object> toggleVerifiedStatus(Map<String, Object> request) {
        Work work = findWork(Json.getString(request, "uniqueId", null), Json.getLong(request, "rowId", -1));
        if (work == null) {
            return failure("no such trending work");
        }
        boolean setAsVerified = Json.getBoolean(request, "setAsVerified", true);
        work.json.put("isVerified", setAsVerified);
        Map<String, Object> answer = success();
        answer.put("isVerified", setAsVerified);
        return answer;
    }

    private Map<String, Object> addExportedImageAsTrending(Multipart form) throws ApiException {
        Map<String, Object> fields = new LinkedHashMap<String, Object>(form.fields);
        String device = Json.getString(fields, "deviceUniqueId", null);
        String uniqueIdInDevice = Json.getString(fields, "exportedEditorImageUniqueId", null);
        if (device == null || uniqueIdInDevice == null) {
            throw new ApiException(400, "deviceUniqueId and exportedEditorImageUniqueId are required");
        }
        synchronized (lock) {
            if (!Json.getBoolean(fields, "setAsTrending", true)) {
                return removePublishedWork(device, uniqueIdInDevice);
            }
            Multipart.FilePart file = form.files.get("file");
            if (file == null || file.bytes.length == 0) {
                throw new ApiException(400, "the file part is missing or empty");
            }
            String extension = imageExtensionOf(file.bytes);
            boolean hasTransparency = Json.getBoolean(fields, "hasTransparency", false);
            boolean isAnimation = extension.equals("gif") || extension.equals("mp4");

            Work work = findPublishedWork(device, uniqueIdInDevice);
            if (work == null) {
                String prefix = isAnimation ? "tw" + extension : (hasTransparency ? "twpng" : "tw");
                Map<String, Object> json = new LinkedHashMap<String, Object>();
                json.put("id", nextTrendingWorkId++);
                json.put("uniqueId", prefix + Long.toHexString(System.currentTimeMillis()) + Integer.toHexString(random.nextInt(0x10000)));
                json.put("numberOfFavorites", 0);
                json.put("isVerified", false);
                work = new Work(json, System.currentTimeMillis());
                work.ownerDeviceUniqueId = device;
                work.uniqueIdInDevice = uniqueIdInDevice;
                trendingWorks.add(work);
            }
            work.json.put("caption", Json.getString(fields, "caption", ""));
            work.json.put("captionLanguage", Json.getString(fields, "captionLanguage", "ENGLISH"));
            work.json.put("hashtags", joinCsv(csvToNames(Json.getString(fields, "hashtags", ""))));
            work.json.put("hasTransparency", hasTransparency);
            work.json.put("showInGifFeedOnly", isAnimation);
            work.imageBytes = file.bytes;
            work.imageExtension = extension;
            String url = publishedImagePath(work);
            String orientation = Json.getString(fields, "orientation", "portrait");
            long width = Json.getLong(fields, "width", 0);
            long height = Json.getLong(fields, "height", 0);
            work.json.put("originalImage", Json.object("url", url, "orientation", orientation, "width", width, "height", height));
            work.json.put("thumbnailImage", Json.object("url", url, "orientation", orientation, "width", width, "height", height));

            Set<String> newHashtags = csvToNames(Json.getString(fields, "hashtagsToInsert", ""));
            if (hashtagKeywords.addAll(newHashtags)) {
                hashtagsVersion++;
            }

            Map<String, Object> answer = success();
            answer.put("trendingWorkId", work.id());
            answer.put("uniqueId", work.uniqueId());
            answer.put("url", url);
            return answer;
        }
    }

    private Map<String, Object> removeExportedImageFromTrending(Map<String, Object> request) throws ApiException {
        String device = Json.getString(request, "deviceUniqueId", null);
        String uniqueIdInDevice = Json.getString(request, "exportedEditorImageUniqueId", null);
        if (device == null || uniqueIdInDevice == null) {
            throw new ApiException(400, "deviceUniqueId and exportedEditorImageUniqueId are required");
        }
        return removePublishedWork(device, uniqueIdInDevice);
    }

    private Map<String, Object> removePublishedWork(String device, String uniqueIdInDevice) {
        Work work = findPublishedWork(device, uniqueIdInDevice);
        if (work != null) {
            trendingWorks.remove(work);
            for (Set<String> favorites : favoritesByDevice.values()) {
                favorites.remove(work.uniqueId());
            }
        }
        Map<String, Object> answer = success();
        answer.put("removed", work != null);
        return answer;
    }

    private Work findPublishedWork(String device, String uniqueIdInDevice) {
        for (Work work : trendingWorks) {
            if (device.equals(work.ownerDeviceUniqueId) && uniqueIdInDevice.equals(work.uniqueIdInDevice)) {
                return work;
            }
        }
        return null;
    }

    /** The client names every upload image.jpg, so the type is read from the leading bytes. */
    private static String imageExtensionOf(byte[] bytes) {
        if (bytes.length >= 8 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
            return "png";
        }
        if (bytes.length >= 4 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == '8') {
            return "gif";
        }
        if (bytes.length >= 8 && bytes[4] == 'f' && bytes[5] == 't' && bytes[6] == 'y' && bytes[7] == 'p') {
            return "mp4";
        }
        return "jpg";
    }

    private Map<String, Object> insertUserSubmittedTaggedImage(Multipart form) throws ApiException {
        Multipart.FilePart file = form.files.get("file");
        if (file == null || file.bytes.length == 0) {
            throw new ApiException(400, "the file part is missing or empty");
        }
        synchronized (lock) {
            Map<String, Object> record = new LinkedHashMap<String, Object>();
            long id = nextSubmittedImageId++;
            record.put("id", id);
            record.put("remarks", form.fields.get("remarks"));
            record.put("person", form.fields.get("person"));
            record.put("category", form.fields.get("category"));
            record.put("deviceRegistrationCode", form.fields.get("deviceRegistrationCode"));
            record.put("imageType", imageExtensionOf(file.bytes));
            record.put("imageSize", file.bytes.length);
            record.put("receivedAt", System.currentTimeMillis());
            submittedTaggedImages.add(record);
            submittedTaggedImageBytes.add(file.bytes);
            Map<String, Object> answer = success();
            answer.put("id", id);
            return answer;
        }
    }

    // endregion

    // region registration, reports, tracking

    private Map<String, Object> registerUser(Map<String, Object> request) throws ApiException {
        String device = Json.getString(request, "deviceUniqueId", null);
        if (device == null || device.isEmpty()) {
            throw new ApiException(400, "deviceUniqueId is required");
        }
        Registration registration = registrations.get(device);
        if (registration == null) {
            registration = new Registration(nextUserId++);
            registrations.put(device, registration);
        }
        registration.deviceSecret = Json.getString(request, "deviceSecret", null);
        registration.appVersionCode = Json.getLong(request, "appVersionCode", 0);
        registration.firebaseToken = Json.getString(request, "firebaseToken", null);
        Map<String, Object> answer = success();
        answer.put("userId", registration.userId);
        return answer;
    }

    private Map<String, Object> updateUserCurrentAppVersion(Map<String, Object> request) {
        Registration registration = registrations.get(Json.getString(request, "deviceUniqueId", ""));
        String secret = Json.getString(request, "deviceSecret", null);
        if (registration == null || (registration.deviceSecret != null && !registration.deviceSecret.equals(secret))) {
            return failure("unknown device");
        }
        registration.appVersionCode = Json.getLong(request, "appVersionCode", registration.appVersionCode);
        return success();
    }

    private Map<String, Object> postExceptionReport(Map<String, Object> request) {
        Map<String, Object> report = new LinkedHashMap<String, Object>();
        report.put("deviceUniqueId", request.get("deviceUniqueId"));
        report.put("exception", request.get("exception"));
        report.put("receivedAt", System.currentTimeMillis());
        exceptionReports.add(report);
        if (verbose) {
            System.out.println("exception report: " + Json.write(report));
        }
        return success();
    }

    /** "Report this post" opens GET /report?uniqueId=..&fbPostId=.. in a browser: recorded, answered with a short page. */
    private int reportPost(HttpExchange exchange) throws Exception {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String uniqueId = query.get("uniqueId");
        int reports = 0;
        synchronized (lock) {
            if (uniqueId == null || findWork(uniqueId, -1) == null) {
                throw new ApiException(404, "no such post: " + uniqueId);
            }
            postReports.add(Json.object("uniqueId", uniqueId, "fbPostId", query.get("fbPostId"), "receivedAt", System.currentTimeMillis()));
            for (Map<String, Object> report : postReports) {
                reports += uniqueId.equals(report.get("uniqueId")) ? 1 : 0;
            }
        }
        String page = "<html><body><p>Thank you. Post " + uniqueId + " is reported (" + reports + " report(s) so far).</p></body></html>";
        sendBytes(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        return 200;
    }

    private Map<String, Object> trackErpUpdateActionStatus(Map<String, Object> request) {
        erpUpdateActions.add(Json.object("erpUpdateId", request.get("erpUpdateId"),
                "erpUpdateType", request.get("erpUpdateType"), "receivedAt", System.currentTimeMillis()));
        return success();
    }

    // endregion

    // region ERP updates and catalogues

    private Map<String, Object> getLatestErpUpdate(Map<String, Object> request) {
        long currentVersion = Json.getLong(request, "currentVersion", 0);
        long appVersionCode = Json.getLong(request, "appVersionCode", -1);
        Map<String, Object> newest = null;
        for (Map<String, Object> update : validErpUpdates(appVersionCode)) {
            String timing = Json.getString(update, "timingMethod", "DEFAULT").toUpperCase();
            if (timing.equals("DEFAULT") && Json.getLong(update, "id", 0) > currentVersion
                    && (newest == null || Json.getLong(update, "id", 0) > Json.getLong(newest, "id", 0))) {
                newest = update;
            }
        }
        Map<String, Object> answer = success();
        answer.put("erpUpdate", Json.copy(newest));
        return answer;
    }

    private Map<String, Object> getLatestDailyErpUpdate(Map<String, Object> request) {
        String timingMethod = Json.getString(request, "timingMethod", "MORNING").toUpperCase();
        long appVersionCode = Json.getLong(request, "appVersionCode", -1);
        Map<String, Object> newest = null;
        for (Map<String, Object> update : validErpUpdates(appVersionCode)) {
            if (Json.getString(update, "timingMethod", "DEFAULT").toUpperCase().equals(timingMethod)
                    && (newest == null || Json.getLong(update, "id", 0) > Json.getLong(newest, "id", 0))) {
                newest = update;
            }
        }
        Map<String, Object> answer = success();
        answer.put("erpUpdate", Json.copy(newest));
        return answer;
    }

    /** Updates not yet expired whose version range holds appVersionCode (any range when it is -1). */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> validErpUpdates(long appVersionCode) {
        long now = System.currentTimeMillis();
        List<Map<String, Object>> valid = new ArrayList<Map<String, Object>>();
        for (Object item : erpUpdates) {
            Map<String, Object> update = (Map<String, Object>) item;
            if (Json.getLong(update, "maxDateInUtcMilliseconds", 0) < now) {
                continue;
            }
            if (appVersionCode >= 0 && (appVersionCode < Json.getLong(update, "minimumAppVersionCode", 0)
                    || appVersionCode > Json.getLong(update, "maximumAppVersionCode", Long.MAX_VALUE))) {
                continue;
            }
            valid.add(update);
        }
        return valid;
    }

    /** The whole data/catalogues/<name>.json, with every array emptied when the client is up to date. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> catalogue(String name, Map<String, Object> request) throws IOException, ApiException {
        File file = new File(new File(dataDir, "catalogues"), name + ".json");
        if (!file.isFile()) {
            throw new ApiException(404, "no catalogue " + name);
        }
        Map<String, Object> answer = Json.readObjectFile(file);
        long version = Json.getLong(answer, "version", 1);
        if (Json.getLong(request, "currentVersion", 0) >= version) {
            for (Map.Entry<String, Object> entry : answer.entrySet()) {
                if (entry.getValue() instanceof List) {
                    entry.setValue(new ArrayList<Object>());
                }
            }
        }
        if (!answer.containsKey("success")) {
            answer.put("success", true);
        }
        return answer;
    }

    // endregion
}
