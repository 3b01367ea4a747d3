/*
 * Moves table data between the local database and the server, and turns table rows or server JSON
 * into DataDetails lists for display. The methods that read or write tables each open a new
 * DataHandler into the static dhandle, pick a table with setTblName, work through cursors or
 * batches, and close it at the end. The two fetch methods build a POST with a widget name and a
 * data JSON array, add the cookies and base URL held by the MyGlobal controller, and start an
 * HttpClientAsyncTask that carries the caller's AsyncResponse delegate. processResultFromJSON
 * stores a server reply in the local tables and fills the list in the same pass.
 */
package com.almezo.presidence;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.widget.Toast;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncProcess {

    /**
     * Shared by all instances: openDB replaces it and closeDB closes whichever handle is current,
     * so database calls here must not interleave across threads or instances.
     */
    public static DataHandler dhandle;
    public AsyncProcess() { }

    /**
     * Wraps the single object in a one-element array, so {"a":1} is posted as [{"a":1}], the same
     * array shape that fetchTimelineAsync sends.
     */
    public void fetchTimelineAsync2(String widget, JSONObject jsoData, ContextWrapper context, AsyncResponse delegate, MyGlobal controller) {

        JSONArray jsonArray = new JSONArray();
        try {
            jsonArray.put(jsoData);
        }  catch (Exception e) {
            e.printStackTrace();
        }

        HttpClientAsyncTask task = new HttpClientAsyncTask();
        task.delegate = delegate;

        ContentValues post = new ContentValues();
        post.put("widget", widget);
        post.put("data", jsonArray.toString());

        // Cookies and base URL come from MyGlobal; the base URL is whatever setGlobalVarValue last
        // stored, such as the base_url string resource that BootCompleteReceiver loads.
        ContentValues cookies = controller.getCookies();
        String baseurl = controller.getGlobalVarValue();
        task.setCookies(cookies);
        task.setParams(post);
        task.execute(baseurl + "?f=mobile_api2");
    }

    /**
     * Serializes every row of tblName whose pid is above zero as a JSON object keyed by column
     * name, then posts the array with the table name as the widget.
     */
    public void fetchTimelineAsync(int ffl, String tblName, ContextWrapper context, AsyncResponse delegate, MyGlobal controller) {

        JSONArray jsonArray = new JSONArray();

        openDB(context.getBaseContext());
        dhandle.setTblName(tblName);

        try {
            Cursor cur = dhandle.returnMultipleData("pid > ?", new String[] { "0" }, null);

            if (cur != null) {

                // columnNames[i] labels cursor column i, so getColumns must list the columns in
                // the cursor's order.
                String[] columnNames = dhandle.getColumns();
                int columnCount = cur.getColumnCount();

                if (cur.moveToFirst()) {
                    do {
                        /* we retrieve all fields from each row of the database one at a time and
                        add this information to jsonObj, jsonObj is then added to our JSONArray */
                        JSONObject jsonObj = new JSONObject();
                        for (int i = 0; i < columnCount; i++) {
                            // Every value is read as a string, so an integer pid 5 appears as "5"
                            // in the JSON.
                            jsonObj.put(columnNames[i], cur.getString(i));
                        }

                        jsonArray.put(jsonObj);

                    } while (cur.moveToNext());
                }
                cur.close();
            }
        }  catch (Exception e) {
            // A read failure is only printed; the upload still goes out with the rows gathered so
            // far, or with an empty array [].
            e.printStackTrace();
        }
        closeDB();

        HttpClientAsyncTask task = new HttpClientAsyncTask();
        task.delegate = delegate;

        ContentValues post = new ContentValues();
        post.put("widget", tblName);
        post.put("data", jsonArray.toString());

        ContentValues cookies = controller.getCookies();
        String baseurl = controller.getGlobalVarValue();
        task.setCookies(cookies);
        task.setParams(post);
        task.execute(baseurl + "?f=mobile_api");
    }



    /**
     * Refills results from every row of tblName; fields gives the id, title, description and
     * message column names in that order, and prefixFields gives two prefixes.
     */
    public void initializedMenu(List<DataDetails> results, String tblName, String[] fields, String[] prefixFields, ContextWrapper context) {

        String iconName = prefixFields[0];
        String iconExt = prefixFields[1];

        // The list is cleared first, so a failed read leaves it empty or holding only the rows
        // read before the failure.
        results.clear();

        openDB(context.getBaseContext());
        dhandle.setTblName(tblName);
        try {
            Cursor cur = dhandle.returnData();

            if (cur != null) {

                String[] columnNames = dhandle.getColumns();
                int columnCount = cur.getColumnCount();
                if (cur.moveToFirst()) {
                    do {
                        /* we retrieve the id, title, description and message fields of each row
                        and add them to our results as a DataDetails entry */
                        String title = null, description = null, msgnum = null;
                        int tblId = 0;
                        for (int i = 0; i < columnCount; i++) {
                            // Each cursor column is matched against fields by name, so column
                            // order does not matter and unmatched columns are ignored.
                            if(columnNames[i].equals(fields[2])) {
                                description = cur.getString(i);
                            } else if(columnNames[i].equals(fields[1])) {
                                title = cur.getString(i);
                            } else if(columnNames[i].equals(fields[3])) {
                                msgnum = cur.getString(i);
                            } else if(columnNames[i].equals(fields[0])) {
                                // A non-numeric id throws here, and the outer catch ends the scan
                                // with only the earlier rows in results.
                                tblId = Integer.parseInt(cur.getString(i));
                            }
                        }

                        // With prefixFields {"pre_", "n"}, a row with description "news" and
                        // message "3" gives "pre_news" and "n3".
                        DataDetails ddobj = new DataDetails(title.toString(), 0, R.drawable.ic_action_search, iconName + description.toString());
                        ddobj.setMsgAlertStr(iconExt + msgnum);
                        ddobj.setParams("id", String.valueOf(tblId));
                        results.add(ddobj);

                    } while (cur.moveToNext());
                }
                cur.close();
            }
        }  catch (Exception e) {
            e.printStackTrace();
        }
        closeDB();
    }

    /**
     * Parses a server reply, updates the data_fields rows and the tblName table from it, refills
     * results, and returns whether the reply's status marked success.
     */
    public boolean processResultFromJSON(List<DataDetails> results, String tblName, String MyJSONResponse, String[] fields, String[] prefixFields, ContextWrapper context) {

        String iconName = prefixFields[0];
        String iconExt = prefixFields[1];


        boolean ret = false;
        try {
            /* Clear our results from any existing data */
            results.clear();

            openDB(context.getBaseContext());

            dhandle.setTblName(tblName);

            JSONObject jsonResponse = new JSONObject(MyJSONResponse);
            JSONArray jsonMainNode = jsonResponse.optJSONArray(tblName);
            JSONArray jsonStatusNode = jsonResponse.optJSONArray("status");

            if(jsonStatusNode != null) {
                int lengthJsonArr = jsonStatusNode.length();
                if(lengthJsonArr > 0) {
                    JSONObject jsonChildNode = jsonStatusNode.getJSONObject(0);
                    JSONArray nameArray = jsonChildNode.names();

                    // Only the "id" key of the first status object decides ret:
                    // {"status":[{"id":"1"}]} gives true, while "0", a missing id, an empty status
                    // array or no status key gives false.
                    for(int k = 0; k < nameArray.length(); k++) {
                        String key = nameArray.getString(k);
                        String value = jsonChildNode.optString(key);
                        if(key.equals("id")) {
                            if(value.equals("1")) {
                                ret = true;
                            } else {
                                ret = false;
                            }
                        }
                    }


                } else
                    ret = false;
            } else {
                ret = false;
            }

            if (ret == true) {
                // On success the fields array replaces this table's rows in data_fields: rows
                // whose tbl_name equals tblName are deleted, then each object's key/value pairs
                // become one inserted row.
                JSONArray jsonDataFieldsNode = jsonResponse.optJSONArray("fields");
                if(jsonDataFieldsNode != null) {

                    dhandle.setTblName("data_fields");

                    dhandle.deleteMultipleData("tbl_name = ?", new String[] { tblName });

                    dhandle.startBatch();

                    int lengthJsonArr = jsonDataFieldsNode.length();
                    if(lengthJsonArr > 0) {
                        for (int i = 0; i < lengthJsonArr; i++) {
                            /* Create a JSONObject for the child nodes we need to
                            extract from it and then use the getString() function to extract them */
                            JSONObject jsonChildNode = jsonDataFieldsNode.getJSONObject(i);

                            /*
                            Fetch data from Json for insertion mobile table
                             */
                            dhandle.clearParams();

                            // Because params are cleared just above, keys from one object never
                            // carry over into the next row.
                            JSONArray nameArray = jsonChildNode.names();
                            for(int k = 0; k < nameArray.length(); k++) {
                                String key = nameArray.getString(k);
                                String value = jsonChildNode.optString(key);

                                dhandle.setParams(key, value);
                            }
                            dhandle.insertBatchData();
                        }

                        dhandle.execBatch();
                        dhandle.endBatch();

                    }

                }
            }

            /*
            Execute without Checking ret status...
             */
            if(jsonMainNode != null) {

                // The table is selected again because the data_fields step may have switched
                // dhandle to data_fields.
                dhandle.setTblName(tblName);

                int lengthJsonArr = jsonMainNode.length();
                // An empty list empties the table too; a batch runs only when there are rows.
                dhandle.dumpTables();
                if(lengthJsonArr > 0) {
                    dhandle.startBatch();
                }

                // Makes createTables run once, after the first row's params are set and before its
                // insert; with zero rows it never runs.
                boolean dbCreated = true;

                for (int i = 0; i < lengthJsonArr; i++) {
                    /* Create a JSONObject for the child nodes we need to
                    extract from it and then use the getString() function to extract them */
                    JSONObject jsonChildNode = jsonMainNode.getJSONObject(i);

                    /*
                    Fetch data from Json for insertion mobile table
                     */
                    DataDetails ddobj = new DataDetails(jsonChildNode.optString(fields[1]), 0, R.drawable.ic_action_search, iconName + jsonChildNode.optString(fields[2]));
                    ddobj.setMsgAlertStr(iconExt + jsonChildNode.optString(fields[3]));
                    // The list entry is built straight from the JSON with optString, so a missing
                    // field gives an empty string instead of an error.
                    ddobj.setParams("id", jsonChildNode.optString(fields[0]));

                    results.add(ddobj);

                    dhandle.clearParams();

                    JSONArray nameArray = jsonChildNode.names();
                    for(int k = 0; k < nameArray.length(); k++) {
                        String key = nameArray.getString(k);


                        String value = jsonChildNode.optString(key);

                        dhandle.setParams(key, value);

                    }

                    if(dbCreated) {
                        dhandle.createTables();

                        dbCreated = false;
                    }

                    dhandle.insertBatchData();
                }


                if(lengthJsonArr > 0) {
                    dhandle.execBatch();
                    dhandle.endBatch();
                }
            } else {
                // With no main array but a successful status, the table is cleared through
                // clearTables instead.
                if(ret == true) {
                    dhandle.setTblName(tblName);
                    dhandle.clearTables();
                }
            }
        } catch (Exception e) {
            // Any exception skips the remaining steps; the database is still closed and ret keeps
            // its value from before the failure, so results may be partly filled.
            e.printStackTrace();
        }
        closeDB();
        return ret;
    }

    /**
     * Replaces the shared static handle with a new one bound to the given context and opens it.
     */
    public void openDB(Context context) {
        dhandle = new DataHandler(context);
        dhandle.open();
    }

    public void closeSqlDB(Context context, String msg) {
        Toast.makeText(context, msg,Toast.LENGTH_LONG).show();
        dhandle.close();
    }

    public void closeDB() {
        dhandle.close();
    }
}
