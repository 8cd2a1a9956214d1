/*
 * Reads the Provider stored under a fixed key in a method context map and returns its code.
 */
package fr.milevex.nsbf.opencell.service.util;

import java.util.Map;

import org.cyberix.model.crm.Provider;

public final class ContextUtil {
	private static final String PROVIDER = "CONTEXT_APP_PROVIDER";

	private ContextUtil() {
		super();
	}

	public static String extractProviderCode(Map<String, Object> methodContext) {
		// The cast throws ClassCastException if the entry holds something other than a Provider;
		// an absent entry gives null.
		final Provider provider = (Provider) methodContext.get(PROVIDER);
		if (provider == null) {
			return null;
		}
		return provider.getCode();
	}

}
