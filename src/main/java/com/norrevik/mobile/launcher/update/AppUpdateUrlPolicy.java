/*
 * Accepts a string as an APK download URL only when it is at most 2048 characters, parses as a
 * URI, uses https with ALLOWED_HOST (in any case), carries no user info and has a non-empty path.
 */
package com.norrevik.mobile.launcher.update;

import java.net.URI;
import java.util.Locale;

public final class AppUpdateUrlPolicy
{
	public static final String ALLOWED_HOST = "files.launcher.example";

	private AppUpdateUrlPolicy()
	{
	}

	public static boolean isAllowedApkUrl(String value)
	{
		if (value == null || value.length() > 2048)
			return false;

		try
		{
			URI uri = URI.create(value.trim());
			return "https".equalsIgnoreCase(uri.getScheme()) && ALLOWED_HOST.equalsIgnoreCase(uri.getHost()) && uri.getUserInfo() == null && uri.getPath() != null && !uri.getPath().isEmpty() && !hasUnsafeScheme(value);
		}
		catch (IllegalArgumentException ignored)
		{
			// Malformed syntax inside the trimmed string, such as an unescaped space, makes
			// URI.create throw, so the method returns false instead of propagating.
			return false;
		}
	}

	private static boolean hasUnsafeScheme(String value)
	{
		String normalized = value.trim().toLowerCase(Locale.US);
		return normalized.startsWith("javascript:") || normalized.startsWith("file:") || normalized.startsWith("content:") || normalized.startsWith("data:");
	}
}
