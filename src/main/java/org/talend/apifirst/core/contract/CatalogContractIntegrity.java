/*
 * Produces and checks integrity metadata for a published Catalog contract. createMetadata hashes
 * the contract bytes, hashes the publication fields together with that contract hash, and writes
 * both hashes as JSON. verify parses such JSON strictly, recomputes the metadata hash from the
 * parsed fields, and compares the stored contract hash with a fresh hash of the contract bytes.
 * Both directions share metadataHash, which covers a fixed sequence of key=length:value lines
 * rather than the JSON text, so reformatting or reordering the JSON keeps it valid. Verification
 * problems raise CatalogContractIntegrityException, while bad input to creation raises
 * IllegalArgumentException.
 */
package org.talend.apifirst.core.contract;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Creates and verifies Qlik Catalog contract integrity metadata. */
public final class CatalogContractIntegrity {
    /**
     * parse accepts only metadata with exactly this version, and the version is also the first
     * line fed into the metadata hash.
     */
    public static final int SCHEMA_VERSION = 1;
    public static final String ALGORITHM = "SHA-256";

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The exact top-level key set parse accepts: schemaVersion, the twelve fields putPublication
     * writes and the two hash objects, fifteen in all. A field added to putPublication but not
     * listed here makes freshly created metadata fail verification.
     */
    private static final Set<String> ROOT_FIELDS = Set.of(
            "schemaVersion", "publicationId", "spaceId", "space", "name", "version",
            "repositoryName", "folderPath", "publicationDate", "publicationComment",
            "publisher", "versionId", "apiId", "contractHash", "metadataHash");
    /**
     * Each hash object must hold exactly these two keys, as written by putHash.
     */
    private static final Set<String> HASH_FIELDS = Set.of("algorithm", "value");

    private CatalogContractIntegrity() {
    }

    /** Creates metadata using a minimal publication identity. */
    public static byte[] createMetadata(byte[] contractBytes, String publicationId, String name) {
        // The ten optional fields are null, so they are written as JSON nulls and hashed with the
        // null marker.
        return createMetadata(contractBytes, new PublicationDetails(
                publicationId, null, null, name, null, null, null, null, null, null, null, null));
    }

    /** Creates the metadata shape from the published Catalog publication. */
    public static byte[] createMetadata(byte[] contractBytes, PublicationDetails publication) {
        // Validation runs before any hashing, and it requires the same two fields (publication id
        // and name) that parse later insists on.
        requireContent(contractBytes, "Catalog contract");
        if (publication == null) {
            throw new IllegalArgumentException("Catalog publication details are required");
        }
        requireText(publication.publicationId, "Catalog publication id");
        requireText(publication.name, "Catalog contract name");

        String contractHash = sha256Hex(contractBytes);
        // Computed after the contract hash because it folds that hash in, so a different contract
        // also yields a different metadata hash.
        String metadataHash = metadataHash(SCHEMA_VERSION, publication, contractHash);

        ObjectNode root = MAPPER.createObjectNode();
        root.put("schemaVersion", SCHEMA_VERSION);
        putPublication(root, publication);
        putHash(root, "contractHash", contractHash);
        putHash(root, "metadataHash", metadataHash);
        try {
            // Pretty printing and key order only affect the stored bytes, because verification
            // re-hashes the parsed values and not this text.
            return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsBytes(root);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to create Catalog contract integrity metadata", e);
        }
    }

    /** Verifies both hashes and returns the publication metadata. */
    public static Metadata verify(byte[] contractBytes, byte[] metadataBytes) {
        // Absent or empty inputs are reported as integrity failures rather than
        // IllegalArgumentException, so callers of verify handle one exception type.
        requireVerificationContent(contractBytes, "the Catalog contract file is missing or empty");
        requireVerificationContent(metadataBytes, "metadata.json is missing or empty");

        Metadata metadata = parse(metadataBytes);
        String expectedMetadataHash = metadataHash(
                metadata.schemaVersion, metadata.publication, metadata.contractHash);
        // The metadata hash is checked first. An edit to any publication field, or to the stored
        // contract hash itself, is therefore reported as altered metadata. The contract comparison
        // only runs once the stored contract hash is known to be consistent.
        if (!sameHash(expectedMetadataHash, metadata.metadataHash)) {
            throw failure(metadata, "metadata.json has been altered");
        }
        if (!sameHash(sha256Hex(contractBytes), metadata.contractHash)) {
            throw failure(metadata, "the converted JSON contract content has been altered");
        }
        return metadata;
    }

