/*
 * Builds the JSON body by joining strings. Members with a null value are left out, and the embeds
 * are placed in a list. execute sends the body once as a POST and accepts only a 2xx answer. Set
 * the username, avatar and embeds before execute, because the body is built from them at that
 * moment.
 */
package mc.chronantivpn.hu.webhook;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Posts one message with embeds to a Discord webhook. The strings go into the JSON body as they come, so
 * callers write line breaks as JSON escapes.
 */
public class DiscordWebhook {
    private final String url;
    /**
     * Kept in the order added, which is also their order in the "embeds" array.
     */
    private final List<Embed> embeds;
    private String username;
    private String avatarUrl;

    public DiscordWebhook(String url) {
        this.url = url;
        this.embeds = new ArrayList<>();
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void addEmbed(Embed embed) {
        embeds.add(embed);
    }

    /**
     * Throws IOException when the request fails or the answer is not a success.
     */
    public void execute() throws IOException {
        // For example, username "A", no avatar and no embeds give {"username":"A","embeds":[]}.
        // The null avatar member is dropped by object.
        byte[] body = object(text("username", username), text("avatar_url", avatarUrl),
                "\"embeds\":[" + embeds.stream().map(Embed::toJson).collect(Collectors.joining(",")) + "]")
                .getBytes(StandardCharsets.UTF_8);

        // A malformed url string fails here with MalformedURLException, which is an IOException.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // Without output enabled the connection could not write the body.
            connection.setDoOutput(true);
            // The stream is closed before the response code is read, so the whole body has been
            // sent first.
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(body);
            }

            int code = connection.getResponseCode();
            // Only codes 200 to 299 pass. For example, 204 returns normally and 400 throws.
            if (code < 200 || code > 299) {
                throw new IOException("Discord webhook answered " + code);
            }
        } finally {
            // Runs on success and on failure alone.
            connection.disconnect();
        }
    }

    // A member whose value is null is left out
    private static String text(String key, String value) {
        // For example, text("name", "x") gives "name":"x", and a null value gives null so object
        // skips it.
        return value == null ? null : "\"" + key + "\":\"" + value + "\"";
    }

    private static String object(String... members) {
        // For example, object("a", null, "b") gives {a,b}, and all nulls give {}.
        return "{" + Arrays.stream(members).filter(Objects::nonNull).collect(Collectors.joining(",")) + "}";
    }

    /**
     * Each setter returns this, so calls can be chained.
     */
    public static class Embed {
        private String authorName;
        private String authorUrl;
        private String authorIconUrl;
        private String description;
        private String thumbnailUrl;
        private String footerText;
        private String footerIconUrl;

        public Embed setAuthor(String name, String url, String iconUrl) {
            this.authorName = name;
            this.authorUrl = url;
            this.authorIconUrl = iconUrl;
            return this;
        }

        public Embed setDescription(String description) {
            this.description = description;
            return this;
        }

        public Embed setThumbnail(String url) {
            this.thumbnailUrl = url;
            return this;
        }

        public Embed setFooter(String text, String iconUrl) {
            this.footerText = text;
            this.footerIconUrl = iconUrl;
            return this;
        }

        private String toJson() {
            // author, thumbnail and footer are always written. When all their values are null they
            // appear as {}. For example, an embed with only description "x" gives
            // {"author":{},"description":"x","thumbnail":{},"footer":{}}.
            return object("\"author\":" + object(text("name", authorName), text("url", authorUrl), text("icon_url", authorIconUrl)),
                    text("description", description),
                    "\"thumbnail\":" + object(text("url", thumbnailUrl)),
                    "\"footer\":" + object(text("text", footerText), text("icon_url", footerIconUrl)));
        }
    }
}
