// Stand-in for the Bukkit API (a small replacement written for this project, not Bukkit's code).
package org.bukkit.configuration;

/** Thrown when a configuration's text cannot be read as a configuration. */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException() {
    }

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
