/*
 * Creates the greenDAO tables in a fresh in-memory SQLite database and inserts two contacts. A
 * relation and a tag are added for the first contact only. The contacts are then loaded through a
 * new session, so their names, friend flags and tags are resolved from the stored rows.
 */
package com.alibaba.newcontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.alibaba.newcontact.db.dao.DaoMaster;
import com.alibaba.newcontact.db.dao.DaoSession;
import com.alibaba.newcontact.db.dao.NContact;
import com.alibaba.newcontact.db.dao.NRelation;
import com.alibaba.newcontact.db.dao.NTagRelation;

import org.greenrobot.greendao.database.StandardDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A stored contact is named by the remark of its relation before its own names, counts as a friend
 * only with friend status "1", and finds its tags in the store.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactStoreRelationsTest {

    @Test
    public void contactReadsRelationAndTagsFromTheStore() {
        // A null path gives an in-memory database that exists only for this test.
        StandardDatabase db = new StandardDatabase(SQLiteDatabase.create(null));
        // false issues plain CREATE TABLE statements, which works here because the database starts
        // empty.
        DaoMaster.createAllTables(db, false);
        DaoSession session = new DaoMaster(db).newSession();
        session.getNContactDao().insert(new NContact("2200001", "supplier01", true, null, null, "Acme", "Ann", "Lee",
                null, 1L, false, "CN", null, null, null, null, null));
        session.getNContactDao().insert(new NContact("2200002", "supplier02", true, null, null, null, "Bo", null,
                null, 1L, false, "CN", null, null, null, null, null));
        NRelation relation = new NRelation();
        relation.setAliId("2200001");
        relation.setFriendStatus("1");
        relation.setRemarkName("Acme sales");
        session.getNRelationDao().insert(relation);
        NTagRelation tag = new NTagRelation();
        // Here the tag row's key combines the tag id and the contact id.
        tag.setId("t1-2200001");
        tag.setAliId("2200001");
        tag.setTagId("t1");
        session.getNTagRelationDao().insert(tag);
        // A new session has an empty identity scope, so the loads below read rows from the
        // database rather than returning the objects inserted above.
        session = new DaoMaster(db).newSession();

        NContact friend = session.getNContactDao().load("2200001");
        // The relation's remark is used ahead of the contact's own "Acme".
        assertEquals("Acme sales", friend.getCompactName());
        assertTrue(friend.isFriend());
        assertEquals("2200001", friend.getTagsMap().get("t1").getAliId());

        NContact other = session.getNContactDao().load("2200002");
        // With no relation row, the name falls back to the contact's own name field, "Bo".
        assertEquals("Bo", other.getCompactName());
        assertFalse(other.isFriend());
        // A contact with no tag rows gets an empty list, not null.
        assertTrue(other.getTags().isEmpty());
    }
}
