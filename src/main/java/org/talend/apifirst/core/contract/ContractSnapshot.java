/*
 * Holds the outcome of loading a contract. success requires a non-null OpenAPI, failure stores
 * none, and isSuccess depends only on whether the OpenAPI is present. Messages are copied at
 * construction, so later changes to the caller's list do not show.
 */
package org.talend.apifirst.core.contract;

import io.swagger.v3.oas.models.OpenAPI;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** The result of loading a contract: either a parsed {@link OpenAPI} or parse/load failures. */
public final class ContractSnapshot {
    private final OpenAPI openApi;
    private final List<String> parseMessages;

    private ContractSnapshot(OpenAPI openApi, List<String> parseMessages) {
        this.openApi = openApi;
        // List.copyOf makes an immutable copy and throws NullPointerException for a null element;
        // a null list becomes empty.
        this.parseMessages = parseMessages != null ? List.copyOf(parseMessages) : List.of();
    }

    public static ContractSnapshot success(OpenAPI api, List<String> parseMessages) {
        return new ContractSnapshot(Objects.requireNonNull(api, "api"), parseMessages);
    }

    public static ContractSnapshot failure(List<String> parseMessages) {
        return new ContractSnapshot(null, parseMessages);
    }

    /** Failure built from a single message. */
    public static ContractSnapshot failed(String message) {
        // List.of throws NullPointerException for a null message.
        return failure(List.of(message));
    }

    public boolean isSuccess() {
        return openApi != null;
    }

    public OpenAPI getOpenApi() {
        return openApi;
    }

    public List<String> getParseMessages() {
        return Collections.unmodifiableList(parseMessages);
    }
}
