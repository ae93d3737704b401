package au.com.tellara.mxh.licence;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * Signs and verifies JSON documents with Ed25519, over the canonical form of the document
 * minus its {@code signature} field. The signature is base64 in {@code signature}.
 *
 * <p>The private key is read as raw PKCS#8 DER or as a PEM ({@code PRIVATE KEY}) block.
 */
public final class Signatures {

    public static final String FIELD = "signature";

    private Signatures() {}

    /** Signs a deep copy of {@code doc} (without its {@code signature}) and sets the field. */
    public static ObjectNode signed(ObjectNode doc, PrivateKey key) {
        ObjectNode copy = doc.deepCopy();
        // The stored signature is removed before signing, so re-signing a signed document replaces
        // the old value and the signed bytes match what valid() rebuilds.
        copy.remove(FIELD);
        try {
            Signature sig = Signature.getInstance("Ed25519");
            sig.initSign(key);
            sig.update(payload(copy));
            copy.put(FIELD, Base64.getEncoder().encodeToString(sig.sign()));
            return copy;
        } catch (GeneralSecurityException e) {
            throw new HarnessException("sign: " + e.getMessage(), e);
        }
    }

    /** {@code true} when {@code doc}'s signature verifies under {@code publicKey}. */
    public static boolean valid(ObjectNode doc, PublicKey publicKey) {
        // A missing field yields null here; a missing or blank signature is rejected before any
        // key work.
        String sig = doc.path(FIELD).asText(null);
        if (sig == null || sig.isBlank()) {
            return false;
        }
        ObjectNode copy = doc.deepCopy();
        copy.remove(FIELD);
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(publicKey);
            verifier.update(payload(copy));
            return verifier.verify(Base64.getDecoder().decode(sig));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /** Loads an Ed25519 private key from a raw PKCS#8 or PEM signing-key file. */
    public static PrivateKey privateKey(Path file) {
        try {
            byte[] raw = Files.readAllBytes(file);
            String text = new String(raw, StandardCharsets.UTF_8);
            // A PEM file is recognised only by this marker text; anything else is taken as raw DER
            // bytes.
            if (text.contains("PRIVATE KEY")) { // PEM
                // Strips the BEGIN/END armour lines and all whitespace, leaving only the base64
                // body.
                text = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
                raw = Base64.getDecoder().decode(text);
            }
            return KeyFactory.getInstance("Ed25519")
                    .generatePrivate(new PKCS8EncodedKeySpec(raw));
        } catch (Exception e) {
            throw new HarnessException("signing key " + file + ": " + e.getMessage(), e);
        }
    }

    private static byte[] payload(ObjectNode withoutSignature) {
        // Signing and verifying both use this, so the canonical form must be identical on both
        // sides.
        return Json.canonical(withoutSignature).getBytes(StandardCharsets.UTF_8);
    }
}
