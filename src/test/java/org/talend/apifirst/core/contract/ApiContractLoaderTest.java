/*
 * Checks that ApiContractLoader turns OpenAPI text, given either as a file location or as a
 * string, into a ContractSnapshot. A usable document succeeds and keeps the parser's messages.
 * Blank input fails with a fixed message, and content the parser cannot read fails with no model.
 */
package org.talend.apifirst.core.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApiContractLoaderTest {

    private final ApiContractLoader loader = new ApiContractLoader();

    @Test
    void loadsFromLocationAndFromTextKeepingParserMessages(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("orders.yaml");
        Files.writeString(file, "openapi: 3.0.3\ninfo: {title: Orders, version: '1'}\npaths: {}\n");
        ContractSnapshot fromFile = loader.loadFromLocation(file.toString(), null);
        assertTrue(fromFile.isSuccess());
        assertEquals("Orders", fromFile.getOpenApi().getInfo().getTitle());
        // The file has a title and a version, so no parser message is expected and the list is
        // empty.
        assertEquals(List.of(), fromFile.getParseMessages());

        // info.version is missing: the parser still gives a model and a message, and both are kept.
        ContractSnapshot fromText = loader.loadFromString("openapi: 3.0.3\ninfo: {title: Orders}\npaths: {}\n", null);
        assertTrue(fromText.isSuccess());
        // The supplier prints the whole message list only when no message mentions the version.
        assertTrue(fromText.getParseMessages().stream().anyMatch(message -> message.contains("version")),
                fromText.getParseMessages()::toString);
    }

    @Test
    void blankOrUnparseableInputGivesFailedSnapshotWithMessage() {
        // Blank content and an empty location are refused before any parsing, each with one fixed
        // message.
        assertEquals(List.of("Contract content is empty"), loader.loadFromString(" \n", null).getParseMessages());
        assertEquals(List.of("Contract location is empty"), loader.loadFromLocation("", null).getParseMessages());

        // A YAML list is valid YAML but not an object, so no model is built. Only the last message
        // is checked, so any messages before it are left free.
        ContractSnapshot broken = loader.loadFromString("- not\n- an object\n", null);
        assertFalse(broken.isSuccess());
        assertNull(broken.getOpenApi());
        List<String> messages = broken.getParseMessages();
        assertEquals("Failed to parse OpenAPI from provided string content", messages.get(messages.size() - 1));
    }
}
