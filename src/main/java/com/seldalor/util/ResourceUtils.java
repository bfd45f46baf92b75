/*
 * Loads raw resources as strings, copying the stream through a 4 KB buffer into memory before
 * decoding.
 */
package com.seldalor.util;

import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class ResourceUtils {

	/**
	 * The whole raw resource as UTF-8 text.
	 */
	public static String readRawText(final Resources resources, final int id) {
		final ByteArrayOutputStream text = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		try (InputStream input = resources.openRawResource(id)) {
			for (int n; (n = input.read(buffer)) > 0; ) {
				text.write(buffer, 0, n);
			}
		} catch (final IOException e) {
			// I/O failures become the unchecked Resources.NotFoundException, so callers need no
			// try block; try-with-resources still closes the stream.
			throw new Resources.NotFoundException("raw resource " + id + ": " + e);
		}
		return new String(text.toByteArray(), StandardCharsets.UTF_8);
	}
}
