package au.com.tellara.mxh.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The metadata held about one attribute.
 */
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public record AttrMeta(
        String name,
        MaxType type,
        int length,
        int scale,
        boolean required,     // "mandatory" in dictionary-speak; inverse of NULLABLE
        boolean persistent,
        String title,
        String defaultValue,
        int keySeq
) {

    /** Without a default value or key sequence. */
    public AttrMeta(String name, MaxType type, int length, int scale,
                    boolean required, boolean persistent, String title) {
        // A null default and a key sequence of 0 stand for "none".
        this(name, type, length, scale, required, persistent, title, null, 0);
    }

    /** A stub for an attribute known to exist but with no metadata: no length
     *  and an unknown type. */
    public static AttrMeta loose(String name) {
        // The name is uppercased because ObjectMeta.attr looks keys up in upper case. A stub is
        // optional and persistent.
        return new AttrMeta(name.toUpperCase(), MaxType.UNKNOWN, 0, 0,
                false, true, null);
    }

}
