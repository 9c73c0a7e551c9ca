/*
 * Writes contacts sent by a paired phone into the Android contacts provider and returns the
 * resulting contact id. save trims the incoming name and numbers, then takes one of two paths. For
 * a new entry, it inserts one raw contact with a name row and phone rows. For an existing entry,
 * current finds the contact's non-deleted raw contacts, only the writable ones are kept, their
 * name rows are rewritten through nameRowOf and their phone rows are replaced. Each path sends its
 * operations in a single applyBatch call and maps the raw contact to its aggregate contact with
 * contactIdOf. phoneValues turns a type label into a Phone data row by matching it against
 * STANDARD_TYPES.
 */
package app.zenvavan.android.data

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.OperationApplicationException
import android.os.RemoteException
import android.provider.ContactsContract

import java.io.IOException

/**
 * Holds only the Context, so each call reads or writes the contacts provider directly and nothing
 * is cached between calls.
 */
class ContactsRepository(val context: Context) {

    /** A contact as a paired phone sends it: [id] is null for a new one; numbers are (number, type). */
    class Contact(val id: Long?, val name: String, val numbers: List<Pair<String, String>>)

    /** A save that was refused, with the reason as its message. */
    class Refused(message: String) : Exception(message)

    /** The contact a raw contact belongs to, or null if none is known. */
    @Throws(IOException::class)
    fun contactIdOf(rawId: Long): Long? {
        val url = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawId)
        /**
         * Reads the one raw contact row by its id. An empty cursor, a null CONTACT_ID or a null
         * cursor from the resolver all give null.
         */
        return context.contentResolver.query(
            url, arrayOf(ContactsContract.RawContacts.CONTACT_ID), null, null, null,
        )?.use { if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null }
    }

    /**
     * Returns the contact id for the saved entry. It throws Refused for empty input, for a contact
     * that is gone and for one whose raw contacts are all read-only; failures from applyBatch
     * propagate to the caller.
     */
    @Throws(
        OperationApplicationException::class,
        RemoteException::class,
        Refused::class,
        IOException::class,
    )
    fun save(entry: Contact): Long {
        val name = entry.name.trim()
        // Numbers and types are trimmed and entries with a blank number are dropped, so [(" 555 ",
        // " home "), (" ", "work")] becomes [("555", "home")]; a blank type stays empty and
        // phoneValues saves it as mobile.
        val phones = entry.numbers
            .map { it.first.trim() to it.second.trim() }
            .filter { it.first.isNotEmpty() }
        // This check runs before any provider access, so a refused entry writes nothing.
        if (name.isEmpty() && phones.isEmpty()) {
            throw Refused("A contact needs a name or a number")
        }
        val resolver = context.contentResolver
        val ops = ArrayList<ContentProviderOperation>()

        val originalId = entry.id
        if (originalId == null) {
            // --- New contact -------------------------------------------------------------
            // The raw contact is written with no account type and no account name.
            ops += ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build()
            // Back reference 0 points at the raw contact insert, which must stay first in ops.
            // With an empty name the first kept number becomes the display name; phones[0] exists
            // because the check above refused the case where both are empty.
            ops += ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(
                    ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                    name.ifEmpty { phones[0].first },
                )
                .build()
            for (phone in phones) {
                ops += ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValues(phoneValues(phone.first, phone.second))
                    .build()
            }
            val results = resolver.applyBatch(ContactsContract.AUTHORITY, ops)
            // The first result belongs to the raw contact insert, and its URI ends in the new raw
            // contact id.
            val rawId = results.firstOrNull()?.uri?.let { ContentUris.parseId(it) }
                ?: throw Refused("Android didn't add the contact")
            // Falls back to the raw contact id when no contact id can be read.
            return contactIdOf(rawId) ?: rawId
        }

        // --- Editing an existing one -------------------------------------------------------
        val source = current(originalId)
        // Null means the resolver returned no cursor; an empty list means no non-deleted raw
        // contact is linked to that contact id.
        if (source.isNullOrEmpty()) throw Refused("That contact is no longer on the phone")
        // Read-only raw contacts are left as they are.
        val fresh = source.filter { !it.second }.map { it.first }
        if (fresh.isEmpty()) {
            throw Refused("That contact is read-only on the phone (a SIM or account contact)")
        }

        // With a blank name the existing name rows are left untouched and only the numbers change.
        if (name.isNotEmpty()) {
            for (rawId in fresh) {
                // An existing name row is updated in place; otherwise one is inserted.
                val existing = nameRowOf(resolver, rawId)
                ops += if (existing != null) {
                    // The given, family, middle, prefix and suffix columns are set to null so that
                    // DISPLAY_NAME alone holds the new name.
                    ContentProviderOperation
                        .newUpdate(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, existing))
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, null)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, null)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, null)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, null)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, null)
                        .build()
                } else {
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                        .build()
                }
            }
        }
        // All numbers of the writable raw contacts are replaced; the new ones go to the
        // first of them.
        ops += ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
            .withSelection(
                "${ContactsContract.Data.RAW_CONTACT_ID} IN (${fresh.joinToString(",")}) AND ${ContactsContract.Data.MIMETYPE} = ?",
                arrayOf(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE),
            )
            .build()
        // The delete above is queued before these inserts in the same batch, so the new rows are
        // not removed by it. With no numbers the writable raw contacts end up with no phone rows
        // at all.
        for (phone in phones) {
            ops += ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValue(ContactsContract.Data.RAW_CONTACT_ID, fresh[0])
                .withValues(phoneValues(phone.first, phone.second))
                .build()
        }
        // Name writes, the phone delete and the phone inserts go in one applyBatch call, in that
        // order.
        resolver.applyBatch(ContactsContract.AUTHORITY, ops)
        // If the first writable raw contact's contact id can't be read, the id the caller passed
        // is returned instead.
        return contactIdOf(fresh[0]) ?: (originalId)
    }

    /** The group's raw contacts, each with whether it's read-only. */
    private fun current(originalId: Long): List<Pair<Long, Boolean>>? =
        context.contentResolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            arrayOf(ContactsContract.RawContacts._ID, ContactsContract.RawContacts.RAW_CONTACT_IS_READ_ONLY),
            "${ContactsContract.RawContacts.CONTACT_ID} = ? AND ${ContactsContract.RawContacts.DELETED} = 0",
            arrayOf(originalId.toString()),
            null,
        )?.use { cursor ->
            buildList {
                // Column 0 is the raw contact id and column 1 is RAW_CONTACT_IS_READ_ONLY, where
                // nonzero means read-only.
                while (cursor.moveToNext()) add(cursor.getLong(0) to (cursor.getInt(1) != 0))
            }
        }

    /**
     * Finds the StructuredName data row of one raw contact. If there are several, the first the
     * cursor returns is used; null means there is none.
     */
    private fun nameRowOf(resolver: ContentResolver, rawId: Long): Long? =
        resolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.Data._ID),
            "${ContactsContract.Data.RAW_CONTACT_ID} = ? AND ${ContactsContract.Data.MIMETYPE} = ?",
            arrayOf(rawId.toString(), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE),
            null,
        )?.use { if (it.moveToFirst()) it.getLong(0) else null }

    /**
     * An empty `type` saves as mobile. Otherwise `type` is matched against the labels
     * Android shows for its own types; one that matches none is saved as a custom type
     * with the text in the `label` column.
     */
    fun phoneValues(number: String, type: String): ContentValues {
        // Matching uses the device's own labels, so on an English device "work" matches
        // TYPE_WORK's label ignoring case and gets TYPE_WORK with a null label, while "Boat"
        // matches nothing and gets TYPE_CUSTOM with label "Boat".
        val code = if (type.isEmpty()) {
            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
        } else {
            STANDARD_TYPES.firstOrNull {
                ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.resources, it, null).toString()
                    .equals(type, ignoreCase = true)
            }
        }
        return ContentValues().apply {
            put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            put(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
            put(ContactsContract.CommonDataKinds.Phone.TYPE, code ?: ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
            if (code == null) {
                put(ContactsContract.CommonDataKinds.Phone.LABEL, type)
            } else {
                putNull(ContactsContract.CommonDataKinds.Phone.LABEL)
            }
        }
    }

    companion object {
        @JvmField
        val STANDARD_TYPES = listOf(
            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
            ContactsContract.CommonDataKinds.Phone.TYPE_HOME,
            ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
            ContactsContract.CommonDataKinds.Phone.TYPE_MAIN,
            ContactsContract.CommonDataKinds.Phone.TYPE_OTHER,
            ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK,
            ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME,
            ContactsContract.CommonDataKinds.Phone.TYPE_PAGER,
            ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE,
            ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER,
            ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN,
        )
    }
}
