/*
 * Small replacement for the support library's android.support.v4.content.FileProvider (served
 * only as an AAR; support-v4 r7 on the class path has none). One root, "files", maps to "/":
 * getUriForFile gives content://<authority>/files/<absolute path>, and the provider serves that
 * file (openFile, query with display name and size, getType from the extension).
 * Manifest: <provider android:name="android.support.v4.content.FileProvider"
 * android:authorities="${applicationId}.provider" android:exported="false"
 * android:grantUriPermissions="true"/>
 */
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

public class FileProvider extends ContentProvider {

	private static final String ROOT = "files";

	/**
	 * Maps any file under the single "files" root by its absolute path; the support library
	 * instead takes its roots from XML meta-data and throws IllegalArgumentException for a file
	 * outside them.
	 */
	public static Uri getUriForFile(Context context, String authority, File file) {
		return new Uri.Builder().scheme("content").authority(authority)
				.encodedPath("/" + ROOT + Uri.encode(file.getAbsolutePath(), "/")).build();
	}

	private static File getFileForUri(Uri uri) {
		String path = uri.getPath();
		if (path == null || !path.startsWith("/" + ROOT + "/")) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return new File(path.substring(ROOT.length() + 1));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(getFileForUri(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file = getFileForUri(uri);
		if (projection == null) {
			projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
		}
		// Requested columns other than name and size stay here as null cells, while the library
		// leaves them out of the cursor.
		MatrixCursor cursor = new MatrixCursor(projection, 1);
		Object[] row = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
				row[i] = file.getName();
			} else if (OpenableColumns.SIZE.equals(projection[i])) {
				row[i] = file.length();
			}
		}
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		String name = getFileForUri(uri).getName();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
		return type != null ? type : "application/octet-stream";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("No external inserts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No external updates");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return getFileForUri(uri).delete() ? 1 : 0;
	}
}
