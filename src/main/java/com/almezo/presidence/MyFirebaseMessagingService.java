/*
 * Turns incoming Firebase messages into system notifications that open MenuActivity, and refreshes
 * the app-wide session state after each one. onMessageReceived takes a title and message from the
 * data payload and from the notification payload, posting one notification per payload found, each
 * with the next notificationId. showMyNotification posts the notification and then resets
 * MyGlobal's base URL. It next reloads user id, name, lot and cookie values from the local user
 * table through the static DataHandler, and finally calls updateBadge.
 */
package com.almezo.presidence;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Static, so all instances share one handle. openDB replaces it with a newly opened
     * DataHandler on each call.
     */
    public static DataHandler dhandle;
    int notificationId=0;
    public void openDB(Context context){
        dhandle = new DataHandler(context);
        dhandle.open();
    }

    /**
     * Shows mess as a long toast, then closes the shared handle.
     */
    public void closeSqlDB(Context context, String mess){
        Toast.makeText(context, mess, Toast.LENGTH_LONG).show();
        dhandle.close();
    }
    public void closeDB(){
        dhandle.close();
    }

    public void showMyNotification(int id, String title, String message) {
        Intent intent = new Intent(this, MenuActivity.class);
        intent.setAction(MyNotification.MAIN_ACTION);
        intent.putExtra("alert", "1");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Every call uses request code 0, flags 0 and an equal intent, so the system may return
        // the existing PendingIntent rather than a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_home);

        // The large icon is scaled to 128 by 128 pixels without filtering. The vibration pattern
        // alternates waiting and vibrating in milliseconds: wait 100, buzz 250, wait 100, buzz
        // 500.
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setTicker(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_home)
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))

                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setVibrate(new long[] { 100, 250, 100, 500})
                .build();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // An existing notification with the same id is replaced. notificationId grows by one per
        // message, so each message gets its own entry while this instance lives.
        notificationManager.notify(id, notification);
        // reload user_id, name, lot and session cookies from the local user table

        MyGlobal myGlobal = (MyGlobal) getApplicationContext();
        // Reset from resources so that later requests use the base URL even if nothing else in
        // this process has set it.
        myGlobal.setGlobalVarValue(getString(R.string.base_url));

        openDB(getBaseContext());
        dhandle.setTblName("user");
        try {
            Cursor c = dhandle.returnData();
            if( c != null) {
                // cols is indexed by cursor column position, so getColumns must list the columns
                // in the same order as the cursor returns them.
                String[] cols = dhandle.getColumns();
                int numColumns = c.getColumnCount();
                int getid = 0;
                String auth = null;
                String md5_auth = null;
                String id_workflow_account = null;
                if (c.moveToFirst()) {
                    do {
                        // Every row is read, so with several rows the last row's values win. User
                        // id, name and lot are written to MyGlobal immediately, while the three
                        // cookie values are collected first.
                        for( int x = 0; x < numColumns; x++) {
                            if (cols[x].equals("auth"))
                                auth = c.getString(x);
                            else if (cols[x].equals("md5_auth"))
                                md5_auth = c.getString(x);
                            else if (cols[x].equals("id_workflow_account"))
                                id_workflow_account = c.getString(x);
                            else if (cols[x].equals("id"))
                                getid = Integer.parseInt(c.getString(x));
                            else if (cols[x].equals("user_id"))
                                myGlobal.setUserid(c.getString(x));
                            else if (cols[x].equals("user_name"))
                                myGlobal.setName(c.getString(x));
                            else if (cols[x].equals("lot_number"))
                                myGlobal.setLot(c.getString(x));
                        }


                    } while (c.moveToNext());
                    // Cookies are replaced only when the table has at least one row; with no rows
                    // the existing cookies stay. Keys are renamed here: auth becomes user_tmp_auth
                    // and md5_auth becomes user_tmp_id.
                    ContentValues cv = new ContentValues();
                    cv.put("user_tmp_auth", auth);
                    cv.put("user_tmp_id", md5_auth);
                    cv.put("id_workflow_account", id_workflow_account);
                    myGlobal.setCookies(cv);
                }
                c.close();
            }
        } catch (Exception e) {
            // A failing read, such as a non-numeric id, is printed here, and closeDB below still
            // runs.
            e.printStackTrace();
        }
        closeDB();

        myGlobal.updateBadge();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // Keys other than title and message are ignored, and a missing one leaves the empty
            // string.
            String title = "";
            String message = "";
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {

                if(entry.getKey().equals("title")){
                    title = entry.getValue();
                }
                else{
                    if(entry.getKey().equals("message")){
                        message = entry.getValue();
                    }
                }

            }
            // Incremented before use, so the first message this instance handles uses id 1.
            notificationId++;
            showMyNotification(notificationId, title, message);
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // A message that carries both payloads posts two notifications with consecutive ids.
            String message = remoteMessage.getNotification().getBody();
            String title = remoteMessage.getNotification().getTitle();

            notificationId++;
            showMyNotification(notificationId, title, message);
        }
    }
}
