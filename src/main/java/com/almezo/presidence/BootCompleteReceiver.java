/*
 * On receiving a broadcast, restores the stored login into the application-wide MyGlobal: it sets
 * the base URL from a string resource, reads the user table through the static DataHandler, copies
 * user fields and auth cookies into the controller, and closes the database. If a user row with a
 * positive id was read, it then starts the MyNotification service with its foreground-start
 * action.
 */
package com.almezo.presidence;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

public class BootCompleteReceiver extends BroadcastReceiver {
    /**
     * Static handle shared across receiver instances; openDB replaces it and closeDB closes the
     * current one.
     */
    public static DataHandler dhandle;

    public void openDB(Context context) {
        dhandle = new DataHandler(context);
        dhandle.open();
    }

    public void closeSqlDB(Context context, String tblName) {
        dhandle.close();
    }

    public void closeDB() {
        dhandle.close();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        /** Application-wide state shared across the app */
        MyGlobal controller = (MyGlobal)context.getApplicationContext();

        // Stays 0 when the table has no rows, has no id column, or reading fails first, and in
        // each of these cases the service is not started.
        int useridx = 0;
        try {
            // A failure here is only printed, and the user data is still loaded.
            controller.setGlobalVarValue(context.getString(R.string.base_url));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            openDB(context);

            dhandle.setTblName("user");

            Cursor cur = dhandle.returnData();

            if (cur != null) {

                String [] columnNames = dhandle.getColumns();
                int columnCount = cur.getColumnCount();

                if (cur.moveToFirst()) {
                    String autoauth = null;
                    String tokenauth = null;
                    String user_id = null, user_name = null, user_lot = null;
                    String idWorkflowAccount = null;
                    ContentValues cookies = new ContentValues();
                    do {
                        // Columns are matched by name; user_id, user_name and lot_number go into
                        // the controller as each row is read, so with several rows the last row's
                        // values remain.
                        for (int i = 0; i < columnCount; i++) {
                            if(columnNames[i].equals("auth")) {
                                autoauth = cur.getString(i);
                            } else if(columnNames[i].equals("md5_auth")) {
                                tokenauth = cur.getString(i);
                            } else if(columnNames[i].equals("id_workflow_account")) {
                                idWorkflowAccount = cur.getString(i);
                            } else if(columnNames[i].equals("id")) {
                                useridx = Integer.parseInt(cur.getString(i));
                            } else if(columnNames[i].equals("user_id")) {
                                user_id = cur.getString(i);
                                controller.setUserid(user_id);
                            } else if(columnNames[i].equals("user_name")) {
                                user_name = cur.getString(i);
                                controller.setName(user_name);
                            } else if(columnNames[i].equals("lot_number")) {
                                user_lot = cur.getString(i);
                                controller.setLot(user_lot);
                            }
                        }

                        // The loop ends only through this break, after the last row, so the
                        // cookies user_tmp_auth, user_tmp_id and id_workflow_account take the last
                        // row's auth, md5_auth and id_workflow_account values.
                        if (!cur.moveToNext())
                        {
                            cookies.put("user_tmp_auth", autoauth);
                            cookies.put("user_tmp_id", tokenauth);
                            cookies.put("id_workflow_account", idWorkflowAccount);
                            controller.setCookies(cookies);
                            break;
                        }
                    } while (cur != null);
                }
                cur.close();
            }
        }  catch (Exception e) {
            e.printStackTrace();
        }
        closeDB();

        /*
        Starting Notification Service
         */
        if(useridx > 0) {
            // The static running flag is set before the start request, and a failure to start is
            // only printed.
            try {
                Intent myIntent = new Intent(context, MyNotification.class);
                myIntent.setAction(MyNotification.STARTFOREGROUND_ACTION);
                MyNotification.IS_SERVICE_RUNNING = true;

                context.startService(myIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