    /**
     * Returns 64 lowercase hex characters; null or empty content is rejected with
     * IllegalArgumentException instead of being hashed.
     */
    public static String sha256Hex(byte[] content) {
        requireContent(content, "Content");
        return toHex(sha256().digest(content));
    }

    private static Metadata parse(byte[] metadataBytes) {
        try {
            JsonNode root = MAPPER.readTree(metadataBytes);
            if (root == null || !root.isObject()) {
                throw malformed("metadata.json is not an object", null);
            }
            // A missing or non-numeric schemaVersion becomes -1 and is reported as unsupported.
            // This check comes before the field-set check, so a different version gets its own
            // message.
            int schemaVersion = root.path("schemaVersion").asInt(-1);
            if (schemaVersion != SCHEMA_VERSION) {
                throw malformed("unsupported metadata schemaVersion " + schemaVersion, null);
            }
            // Any extra or missing top-level key fails here, which also guarantees that every key
            // read below exists.
            if (!hasExactlyFields(root, ROOT_FIELDS)) {
                throw malformed("metadata.json has an unexpected field set", null);
            }
            // Arguments follow the PublicationDetails constructor order; only publicationId and
            // name must be non-blank.
            PublicationDetails publication = new PublicationDetails(
                    requiredText(root, "publicationId"),
                    nullableText(root, "spaceId"),
                    nullableText(root, "space"),
                    requiredText(root, "name"),
                    nullableText(root, "version"),
                    nullableText(root, "repositoryName"),
                    nullableText(root, "folderPath"),
                    nullableText(root, "publicationDate"),
                    nullableText(root, "publicationComment"),
                    nullableText(root, "publisher"),
                    nullableText(root, "versionId"),
                    nullableText(root, "apiId"));
            String contractHash = requiredHash(root, "contractHash");
            String metadataHash = requiredHash(root, "metadataHash");
            return new Metadata(schemaVersion, publication, contractHash, metadataHash);
        } catch (CatalogContractIntegrityException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            throw malformed("metadata.json cannot be read", e);
        }
    }

    /**
     * Checks one hash object for the exact keys, the SHA-256 algorithm name and a 64-digit hex
     * value. Uppercase hex is accepted and lowercased, so it compares equal to the lowercase
     * output of toHex.
     */
    private static String requiredHash(JsonNode root, String fieldName) {
        JsonNode hash = root.path(fieldName);
        if (!hash.isObject() || !hasExactlyFields(hash, HASH_FIELDS)) {
            throw malformed(fieldName + " is malformed", null);
        }
        String algorithm = requiredText(hash, "algorithm");
        if (!ALGORITHM.equals(algorithm)) {
            throw malformed(fieldName + " uses unsupported algorithm " + algorithm, null);
        }
        String value = requiredText(hash, "value");
        if (!value.matches("[0-9a-fA-F]{64}")) {
            throw malformed(fieldName + " is not a SHA-256 value", null);
        }
        return value.toLowerCase(Locale.ROOT);
    }

    /**
     * Works like nullableText but also rejects null and whitespace-only text, so a value of three
     * spaces fails.
     */
    private static String requiredText(JsonNode node, String fieldName) {
        String value = nullableText(node, fieldName);
        if (value == null || value.trim().isEmpty()) {
            throw malformed(fieldName + " is missing or empty", null);
        }
        return value;
    }

    /**
     * An absent key (get returns null) is an error. A present JSON null yields Java null, and
     * numbers, booleans, arrays or objects are rejected.
     */
    private static String nullableText(JsonNode node, String fieldName) {
        JsonNode value = node.get(fieldName);
        if (value == null || !(value.isNull() || value.isTextual())) {
            throw malformed(fieldName + " is missing or has an invalid type", null);
        }
        return value.isNull() ? null : value.textValue();
    }

    /**
     * Compares the keys as sets, so the order of keys in the JSON does not matter.
     */
    private static boolean hasExactlyFields(JsonNode node, Set<String> expected) {
        Set<String> actual = new HashSet<>();
        node.fieldNames().forEachRemaining(actual::add);
        return actual.equals(expected);
    }

