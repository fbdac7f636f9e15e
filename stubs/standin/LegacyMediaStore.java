// Stands in for the device's media store (MediaStore.AUTHORITY) as an app that targets SDK 25
// sees it: it takes a file's path with an insert and scans a file that an intent names
// (Robolectric's own store takes neither). Tests register it with
// Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY).
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class LegacyMediaStore extends ContentProvider {
    public final List<Uri> insertedInto = new ArrayList<>();
    public final List<ContentValues> inserted = new ArrayList<>();

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        insertedInto.add(uri);
        inserted.add(values);
        return ContentUris.withAppendedId(uri, inserted.size());
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Files.getContentUri("external"), new ContentValues()));
        return out;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

