package org.talend.apifirst.core.security;

import io.swagger.v3.oas.models.security.SecurityScheme;

/** Short human labels for security scheme types, as shown in the security analysis. */
public final class OpenApiSecuritySchemeTypeLabelProvider {

    private OpenApiSecuritySchemeTypeLabelProvider() {
    }

    /**
     * A reference to an undefined scheme passes null, which gives "Undefined". The HTTP scheme is
     * trimmed and compared case-insensitively, as the analyzer's category does.
     */
    public static String getLabel(SecurityScheme scheme) {
        if (scheme == null || scheme.getType() == null) return "Undefined";
        return switch (scheme.getType()) {
            case HTTP -> httpLabel(scheme.getScheme());
            case APIKEY -> "API Key";
            case OAUTH2 -> "OAuth 2.0";
            case OPENIDCONNECT -> "OpenID Connect";
            case MUTUALTLS -> "Mutual TLS";
        };
    }

    private static String httpLabel(String httpScheme) {
        String value = httpScheme == null ? "" : httpScheme.trim();
        if ("basic".equalsIgnoreCase(value)) return "Basic Auth";
        if ("bearer".equalsIgnoreCase(value)) return "Bearer";
        return value.isEmpty() ? "HTTP" : "HTTP " + value;
    }
}
