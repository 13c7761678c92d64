/*
 * Turns a named request into one call on the Samsung Knox PhoneRestrictionPolicy. That call may
 * set call and SMS/MMS patterns, per-period limits, SIM PIN lock, caller ID display or
 * emergency-only mode. execute gets the policy from KNOX3.enterprise() and picks the branch whose
 * is() name matches. It reads that method's arguments from the parameters with the typed getters
 * getS, getB, getI or getL, and passes the Knox result to mustBeTrue or mustBePositive. A name
 * with no branch marks the call failed with UnknownFunction and error code 411005.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;

import org.json.JSONObject;

public class CallPhoneRestrictionPolicy extends Call {
    public CallPhoneRestrictionPolicy(Payload payload, JSONObject addressBag, String functionName, JSONObject parameters) {
        super(payload, addressBag, functionName, parameters);
    }
    @Override
    public Call execute() {
        // The policy is fetched before any name is matched, so even a request with an unknown
        // function name goes through KNOX3.enterprise() first.
        PhoneRestrictionPolicy policy = KNOX3.enterprise().getPhoneRestrictionPolicy();
        if (is("setDisclaimerText")) {
            mustBeTrue(policy.setDisclaimerText(getS("text")));
        } else if (is("addIncomingCallExceptionPattern")) {
            // Each of the eight add branches for exception patterns and restrictions reads one
            // string under the key "pattern" and forwards it unchanged.
            mustBeTrue(policy.addIncomingCallExceptionPattern(getS("pattern")));
        } else if (is("addIncomingCallRestriction")) {
            mustBeTrue(policy.addIncomingCallRestriction(getS("pattern")));
        } else if (is("addIncomingSmsExceptionPattern")) {
            mustBeTrue(policy.addIncomingSmsExceptionPattern(getS("pattern")));
        } else if (is("addIncomingSmsRestriction")) {
            mustBeTrue(policy.addIncomingSmsRestriction(getS("pattern")));
        } else if (is("addOutgoingCallExceptionPattern")) {
            mustBeTrue(policy.addOutgoingCallExceptionPattern(getS("pattern")));
        } else if (is("addOutgoingCallRestriction")) {
            mustBeTrue(policy.addOutgoingCallRestriction(getS("pattern")));
        } else if (is("addOutgoingSmsExceptionPattern")) {
            mustBeTrue(policy.addOutgoingSmsExceptionPattern(getS("pattern")));
        } else if (is("addOutgoingSmsRestriction")) {
            mustBeTrue(policy.addOutgoingSmsRestriction(getS("pattern")));
        } else if (is("allowCallerIDDisplay")) {
            // The allow branches read their boolean under "allow", while the two blockWithStorage
            // branches below read "block", so a request must use the key that matches its group.
            mustBeTrue(policy.allowCallerIDDisplay(getB("allow")));
        } else if (is("allowCopyContactToSim")) {
            mustBeTrue(policy.allowCopyContactToSim(getB("allow")));
        } else if (is("allowIncomingMms")) {
            mustBeTrue(policy.allowIncomingMms(getB("allow")));
        } else if (is("allowIncomingSms")) {
            mustBeTrue(policy.allowIncomingSms(getB("allow")));
        } else if (is("allowOutgoingMms")) {
            mustBeTrue(policy.allowOutgoingMms(getB("allow")));
        } else if (is("allowOutgoingSms")) {
            mustBeTrue(policy.allowOutgoingSms(getB("allow")));
        } else if (is("allowWapPush")) {
            mustBeTrue(policy.allowWapPush(getB("allow")));
        } else if (is("blockMmsWithStorage")) {
            mustBeTrue(policy.blockMmsWithStorage(getB("block")));
        } else if (is("blockSmsWithStorage")) {
            mustBeTrue(policy.blockSmsWithStorage(getB("block")));
        } else if (is("changeSimPinCode")) {
            // The SIM PIN branches hand their result to mustBePositive instead of mustBeTrue; this
            // one needs both "currentPinCode" and "newPinCode" in the parameters.
            mustBePositive(policy.changeSimPinCode(getS("currentPinCode"), getS("newPinCode")));
        } else if (is("clearStoredBlockedMms")) {
            // The clear branches take no arguments, so such a request needs no parameter keys.
            mustBeTrue(policy.clearStoredBlockedMms());
        } else if (is("clearStoredBlockedSms")) {
            mustBeTrue(policy.clearStoredBlockedSms());
        } else if (is("disableSimPinLock")) {
            mustBePositive(policy.disableSimPinLock(getS("pinCode")));
        } else if (is("enableLimitNumberOfCalls")) {
            // Both enableLimitNumberOf branches read their on/off flag under "status", as
            // setDataCallLimitEnabled does further down.
            mustBeTrue(policy.enableLimitNumberOfCalls(getB("status")));
        } else if (is("enableLimitNumberOfSms")) {
            mustBeTrue(policy.enableLimitNumberOfSms(getB("status")));
        } else if (is("enableSimPinLock")) {
            mustBePositive(policy.enableSimPinLock(getS("pinCode")));
        } else if (is("removeIncomingCallExceptionPattern")) {
            // Each of the eight remove branches calls its Knox method with no arguments, so no
            // "pattern" key is read here, unlike the add and set branches.
            mustBeTrue(policy.removeIncomingCallExceptionPattern());
        } else if (is("removeIncomingCallRestriction")) {
            mustBeTrue(policy.removeIncomingCallRestriction());
        } else if (is("removeIncomingSmsExceptionPattern")) {
            mustBeTrue(policy.removeIncomingSmsExceptionPattern());
        } else if (is("removeIncomingSmsRestriction")) {
            mustBeTrue(policy.removeIncomingSmsRestriction());
        } else if (is("removeOutgoingCallExceptionPattern")) {
            mustBeTrue(policy.removeOutgoingCallExceptionPattern());
        } else if (is("removeOutgoingCallRestriction")) {
            mustBeTrue(policy.removeOutgoingCallRestriction());
        } else if (is("removeOutgoingSmsExceptionPattern")) {
            mustBeTrue(policy.removeOutgoingSmsExceptionPattern());
        } else if (is("removeOutgoingSmsRestriction")) {
            mustBeTrue(policy.removeOutgoingSmsRestriction());
        } else if (is("resetCallsCount")) {
            // The reset branches take no arguments and only report the Knox boolean through
            // mustBeTrue.
            mustBeTrue(policy.resetCallsCount());
        } else if (is("resetDataCallLimitCounter")) {
            mustBeTrue(policy.resetDataCallLimitCounter());
        } else if (is("resetSmsCount")) {
            mustBeTrue(policy.resetSmsCount());
        } else if (is("setDataCallLimitEnabled")) {
            mustBeTrue(policy.setDataCallLimitEnabled(getB("status")));
        } else if (is("setDisclaimerText")) {
            mustBeTrue(policy.setDisclaimerText(getS("text")));
        } else if (is("setEmergencyCallOnly")) {
            mustBeTrue(policy.setEmergencyCallOnly(getB("enable")));
        } else if (is("setIncomingCallExceptionPattern")) {
            // The set branches for patterns and restrictions read the same "pattern" key as the
            // add branches above.
            mustBeTrue(policy.setIncomingCallExceptionPattern(getS("pattern")));
        } else if (is("setIncomingCallRestriction")) {
            mustBeTrue(policy.setIncomingCallRestriction(getS("pattern")));
        } else if (is("setIncomingSmsExceptionPattern")) {
            mustBeTrue(policy.setIncomingSmsExceptionPattern(getS("pattern")));
        } else if (is("setIncomingSmsRestriction")) {
            mustBeTrue(policy.setIncomingSmsRestriction(getS("pattern")));
        } else if (is("setLimitOfDataCalls")) {
            // Data-call limits are read with getL as longs, while the call and SMS limits below
            // use getI. The three keys are passed in day, week, month order.
            mustBeTrue(policy.setLimitOfDataCalls(
                    getL("limitByDay"),
                    getL("limitByWeek"),
                    getL("limitByMonth")
                    ));
        } else if (is("setLimitOfIncomingCalls")) {
            // The three limits go to Knox positionally. For example, parameters limitByDay 10,
            // limitByWeek 50 and limitByMonth 200 become setLimitOfIncomingCalls(10, 50, 200).
            mustBeTrue(policy.setLimitOfIncomingCalls(
                    getI("limitByDay"),
                    getI("limitByWeek"),
                    getI("limitByMonth")
            ));
        } else if (is("setLimitOfIncomingSms")) {
            mustBeTrue(policy.setLimitOfIncomingSms(
                    getI("limitByDay"),
                    getI("limitByWeek"),
                    getI("limitByMonth")
            ));
        } else if (is("setLimitOfOutgoingCalls")) {
            mustBeTrue(policy.setLimitOfOutgoingCalls(
                    getI("limitByDay"),
                    getI("limitByWeek"),
                    getI("limitByMonth")
            ));
        } else if (is("setLimitOfOutgoingSms")) {
            mustBeTrue(policy.setLimitOfOutgoingSms(
                    getI("limitByDay"),
                    getI("limitByWeek"),
                    getI("limitByMonth")
            ));
        } else if (is("setOutgoingCallExceptionPattern")) {
            mustBeTrue(policy.setOutgoingCallExceptionPattern(getS("pattern")));
        } else if (is("setOutgoingCallRestriction")) {
            mustBeTrue(policy.setOutgoingCallRestriction(getS("pattern")));
        } else if (is("setOutgoingSmsExceptionPattern")) {
            mustBeTrue(policy.setOutgoingSmsExceptionPattern(getS("pattern")));
        } else if (is("setOutgoingSmsRestriction")) {
            mustBeTrue(policy.setOutgoingSmsRestriction(getS("pattern")));
        } else if (is("setRCSEnabled")) {
            // setRCSEnabled mixes an int "feature" with a boolean "enable", and its result is
            // checked with mustBePositive like the SIM PIN branches.
            mustBePositive(policy.setRCSEnabled(getI("feature"), getB("enable")));

        } else {
            // Reached only when no branch name matches: the call is flagged with UnknownFunction
            // and the payload gets error code 411005.
            setFailure(Call.ErrorTag.UnknownFunction);
            getPayload().setErrorCode(411005);
        }
        // Every branch, including the failure branch, returns this same Call object.
        return this;
    }
}
