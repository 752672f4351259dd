/*
 * Checks contract fingerprints and the integrity check between a Catalog contract file and its
 * metadata.json. Metadata made from a contract verifies against the same bytes. A change to either
 * side, an extra metadata field, an empty contract or unreadable metadata is refused with an
 * exception that names the cause.
 */
package org.talend.apifirst.core.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ContractIntegrityTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final byte[] CONTRACT = "{\"openapi\":\"3.0.3\"}".getBytes(StandardCharsets.UTF_8);

    @Test
    void fingerprintIsPrefixedSha256AndSize() {
        // The digest is the hex SHA-256 with a sha256: prefix, and the size is the byte count, 3
        // here. Null input gives the same digest as an empty array.
        ContractFingerprint fingerprint = ContractFingerprint.sha256("abc".getBytes(StandardCharsets.UTF_8));
        assertEquals("sha256:ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", fingerprint.getDigest());
        assertEquals(3, fingerprint.getSize());
        assertEquals(ContractFingerprint.sha256(new byte[0]).getDigest(), ContractFingerprint.sha256(null).getDigest());
    }

    @Test
    void freshMetadataVerifies() {
        // The metadata records the publication id, the name and the contract's hex SHA-256, and
        // verify hands all three back.
        byte[] metadata = CatalogContractIntegrity.createMetadata(CONTRACT, "pub-1", "Orders");
        CatalogContractIntegrity.Metadata verified = CatalogContractIntegrity.verify(CONTRACT, metadata);
        assertEquals("pub-1", verified.getPublicationId());
        assertEquals("Orders", verified.getName());
        assertEquals(CatalogContractIntegrity.sha256Hex(CONTRACT), verified.getContractHash());
    }

    @Test
    void alteredOrIncompleteInputIsRefused() throws IOException {
        byte[] metadata = CatalogContractIntegrity.createMetadata(CONTRACT, "pub-1", "Orders");
        assertRefused("contract content has been altered",
                "{\"openapi\":\"3.1.0\"}".getBytes(StandardCharsets.UTF_8), metadata);

        // Each altered copy is parsed again from the valid metadata, so only one change is tested
        // at a time.
        ObjectNode renamed = (ObjectNode) MAPPER.readTree(metadata);
        renamed.put("name", "Invoices");
        assertRefused("metadata.json has been altered", CONTRACT, MAPPER.writeValueAsBytes(renamed));

        ObjectNode extra = (ObjectNode) MAPPER.readTree(metadata);
        extra.put("owner", "someone");
        // An added field is refused even though the recorded hash still matches, so the set of
        // fields must be exact.
        assertRefused("unexpected field set", CONTRACT, MAPPER.writeValueAsBytes(extra));

        assertRefused("the Catalog contract file is missing or empty", new byte[0], metadata);
        assertRefused("metadata.json cannot be read", CONTRACT, "{".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The check is by substring, so the message may carry more text around the named cause.
     */
    private static void assertRefused(String detail, byte[] contract, byte[] metadata) {
        CatalogContractIntegrityException error = assertThrows(CatalogContractIntegrityException.class,
                () -> CatalogContractIntegrity.verify(contract, metadata));
        assertTrue(error.getMessage().contains(detail), error.getMessage());
    }
}
