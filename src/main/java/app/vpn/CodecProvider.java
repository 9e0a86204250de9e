/*
 * Interface constant that gives implementing types access to the CodecHolder singleton.
 */
package app.vpn;

public interface CodecProvider {
    public static final CodecHolder HOLDER = CodecHolder.INSTANCE;
}
