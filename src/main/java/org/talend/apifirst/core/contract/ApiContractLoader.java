/*
 * Parses an OpenAPI contract, either read from a location or given as text, with the Swagger
 * parser and wraps the outcome in a ContractSnapshot. Blank input fails before the parser is
 * called. Otherwise the parser's messages are kept, and the snapshot is a success only when the
 * parser produced an OpenAPI model.
 */
package org.talend.apifirst.core.contract;

import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.models.ParseOptions;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads OpenAPI contracts into {@link ContractSnapshot} instances.
 */
public final class ApiContractLoader {

	private final OpenAPIV3Parser parser = new OpenAPIV3Parser();

	public ContractSnapshot loadFromLocation(final String location, final ParseOptions options) {
		if (location == null || location.isBlank()) {
			return ContractSnapshot.failed("Contract location is empty");
		}
		// The null argument passes no authorization values to the parser, and null options fall
		// back to defaultOptions().
		final SwaggerParseResult result = parser.readLocation(location, null, optionsOrDefault(options));
		return toSnapshot(result, "Failed to parse OpenAPI from location: " + location);
	}

	public ContractSnapshot loadFromString(final String contractContent, final ParseOptions options) {
		if (contractContent == null || contractContent.isBlank()) {
			return ContractSnapshot.failed("Contract content is empty");
		}
		final SwaggerParseResult result = parser.readContents(contractContent, null, optionsOrDefault(options));
		return toSnapshot(result, "Failed to parse OpenAPI from provided string content");
	}

	public static ParseOptions defaultOptions() {
		final ParseOptions options = new ParseOptions();
		options.setResolve(true);
		// References are resolved but not fully inlined, and inline schemas are not flattened into
		// components, so $ref entries stay in the model.
		options.setResolveFully(false);
		options.setFlatten(false);
		return options;
	}

	private ParseOptions optionsOrDefault(final ParseOptions options) {
		return options != null ? options : defaultOptions();
	}

	private ContractSnapshot toSnapshot(final SwaggerParseResult result, final String baseErrorMessage) {
		final List<String> messages = new ArrayList<>();
		if (result != null && result.getMessages() != null) {
			messages.addAll(result.getMessages());
		}
		if (result != null && result.getOpenAPI() != null) {
			return ContractSnapshot.success(result.getOpenAPI(), messages);
		}
		// Parser messages come first and the source-specific message is appended last, so parser
		// messages [m1] become [m1, base message].
		messages.add(baseErrorMessage);
		return ContractSnapshot.failure(messages);
	}
}
