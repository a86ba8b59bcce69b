// Stand-in for the Bukkit API, for the plugin's build and tests.
package org.bukkit.configuration;

/** Thrown when a configuration cannot be parsed. */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }
}
