package au.com.tellara.mxh.build.llm;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/** One chat-completions call to OpenRouter (or the endpoint a row names), returning the reply text. */
public final class OpenRouterClient {
    static final String DEFAULT_BASE = "https://openrouter.ai/api/v1";

    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build();
    private final String base;
    private final String key;

    private OpenRouterClient(String base, String key) {
        this.base = base.replaceAll("/+$", "");
        this.key = key;
    }

    /** Null when OPENROUTER_API_KEY is unset. The base is the endpoint, else OPENROUTER_BASE_URL, else OpenRouter's. */
    public static OpenRouterClient fromEnv(String endpoint) {
        String key = System.getenv("OPENROUTER_API_KEY");
        if (key == null || key.isBlank()) return null;
        String base = endpoint != null && !endpoint.isBlank() ? endpoint : System.getenv("OPENROUTER_BASE_URL");
        return new OpenRouterClient(base == null || base.isBlank() ? DEFAULT_BASE : base, key);
    }

    public String complete(String model, String system, String user) throws Exception {
        ObjectNode body = Json.MAPPER.createObjectNode().put("model", model);
        var msgs = body.putArray("messages");
        msgs.addObject().put("role", "system").put("content", system);
        msgs.addObject().put("role", "user").put("content", user);
        HttpRequest req = HttpRequest.newBuilder(URI.create(base + "/chat/completions"))
                .timeout(Duration.ofSeconds(120))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + key)
                .POST(HttpRequest.BodyPublishers.ofString(Json.MAPPER.writeValueAsString(body)))
                .build();
        HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() / 100 != 2)
            throw new HarnessException("chat completion at " + base + " returned " + res.statusCode() + ": " + res.body());
        JsonNode content = Json.MAPPER.readTree(res.body()).path("choices").path(0).path("message").path("content");
        if (!content.isTextual()) throw new HarnessException("chat completion at " + base + " returned no message content");
        return content.asText();
    }
}
