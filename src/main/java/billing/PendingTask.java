/*
 * Holds one deferred call's two callbacks until the connection setup settles.
 */
package billing;

/**
 * The callbacks of one executeWhenConnected call that came while a connection was starting:
 * onSuccess runs once setup succeeds, onFailure once it fails. Either may be null.
 */
class PendingTask {
    Runnable onSuccess;
    Runnable onFailure;
}
