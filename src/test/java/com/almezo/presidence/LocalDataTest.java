/*
 * Tests AsyncProcess and DataHandler against the local SQLite database and the harness server.
 * store() passes a server reply to processResultFromJSON for the "notes" table with FIELDS and
 * PREFIX. local() and dataFields() read back what was written, and describe() flattens a
 * DataDetails into one comparable string. The tests cover sending rows up and storing the reply,
 * how the reply's status decides whether fields are replaced and the table emptied, batch commits,
 * exit on an empty token once the server confirms it, and storing non-string parameter values.
 */
package com.almezo.presidence;

import android.database.Cursor;

import org.json.JSONObject;
import org.junit.Test;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LocalDataTest extends AppHarness {

    /**
     * Column names used by processResultFromJSON and initializedMenu. The expected strings below
     * show title becoming the menu name, body with the first prefix the description, and num with
     * the second prefix the alert text.
     */
    static final String[] FIELDS = {"id", "title", "body", "num"};
    static final String[] PREFIX = {"icon_", "#"};

    /**
     * One instance serves every helper and test call in a run.
     */
    private final AsyncProcess process = new AsyncProcess();

    /** The rows of a local table as "id:title", in id order. */
    private List<String> local(String table) {
        DataHandler dh = new DataHandler(app()).open();
        dh.setTblName(table);
        List<String> out = new ArrayList<>();
        // Ordering by id lets results compare against fixed lists such as "1:Pool", "7:Gym"; no
        // selection is passed, so the whole table is read.
        try (Cursor c = dh.returnMultipleData(null, null, "id")) {
            while (c.moveToNext()) out.add(c.getString(c.getColumnIndex("id")) + ":" + c.getString(c.getColumnIndex("title")));
        }
        dh.close();
        return out;
    }

    private static String describe(DataDetails d) {
        // For example, the stored Pool row gives "Pool icon_pool #3 1": title, "icon_" plus body,
        // "#" plus num, then the id.
        return d.getMenuName() + " " + d.getDescription() + " " + d.getMsgAlertStr() + " " + d.getPara("id");
    }

    private boolean store(List<DataDetails> results, String reply) {
        // The tests below show true for a reply whose status id is "1", and false for a refused
        // reply, one with no status, or text that is not JSON.
        return process.processResultFromJSON(results, "notes", reply, FIELDS, PREFIX, app());
    }

    @Test
    public void tableRoundTripThroughTheServer() throws Exception {
        login("alice", "alice123");
        AtomicReference<String> reply = new AtomicReference<>();
        List<DataDetails> results = new ArrayList<>();

        // fetchTimelineAsync2 sends the single object wrapped as a one-element data array, as
        // asserted two lines down, and hands the raw reply to reply::set.
        process.fetchTimelineAsync2("notes", new JSONObject("{\"title\":\"Pool\",\"body\":\"pool\",\"num\":\"3\"}"), app(), reply::set, app());
        waitFor(() -> reply.get() != null);
        assertEquals("[{\"title\":\"Pool\",\"body\":\"pool\",\"num\":\"3\"}]", request("notes").get("data"));
        assertTrue(store(results, reply.get()));
        // The server gave the new row id 1, which describe() shows last.
        assertEquals("Pool icon_pool #3 1", describe(results.get(0)));

        // Only rows with pid > 0 are sent: not the server's row (no pid), nor a local one with pid 0.
        DataHandler dh = new DataHandler(app()).open();
        dh.setTblName("notes");
        // Pid "7" marks a row to upload; pid "0" must stay local, per the comment above.
        for (String[] row : new String[][] {{"7", "Gym"}, {"0", "Spa"}}) {
            dh.clearParams();
            dh.setParams("pid", row[0]);
            dh.setParams("title", row[1]);
            dh.setParams("body", row[1].toLowerCase());
            dh.setParams("num", "0");
            assertTrue(dh.insertData() > 0);
        }
        dh.close();
        reply.set(null);
        // Clearing the recorded requests makes request("notes") below refer only to this second
        // upload.
        server.requests.clear();
        process.fetchTimelineAsync(0, "notes", app(), reply::set, app());
        waitFor(() -> reply.get() != null);
        String sent = request("notes").get("data");
        assertTrue(sent, sent.contains("\"title\":\"Gym\"") && sent.contains("\"pid\":\"7\"") && !sent.contains("Pool") && !sent.contains("Spa"));

        assertTrue(store(results, reply.get()));
        // After the reply is stored, the table matches the server's rows: Pool keeps id 1, Gym now
        // has id 7, and Spa, which was never sent, is gone.
        assertEquals(List.of("1:Pool", "7:Gym"), local("notes"));
        // initializedMenu rebuilds results from the local table, leaving exactly the two stored
        // rows, with Gym second.
        process.initializedMenu(results, "notes", FIELDS, PREFIX, app());
        assertEquals(2, results.size());
        assertEquals("Gym icon_gym #0 7", describe(results.get(1)));
    }

    @Test
    public void replyStatusGatesFieldsAndClearing() {
        List<DataDetails> results = new ArrayList<>();
        // One field definition for the notes table; sending it twice below yields two data_fields
        // rows.
        String field = "{\"type\":\"text\",\"tbl_name\":\"notes\",\"display_name\":\"Title\",\"tbl_field_name\":\"title\","
                + "\"tbl_field_type\":\"text\",\"post_name\":\"title\",\"rank\":\"1\"}";
        String rows = "\"notes\":[{\"id\":\"4\",\"title\":\"Lift\",\"body\":\"lift\",\"num\":\"1\"}]";

        // A status entry with id "1" is the accepting case: both rows and fields are stored.
        assertTrue(store(results, "{\"status\":[{\"id\":\"1\"}]," + rows + ",\"fields\":[" + field + "," + field + "]}"));
        assertEquals(2, dataFields());
        assertEquals(List.of("4:Lift"), local("notes"));

        // Refused: the rows are stored all the same, the fields are left as they were.
        assertFalse(store(results, "{\"status\":[{\"id\":\"0\"}],\"notes\":[{\"id\":\"5\",\"title\":\"Hall\",\"body\":\"hall\",\"num\":\"2\"}],\"fields\":[" + field + "]}"));
        assertEquals(List.of("5:Hall"), local("notes"));
        assertEquals(2, dataFields());
        // A reply with rows but no status at all is also reported as false.
        assertFalse(store(results, "{" + rows + "}"));

        // Accepted without rows for the table: the local table is emptied, the fields replaced.
        assertTrue(store(results, "{\"status\":[{\"id\":\"1\"}],\"fields\":[" + field + "]}"));
        assertEquals(List.of(), local("notes"));
        assertEquals(1, dataFields());
        // Text that is not JSON makes the call return false rather than throw.
        assertFalse(store(results, "not json"));
    }

    private int dataFields() {
        DataHandler dh = new DataHandler(app()).open();
        dh.setTblName("data_fields");
        // Counts only the field definitions whose tbl_name is notes.
        try (Cursor c = dh.returnMultipleData("tbl_name = ?", new String[] {"notes"}, null)) {
            return c.getCount();
        } finally {
            dh.close();
        }
    }

    @Test
    public void batchCommitsOnlyAfterExecBatch() {
        DataHandler dh = new DataHandler(app()).open();
        dh.setTblName("batch");
        // A title parameter is set before createTables, the same order the kinds test below uses.
        dh.setParams("title", "x");
        dh.createTables();
        // The first pass commits and the second does not, so only "atrue" and "btrue" remain, with
        // ids 1 and 2.
        for (boolean commit : new boolean[] {true, false}) {
            dh.startBatch();
            for (String title : new String[] {"a", "b"}) {
                dh.clearParams();
                dh.setParams("title", title + commit);
                dh.insertBatchData();
            }
            // In the false pass, endBatch runs without execBatch, and the expected table shows
            // none of that pass's inserts.
            if (commit) dh.execBatch();
            dh.endBatch();
        }
        dh.close();
        assertEquals(List.of("1:atrue", "2:btrue"), local("batch"));
    }

    @Test
    public void emptyTokenExitsOnlyWhenTheServerConfirms() {
        AtomicBoolean exited = new AtomicBoolean();
        // The security manager turns System.exit into a recorded SecurityException and allows
        // everything else; the finally block removes it so later tests run normally.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) {
                exited.set(true);
                throw new SecurityException("exit");
            }
        });
        try {
            // No login has run yet, so the base URL that login would store is set by hand before
            // the token is sent.
            app().setGlobalVarValue(app().getString(R.string.base_url));
            app().setToken("");                // no session: refused
            login("alice", "alice123");        // its reply is read after the refusal's (one task at a time)
            assertFalse(exited.get());
            app().setToken("");
            // With the session from login, the server confirms the empty token and the app calls
            // System.exit, which the manager above records.
            waitFor(exited::get);
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void longFloatAndBooleanParamsAreStored() {
        DataDetails details = new DataDetails("Pool", 0, 0, "pool");
        DataHandler dh = new DataHandler(app()).open();
        dh.setTblName("kinds");
        // A Long, a Float and a Boolean. DataDetails returns each through toString(), and the
        // table stores 5, 1.5 and 1.
        for (Object value : new Object[] {5L, 1.5f, true}) {
            details.setParams("title", value);
            assertEquals(value.toString(), details.getPara("title"));
            dh.setParams("title", value);
            // createTables runs after each setParams, so the table is created before the first
            // insert.
            dh.createTables();
            assertTrue(dh.insertData() > 0);
        }
        dh.close();
        assertEquals(List.of("1:5", "2:1.5", "3:1"), local("kinds"));   // SQLite keeps true as 1
    }

    @Test
    public void acceptedEmptyRowListEmptiesTheTable() {
        List<DataDetails> results = new ArrayList<>();
        assertTrue(store(results, "{\"status\":[{\"id\":\"1\"}],\"notes\":[{\"id\":\"4\",\"title\":\"Lift\",\"body\":\"lift\",\"num\":\"1\"}]}"));
        // An accepted reply whose notes array is empty removes the row stored just before, so
        // initializedMenu then finds nothing.
        assertTrue(store(results, "{\"status\":[{\"id\":\"1\"}],\"notes\":[]}"));
        process.initializedMenu(results, "notes", FIELDS, PREFIX, app());
        assertEquals(0, results.size());
    }
}
