package app.license;

/**
 * handleMessage indexes values() with msg.what, so reordering these constants changes the
 * message codes, and a what outside 0..3 throws.
 */
public enum KESLicenseEvent {
    BIND_KES,
    ACTIVATE_LICENSE,
    RETRY_BINDING_KES,
    COMPLETE
}
