/*
 * Receives the result of an update: a failure code, or success.
 */
package app.update;

public interface AppUpdateCallback {
    void onFailure(int errorCode);

    void onSuccess();
}
