// Stand-in for Bukkit's InvalidConfigurationException: thrown when a file is not a valid YAML mapping.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
