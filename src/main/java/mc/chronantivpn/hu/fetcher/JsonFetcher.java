/*
 * Queries the proxycheck.io v2 API over HTTP GET and turns the reply into a Gson JsonObject, with
 * a per-key in-memory cache and helpers that read values out of the result. A fetch passes through
 * getUrl, openConnection (which applies setUrlConnection), isValidResponse and readJsonResponse in
 * that order, and the connection is always disconnected in fetchJson's finally block. The async
 * overloads hand the blocking work to platformUtils and deliver the result, possibly null, to a
 * consumer. getResult, checkResult, checkJson and checkStatus then walk the parsed object, and any
 * failure becomes CacheConf.UNKNOWN or a caller-supplied default.
 */
package mc.chronantivpn.hu.fetcher;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.CacheUtils;
import mc.chronantivpn.hu.utils.PlatformUtils;

public class JsonFetcher {

    private final PlatformUtils platformUtils;
    private final ConcurrentHashMap<String, CacheUtils<JsonObject>> cacheJson;
    /**
     * Not final because readJsonResponse recreates the instance if it is ever found null.
     */
    private Gson gson;

    public JsonFetcher(PlatformUtils platformUtils) {
        this.platformUtils = platformUtils;

        if(this.platformUtils == null) {
            throw new NullPointerException("JsonFetcher class failed to load!");
        }

        this.cacheJson = new ConcurrentHashMap<>();
        this.gson = new Gson();
    }

    public String getCode() {
        return CacheConf.CODE;
    }

    public String getWebsiteUrl(String address) {
        String code = getCode();

        if(code.trim().isEmpty() || code.equals("none")) {
            return "https://proxycheck.io/v2/" + address + "?asn=1&cur=0";
        }

        return "https://proxycheck.io/v2/" + address + "?key=" + code + "&asn=1&cur=0";
    }

    /**
     * Returning true only means the task was scheduled, not that the fetch worked; the consumer
     * receives null when it failed. An index of zero or less is rejected before anything is
     * scheduled.
     */
    public boolean getJson(String identifier, int index, String url, Consumer<JsonObject> consumer, boolean checkSynchronously) {
        if(identifier == null || url == null || index <= 0) {
            return false;
        }

        platformUtils.runTaskAsynchronously(() -> platformUtils.callback(consumer, getJson(identifier, index, url), checkSynchronously));
        return true;
    }

    public JsonObject getJson(String identifier, int index, String url) {
        String identifierIndex = identifier + index;
        CacheUtils<JsonObject> saveJson = this.cacheJson.get(identifierIndex);

        // A cached entry is reused only while isExpiration() reports false; an expired one is
        // simply overwritten by the next successful fetch.
        if(saveJson != null && !saveJson.isExpiration()) {
            return saveJson.getValue();
        }

        JsonObject fetch = fetchJson(url);
        // Failed fetches are not cached, so every later call retries the network until one
        // succeeds.
        if(fetch != null) {
            this.platformUtils.sendError("&8[&3\u00bb&8] &fJSON for value &b'" + identifier + "' &8(&5" + index + "&8) &fretrieved and cached successfully!");
            this.cacheJson.put(identifierIndex, new CacheUtils<>(fetch));
        }

        return fetch;
    }

    public boolean fetchJson(String url, Consumer<JsonObject> consumer, boolean checkSynchronously) {
        if(url == null) {
            return false;
        }

        platformUtils.runTaskAsynchronously(() -> platformUtils.callback(consumer, fetchJson(url), checkSynchronously));
        return true;
    }

    public JsonObject fetchJson(String url) {
        URL parsedUrl = getUrl(url);
        if(parsedUrl == null) {
            return null;
        }

        HttpURLConnection connection = openConnection(parsedUrl);
        if(connection == null) {
            return null;
        }

        // The finally block disconnects the connection on both the rejected-response path and the
        // parsed-response path.
        try {
            if(!isValidResponse(connection)) {
                return null;
            }
            return readJsonResponse(connection);
        } finally {
            closeConnection(connection);
        }
    }

    public URL getUrl(String url) {
        if(url == null || url.trim().isEmpty()) {
            this.platformUtils.sendError("&cError! &cURL cannot be null or empty!");
            return null;
        }

        try {
            return new URL(url);
        } catch (MalformedURLException ex) {
            this.platformUtils.sendError("&cError! &cInvalid URL format!", ex);
            return null;
        }
    }

