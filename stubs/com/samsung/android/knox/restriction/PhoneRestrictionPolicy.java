// Stand-in for the Knox SDK's PhoneRestrictionPolicy: keeps each value it is set to (in values, by setter name, plus SIM slot where given); calls succeed.
package com.samsung.android.knox.restriction;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PhoneRestrictionPolicy {
    public final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());

    private boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    /**
     * An unset key counts as allowed. A remove call stores null, and null also counts as allowed,
     * so after removeOutgoingCallRestriction, for example, that key reads as allowed again.
     */
    private boolean allowed(String key) {
        Object value = values.get(key);
        return value == null || (Boolean) value;
    }

    /**
     * Each add stores a single pattern under its setter name, so a second add of the same kind
     * replaces the first rather than adding to it.
     */
    public boolean addIncomingCallExceptionPattern(String pattern) { return set("addIncomingCallExceptionPattern", pattern); }
    public boolean addIncomingCallRestriction(String pattern) { return set("addIncomingCallRestriction", pattern); }
    public boolean addIncomingSmsExceptionPattern(String pattern) { return set("addIncomingSmsExceptionPattern", pattern); }
    public boolean addIncomingSmsRestriction(String pattern) { return set("addIncomingSmsRestriction", pattern); }
    public boolean addOutgoingCallExceptionPattern(String pattern) { return set("addOutgoingCallExceptionPattern", pattern); }
    public boolean addOutgoingCallRestriction(String pattern) { return set("addOutgoingCallRestriction", pattern); }
    public boolean addOutgoingSmsExceptionPattern(String pattern) { return set("addOutgoingSmsExceptionPattern", pattern); }
    public boolean addOutgoingSmsRestriction(String pattern) { return set("addOutgoingSmsRestriction", pattern); }
    public boolean removeIncomingCallExceptionPattern() { return set("addIncomingCallExceptionPattern", null); }
    public boolean removeIncomingCallRestriction() { return set("addIncomingCallRestriction", null); }
    public boolean removeIncomingSmsExceptionPattern() { return set("addIncomingSmsExceptionPattern", null); }
    public boolean removeIncomingSmsRestriction() { return set("addIncomingSmsRestriction", null); }
    public boolean removeOutgoingCallExceptionPattern() { return set("addOutgoingCallExceptionPattern", null); }
    public boolean removeOutgoingCallRestriction() { return set("addOutgoingCallRestriction", null); }
    public boolean removeOutgoingSmsExceptionPattern() { return set("addOutgoingSmsExceptionPattern", null); }
    public boolean removeOutgoingSmsRestriction() { return set("addOutgoingSmsRestriction", null); }
    public boolean allowCopyContactToSim(boolean allow) { return set("allowCopyContactToSim", allow); }
    public boolean setDisclaimerText(String text) { return set("setDisclaimerText", text); }

    /**
     * The slot number is appended to the key, so slot 0 and slot 1 are stored separately (for
     * example, allowDataNetworkFromSimSlot0 and allowDataNetworkFromSimSlot1).
     */
    public boolean allowDataNetworkFromSimSlot(int slot, boolean allow) { return set("allowDataNetworkFromSimSlot" + slot, allow); }
    public boolean allowIncomingCallFromSimSlot(int slot, boolean allow) { return set("allowIncomingCallFromSimSlot" + slot, allow); }
    public boolean allowIncomingSmsFromSimSlot(int slot, boolean allow) { return set("allowIncomingSmsFromSimSlot" + slot, allow); }
    public boolean allowMmsFromSimSlot(int slot, boolean allow) { return set("allowMmsFromSimSlot" + slot, allow); }
    public boolean allowOutgoingCallFromSimSlot(int slot, boolean allow) { return set("allowOutgoingCallFromSimSlot" + slot, allow); }
    public boolean allowOutgoingSmsFromSimSlot(int slot, boolean allow) { return set("allowOutgoingSmsFromSimSlot" + slot, allow); }
    /**
     * The key joins the feature and the slot with a slash, for example setRCSEnabled2/1, and
     * isRCSEnabled reads the same key.
     */
    public boolean setRCSEnabled(int feature, boolean enable, int slot) { return set("setRCSEnabled" + feature + "/" + slot, enable); }

    public boolean isDataAllowedFromSimSlot(int slot) { return allowed("allowDataNetworkFromSimSlot" + slot); }
    public boolean isIncomingCallAllowedFromSimSlot(int slot) { return allowed("allowIncomingCallFromSimSlot" + slot); }
    public boolean isIncomingSmsAllowedFromSimSlot(int slot) { return allowed("allowIncomingSmsFromSimSlot" + slot); }
    public boolean isMmsAllowedFromSimSlot(int slot) { return allowed("allowMmsFromSimSlot" + slot); }
    public boolean isOutgoingCallAllowedFromSimSlot(int slot) { return allowed("allowOutgoingCallFromSimSlot" + slot); }
    public boolean isOutgoingSmsAllowedFromSimSlot(int slot) { return allowed("allowOutgoingSmsFromSimSlot" + slot); }
    public boolean isRCSEnabled(int feature, int slot) { return allowed("setRCSEnabled" + feature + "/" + slot); }
}
