/*
 * Receives the parsed answer to a request registered with the result registry.
 */
package app.nav;

public interface ResultCallback {
    void onActivityResult(Object result);
}
