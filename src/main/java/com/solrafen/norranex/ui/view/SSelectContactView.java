/*
 * Fills other form views from a contact the user picked. When the picker result arrives,
 * onActivityResult checks that it belongs to this button and calls pickContact. pickContact reads
 * the contact's details into a map keyed by placeholder tokens such as "<personEmail>". Then, for
 * each configured field, the view with that field's id gets the map entry named by the field's
 * formula as its text. setViews must be called before the result arrives, because the list is read
 * only then and is cleared once it has been used.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.solrafen.norranex.config.controls.SelectContactButton;
import com.solrafen.norranex.values.SImageValue;
import com.solrafen.norranex.values.SValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class SSelectContactView extends SCustomButtonView<SImageValue, SelectContactButton> implements WaitActivityResult {

    /**
     * These are the target views, matched by control id against the button's field ids. The field
     * is null until setViews is called and is reset to null at the end of onActivityResult, except
     * on the early returns.
     */
    private List<SView> views;

    public SSelectContactView(Context context, SelectContactButton control) {
        super(context, control);
    }

    public void setViews(List<SView> views) {
        this.views = views;
    }

    /**
     * Returns true, and keeps views, when the result is for this control but was cancelled, could
     * not be read, or has no views to fill. Otherwise it clears views and returns false, which
     * includes results that belong to another control.
     */
    @Override
    public boolean onActivityResult(SBundle bundle) {
        if (getControlId().equals(bundle.getControlId())) {
            // Any result code other than RESULT_OK, such as the user backing out of the picker,
            // stops here with nothing filled.
            if (bundle.getResultCode() != Activity.RESULT_OK) {
                return true;
            }
            Map<String, String> contactInfo = pickContact(bundle.getData());
            if (contactInfo == null) {
                return true;
            }
            if (this.views == null) {
                return true;
            }
            // The break stops at the first view whose id matches, so a duplicate id fills only the
            // first such view, and a field with no matching view is skipped. If the formula is not
            // a key in the map, the text value is null: for example, formula "<personFaxNumber>"
            // for a contact with no fax number.
            for (SelectContactButton.FieldValue fieldValue : ((SelectContactButton) getControl()).getFields()) {
                for (SView sView : views) {
                    if (fieldValue.getFieldId().equals(sView.getControlId())) {
                        SValue result = new SValue();
                        result.setTextValue(contactInfo.get(fieldValue.getFormula()));
                        sView.setValue(result);
                        break;
                    }
                }
            }
        }
        views = null;
        return false;
    }

    /**
     * Queries the picked contact's URI, then the Data rows of the same contact id for each kind of
     * detail. It returns null only when there is no context. Any exception is logged, and the map
     * filled up to that point is returned.
     */
    private Map<String, String> pickContact(Intent data) {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        Map<String, String> contactInfo = new HashMap<>();
        Cursor contacts = null;
        Cursor phones = null;
        Cursor emails = null;
        Cursor postals = null;
        Cursor names = null;
        Cursor organizations = null;
        Cursor websites = null;
        try {
            Uri contactData = data.getData();
            // The last path segment of the picked contact URI serves as the contact id for every
            // Data, phone, email and postal query below.
            String id = contactData.getLastPathSegment();
            contacts = context.getContentResolver().query(contactData, null, null, null, null);
            if (contacts.moveToFirst()) {
                organizations = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                        ContactsContract.Data.CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + "= ?",
                        new String[]{id, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE}, null);
                // Only the first organization row is read.
                if (organizations.moveToNext()) {
                    String company = organizations.getString(organizations.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
                    contactInfo.put("<personOrganization>", company);
                }

                names = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                        ContactsContract.Data.CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + "= ?",
                        new String[]{id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null);
                // Every structured-name row is read, and each one overwrites the keys of the
                // previous row, so the last row's names are kept.
                while (names.moveToNext()) {
                    String firstName = names.getString(names.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                    String middleName = names.getString(names.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
                    String lastName = names.getString(names.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                    contactInfo.put("<personFirstName>", firstName);
                    contactInfo.put("<personMiddleName>", middleName);
                    contactInfo.put("<personLastName>", lastName);
                }

                websites = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                        ContactsContract.Data.CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + "= ?",
                        new String[]{id, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE}, null);
                // Only the first website row is read.
                if (websites.moveToNext()) {
                    String website = websites.getString(websites.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
                    contactInfo.put("<personHomePage>", website);
                }

                String hasPhone = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                // The phone query runs only when HAS_PHONE_NUMBER is "1"; otherwise no phone keys
                // are set.
                if (hasPhone.equals("1")) {
                    phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);
                    while (phones.moveToNext()) {
                        String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        // A later number of the same type overwrites an earlier one. The three fax
                        // types share one key, and unlisted types such as work numbers are
                        // ignored.
                        switch (type) {
                            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                contactInfo.put("<personMobilePhoneNumber>", phoneNumber);
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                contactInfo.put("<personPhoneNumber>", phoneNumber);
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                                contactInfo.put("<personFaxNumber>", phoneNumber);
                                break;
                        }
                    }
                }
                emails = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                        new String[]{id}, null);
                // Only the first email row is read.
                if (emails.moveToNext()) {
                    String email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    contactInfo.put("<personEmail>", email);
                }

                postals = context.getContentResolver().query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?",
                        new String[]{id}, null);
                // Only the first postal address is read, and it supplies street, city and country
                // together.
                if (postals.moveToNext()) {
                    String street = postals.getString(postals.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                    contactInfo.put("<personStreetAddress>", street);
                    String city = postals.getString(postals.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                    contactInfo.put("<personCity>", city);
                    String country = postals.getString(postals.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                    contactInfo.put("<personCountry>", country);
                }
            }
        } catch (Exception e) {
            // An exception from any query or column lookup stops the reading, but keys already
            // added stay in the returned map.
            Timber.e(e.toString());
        } finally {
            // Each cursor that was opened is closed here, even after an exception; cursors never
            // opened are still null and are skipped.
            if (contacts != null) {
                contacts.close();
            }
            if (phones != null) {
                phones.close();
            }
            if (emails != null) {
                emails.close();
            }
            if (postals != null) {
                postals.close();
            }
            if (names != null) {
                names.close();
            }
            if (organizations != null) {
                organizations.close();
            }
            if (websites != null) {
                websites.close();
            }
        }
        return contactInfo;
    }
}