    public HttpURLConnection openConnection(URL url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            if(connection == null) {
                this.platformUtils.sendError("&cError! &cURLConnection cannot be null!");
            }

            // Settings must be applied here, before getResponseCode opens the connection; a null
            // is returned when any setting is refused.
            if(setUrlConnection(connection)) {
                return connection;
            }

            return null;
        } catch (IOException ex) {
            this.platformUtils.sendError("&cError! &cFailed to open connection!", ex);
            return null;
        }
    }

    private boolean isValidResponse(HttpURLConnection connection) {
        try {
            int code = connection.getResponseCode();

            // getResponseCode gives -1 when the reply is not valid HTTP.
            if(code <= -1) {
                this.platformUtils.sendError("&cError! &cInvalid HTTP response code!");
                return false;
            }

            if(code != HttpURLConnection.HTTP_OK) {
                this.platformUtils.sendError("&cError! &cUnexpected HTTP response code: &5" + code);
                return false;
            }

            // contains() is used so values such as "application/json; charset=utf-8" are also
            // accepted.
            String content = connection.getContentType();
            if(content == null || !content.contains("application/json")) {
                this.platformUtils.sendError("&cError! &cThe response is not JSON!");
                return false;
            }

            return true;
        } catch (IOException ex) {
            this.platformUtils.sendError("&cError! &cFailed to retrieve HTTP response!", ex);
            return false;
        }
    }

    private JsonObject readJsonResponse(HttpURLConnection connection) {
        try(InputStream stream = connection.getInputStream()) {
            if(stream == null) {
                this.platformUtils.sendError("&cError! &cInput stream cannot be null!");
                return null;
            }

            // InputStreamReader without a charset decodes with the platform default charset. Parse
            // and I/O errors in this block are logged and fall through to the final return null,
            // while the outer catch covers getInputStream and stream close failures.
            try(BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
                if(this.gson == null) {
                    this.platformUtils.sendError("&cError! &cGson cannot be null!");
                    this.gson = new Gson();
                }

                // Gson returns null for an empty body; that null is logged and still returned to
                // the caller.
                JsonObject json = this.gson.fromJson(reader, JsonObject.class);

                if(json == null) {
                    this.platformUtils.sendError("&cError! &cJSON cannot be null!");
                }

                return json;
            } catch(JsonSyntaxException | JsonIOException | IOException ex) {
                this.platformUtils.sendError("&cError! &cFailed to read the JSON response!", ex);
            }
        } catch (IOException ex) {
            this.platformUtils.sendError("&cError! &cFailed to read the JSON response!", ex);
        }
        return null;
    }

    public boolean setUrlConnection(HttpURLConnection connection) throws IOException {
        try {
            connection.setRequestMethod("GET");
        } catch (ProtocolException | SecurityException ex) {
            this.platformUtils.sendError("&cError! &cGET calls are allowed from the website!", ex);
            return false;
        }

        try {
            // Config values are seconds; for example 5 becomes 5000 ms. A negative value throws
            // IllegalArgumentException, while 0 means waiting without a limit.
            connection.setReadTimeout(getMilliseconds(CacheConf.SET_READ_TIMEOUT));
            connection.setConnectTimeout(getMilliseconds(CacheConf.SET_CONNECT_TIMEOUT));
        } catch (IllegalArgumentException ex) {
            this.platformUtils.sendError("&cError! &cThe timeout value must be positive!", ex);
            return false;
        }

        try {
            // setUseCaches throws IllegalStateException once the connection is already connected,
            // which is the only case handled here.
            connection.setUseCaches(CacheConf.SET_USE_CACHES);
            return true;
        } catch (IllegalStateException ex) {
            this.platformUtils.sendError("&cError! &cThe connection is established already!", ex);
        }

        return false;
    }

    public void closeConnection(HttpURLConnection connection) {
        if(connection != null) {
            connection.disconnect();
        } else {
            this.platformUtils.sendError("&cError! &cURLConnection cannot be null!");
        }
    }

    public String getResult(JsonObject json, String... values) {
        if(json == null || values == null || values.length == 0) {
            this.platformUtils.sendError("&cError! &cJSON cannot be null, and values cannot be null or empty!");
            return CacheConf.UNKNOWN;
        }

        JsonObject currentJson = json;

        for (int i = 0; i < values.length - 1; i++) {
            String value = values[i];
            if(!currentJson.has(value) || !currentJson.get(value).isJsonObject()) {
                this.platformUtils.sendError("&cError! &cJSON does not contain the value &5'" + value + "' &cat index! &8(&5" + (i + 1) + "&8)");
                return CacheConf.UNKNOWN;
            }

            currentJson = currentJson.getAsJsonObject(value);
        }

        String finalValue = values[values.length - 1];
        if(currentJson.has(finalValue)) {
            return currentJson.get(finalValue).getAsString();
        } else {
            this.platformUtils.sendError("&cError! &cFinal value &5'" + finalValue + "' &cis not found!");
        }

        return CacheConf.UNKNOWN;
    }

    /**
     * If platformUtils.checkUnknown flags initialValue, defaultValue is returned without any
     * comparison; otherwise the result of platformUtils.equals is returned.
     */
    public boolean checkResult(String initialValue, String secondValue, boolean defaultValue) {
        if(this.platformUtils.checkUnknown(initialValue, defaultValue)) {
            return defaultValue;
        }
        return this.platformUtils.equals(initialValue, secondValue, defaultValue);
    }

    /**
     * Returns false when the value at jsonPath matches any entry of jsonChecks, and true
     * otherwise. A missing or unknown value gives defaultValue instead.
     */
    public boolean checkJson(JsonObject json, String[] jsonPath, String[] jsonChecks, boolean defaultValue) {
        if(json == null) {
            return defaultValue;
        }

        String jsonValue = getResult(json, jsonPath);

        // An unknown value short-circuits to defaultValue, so a failed lookup is never compared
        // against jsonChecks.
        if(this.platformUtils.checkUnknown(jsonValue, true)) {
            return defaultValue;
        }

        for (String jsonCheck : jsonChecks) {
            if(this.platformUtils.equals(jsonValue, jsonCheck, false)) {
                return false;
            }
        }

        return true;
    }

    /**
     * A response counts as usable only when its top-level "status" string compares equal to "ok";
     * a null json or any other status is logged and gives false.
     */
    public boolean checkStatus(JsonObject json) {
        if(json == null || !checkResult(getResult(json, "status"), "ok", false)) {
            this.platformUtils.sendError("&cError! &cJSON cannot be null, or the API status is not &5'ok'&c!");
            return false;
        }
        return true;
    }

    private int getMilliseconds(int seconds) {
        return seconds * 1000;
    }
}
