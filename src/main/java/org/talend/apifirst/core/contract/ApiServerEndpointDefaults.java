/*
 * Turns the first OpenAPI server entry into a port, a servlet context path and an API base path.
 * Variables in the server URL are replaced by their defaults, and the result is parsed as a URI.
 * Its path is then split so that a leading /services segment becomes the context and the rest
 * becomes the base path. fromOpenApi then compares every root, path-level and operation-level
 * server with that choice and adds a warning for each one whose paths differ. All paths share one
 * normalization, which adds a leading slash and strips trailing ones.
 */
package org.talend.apifirst.core.contract;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.servers.Server;
import io.swagger.v3.oas.models.servers.ServerVariable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Derives Talend endpoint defaults from the first OpenAPI server declaration.
 *
 * An OpenAPI server URL such as {@code http://host:9092/services/myprefix}
 * maps to servlet context path {@code /services} and API base path {@code /myprefix}.
 */
public final class ApiServerEndpointDefaults {

	public static final String DEFAULT_API_BASE_PATH = "/";
	public static final String DEFAULT_SERVLET_CONTEXT_PATH = "/services";
	public static final String TALEND_SERVICES_CONTEXT_PATH = "/services";

	private final String serverPort;
	private final String servletContextPath;
	private final String apiBasePath;
	private final List<String> warnings;

	/**
	 * Every factory goes through here, so stored values are normalized: a blank port becomes null,
	 * and the base path is made relative to the context path. The warnings list is copied, so
	 * later additions by the caller are not seen by this instance.
	 */
	private ApiServerEndpointDefaults(
			final String serverPort,
			final String servletContextPath,
			final String apiBasePath,
			final List<String> warnings) {
		this.serverPort = blankToNull(serverPort);
		this.servletContextPath = normalizeContextPath(servletContextPath, null);
		this.apiBasePath = normalizeApiBasePath(apiBasePath, this.servletContextPath);
		this.warnings = Collections.unmodifiableList(new ArrayList<>(warnings));
	}

	public static ApiServerEndpointDefaults empty() {
		return new ApiServerEndpointDefaults(null, null, DEFAULT_API_BASE_PATH, Collections.emptyList());
	}

	public static ApiServerEndpointDefaults fromOpenApi(final OpenAPI openApi) {
		if (openApi == null || openApi.getServers() == null || openApi.getServers().isEmpty()) {
			return empty();
		}
		final List<String> warnings = new ArrayList<>();
		final ApiServerEndpointDefaults selected = fromServer(openApi.getServers().get(0), warnings);
		collectServerCompatibilityWarnings(openApi, selected, warnings);
		// The instance is rebuilt because the selected instance copied its warnings before the
		// compatibility warnings were appended.
		return new ApiServerEndpointDefaults(
				selected.getServerPort(),
				selected.getServletContextPath(),
				selected.getApiBasePath(),
				warnings);
	}

	public static ApiServerEndpointDefaults fromServer(final Server server, final List<String> warnings) {
		if (server == null || isBlank(server.getUrl())) {
			return new ApiServerEndpointDefaults(null, null, DEFAULT_API_BASE_PATH, warnings);
		}
		final String serverUrl = resolveVariables(server, warnings);
		return fromServerUrl(serverUrl, warnings);
	}

	public static ApiServerEndpointDefaults fromServerUrl(final String serverUrl) {
		return fromServerUrl(serverUrl, new ArrayList<>());
	}

	private static ApiServerEndpointDefaults fromServerUrl(final String serverUrl, final List<String> warnings) {
		final String normalizedUrl = trimToNull(serverUrl);
		if (normalizedUrl == null) {
			return new ApiServerEndpointDefaults(null, null, DEFAULT_API_BASE_PATH, warnings);
		}

		try {
			final URI uri = toUri(normalizedUrl);
			if (uri.getRawQuery() != null || uri.getRawFragment() != null) {
				warnings.add("OpenAPI server URL query and fragment are ignored: " + serverUrl);
			}
			final PathParts pathParts = splitTalendPath(uri.getPath());
			// getPort() returns -1 when no port is given, including for path-only URLs, and the
			// port then stays null.
			final String port = uri.getPort() >= 0 ? String.valueOf(uri.getPort()) : null;
			return new ApiServerEndpointDefaults(port, pathParts.servletContextPath, pathParts.apiBasePath, warnings);
		} catch (URISyntaxException e) {
			warnings.add("Unable to parse OpenAPI server URL, using API base path '/': " + serverUrl);
			return new ApiServerEndpointDefaults(null, null, DEFAULT_API_BASE_PATH, warnings);
		}
	}

	public String getServerPort() {
		return serverPort;
	}

	public String getServletContextPath() {
		return servletContextPath;
	}

	public String getApiBasePath() {
		return apiBasePath;
	}

	public List<String> getWarnings() {
		return warnings;
	}

	/**
	 * With no context or a "/" context, only a leading /services segment is stripped:
	 * "/services/v1" becomes "/v1" and "/services" becomes "/". A prefix must end at a segment
	 * boundary, so "/servicesX" is kept as it is.
	 */
	public static String normalizeApiBasePath(final String value, final String servletContextPath) {
		final String path = normalizePath(value, DEFAULT_API_BASE_PATH);
		final String contextPath = normalizeContextPath(servletContextPath, null);
		if (contextPath == null || DEFAULT_API_BASE_PATH.equals(contextPath)) {
			if (path.equals(TALEND_SERVICES_CONTEXT_PATH)) {
				return DEFAULT_API_BASE_PATH;
			}
			if (path.startsWith(TALEND_SERVICES_CONTEXT_PATH + "/")) {
				return normalizePath(path.substring(TALEND_SERVICES_CONTEXT_PATH.length()), DEFAULT_API_BASE_PATH);
			}
			return path;
		}

		// With a context such as "/ctx", the path "/ctx" maps to "/" and "/ctx/v1" maps to "/v1".
		// Failing those, a leading /services segment is still stripped.
		final String contextPrefix = contextPath + "/";
		if (path.equals(contextPath)) {
			return DEFAULT_API_BASE_PATH;
		}
		if (path.startsWith(contextPrefix)) {
			return normalizePath(path.substring(contextPath.length()), DEFAULT_API_BASE_PATH);
		}
		if (path.equals(TALEND_SERVICES_CONTEXT_PATH)) {
			return DEFAULT_API_BASE_PATH;
		}
		if (path.startsWith(TALEND_SERVICES_CONTEXT_PATH + "/")) {
			return normalizePath(path.substring(TALEND_SERVICES_CONTEXT_PATH.length()), DEFAULT_API_BASE_PATH);
		}
		return path;
	}

	public static String normalizeContextPath(final String value, final String defaultValue) {
		final String path = normalizePath(value, defaultValue);
		return DEFAULT_API_BASE_PATH.equals(path) ? DEFAULT_API_BASE_PATH : path;
	}

	/**
	 * ("/services", "/v1") gives "/services/v1", ("/", "/v1") gives "/v1", and ("/services", "/")
	 * gives "/services". A null context counts as "/".
	 */
	public static String joinPaths(final String servletContextPath, final String apiBasePath) {
		final String contextPath = normalizeContextPath(servletContextPath, DEFAULT_API_BASE_PATH);
		final String basePath = normalizeApiBasePath(apiBasePath, contextPath);
		if (DEFAULT_API_BASE_PATH.equals(contextPath)) {
			return basePath;
		}
		if (DEFAULT_API_BASE_PATH.equals(basePath)) {
			return contextPath;
		}
		return contextPath + basePath;
	}

	private static void collectServerCompatibilityWarnings(
			final OpenAPI openApi,
			final ApiServerEndpointDefaults selected,
			final List<String> warnings) {
		// The selected first server is compared with itself as well, which adds no warning because
		// its paths match.
		if (openApi.getServers() != null) {
			for (final Server server : openApi.getServers()) {
				warnIfDifferentServerBase("root server", server, selected, warnings);
			}
		}
		if (openApi.getPaths() == null) {
			return;
		}
		for (final Map.Entry<String, PathItem> pathEntry : openApi.getPaths().entrySet()) {
			final PathItem pathItem = pathEntry.getValue();
			if (pathItem == null) {
				continue;
			}
			if (pathItem.getServers() != null) {
				for (final Server server : pathItem.getServers()) {
					warnIfDifferentServerBase("path " + pathEntry.getKey(), server, selected, warnings);
				}
			}
			// Operation servers are labelled with the lower-case method and the path, for example
			// "operation get /pets".
			final Map<PathItem.HttpMethod, Operation> operations = pathItem.readOperationsMap();
			if (operations == null) {
				continue;
			}
			for (final Map.Entry<PathItem.HttpMethod, Operation> operationEntry : operations.entrySet()) {
				final Operation operation = operationEntry.getValue();
				if (operation == null || operation.getServers() == null) {
					continue;
				}
				final String location = "operation "
						+ operationEntry.getKey().name().toLowerCase(Locale.ROOT)
						+ " "
						+ pathEntry.getKey();
				for (final Server server : operation.getServers()) {
					warnIfDifferentServerBase(location, server, selected, warnings);
				}
			}
		}
	}

	private static void warnIfDifferentServerBase(
			final String location,
			final Server server,
			final ApiServerEndpointDefaults selected,
			final List<String> warnings) {
		// A throwaway list discards the candidate's own warnings. Only context and base path are
		// compared, so a server that differs only in host or port raises no warning.
		final ApiServerEndpointDefaults candidate = fromServer(server, new ArrayList<>());
		if (!Objects.equals(candidate.getServletContextPath(), selected.getServletContextPath())
				|| !Objects.equals(candidate.getApiBasePath(), selected.getApiBasePath())) {
			warnings.add("OpenAPI "
					+ location
					+ " uses server base path "
					+ joinPaths(candidate.getServletContextPath(), candidate.getApiBasePath())
					+ ", but tAPIContract publishes one endpoint at "
					+ joinPaths(selected.getServletContextPath(), selected.getApiBasePath())
					+ ".");
		}
	}

	private static String resolveVariables(final Server server, final List<String> warnings) {
		final String url = server.getUrl();
		if (url == null || server.getVariables() == null || server.getVariables().isEmpty()) {
			return url;
		}
		String resolved = url;
		for (final Map.Entry<String, ServerVariable> entry : server.getVariables().entrySet()) {
			final String variableName = entry.getKey();
			final ServerVariable variable = entry.getValue();
			final String defaultValue = variable == null ? null : variable.getDefault();
			if (defaultValue == null) {
				warnings.add("OpenAPI server variable has no default and cannot be resolved: " + variableName);
				continue;
			}
			resolved = resolved.replace("{" + variableName + "}", defaultValue);
		}
		if (resolved.contains("{") || resolved.contains("}")) {
			warnings.add("OpenAPI server URL still contains unresolved variables: " + url);
		}
		return resolved;
	}

	private static URI toUri(final String serverUrl) throws URISyntaxException {
		// Text without "://" is treated as a bare path, so "services/api" becomes "/services/api".
		// The multi-argument URI constructor quotes characters that are illegal in a path.
		if (serverUrl.contains("://")) {
			return new URI(serverUrl);
		}
		final String path = serverUrl.startsWith("/") ? serverUrl : "/" + serverUrl;
		return new URI(null, null, path, null);
	}

	private static PathParts splitTalendPath(final String rawPath) {
		final String path = normalizePath(rawPath, DEFAULT_API_BASE_PATH);
		if (path.equals(TALEND_SERVICES_CONTEXT_PATH)) {
			return new PathParts(TALEND_SERVICES_CONTEXT_PATH, DEFAULT_API_BASE_PATH);
		}
		if (path.startsWith(TALEND_SERVICES_CONTEXT_PATH + "/")) {
			return new PathParts(
					TALEND_SERVICES_CONTEXT_PATH,
					normalizePath(path.substring(TALEND_SERVICES_CONTEXT_PATH.length()), DEFAULT_API_BASE_PATH));
		}
		return new PathParts("/", path);
	}

	/**
	 * Uses the default when the value is blank, adds a missing leading slash, and strips trailing
	 * slashes but keeps a lone "/", so " api// " becomes "/api". Returns null only when both the
	 * value and the default are blank.
	 */
	private static String normalizePath(final String value, final String defaultValue) {
		String path = trimToNull(value);
		if (path == null) {
			path = trimToNull(defaultValue);
		}
		if (path == null) {
			return null;
		}
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		while (path.length() > 1 && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path.isEmpty() ? DEFAULT_API_BASE_PATH : path;
	}

	private static String blankToNull(final String value) {
		return isBlank(value) ? null : value.trim();
	}

	private static String trimToNull(final String value) {
		return isBlank(value) ? null : value.trim();
	}

	private static boolean isBlank(final String value) {
		return value == null || value.trim().isEmpty();
	}

	private static final class PathParts {
		private final String servletContextPath;
		private final String apiBasePath;

		private PathParts(final String servletContextPath, final String apiBasePath) {
			this.servletContextPath = servletContextPath;
			this.apiBasePath = apiBasePath;
		}
	}
}
