/*
 * Holds one fixture artifact while it awaits emission: a kind, an upper-cased object name, a
 * variant, a generator name, JSON rows, and provenance and note strings.
 */
package au.com.tellara.mxh.build;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

/** A fixture artifact awaiting emission. */
public final class Artifact {
    public String kind = "fixture";
    public String object;
    public String variant = "base";
    public String generator;
    public List<ObjectNode> rows = new ArrayList<>();
    public List<String> provenance = new ArrayList<>();
    public List<String> notes = new ArrayList<>();

    public Artifact() {}
    public Artifact(String object, String variant, String generator) {
        // Upper-casing stores "asset" and "ASSET" as the same object name, and a null object
        // throws NullPointerException here.
        this.object = object.toUpperCase();
        this.variant = variant;
        this.generator = generator;
    }
}
