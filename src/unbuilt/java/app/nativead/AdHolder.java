/*
 * Holds one shared AdBridge, created once when this class loads.
 */
package app.nativead;

public abstract class AdHolder {
    public static final AdBridge shared = new AdBridge();
}
