/*
 * Stand-in for the maker's shared logging library (com.klg.commonconsole),
 * which is not part of DrataFen Attach: only the members that Attach calls.
 */
package com.klg.commonconsole.logging;

/**
 * The java.util.logging loggers of the product.
 */
public enum JPLogger {
    ATTACH("dratafen.attach"),
    MESSAGES("dratafen.messages");

    private final String name;

    JPLogger(String name) {
        this.name = name;
    }

    /**
     * @return the java.util.logging logger name
     */
    public String getName() {
        return name;
    }
}
