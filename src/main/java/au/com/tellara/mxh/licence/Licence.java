/*
 * Works out the install's licence state and mints new keys. current caches what evaluate returns;
 * evaluate takes a token from MXH_LICENCE_KEY or the licence file under home and hands it to
 * fromKey, which splits it at the first dot, base64url-decodes payload and signature, checks them
 * through verify, then reads org, tier and exp from the JSON payload. issue produces that same
 * payload-dot-signature form from a private key. A changed variable or file is only seen after
 * reset.
 */
package au.com.tellara.mxh.licence;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Base64;

/**
 * Licence keys: an Ed25519-signed payload naming an organisation, a tier and
 * an expiry date. Whatever the key's state, the packs stay usable.
 */
public final class Licence {

    /** The publisher's Ed25519 public key, X.509-encoded, in base64. */
    public static final String PUBLIC_KEY_B64 =
        "MCowBQYDK2VwAyEA93ieuE2hIW3K+TjDfjmHYMXLU16n1FOkQBqbDIwDUYU=";

    public enum Status {
        /** No key installed; none is needed to use the packs. */
        FREE,
        /** A valid, in-date key. */
        LICENSED,
        /** A valid key whose expiry date has passed. */
        EXPIRED,
        /** A token is present but does not verify. */
        INVALID
    }

    /**
     * org and expiry are set only for LICENSED and EXPIRED, and daysLeft only for LICENSED; detail
     * holds the tier for LICENSED and the failure reason for INVALID.
     */
    public record State(Status status, String org, LocalDate expiry, long daysLeft, String detail) {
        public boolean ok() { return status == Status.FREE || status == Status.LICENSED; }
        public String line() {
            // The switch covers all four constants with no default, so adding a Status constant
            // stops this from compiling until it gets a line.
            return switch (status) {
                case FREE      -> "free to use, no key needed (LICENSE-PACKS.md)";
                case LICENSED  -> "licensed to " + org + ", expires " + expiry + " (" + daysLeft + " days)";
                case EXPIRED   -> "the key for " + org + " expired " + expiry
                                + "; the packs stay free to use";
                case INVALID   -> "the installed key does not verify (" + detail
                                + "); the packs stay free to use";
            };
        }
    }

    /**
     * Guarded by the class monitor, since current and reset are both static synchronized.
     */
    private static State cached;

    private Licence() {}

    /**
     * The install's state, read from {@code $MXH_LICENCE_KEY} or the
     * {@code licence} file in {@link #home()}, and cached until {@link #reset()}.
     *
     * With no token present this is {@link Status#FREE}.
     */
    public static synchronized State current() {
        if (cached == null) cached = evaluate();
        return cached;
    }

    public static synchronized void reset() { cached = null; }

    static State evaluate() {
        String key = System.getenv("MXH_LICENCE_KEY");
        // The file is read only when the variable is unset or blank; an absent or unreadable file
        // yields null and so FREE.
        if (key == null || key.isBlank()) key = readFile(home().resolve("licence"));
        if (key == null || key.isBlank()) return new State(Status.FREE, null, null, 0, "free");
        // Trimming drops a trailing newline from the file, which the base64 decoder would
        // otherwise reject, turning the key INVALID.
        return fromKey(key.trim());
    }

    /** Verifies {@code payload.signature} against the publisher's key. */
    public static State fromKey(String key) { return fromKey(key, null); }

    public static State fromKey(String key, PublicKey pub) {
        try {
            int dot = key.indexOf('.');
            // Rejects both a token with no dot and one whose payload is empty because it starts
            // with a dot.
            if (dot <= 0) return new State(Status.INVALID, null, null, 0, "expected <payload>.<signature>");
            byte[] payload = Base64.getUrlDecoder().decode(key.substring(0, dot));
            byte[] sig = Base64.getUrlDecoder().decode(key.substring(dot + 1));
            // The signature is checked before the payload is parsed, so unverified bytes never
            // reach the JSON reader.
            if (!verify(payload, sig, pub))
                return new State(Status.INVALID, null, null, 0, "signature does not verify");
            JsonNode p = Json.MAPPER.readTree(payload);
            // A missing exp reads as an empty string, which LocalDate.parse rejects, so the key
            // becomes INVALID.
            LocalDate exp = LocalDate.parse(p.path("exp").asText());
            // An expiry equal to today gives 0 and stays LICENSED; one day earlier gives -1 and
            // EXPIRED.
            long days = ChronoUnit.DAYS.between(LocalDate.now(), exp);
            String org = p.path("org").asText("(unnamed)");
            return days < 0
                ? new State(Status.EXPIRED, org, exp, 0, "expired")
                : new State(Status.LICENSED, org, exp, days, p.path("tier").asText("subscription"));
        } catch (IllegalArgumentException | IOException | DateTimeParseException e) {
            // Bad base64, unreadable JSON and bad dates all end here as INVALID, with the
            // exception's class and message as detail.
            return new State(Status.INVALID, null, null, 0, e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    static boolean verify(byte[] payload, byte[] sig, PublicKey given) {
        try {
            // The caller's key is used when given; otherwise the publisher key, which
            // MXH_LICENCE_PUBKEY can replace.
            PublicKey pk = given != null ? given : publicKey();
            Signature s = Signature.getInstance("Ed25519");
            s.initVerify(pk);
            s.update(payload);
            return s.verify(sig);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // A key or algorithm failure counts as a signature that does not verify.
            return false;
        }
    }

    public static PublicKey publicKey() {
        try {
            String b64 = System.getenv().getOrDefault("MXH_LICENCE_PUBKEY", PUBLIC_KEY_B64);
            return KeyFactory.getInstance("Ed25519")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(b64)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new HarnessException("publisher public key: " + e.getMessage(), e);
        }
    }

    /** Publisher side: mint a key with the given private key. */
    public static String issue(PrivateKey priv, String org, String tier, LocalDate expiry, String id) {
        try {
            String payload = Json.canonical(Json.MAPPER.createObjectNode()
                .put("org", org).put("tier", tier).put("exp", expiry.toString())
                .put("id", id).put("iat", java.time.Instant.now().toString().substring(0, 10)));
            byte[] pb = payload.getBytes(StandardCharsets.UTF_8);
            Signature s = Signature.getInstance("Ed25519");
            s.initSign(priv);
            s.update(pb);
            // Unpadded URL-safe base64, which fromKey's URL decoder accepts without padding.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(pb) + "."
                 + Base64.getUrlEncoder().withoutPadding().encodeToString(s.sign());
        } catch (GeneralSecurityException e) {
            throw new HarnessException("issue: " + e.getMessage(), e);
        }
    }

    public static Path home() {
        String h = System.getenv("MXH_HOME");
        // MXH_HOME wins when set and non-blank; otherwise .mxh under the user's home directory.
        return h != null && !h.isBlank() ? Paths.get(h) : Paths.get(System.getProperty("user.home"), ".mxh");
    }

    private static String readFile(Path p) {
        try { return Files.isRegularFile(p) ? Files.readString(p) : null; } catch (IOException e) { return null; }
    }
}
