/*
 * Turns raw update-manifest bytes into an AppUpdateManifest only when every check passes, and
 * otherwise throws IllegalArgumentException. parse bounds the size, decodes UTF-8 and inspects the
 * JSON tree for mandatory and unknown keys at the root and inside apk and requirements. Gson then
 * binds the tree, and validate checks the bound values, from schema and channel through the APK
 * link, hash, device requirements and optional release notes.
 */
package com.norrevik.mobile.launcher.update;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class AppUpdateValidator
{
	public static final int SCHEMA_VERSION = 1;
	/**
	 * One mebibyte, 1,048,576 bytes, counted on the raw input before any decoding.
	 */
	public static final int MAX_JSON_BYTES = 1024 * 1024;
	public static final int MAX_RELEASE_NOTES = 20;

	/**
	 * The sets hold lowercase values and inputs are lowercased with Locale.US before lookup, so a
	 * channel of "Stable" is accepted.
	 */
	private static final Set<String> CHANNELS = new HashSet<>(Arrays.asList("beta", "stable"));
	private static final Set<String> POLICIES = new HashSet<>(Arrays.asList("optional", "required"));
	private static final int MAX_CHANNEL = 20;
	private static final int MAX_VERSION_NAME = 80;
	private static final int MAX_POLICY = 20;
	private static final int MAX_NOTE = 500;
	private static final int MAX_ABIS = 8;
	private static final Gson GSON = new Gson();

	public AppUpdateManifest parse(byte[] bytes)
	{
		if (bytes == null || bytes.length == 0 || bytes.length > MAX_JSON_BYTES)
			throw new IllegalArgumentException("App update JSON size is invalid");

		JsonObject root;
		try
		{
			// new String replaces malformed UTF-8 sequences rather than failing, so only the JSON
			// parse itself can reject the text.
			JsonElement parsed = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
			if (!parsed.isJsonObject())
				throw new IllegalArgumentException("Root is not an object");
			root = parsed.getAsJsonObject();
			// A key holding JSON null counts as missing; releaseNotes is the one root key that is
			// allowed but not required.
			requireFields(root, "schemaVersion", "channel", "latestVersionCode", "latestVersionName", "minimumVersionCode", "updatePolicy", "publishedAt", "apk", "requirements");
			allowFields(root, "schemaVersion", "channel", "latestVersionCode", "latestVersionName", "minimumVersionCode", "updatePolicy", "publishedAt", "apk", "requirements", "releaseNotes");
			// If apk or requirements is not a JSON object, getAsJsonObject throws
			// ClassCastException, which the catch below rewraps.
			allowFields(root.getAsJsonObject("apk"), "url", "size", "sha256");
			allowFields(root.getAsJsonObject("requirements"), "minAndroidSdk", "abis");
		}
		catch (RuntimeException ex)
		{
			// Every runtime failure in the tree checks, including their own
			// IllegalArgumentExceptions and parser syntax errors, surfaces as this one generic
			// message with the cause attached.
			throw new IllegalArgumentException("App update JSON is invalid", ex);
		}

		AppUpdateManifest manifest;
		try
		{
			manifest = GSON.fromJson(root, AppUpdateManifest.class);
		}
		catch (RuntimeException ex)
		{
			throw new IllegalArgumentException("App update JSON is invalid", ex);
		}
		validate(manifest);
		return manifest;
	}

	private static void validate(AppUpdateManifest manifest)
	{
		if (manifest == null || manifest.schemaVersion != SCHEMA_VERSION || empty(manifest.channel) || manifest.channel.length() > MAX_CHANNEL || !CHANNELS.contains(manifest.channel.toLowerCase(Locale.US)))
			throw new IllegalArgumentException("App update schema or channel is invalid");
		// Example: latest 42 with minimum 40 passes, while minimum 43 fails because it exceeds
		// latest.
		if (manifest.latestVersionCode <= 0 || manifest.minimumVersionCode <= 0 || manifest.minimumVersionCode > manifest.latestVersionCode)
			throw new IllegalArgumentException("App update version policy is invalid");
		// The name's length limit applies after trimming, whereas the policy's limit also counts
		// surrounding spaces.
		if (empty(manifest.latestVersionName) || manifest.latestVersionName.trim().length() > MAX_VERSION_NAME || empty(manifest.updatePolicy) || manifest.updatePolicy.length() > MAX_POLICY || !POLICIES.contains(manifest.updatePolicy.toLowerCase(Locale.US)) || !isTimestamp(manifest.publishedAt))
			throw new IllegalArgumentException("App update metadata is invalid");
		validateApk(manifest.apk);
		validateRequirements(manifest.requirements);
		// Release notes are optional: null skips this block and an empty list passes.
		if (manifest.releaseNotes != null)
		{
			if (manifest.releaseNotes.size() > MAX_RELEASE_NOTES)
				throw new IllegalArgumentException("Too many app release notes");
			for (String note : manifest.releaseNotes)
				if (empty(note) || note.length() > MAX_NOTE || hasExecutableMarkup(note))
					throw new IllegalArgumentException("App release note is invalid");
		}
	}

	private static void validateApk(AppUpdateApk apk)
	{
		// The hash must be exactly 64 hex digits in either case, since matches tests the whole
		// string.
		if (apk == null || !AppUpdateUrlPolicy.isAllowedApkUrl(apk.url) || apk.size <= 0 || apk.sha256 == null || !apk.sha256.matches("(?i)[0-9a-f]{64}"))
			throw new IllegalArgumentException("App APK metadata is invalid");
	}

	private static void validateRequirements(AppUpdateRequirements requirements)
	{
		if (requirements == null || requirements.minAndroidSdk <= 0 || requirements.minAndroidSdk > 1000 || requirements.abis == null || requirements.abis.isEmpty() || requirements.abis.size() > MAX_ABIS)
			throw new IllegalArgumentException("App update requirements are invalid");
		Set<String> abis = new HashSet<>();
		for (String abi : requirements.abis)
			if (empty(abi) || abi.length() > 32 || !abi.matches("[A-Za-z0-9._-]+") || !abis.add(abi))
				throw new IllegalArgumentException("App update ABI list is invalid");
	}

	private static void requireFields(JsonObject object, String... names)
	{
		if (object == null)
			throw new IllegalArgumentException("Object is missing");
		for (String name : names)
			if (!object.has(name) || object.get(name).isJsonNull())
				throw new IllegalArgumentException("Missing field: " + name);
	}

	private static void allowFields(JsonObject object, String... names)
	{
		if (object == null)
			throw new IllegalArgumentException("Nested object is missing");
		Set<String> allowed = new HashSet<>(Arrays.asList(names));
		for (String name : object.keySet())
			if (!allowed.contains(name))
				throw new IllegalArgumentException("Unknown field: " + name);
	}

	private static boolean isTimestamp(String value)
	{
		if (empty(value))
			return false;
		try
		{
			// Requires an ISO-8601 date-time with an offset; a value lacking Z or +hh:mm throws
			// here and yields false.
			OffsetDateTime.parse(value);
			return true;
		}
		catch (DateTimeParseException ignored)
		{
			return false;
		}
	}

	private static boolean hasExecutableMarkup(String value)
	{
		String lower = value.toLowerCase(Locale.US);
		// (?s) lets the pattern span newlines, and the tag name must be followed by whitespace or
		// '>', so "<a href" matches but "<abbr>" does not.
		return lower.matches("(?s).*<\\s*(script|iframe|object|embed|html|body|a)(\\s|>).*") || lower.contains("javascript:");
	}

	private static boolean empty(String value)
	{
		return value == null || value.trim().isEmpty();
	}
}