    /**
     * The field order and key strings here define the hash. Reordering, renaming or adding a line
     * changes every result and makes all previously written metadata fail verification. The
     * contract hash's algorithm name is included, so it is bound into this hash as well.
     */
    private static String metadataHash(
            int schemaVersion, PublicationDetails publication, String contractHash) {
        MessageDigest digest = sha256();
        updateField(digest, "schemaVersion", String.valueOf(schemaVersion));
        updateField(digest, "publicationId", publication.publicationId);
        updateField(digest, "spaceId", publication.spaceId);
        updateField(digest, "space", publication.space);
        updateField(digest, "name", publication.name);
        updateField(digest, "version", publication.version);
        updateField(digest, "repositoryName", publication.repositoryName);
        updateField(digest, "folderPath", publication.folderPath);
        updateField(digest, "publicationDate", publication.publicationDate);
        updateField(digest, "publicationComment", publication.publicationComment);
        updateField(digest, "publisher", publication.publisher);
        updateField(digest, "versionId", publication.versionId);
        updateField(digest, "apiId", publication.apiId);
        updateField(digest, "contractHash.algorithm", ALGORITHM);
        updateField(digest, "contractHash.value", contractHash);
        return toHex(digest.digest());
    }

    /**
     * Writes one line, key=length:value followed by a newline, with the length counted in UTF-8
     * bytes; for example, name "Pets" contributes name=4:Pets. The length prefix keeps values that
     * contain '=' or newlines from blending into neighbouring fields. Null is written as -1:, a
     * length no real string has, so null and any text value hash differently.
     */
    private static void updateField(MessageDigest digest, String key, String value) {
        digest.update(key.getBytes(StandardCharsets.US_ASCII));
        digest.update((byte) '=');
        if (value == null) {
            digest.update("-1:".getBytes(StandardCharsets.US_ASCII));
        } else {
            byte[] valueBytes = value.getBytes(StandardCharsets.UTF_8);
            digest.update(String.valueOf(valueBytes.length).getBytes(StandardCharsets.US_ASCII));
            digest.update((byte) ':');
            digest.update(valueBytes);
        }
        digest.update((byte) '\n');
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance(ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    /**
     * MessageDigest.isEqual compares the whole byte arrays. Both arguments are non-null here,
     * because the expected values come from parse and sha256Hex.
     */
    private static boolean sameHash(String actual, String expected) {
        return MessageDigest.isEqual(
                actual.getBytes(StandardCharsets.US_ASCII),
                expected.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Masking with 0xff turns a signed byte into 0..255 before formatting, so byte -1 becomes "ff"
     * rather than a sign-extended value. Each byte yields exactly two lowercase digits.
     */
    private static String toHex(byte[] digest) {
        StringBuilder result = new StringBuilder(digest.length * 2);
        for (byte value : digest) {
            result.append(String.format("%02x", value & 0xff));
        }
        return result.toString();
    }

    /**
     * publicationId and name use plain put because createMetadata has already rejected null or
     * blank values for them.
     */
    private static void putPublication(ObjectNode root, PublicationDetails publication) {
        root.put("publicationId", publication.publicationId);
        putNullableText(root, "spaceId", publication.spaceId);
        putNullableText(root, "space", publication.space);
        root.put("name", publication.name);
        putNullableText(root, "version", publication.version);
        putNullableText(root, "repositoryName", publication.repositoryName);
        putNullableText(root, "folderPath", publication.folderPath);
        putNullableText(root, "publicationDate", publication.publicationDate);
        putNullableText(root, "publicationComment", publication.publicationComment);
        putNullableText(root, "publisher", publication.publisher);
        putNullableText(root, "versionId", publication.versionId);
        putNullableText(root, "apiId", publication.apiId);
    }

    /**
     * Writes an explicit JSON null instead of leaving the key out, because parse requires every
     * key in ROOT_FIELDS to be present.
     */
    private static void putNullableText(ObjectNode root, String fieldName, String value) {
        if (value == null) {
            root.putNull(fieldName);
        } else {
            root.put(fieldName, value);
        }
    }

    private static void putHash(ObjectNode root, String fieldName, String value) {
        ObjectNode hash = root.putObject(fieldName);
        hash.put("algorithm", ALGORITHM);
        hash.put("value", value);
    }

    private static String requireText(String value, String label) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(label + " is required");
        }
        return value;
    }

    private static void requireContent(byte[] content, String label) {
        if (content == null || content.length == 0) {
            throw new IllegalArgumentException(label + " is required");
        }
    }

    /**
     * Does the same check as requireContent, but reports the problem as an integrity failure with
     * a verification-specific detail.
     */
    private static void requireVerificationContent(byte[] content, String detail) {
        if (content == null || content.length == 0) {
            throw malformed(detail, null);
        }
    }

    /**
     * Used while the metadata cannot yet name a publication. failure is used once parsing has
     * produced a name and id.
     */
    private static CatalogContractIntegrityException malformed(String detail, Throwable cause) {
        String message = "Catalog API contract integrity verification failed: " + detail
                + ". Re-import the published contract from Qlik Catalog.";
        return cause == null
                ? new CatalogContractIntegrityException(message)
                : new CatalogContractIntegrityException(message, cause);
    }

    private static CatalogContractIntegrityException failure(Metadata metadata, String detail) {
        return new CatalogContractIntegrityException(
                "Catalog API contract integrity verification failed for '"
                        + metadata.getName() + "' (publication "
                        + metadata.getPublicationId() + "): " + detail
                        + ". Re-import the published contract from Qlik Catalog.");
    }

    /** Publication identity and metadata recorded during import. */
    public static final class PublicationDetails {
        private final String publicationId;
        private final String spaceId;
        private final String space;
        private final String name;
        private final String version;
        private final String repositoryName;
        private final String folderPath;
        private final String publicationDate;
        private final String publicationComment;
        private final String publisher;
        private final String versionId;
        private final String apiId;

        /**
         * Stores values as given without validation; createMetadata and parse apply the
         * required-field rules. The enclosing class reads the private fields directly, since this
         * type has no getters of its own.
         */
        public PublicationDetails(
                String publicationId,
                String spaceId,
                String space,
                String name,
                String version,
                String repositoryName,
                String folderPath,
                String publicationDate,
                String publicationComment,
                String publisher,
                String versionId,
                String apiId) {
            this.publicationId = publicationId;
            this.spaceId = spaceId;
            this.space = space;
            this.name = name;
            this.version = version;
            this.repositoryName = repositoryName;
            this.folderPath = folderPath;
            this.publicationDate = publicationDate;
            this.publicationComment = publicationComment;
            this.publisher = publisher;
            this.versionId = versionId;
            this.apiId = apiId;
        }
    }

    /** Verified Catalog publication metadata. */
    public static final class Metadata {
        private final int schemaVersion;
        private final PublicationDetails publication;
        private final String contractHash;
        private final String metadataHash;

        /**
         * Only parse constructs instances, so every Metadata has a supported schema version, a
         * non-blank publication id and name, and lowercase 64-digit hashes. verify returns it only
         * after both hashes match.
         */
        private Metadata(
                int schemaVersion,
                PublicationDetails publication,
                String contractHash,
                String metadataHash) {
            this.schemaVersion = schemaVersion;
            this.publication = publication;
            this.contractHash = contractHash;
            this.metadataHash = metadataHash;
        }

        public int getSchemaVersion() {
            return schemaVersion;
        }

        /**
         * The publication accessors all read through to the single PublicationDetails instance.
         */
        public String getPublicationId() {
            return publication.publicationId;
        }

        public String getSpaceId() {
            return publication.spaceId;
        }

        public String getSpace() {
            return publication.space;
        }

        public String getName() {
            return publication.name;
        }

        public String getVersion() {
            return publication.version;
        }

        public String getRepositoryName() {
            return publication.repositoryName;
        }

        public String getFolderPath() {
            return publication.folderPath;
        }

        public String getPublicationDate() {
            return publication.publicationDate;
        }

        public String getPublicationComment() {
            return publication.publicationComment;
        }

        public String getPublisher() {
            return publication.publisher;
        }

        public String getVersionId() {
            return publication.versionId;
        }

        public String getApiId() {
            return publication.apiId;
        }

        public String getContractHash() {
            return contractHash;
        }

        public String getMetadataHash() {
            return metadataHash;
        }
    }
}
