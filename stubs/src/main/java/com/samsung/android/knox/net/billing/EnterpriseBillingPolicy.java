// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.net.billing.EnterpriseBillingPolicy on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.net.billing;

/** Only named as a type by the project; no member is called. */
public class EnterpriseBillingPolicy {
}
