/*
 * Lists the kinds of command, each tied to a short one- or two-letter code.
 */
package io.ralvozo.api.enums;

public enum CommandType {

    SOUND("s"),
    WEB("w"),
    VIBRATE("v"),
    CHAT("c"),
    GEO("g"),
    FLASH("f"),
    IMAGE_MESSAGE("im"),
    IMAGE_BACKGROUND("ib"),
    COMMAND_ACCEPTED("ca"),
    NOTIFY_SENDER("ns"),
    INFO("i"),
    BROADCAST("bc"),
    ;

    /**
     * Returned by getCode; no two constants share a code.
     */
    private final String code;

    CommandType(String code) { this.code = code; }

    public final String getCode() {
        return code;
    }
}
