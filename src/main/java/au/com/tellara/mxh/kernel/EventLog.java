package au.com.tellara.mxh.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * The hash-chained durable log: each entry's hash covers the previous hash, its type and the
 * canonical payload. A file log is JSON Lines, written through on every append. No clock or
 * environment data goes in, so a rebuild gives the same bytes.
 */
public final class EventLog {

    public record Entry(long seq, String type, JsonNode payload, String prev, String hash) {}

    private final Path file;
    private final List<Entry> entries = new ArrayList<>();

    private EventLog(Path file) { this.file = file; }

    /** A fresh file log; an existing file is truncated. */
    public static EventLog create(Path file) {
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            Files.writeString(file, "");
        } catch (IOException e) {
            throw new HarnessException("cannot create log " + file + ": " + e.getMessage(), e);
        }
        return new EventLog(file);
    }

    public static EventLog memory() { return new EventLog(null); }

    /** Loads a log and checks its chain. */
    public static EventLog read(Path file) {
        EventLog log = new EventLog(null);
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new HarnessException("cannot read log " + file + ": " + e, e);
        }
        String prev = "";
        int n = 0;
        for (String line : lines) {
            n++;
            if (line.isBlank()) continue;
            JsonNode j;
            try {
                j = Json.MAPPER.readTree(line);
            } catch (IOException e) {
                throw new HarnessException(file + " line " + n + " is not JSON: " + e.getMessage(), e);
            }
            String type = j.path("type").asText();
            JsonNode payload = j.path("payload");
            String want = hash(prev, type, payload);
            if (!j.path("prev").asText().equals(prev) || !j.path("hash").asText().equals(want))
                throw new HarnessException(file + " line " + n + ": the log chain is broken");
            log.entries.add(new Entry(j.path("seq").asLong(), type, payload, prev, want));
            prev = want;
        }
        return log;
    }

    private static String hash(String prev, String type, JsonNode payload) {
        return Json.sha256(prev + "\n" + type + "\n" + Json.canonical(payload));
    }

    public synchronized Entry append(String type, JsonNode payload) {
        String prev = head();
        JsonNode read;
        try {
            // The hash is taken over the payload as read() parses it back, so a decimal such as
            // 1.50 from YAML hashes the same on both sides.
            read = Json.MAPPER.readTree(Json.MAPPER.writeValueAsString(payload));
        } catch (IOException ex) {
            throw new HarnessException("cannot write log entry " + type + ": " + ex.getMessage(), ex);
        }
        Entry e = new Entry(entries.size() + 1, type, payload, prev, hash(prev, type, read));
        entries.add(e);
        if (file != null) {
            ObjectNode line = Json.MAPPER.createObjectNode().put("seq", e.seq()).put("type", type);
            line.set("payload", payload);
            line.put("prev", prev).put("hash", e.hash());
            try {
                Files.writeString(file, Json.MAPPER.writeValueAsString(line) + "\n",
                        StandardCharsets.UTF_8, StandardOpenOption.APPEND);
            } catch (IOException ex) {
                throw new HarnessException("cannot write log " + file + ": " + ex.getMessage(), ex);
            }
        }
        return e;
    }

    /** A snapshot, in log order. */
    public synchronized List<Entry> entries() { return List.copyOf(entries); }

    public Stream<Entry> ofType(String type) {
        return entries().stream().filter(e -> e.type().equals(type));
    }

    /** The hash of the last entry, "" when empty. */
    public synchronized String head() {
        return entries.isEmpty() ? "" : entries.get(entries.size() - 1).hash();
    }
}
