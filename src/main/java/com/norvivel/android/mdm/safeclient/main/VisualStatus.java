/*
 * Status values that VisualStatusHelper maps from hidden states, stores by name and turns into
 * display text.
 */
package com.norvivel.android.mdm.safeclient.main;

public enum VisualStatus {
    ExecutingFileCommand,
    Connecting,
    ConnectionError,
    ConnectionSuccess,
    GatheringInventory,
    ConnectingToServer,
    SendingInventory,
    ReceivingResponse,
    Initiating,
    Deactivated,
    CheckingPolicyPeriodically,
    Offline,
    WaitingAfterError,
    Idle,
    WithoutNetwork, Busy
}
