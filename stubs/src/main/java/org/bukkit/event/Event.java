// Stand-in for the server API: something that happened, handed to listeners.
package org.bukkit.event;

public abstract class Event {
    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }
}
