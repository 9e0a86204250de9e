/*
 * Stands for ByeDPI's argument holder (the native ByeDPI proxy library, not served here): the
 * command-line arguments the local proxy is started with.
 */
package byedpi;

public class ByeDpiArgs {
    private final String[] args;

    public ByeDpiArgs(String[] args) {
        this.args = args.clone();
    }

    public String[] getArgs() {
        return args.clone();
    }
}
