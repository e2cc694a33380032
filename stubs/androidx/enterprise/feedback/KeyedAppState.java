// Stand-in for androidx.enterprise.feedback's KeyedAppState: one keyed state (key, severity, message, data) sent to the console.
package androidx.enterprise.feedback;

import java.util.Objects;

public final class KeyedAppState {
    private static final int SEVERITY_INFO = 1;
    private static final int SEVERITY_ERROR = 2;

    private final String key;
    private final int severity;
    private final String message;
    private final String data;

    private KeyedAppState(String key, int severity, String message, String data) {
        this.key = key;
        this.severity = severity;
        this.message = message;
        this.data = data;
    }

    public static KeyedAppStateBuilder builder() {
        return new KeyedAppStateBuilder();
    }

    public String getKey() {
        return key;
    }

    public int getSeverity() {
        return severity;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof KeyedAppState)) {
            return false;
        }
        KeyedAppState other = (KeyedAppState) o;
        return severity == other.severity && Objects.equals(key, other.key)
                && Objects.equals(message, other.message) && Objects.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, severity, message, data);
    }

    @Override
    public String toString() {
        return key + " [" + severity + "] " + message + " " + data;
    }

    public static final class KeyedAppStateBuilder {
        private String key;
        private int severity = SEVERITY_INFO;
        private String message;
        private String data;

        public KeyedAppStateBuilder setKey(String key) {
            this.key = key;
            return this;
        }

        public KeyedAppStateBuilder setSeverity(int severity) {
            this.severity = severity;
            return this;
        }

        public KeyedAppStateBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public KeyedAppStateBuilder setData(String data) {
            this.data = data;
            return this;
        }

        /**
         * Builds with no checks in this stub, unlike the library, which throws when the key is
         * missing or a value is longer than its limit.
         */
        public KeyedAppState build() {
            return new KeyedAppState(key, severity, message, data);
        }
    }
}
