/*
 * Immutable record of how one API operation differs between two versions: its key, its status, its
 * impact and the reasons behind them. The constructor rejects a null key, status or impact with a
 * NullPointerException naming the missing argument, and copies the reasons list, which List.copyOf
 * rejects if it holds any null element.
 */
package org.talend.apifirst.core.diff;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.talend.apifirst.core.model.OperationKey;

public final class ApiDiffEntry {

    private final OperationKey operationKey;     // operation key
    private final DiffStatus status;             // NEW / UPDATED / REMOVED / SAME
    private final ChangeImpact impact;           // BREAKING / NON_BREAKING / DOC_ONLY / NONE / UNKNOWN
    private final List<String> reasons;          // List of reason messages

    public ApiDiffEntry(OperationKey operationKey,
                        DiffStatus status,
                        ChangeImpact impact,
                        List<String> reasons) {
        this.operationKey = Objects.requireNonNull(operationKey, "operationKey");
        this.status = Objects.requireNonNull(status, "status");
        this.impact = Objects.requireNonNull(impact, "impact");
        // The copy keeps later changes to the caller's list out of this entry, and a null list
        // becomes an empty one, so getReasons never returns null.
        this.reasons = (reasons != null) ? List.copyOf(reasons) : List.of();
    }

    public OperationKey getOperationKey() {
        return operationKey;
    }

    public DiffStatus getStatus() {
        return status;
    }

    public ChangeImpact getImpact() {
        return impact;
    }

    public List<String> getReasons() {
        return Collections.unmodifiableList(reasons);
    }
}
