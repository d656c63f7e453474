/*
 * Obtains the contact store for one account id and runs three checks on it in order: table
 * versions, friend relations, then contact lookup by ids. The steps share that store, so each one
 * writes the rows the next assertion reads.
 */
package com.alibaba.newcontact;

import static org.junit.Assert.assertEquals;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.newcontact.db.dao.NContact;
import com.alibaba.newcontact.db.dao.NRelation;
import com.alibaba.newcontact.db.dao.NTableVersion;
import com.alibaba.newcontact.db.manager.NewContactDatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/**
 * The account's contact store: a table's sync version reads 0 until stored, only friend relations
 * (status "1") load, and contacts are looked up by a list of ids.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactStoreQueriesTest {

    @Test
    public void versionsFriendsAndIdLookup() {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        NewContactDatabaseManager store = NewContactManager.getInstance("2200031").getDatabaseManager();

        // The cast unboxes the result, so assertEquals compares long values. A null version would
        // throw here instead of comparing.
        assertEquals(0L, (long) store.getTableVersion(NTableVersion.NContactTableType.contact));
        store.updateTableVersion(NTableVersion.NContactTableType.contact, 5L);
        assertEquals(5L, (long) store.getTableVersion(NTableVersion.NContactTableType.contact));

        // Both relations are written, but the status "0" row must not come back from
        // queryAllRelations.
        store.updateRelation(Arrays.asList(relation("2200032", "1"), relation("2200033", "0")));
        assertEquals(Collections.singletonList("2200032"), Arrays.asList(store.queryAllRelations().stream()
                .map(NRelation::getAliId).toArray(String[]::new)));

        store.updateContacts(Arrays.asList(contact("2200032"), contact("2200033"), contact("2200034")));
        // Of the three ids asked for, 2200099 was never stored, so only two contacts return.
        assertEquals(2, store.queryContacts(Arrays.asList("2200033", "2200034", "2200099")).size());
    }

    /**
     * The helpers set only the fields the queries read, leaving every other field at its default.
     */
    private static NRelation relation(String aliId, String friendStatus) {
        NRelation relation = new NRelation();
        relation.setAliId(aliId);
        relation.setFriendStatus(friendStatus);
        return relation;
    }

    private static NContact contact(String aliId) {
        NContact contact = new NContact();
        contact.setAliId(aliId);
        return contact;
    }
}
