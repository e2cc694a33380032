// Stand-in for the Knox SDK's CertProvisionProfile: the settings of a certificate provisioning, made by its Builder.
package com.samsung.android.knox.zt.devicetrust.cert;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class CertProvisionProfile {
    public final Map<String, Object> values;

    /**
     * The profile holds a copy of the Builder's map taken at build time, so setters called on the
     * Builder afterwards do not change profiles that were already built; no setting is validated.
     */
    private CertProvisionProfile(Map<String, Object> values) {
        this.values = values;
    }

    public static class Builder {
        private final Map<String, Object> values = new HashMap<>();

        public Builder(String profileName, String protocol, String protocolType, String keyProvider, int keyOwner, String keyAlias, Bundle subject) {
            values.put("profileName", profileName);
            values.put("protocol", protocol);
            values.put("protocolType", protocolType);
            values.put("keyProvider", keyProvider);
            values.put("keyOwner", keyOwner);
            values.put("keyAlias", keyAlias);
            values.put("subject", subject);
        }

        private Builder set(String key, Object value) {
            values.put(key, value);
            return this;
        }

        public Builder setServerHost(String host) { return set("serverHost", host); }
        public Builder setServerPort(String port) { return set("serverPort", port); }
        public Builder setServerPath(String path) { return set("serverPath", path); }
        public Builder setSubjectAltName(Bundle subjectAltName) { return set("subjectAltName", subjectAltName); }
        public Builder setKeyExtendedPurposes(String[] purposes) { return set("keyExtendedPurposes", purposes); }
        public Builder setChallengePassword(String password) { return set("challengePassword", password); }
        public Builder setClientIdentifierType(int type) { return set("clientIdentifierType", type); }
        public Builder setClientIdentifiers(String[] identifiers) { return set("clientIdentifiers", identifiers); }
        public Builder setSystemKeyType(String type) { return set("systemKeyType", type); }
        public Builder setSystemKeyPurposes(int purposes) { return set("systemKeyPurposes", purposes); }
        public Builder setSystemKeySize(int size) { return set("systemKeySize", size); }

        public CertProvisionProfile build() {
            return new CertProvisionProfile(new HashMap<>(values));
        }
    }
}
