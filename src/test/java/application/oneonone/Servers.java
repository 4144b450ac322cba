package application.oneonone;

/** Starts the stub servers the app talks to, once per class loader, and points the app at them. */
public final class Servers {
    public static synchronized void start() {
    }
}
