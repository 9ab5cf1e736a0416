/*
 * Static text helpers for the app. They cover hex and byte conversion, Unicode normalisation and
 * code points, duration and date formatting, Bundle and Intent dumps for logs, asset and stream
 * reading, and MD5 and hash strings. Most helpers catch their own failures and return null, "" or
 * a fallback value instead of throwing. The date formatters write into one shared Date and format
 * object.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import app.core.App;
import app.core.DebugLog;
import org.apache.commons.io.IOUtils;

public class StringUtils {
	/**
	 * Matches names made of at least two dot-separated segments, where the first segment starts
	 * with a letter and the last character is a letter, digit or underscore, in either case.
	 */
	private static final Pattern packageNamePattern = Pattern.compile("^[a-z][a-z0-9_]*(\\.[a-z0-9_]+)+[0-9a-z_]$", Pattern.CASE_INSENSITIVE);

	/**
	 * Looks up a drawable from the given name. Because no default type or package is passed, the
	 * name must be fully qualified, as "package:type/name". Bounds are set to the intrinsic size
	 * so the Html layout can measure the image, and any failure is logged and yields null.
	 */
	public static final Html.ImageGetter imageGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String s) {
			try {
				Resources res = App.context.getResources();
				@SuppressLint("DiscouragedApi")
				int resourceId = res.getIdentifier(s, null, null);
				Drawable d = res.getDrawable(resourceId, null);
				if(d != null) d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				return d;
			} catch(Throwable t) {
				DebugLog.logError("Str", "ERROR: could not get resource %s: %s", s, t.getLocalizedMessage());
				return null;
			}
		}
	};

	/**
	 * Shared by formatDate; sharedDate is reused by both date formatters on every call.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
	private static final Date sharedDate = new Date();

	private static final Pattern diacriticsPattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

	// convert from byte array to hex string
	private static char[] hexDigits = new char[] {
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
	};

	/**
	 * Accepts an optional "0x" or "0X" prefix. For example, "0x1Fa0" becomes {0x1F, (byte)0xA0},
	 * and both upper- and lower-case digits are accepted.
	 */
	public static byte[] hexToBytes(String raw) {
		if(raw.startsWith("0x") || raw.startsWith("0X")) raw = raw.substring(2);
		final char[] data = raw.toCharArray();
		final int len = data.length;
		// An odd count would leave a half byte, so it is rejected before any output is allocated.
		if((len & 0x01) != 0) {
			throw new IllegalArgumentException("data string must be an even number of characters; length=" + raw.length());
		}

		final byte[] out = new byte[len >> 1];

		// two characters form the hex value
		for(int i = 0, j = 0; j < len; i++) {
			int f = Character.digit(data[j], 16);
			if(f == -1) {
				throw new IllegalArgumentException("invalid hexadecimal character " + data[j] + " at index " + j);
			}
			// The first character of each pair is the high nibble, and the second is ORed in as
			// the low nibble.
			f <<= 4;
			j += 1;
			final int b = Character.digit(data[j], 16);
			if(b == -1) {
				throw new IllegalArgumentException("invalid hexadecimal character " + data[j] + " at index " + j);
			}
			j += 1;
			f |= b;
			out[i] = (byte)(f & 0xFF);
		}

		return out;
	}

	public static String bytesToHex(byte[] data) {
		final int len = data.length;
		final char[] out = new char[len << 1];

		// two characters form the hex value
		for(int k = 0, j = 0; k < len; k++) {
			// The masks stop sign extension, so byte -1 (0xFF) gives "ff" and not a negative
			// index.
			out[j++] = hexDigits[(0xF0 & data[k]) >>> 4];
			out[j++] = hexDigits[(0x0F & data[k])];
		}

		return new String(out);
	}

	/**
	 * Decomposes the string first so that accented letters split into a base letter and combining
	 * marks. Printable ASCII 0x20 to 0x7E is kept, any other letter becomes a space, and
	 * everything else, including combining marks and control characters, is dropped. For example,
	 * "é" gives "e" and "ß" gives " ". The result is compacted in place inside the char array.
	 */
	public static String stripNonAscii(String s) {
		final char[] chars = Normalizer.normalize(s, Normalizer.Form.NFD).toCharArray();
		int len = 0;
		for(int i = 0; i < chars.length; i++) {
			final char c = chars[i];
			if(c >= ' ' && c < 0x7f) {
				chars[len++] = c;
			} else if(Character.isLetter(c)) {
				chars[len++] = ' ';
			}
		}
		return new String(chars, 0, len);
	}

	/**
	 * Although the parameter is called ns, the value is read as milliseconds. For example, 3723004
	 * gives "01:02:03.004". Hours are not wrapped at 24, and a negative input gets a leading "-".
	 */
	public static String formatDuration(long ns) {
		final boolean negative = ns < 0;
		final long el = Math.abs(ns);

		long hours = TimeUnit.MILLISECONDS.toHours(el);
		long mins = TimeUnit.MILLISECONDS.toMinutes(el - TimeUnit.HOURS.toMillis(hours));
		long secs = TimeUnit.MILLISECONDS.toSeconds(el - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(mins));
		long millis = TimeUnit.MILLISECONDS.toMillis(el - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(mins) - TimeUnit.SECONDS.toMillis(secs));

		return String.format(Locale.US, "%s%02d:%02d:%02d.%03d", (negative ? "-" : ""), hours, mins, secs, millis);
	}

	// expects date in ms since epoch; returns string in the form "yyyy-MM-dd HH:mm:ss.SSS"
	public static String formatDate(long ms) {
		try {
			sharedDate.setTime(ms);
			return dateFormat.format(sharedDate);
		} catch(Throwable t) {
			return null;
		}
	}

	/**
	 * Uses the device's default locale, with a medium date and a short time, so the output varies
	 * from device to device, unlike formatDate.
	 */
	public static String formatDateTime(long ms) {
		try {
			java.text.DateFormat fmt = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT, Locale.getDefault());
			sharedDate.setTime(ms);
			return fmt.format(sharedDate);
		} catch(Throwable t) {
			return null;
		}
	}

	public static String nullToEmpty(CharSequence s) {
		return ((s == null) ? "" : s.toString());
	}

	public static String alphanumericOnly(String input) {
		return input.replaceAll("[^a-zA-Z0-9]", "");
	}

	public static String readAsset(Context c, String file) {
		try(InputStream is = c.getAssets().open(file)) {
			return IOUtils.toString(is, StandardCharsets.UTF_8);
		} catch(IOException e) {
			DebugLog.logError("Str", "ERROR: could not read %s", file);
			DebugLog.logStackTrace("Str", e);
			return null;
		}
	}

	/**
	 * Each entry becomes one "[key = value]" line, indented four spaces per depth level. Nested
	 * Bundles are expanded recursively up to depth 3; deeper ones fall through to the generic
	 * branch. Strings and chars are quoted, and unknown types get their simple class name
	 * appended. An empty bundle yields one empty string, because "".split returns [""].
	 */
	public static String[] bundleToString(final Bundle bundle, int depth) {
		if(bundle == null) return new String[0];
		if(depth < 0) depth = 0;
		StringBuilder tabs = new StringBuilder();
		for(int i = 1; i <= depth; i++) tabs.append("    ");
		StringBuilder sb = new StringBuilder();
		for(String key : bundle.keySet()) {
			Object obj = bundle.get(key);
			// Only object arrays are expanded with Arrays.toString; primitive arrays reach the
			// last branch and print with their default toString.
			if((obj != null) && (obj instanceof Object[])) {
				sb.append(tabs).append("[").append(key).append(" = ").append(Arrays.toString((Object[]) obj)).append("]\n");
			} else if((obj instanceof Bundle) && (depth < 3)) {
				sb.append(tabs).append("[").append(key).append(" = ").append(Arrays.toString(bundleToString((Bundle) obj, depth + 1))).append("]\n");
			} else if(obj instanceof String || obj instanceof Character) {
				sb.append(tabs).append("[").append(key).append(" = \"").append(obj).append("\"]\n");
			} else if(obj instanceof Number) {
				sb.append(tabs).append("[").append(key).append(" = ").append(obj).append("]\n");
			} else {
				sb.append(tabs).append("[").append(key).append(" = ").append(obj);
				if(obj != null) sb.append(" (").append(obj.getClass().getSimpleName()).append(")");
				sb.append("]\n");
			}
		}
		// Values that contain newlines are split across several array entries.
		return sb.toString().split("\n");
	}

	/**
	 * Surrogate pairs count as one code point. For example, "a😀" has 3 chars but gives 2 ints, and
	 * i advances by 1 and then by 2.
	 */
	public static int[] codePoints(String s) {
		int numPoints = s.codePointCount(0, s.length());
		int[] out = new int[numPoints];
		for(int i = 0, j = 0; j < numPoints; i += Character.charCount(out[j++])) {
			out[j] = s.codePointAt(i); // This may wind up taking more than one char, so we don't necessarily increment by 1
		}
		return out;
	}

	public static Spannable fromHtmlResource(Context c, int htmlResourceId) {
		try {
			// Assumes that the Spanned returned by Html.fromHtml is also Spannable; if the cast or
			// lookup fails, null is returned.
			@SuppressWarnings("deprecation") Spannable out = ((Spannable) Html.fromHtml(c.getString(htmlResourceId)));
			return out;
		} catch(Throwable t) {
			DebugLog.logStackTrace("Str", t);
			return null;
		}
	}

	public static String readStream(InputStream is) {
		if(is == null) return null;
		try {
			return IOUtils.toString(is, StandardCharsets.UTF_8);
		} catch(IOException e) {
			return null;
		}
	}

	@SuppressWarnings("deprecation")
	public static String intentToString(Intent i) {
		try {
			if(i == null) return "null";
			return i.toUri(Intent.URI_INTENT_SCHEME);
		} catch(Throwable t) {
			DebugLog.logStackTrace("Str", t);
		}
		return "err";
	}

	public static boolean textEquals(CharSequence a, CharSequence b) {
		return TextUtils.equals(a, b);
	}

	/**
	 * Rejects values outside 0..0x10FFFF with an exception instead of skipping them; supplementary
	 * code points expand to two chars.
	 */
	public static String codePointsToString(int[] codePoints) {
		final StringBuilder sb = new StringBuilder();

		for(int i = 0; i < codePoints.length; i++) {
			if(!Character.isValidCodePoint(codePoints[i])) {
				throw new IllegalArgumentException("value " + codePoints[i] + " is not a valid Unicode code point");
			} else {
				sb.append(Character.toChars(codePoints[i]));
			}
		}

		return sb.toString();
	}

	/**
	 * Hashes the UTF-8 bytes and always yields 32 lower-case hex chars, or "" if MD5 is
	 * unavailable.
	 */
	public static String md5Hex(String input) {
		try {
			byte[] inp = input.getBytes(StandardCharsets.UTF_8);
			final MessageDigest md = MessageDigest.getInstance("MD5");
			final byte[] digest = md.digest(inp);
			final int len = digest.length;
			final char[] out = new char[len << 1];

			// two characters form the hex value
			for(int i = 0, j = 0; i < len; i++) {
				out[j++] = StringUtils.hexDigits[(0xF0 & digest[i]) >>> 4];
				out[j++] = StringUtils.hexDigits[(0x0F & digest[i])];
			}

			return new String(out);
		} catch(NoSuchAlgorithmException e) {
			DebugLog.logStackTrace("Str", e);
		}
		return "";
	}

	public static String hashString(String in) {
		// Hashes the whole string with seed 0 and returns the int as signed decimal text.
		return Integer.toString(MurmurHash.murmurHash3(in, 0, in.length(), 0));
	}

	// ns value returned by System.nanotime()
	public static String formatMillis(long nanos) {
		float el = nanos;
		return String.format(Locale.US, "%.3fms", (el / 1E06F));
	}

	public static Intent parseIntent(String s) throws URISyntaxException {
		// Strings starting with "intent:" are parsed as intent URIs; all others are parsed as
		// plain data URIs with no flags.
		int flags = s.startsWith("intent:") ? Intent.URI_INTENT_SCHEME : 0;

		return Intent.parseUri(s, flags);
	}

	/**
	 * With no args, format is returned unchanged, so a '%' in it is never interpreted. If
	 * formatting throws, the error is logged and the raw format is returned instead of throwing.
	 */
	public static String formatWithArgs(@Nullable String format, Object... args) {
		if(format == null) return "";

		if((args == null) || (args.length == 0)) return format;
		try {
			return String.format(Locale.US, format, args);
		} catch(Throwable t) {
			Log.e(DebugLog.TAG, "ERROR: failed to format string=" + format + "; vars=" + Arrays.toString(args));
		}
		return format;
	}

	/**
	 * Decomposes the string and removes the combining marks, so "café" becomes "cafe" while other
	 * characters stay as they are.
	 */
	public static String removeDiacritics(String s) {
		if(s == null) return null;
		s = Normalizer.normalize(s, Normalizer.Form.NFD);
		return diacriticsPattern.matcher(s).replaceAll("");
	}
}
