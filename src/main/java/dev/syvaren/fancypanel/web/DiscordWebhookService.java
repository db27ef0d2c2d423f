package dev.syvaren.fancypanel.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.syvaren.fancypanel.FancyPanel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Sends panel notifications to a Discord webhook, whose URL is kept in fancypanel.yml
 * (notifications.discordWebhookUrl).
 */
public class DiscordWebhookService {

    private final FancyPanel plugin;

    public DiscordWebhookService(FancyPanel plugin) {
        this.plugin = plugin;
    }

    public boolean isConfigured() {
        return !getWebhookUrl().isBlank();
    }

    public String getWebhookUrl() {
        return plugin.getConfigManager().getDiscordWebhookUrl();
    }

    public void setWebhookUrl(String url) {
        plugin.getConfigManager().setDiscordWebhookUrl(url);
    }

    public void clearWebhookUrl() {
        plugin.getConfigManager().setDiscordWebhookUrl("");
    }

    /** Posts one embed; throws IOException when Discord doesn't accept it. */
    public void sendNotification(String title, String message, String actionLabel) throws IOException {
        JsonObject embed = new JsonObject();
        embed.addProperty("title", title);
        embed.addProperty("description", message);
        if (actionLabel != null) {
            JsonObject footer = new JsonObject();
            footer.addProperty("text", "Open the panel's notifications to " + actionLabel.toLowerCase() + ".");
            embed.add("footer", footer);
        }
        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        JsonObject payload = new JsonObject();
        payload.addProperty("username", "FancyPanel");
        payload.add("embeds", embeds);
        post(payload.toString());
    }

    public void sendTest() throws IOException {
        if (!isConfigured()) throw new IllegalStateException("No Discord webhook is set.");
        sendNotification("FancyPanel test", "The Discord webhook is set up correctly.", null);
    }

    private void post(String json) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) URI.create(getWebhookUrl()).toURL().openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        try {
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                InputStream err = conn.getErrorStream();
                String body = err == null ? "" : new String(err.readAllBytes(), StandardCharsets.UTF_8);
                throw new IOException("HTTP " + code + (body.isBlank() ? "" : ": " + body));
            }
        } finally {
            conn.disconnect();
        }
    }
}
