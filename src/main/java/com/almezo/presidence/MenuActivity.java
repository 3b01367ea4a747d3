/*
 * Main menu after login: shows the name, user id and unit held in MyGlobal, loads the profile
 * picture in the background, and maps eleven rows to ten screens plus logout. With an empty base
 * value it sends the user to the login screen instead. Logout clears the token and, through the
 * static DataHandler, runs the database dump calls in a fixed open, dump, close order.
 */
package com.almezo.presidence;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;

public class MenuActivity extends AppCompatActivity {
	/**
	 * Replaced on every openDB call, so closeDB and closeSqlDB act on whichever handler was opened
	 * last and must come after an open.
	 */
	public static DataHandler dhandle;
	/**
	 * logout sets each name on the handler in turn and calls dumpTables for it.
	 */
	private static final String[] TABLES = { "rm_residence" };

	public static final String TBLNAME = "";
	private static String[] titles = null;
	private static String[] titles1 = null;
	/**
	 * Shared by every row listener and the alert redirect, and each click overwrites it.
	 */
	Intent it;

	String next_id = "0";

	/**
	 * Clears the token in MyGlobal, then opens the database, calls dumpBase, calls setTblName and
	 * dumpTables for each entry in TABLES, and closes it; the open must come first because every
	 * later call goes through dhandle.
	 */
	private void logout() {
		((MyGlobal) getApplicationContext()).setToken("");

		openDB(getApplicationContext());
		dhandle.dumpBase();
		for (String name : TABLES) {
			dhandle.setTblName(name);
			dhandle.dumpTables();
		}
		closeDB();

	}

	/**
	 * open database
	 * 
	 * @param context
	 *            context
	 */
	public void openDB(Context context) {
		dhandle = new DataHandler(context);
		dhandle.open();
	}

	/**
	 * close database
	 * 
	 * @param context
	 *            context
	 * @param msg
	 *            message toast msg
	 */
	public void closeSqlDB(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		dhandle.close();
	}

	/**
	 * close database
	 */
	public void closeDB() {
		dhandle.close();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private View containerView;
	ImageView menu_profile_picture;
	ImageLoader imageLoader;
	RelativeLayout nav_1, nav_2, nav_3, nav_4, nav_5, nav_6, nav_7, nav_8,
			nav_9, nav_10, nav_11;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);

		// The cast works because the application object is MyGlobal, and all the session data
		// shown below comes from it.
		MyGlobal g = (MyGlobal) getApplicationContext();

		// An empty base value means there is no session, so the login screen is opened and the
		// menu is not set up.
		if (g.getGlobalVarValue().equals("")) {
			Intent in = new Intent(this, LoginActivity.class);
			startActivity(in);
			finish();
			return;
		}

		// get refresh token;
		g.refreshToken();

		TextView name = (TextView) findViewById(R.id.menu_name);
		name.setText(g.getName());

		TextView username = (TextView) findViewById(R.id.menu_username);
		username.setText(g.getUserid());

		TextView unit_number = (TextView) findViewById(R.id.menu_unit_number);
		unit_number.setText(g.getLot());

		menu_profile_picture = (ImageView) findViewById(R.id.menu_profile_picture);

		TextView edit_account = (TextView) findViewById(R.id.edit_account);

		// The account link and the picture both open the same profile screen.
		edit_account.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(MenuActivity.this,
						MainActivityProfile.class);
				startActivity(i);
			}
		});
		menu_profile_picture.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(MenuActivity.this,
						MainActivityProfile.class);
				startActivity(i);
			}
		});

		// Each row is looked up by id, so every id must exist in activity_menu or setting its
		// listener throws.
		nav_1 = (RelativeLayout) findViewById(R.id.nav_1);
		nav_2 = (RelativeLayout) findViewById(R.id.nav_2);
		nav_3 = (RelativeLayout) findViewById(R.id.nav_3);
		nav_4 = (RelativeLayout) findViewById(R.id.nav_4);
		nav_5 = (RelativeLayout) findViewById(R.id.nav_5);
		nav_6 = (RelativeLayout) findViewById(R.id.nav_6);
		nav_7 = (RelativeLayout) findViewById(R.id.nav_7);
		nav_8 = (RelativeLayout) findViewById(R.id.nav_8);
		nav_9 = (RelativeLayout) findViewById(R.id.nav_9);
		nav_10 = (RelativeLayout) findViewById(R.id.nav_10);
		nav_11 = (RelativeLayout) findViewById(R.id.nav_11);

		nav_1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				it = new Intent(MenuActivity.this, MyAlert.class);
				startActivity(it);
			}
		});

		nav_2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				it = new Intent(MenuActivity.this, MyCircular.class);
				startActivity(it);
			}
		});

		nav_3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				it = new Intent(MenuActivity.this,
						MyServices2.class);
				startActivity(it);
			}
		});

		nav_4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				it = new Intent(MenuActivity.this,
						MyFacilities.class);
				startActivity(it);
			}
		});

		nav_5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				it = new Intent(MenuActivity.this,
						MyVisitors.class);
				startActivity(it);
			}
		});

		nav_6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				it = new Intent(MenuActivity.this,
						MyMaintainancefee.class);
				startActivity(it);
			}
		});

		nav_7.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				it = new Intent(MenuActivity.this,
						MyComminuty.class);
				startActivity(it);
			}
		});

		nav_8.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				it = new Intent(MenuActivity.this,
						FeedbacksActivity.class);
				startActivity(it);
			}
		});

		nav_9.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				it = new Intent(MenuActivity.this,
						MyEmergencyNumber.class);
				startActivity(it);
			}
		});

		nav_10.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				it = new Intent(MenuActivity.this,
						MySafety.class);
				startActivity(it);
			}
		});

		// The last row logs out instead of opening a screen.
		nav_11.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				logout();
			}
		});

		// A failure while starting the loader is only printed, and the picture keeps its layout
		// default.
		try {
			// The file name is built from the user id, so user id 42 asks for user_42.jpg.
			String url = "http://profiles.example/images/user_"
					+ g.getUserid() + ".jpg";

			AsyncTaskLoadImage u = new AsyncTaskLoadImage(menu_profile_picture,
					getApplicationContext());
			u.execute(url);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only whether the extra is present is checked, and the alert screen starts after setup so
		// going back from it lands on this menu.
		if (getIntent().hasExtra("alert")) {
			it = new Intent(this, MyAlert.class);
			startActivity(it);
		}

	}

}
