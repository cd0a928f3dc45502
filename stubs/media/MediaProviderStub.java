/*
 * Stand-in for the device's media provider (authority "media"): part of the phone, not rebuilt here.
 * The platform calls it when an app of an old target SDK hands the camera a file:// EXTRA_OUTPUT, to
 * turn that file into a content Uri; this answers that "scan_file" call only, with a content Uri
 * naming the scanned file. The tests register it (AppTestBase).
 */
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public class MediaProviderStub extends ContentProvider {
	@Override
	public Bundle call(String method, String path, Bundle extras) {
		if (!"scan_file".equals(method)) return null;
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, new Uri.Builder().scheme("content").authority("media").path(path).build());
		return out;
	}

	@Override
	public boolean onCreate() { return true; }

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }

	@Override
	public String getType(Uri uri) { return null; }

	@Override
	public Uri insert(Uri uri, ContentValues values) { return null; }

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
