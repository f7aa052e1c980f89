/*
 * Stand-in for the maker's shared logging library (com.klg.commonconsole),
 * which is not part of DrataFen Attach: only the members that Attach calls.
 */
package com.klg.commonconsole.logging;

import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sets up the product's loggers from the system property
 * {@code dratafen.log.level}.
 */
public class LogConfigurator {

    private static final String LEVEL_PROPERTY = "dratafen.log.level";

    /**
     * When {@code dratafen.log.level} names a java.util.logging Level, gives
     * each {@link JPLogger} logger that level and a ConsoleHandler at that
     * level; without the property nothing changes.
     */
    public static void configLogs() {
        String levelName = System.getProperty(LEVEL_PROPERTY);
        if (levelName == null) {
            return;
        }
        Level level;
        try {
            level = Level.parse(levelName);
        } catch (IllegalArgumentException ex) {
            return; // not a level's name
        }
        for (JPLogger jpLogger : JPLogger.values()) {
            Logger logger = Logger.getLogger(jpLogger.getName());
            ConsoleHandler handler = new ConsoleHandler();
            handler.setLevel(level);
            logger.setLevel(level);
            logger.addHandler(handler);
        }
    }
}
