/*
 * Signals that a contract or its integrity metadata failed verification; as an
 * IllegalStateException it is unchecked.
 */
package org.talend.apifirst.core.contract;

/** Fatal Catalog contract integrity verification failure. */
public class CatalogContractIntegrityException extends IllegalStateException {
    private static final long serialVersionUID = 1L;

    public CatalogContractIntegrityException(String message) {
        super(message);
    }

    public CatalogContractIntegrityException(String message, Throwable cause) {
        super(message, cause);
    }
}
