/*
 * Serves contact queries from a static list of data rows, each a map from column to value with a
 * contact id and a MIME type. add replaces the rows with one contact and registers the provider
 * under the contacts authority. query then takes the contact id and MIME type from the URI or the
 * selection arguments and returns the matching rows as a cursor.
 */
package com.solrafen.norranex.inputs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The phone's contacts provider: contacts and their data rows, answering the queries of a contact's id (and kind of data). */
public class ContactsStandIn extends ContentProvider {

    /**
     * Static, so the rows set by add are seen by the provider instance that Robolectric creates.
     */
    private static final List<Map<String, String>> rows = new ArrayList<>();

    /** Installs the provider with one contact: a name, a mobile number, an email address and a city. */
    static void add(long id, String first, String last, String mobile, String email, String city) {
        rows.clear();
        String contactId = String.valueOf(id);
        // The kind constants name data columns (GIVEN_NAME is data2, FAMILY_NAME data3,
        // Phone.NUMBER and Email.DATA data1, StructuredPostal.CITY data7), which query copies out
        // by those names.
        rows.add(row(contactId, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, first, StructuredName.FAMILY_NAME, last));
        rows.add(row(contactId, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, mobile, Phone.TYPE, String.valueOf(Phone.TYPE_MOBILE)));
        rows.add(row(contactId, Email.CONTENT_ITEM_TYPE, Email.DATA, email));
        rows.add(row(contactId, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.CITY, city));
        // Registered after the rows are in place; a second add drops the first contact.
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
    }

    private static Map<String, String> row(String contactId, String mimeType, String... columns) {
        Map<String, String> row = new HashMap<>();
        row.put(ContactsContract.Data.CONTACT_ID, contactId);
        row.put(ContactsContract.Data.MIMETYPE, mimeType);
        // columns alternate name and value, so it needs an even count: (GIVEN_NAME, first,
        // FAMILY_NAME, last) gives two entries.
        for (int i = 0; i < columns.length; i += 2) {
            row.put(columns[i], columns[i + 1]);
        }
        return row;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The same columns are returned whatever the projection asks; the last, HAS_PHONE_NUMBER,
        // is filled apart from the row.
        String[] columns = {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE, "data1", "data2", "data3", "data4",
                "data5", "data6", "data7", "data8", "data9", "data10", ContactsContract.Contacts.HAS_PHONE_NUMBER};
        MatrixCursor cursor = new MatrixCursor(columns);
        String contactId;
        String mimeType;
        // A Contacts URI ending in a contact id asks for the name row, and its last path segment
        // is the id.
        if (uri.toString().startsWith(ContactsContract.Contacts.CONTENT_URI.toString())) {
            contactId = uri.getLastPathSegment();
            mimeType = StructuredName.CONTENT_ITEM_TYPE;
        } else if (uri.equals(Phone.CONTENT_URI)) {
            contactId = args[0];
            mimeType = Phone.CONTENT_ITEM_TYPE;
        } else if (uri.equals(Email.CONTENT_URI)) {
            contactId = args[0];
            mimeType = Email.CONTENT_ITEM_TYPE;
        } else if (uri.equals(StructuredPostal.CONTENT_URI)) {
            contactId = args[0];
            mimeType = StructuredPostal.CONTENT_ITEM_TYPE;
        } else {
            // Any other URI takes the id and the MIME type from the first two selection arguments,
            // as a query of the data table by both would pass them.
            contactId = args[0];
            mimeType = args[1];
        }
        // An id with no rows, or a kind that was not added, gives an empty cursor.
        for (Map<String, String> row : rows) {
            if (row.get(ContactsContract.Data.CONTACT_ID).equals(contactId) && row.get(ContactsContract.Data.MIMETYPE).equals(mimeType)) {
                Object[] values = new Object[columns.length];
                // Columns a row lacks stay null: for the mobile row data1 is the number and data2
                // the mobile type, the rest null.
                for (int i = 0; i < columns.length - 1; i++) {
                    values[i] = row.get(columns[i]);
                }
                // Every row returned claims a phone number.
                values[columns.length - 1] = "1";
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
