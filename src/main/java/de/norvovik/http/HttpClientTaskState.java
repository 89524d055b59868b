/*
 * Lifecycle states of an HttpClientTask. isFailure and isFinished compare ordinals, so the order
 * of the constants is part of their meaning: every state from Done on is finished, and the last
 * four are failures.
 */
package de.norvovik.http;

public enum HttpClientTaskState {
    None,
    Pending,
    Loading,
    Processing,
    Done,
    Cancelled,
    FailureNetworkDown,
    FailureNonOkStatusCodeReceived,
    FailureProcessing,
    FailureUnknown;

    public boolean isDone() {
        return this == HttpClientTaskState.Done;
    }

    public boolean isCancelled() {
        return this == HttpClientTaskState.Cancelled;
    }

    public boolean isFailure() {
        return ordinal() >= HttpClientTaskState.FailureNetworkDown.ordinal();
    }

    public boolean isFinished() {
        return ordinal() >= HttpClientTaskState.Done.ordinal();
    }
}
