/*
 * Tests the local web UI server that Ui.start opens on a free port (port 0) over a temporary
 * directory. Each test runs a server in try-with-resources, takes the base URL from its address,
 * and sends requests through the call helper, which puts the server's token in an X-Mxh-Token
 * header. The first test lists commands, loads the page, starts a run and polls until it is done.
 * The second checks that a missing or wrong token gets 403 and that a line which is not a command
 * gets 400.
 */
package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class UiTest {

    @TempDir Path dir;
    final HttpClient http = HttpClient.newHttpClient();

    /**
     * A null body sends no body, and a null token leaves the header off so refused requests can be
     * built.
     */
    private HttpResponse<String> call(String method, String url, String token, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (token != null) b.header("X-Mxh-Token", token);
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void thePageListsCommandsRunsOneAndStreamsItsOutput() throws Exception {
        try (Ui.Server s = Ui.start(dir, 0)) {
            // The address carries a query after "/?", and the text before it is the base that the
            // API paths are appended to.
            String base = s.address().substring(0, s.address().indexOf("/?"));
            JsonNode commands = Json.MAPPER.readTree(call("GET", base + "/api/commands", s.token, null).body());
            assertTrue(commands.toString().contains("\"name\":\"generate\""));
            // The page takes the token as a query parameter rather than the header.
            assertEquals(200, call("GET", base + "/?token=" + s.token, null, null).statusCode());

            JsonNode run = Json.MAPPER.readTree(call("POST", base + "/api/runs", s.token, "{\"line\":\"mxh version\"}").body());
            JsonNode now = run;
            // Polls at most 300 times at 100 ms, about 30 seconds; if the run never reaches
            // "done", the loop ends and the assertions below fail on the last snapshot.
            for (int i = 0; i < 300 && !now.path("state").asText().equals("done"); i++) {
                Thread.sleep(100);
                now = Json.MAPPER.readTree(call("GET", base + "/api/runs/" + run.path("id").asText() + "?from=0", s.token, null).body());
            }
            // asInt(-1) makes a missing exit field fail as -1 instead of passing as 0, and the
            // message shows the whole run.
            assertEquals(0, now.path("exit").asInt(-1), now.toString());
            assertTrue(now.path("chunks").toString().contains("metadata packs"), now.toString());
        }
    }

    @Test
    void requestsWithoutTheTokenAndLinesThatAreNotCommandsAreRefused() throws Exception {
        try (Ui.Server s = Ui.start(dir, 0)) {
            String base = s.address().substring(0, s.address().indexOf("/?"));
            assertEquals(403, call("GET", base + "/api/commands", null, null).statusCode());
            assertEquals(403, call("GET", base + "/api/commands", "wrong", null).statusCode());
            // The token is valid here, so the 400 comes from the line itself.
            assertEquals(400, call("POST", base + "/api/runs", s.token, "{\"line\":\"bash -c id\"}").statusCode());
        }
    }
}
