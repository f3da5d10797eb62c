/*
 * Runs the app's main screen. It first asks for location permission and, on Android 13 and up, for
 * notification permission. It then starts QBService and a loading activity. Only when that loading
 * activity returns does it take the shared QLibrary from QBService and build the drawer, the
 * category spinner and the branch list fragment. The two ticket slots appear as drawer items, and
 * a waiting ticket is opened in Ticket_, while a finished ticket without feedback leads to
 * FeedbackActivity. NFC tags and scanned QR codes both go through ProcessMachineTag. Every child
 * activity result comes back through onActivityResult, keyed by request code.
 */
package com.queue.queuebee;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.navigation.NavigationView;
import com.queue.queuebee.NFC.Common;
import com.queue.queuebee.adapter.SpinnerAdapter;
import com.queue.queuebeelib.QLibrary;
import com.queue.queuebeelib.Utility;
import com.queue.queuebeelib.model.BranchCategory;
import com.queue.queuebeelib.model.QTicket;

import java.util.ArrayList;

/**
 * The activity is its own listener for drawer item clicks and for spinner selections, so
 * onNavigationItemSelected and onItemSelected below are called directly by the views.
 */
public class Home_
		extends AppCompatActivity
		implements NavigationView.OnNavigationItemSelectedListener, AdapterView.OnItemSelectedListener {

	/**
	 * Request codes for startActivityForResult and requestPermissions. Each must stay distinct,
	 * because onActivityResult and onRequestPermissionsResult tell the callers apart only by these
	 * values.
	 */
	public static final int REQUEST_LOADING =			6228;
	public static final int REQUEST_LOGIN =				6229;
	public static final int REQUEST_SCANNER = 			6231;
	public static final int REQUEST_LOCATION =			6232;
	public static final int REQUEST_SETTINGS =			6233;
    public static final int REQUEST_TICKET =			6234;
    public static final int REQUEST_QOS =				6235;
	public static final int REQUEST_FEEDBACKONQB =		6236;
	public static final int REQUEST_COUNTRYCODE =		6237;
	public static final int REQUEST_POSTNOTIFICATION =	6238;
	public static final int REQUEST_BRANCH =			6230;
	public static final int REQUEST_BRANCH_FROM_FAV =	6241;
	public static final int REQUEST_BRANCH_FROM_HIS=	6242;
	public static final int REQUEST_BRANCH_FROM_MAP =	6243;
	/**
	 * Positions in the drawer menu passed to navMenu.getItem, so they must match the item order in
	 * the navigation menu. NAVMENU_TIC_0 + i addresses ticket slot i, where i is 0 or 1.
	 */
	public static final int NAVMENU_QR =					0;
	public static final int NAVMENU_NFC =					1;
	public static final int NAVMENU_LIST =					2;
	public static final int NAVMENU_MAP =					3;
	public static final int NAVMENU_FAV =					4;
	public static final int NAVMENU_HIS =					5;
	public static final int NAVMENU_TIC_0 =					6;
	public static final int NAVMENU_TIC_1 =					7;

	/**
	 * Durations are in milliseconds: FASTEST_UPDATE_FREQ is 5000, POLLING_FREQ is 30000, TWO_MIN
	 * is 120000 and FIVE_MIN is 300000.
	 */
	private static final long FASTEST_UPDATE_FREQ = 1000 * 5;
	private static final long TWO_MIN = 1000 * 60 * 2;
	private static final long POLLING_FREQ = 1000 * 30;
	private static final long FIVE_MIN = 1000 * 60 * 5;
	private static final float MIN_ACCURACY = 25.0f;
	private static final float MIN_LAST_READ_ACCURACY = 500.0f;
	private static final long ONE_MIN = 1000 * 60;

	private static final String CLASS_NAME = "Home";

	/**
	 * Set by the first back press and cleared by a delayed task 2000 ms later; a back press while
	 * it is set exits.
	 */
	private boolean doubleClick2Exit = false;
	/**
	 * Guards the one-time part of InitializeUI, which runs after loading and again after every
	 * login or settings return.
	 */
	private boolean bIsInited = false;

	private DrawerLayout drawer;
	private TextView toolbarTitle;
	private Spinner	spinner;
	private ActionBarDrawerToggle toggle;

	private Menu toolbarMenu;
	private Menu navMenu;
	private FragmentManager fragmentManager = null;

	private QLibrary qLibrary;

	/**
	 * Stays null on devices without an NFC reader, and every NFC path checks for that first.
	 */
	private NfcAdapter mNfcAdapter = null;
	private String sTagID = "";
	/**
	 * Holds the last intent handed to Common.treatAsNewTag. It is compared by reference, so the
	 * same intent object is never parsed twice.
	 */
	private Intent mOldIntent = null;
	/**
	 * Set once onResume has run, so SettingUpNFC enables foreground dispatch only when the
	 * activity is in front.
	 */
	private boolean mResume = false;

	private TextView tv_username, tv_loginemail;
	/**
	 * True after a spinner item other than the first is picked on the list screen. While it is
	 * set, the toolbar button and back return to the first category instead of working the drawer.
	 */
	private boolean	bIsSubCategoryChosen = false;

	/**
	 * Stays null until InitializeUI has run.
	 */
	public Spinner GetSpinner() { return spinner; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

	     if (ActivityCompat.checkSelfPermission( getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {

            Log.d(CLASS_NAME, "Ask permission for location");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION );

         } else {
		 	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
		 		RequestPostNotificationPermission( );
			} else InitSystem( );
		 }

    }

	/**
	 * Asks only when the permission is denied; otherwise startup goes straight on to InitSystem.
	 */
	private void RequestPostNotificationPermission( ) {
		int pnp = ContextCompat.checkSelfPermission(Home_.this, Manifest.permission.POST_NOTIFICATIONS);
		if (pnp == PackageManager.PERMISSION_DENIED) {
			ActivityCompat.requestPermissions( Home_.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_POSTNOTIFICATION);
		} else InitSystem( );

	}

    /**
     * Runs before qLibrary exists. A tag that launched the app is therefore not processed in
     * SettingUpNFC here; startup continues when MainActivity returns REQUEST_LOADING to
     * onActivityResult.
     */
    private void InitSystem( ) {
		Log.d(CLASS_NAME, "InitSystem");
    	SettingUpNFC( );

		Intent qbservice = new Intent(this, QBService.class);
		startService(qbservice);

		setContentView(R.layout.activity_home_);

		Intent loading = new Intent(Home_.this, MainActivity.class);
		startActivityForResult(loading, REQUEST_LOADING );

	}

	/**
	 * The drawer header text is refreshed on every call, so it follows the login state after
	 * Login_ or Settings_ returns. A failure while filling the header, such as a null qLibrary, is
	 * only logged.
	 */
	private void InitializeUI( ) {
		NavigationView navigationView = findViewById(R.id.nav_view);
		try {
			View headerView = navigationView.getHeaderView(0);
			tv_username = headerView.findViewById(R.id.tvleft_username);
			tv_loginemail = headerView.findViewById(R.id.tvleft_email);
			if (qLibrary.GetCurrentUser().isLogin()) {
				tv_username.setText(qLibrary.GetCurrentUser().getName());
				tv_loginemail.setText(qLibrary.GetCurrentUser().getEmail());
			} else {
				tv_username.setText("Guest Login");
				tv_loginemail.setText("Click HERE to sign in");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.d(CLASS_NAME, e.toString());
		}

		if (bIsInited) return;
		bIsInited = true;

		// The title is blanked because either the spinner or tv_toolbarTitle serves as the visible
		// heading.
		Toolbar		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("");

		spinner = findViewById(R.id.spinner);
		toolbarTitle = findViewById(R.id.tv_toolbarTitle);

		if (qLibrary != null) {
			// Glide must clear its memory cache on the main thread, hence the Handler post with a
			// 0 ms delay. The disk cache must be cleared off the main thread, hence
			// AsyncTask.execute.
			if (qLibrary.IsResetPictureNeeded()) {
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Log.d(CLASS_NAME, "CLEARING MEMORY");
						Glide.get(Home_.this).clearMemory( );
					}
				}, 0);

				AsyncTask.execute(new Runnable() {
					@Override
					public void run() {
						Log.d(CLASS_NAME, "CLEARING CACHE");
						Glide.get(Home_.this).clearDiskCache( );
					}
				});
			}
			UpdateSpinner( );
		}


		drawer = findViewById(R.id.drawer_layout);
		toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();

		// Replaces the toggle's default click handling. While a subcategory is chosen, the button
		// acts as back rather than opening the drawer.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bIsSubCategoryChosen) onBackPressed( ); else {
					if (drawer.isDrawerOpen(GravityCompat.START)) {
						drawer.closeDrawer(GravityCompat.START);
					}
					else {
						drawer.openDrawer(GravityCompat.START);
					}
				}
			}
		});
		navigationView.setNavigationItemSelectedListener(this);
		navigationView.setItemIconTintList(null);
		navMenu = navigationView.getMenu();
		// A logged-in user goes to Settings_, anyone else to Login_. Both results come back
		// through onActivityResult, which refreshes the header.
		navigationView.getHeaderView(0).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (qLibrary.IsUserLogin()) {
					startActivityForResult(new Intent(Home_.this, Settings_.class), REQUEST_SETTINGS);
				}
				else {
					Intent intent = new Intent(getApplicationContext(), Login_.class);
					startActivityForResult(intent, REQUEST_LOGIN);
				}
			}
		});


		fragmentManager = getSupportFragmentManager();

		// The list fragment is registered under the tag "tag", and the map fragment uses the same
		// tag. RefreshList and onItemSelected find whichever one is current by that tag and cast
		// it.
		fragmentManager.beginTransaction().replace(R.id.containerMain, new Home_List(), "tag").commit();
		navMenu.getItem( NAVMENU_LIST ).setChecked(true);
		PrepareTicketMenu( );
		// Opens the first waiting ticket; only when none qualifies (-1) does it look for a
		// finished ticket that still needs feedback.
		if (ShowTicketView(-1, false) < 0) ShowQosView( );
	}

	/**
	 * Returns early once the spinner has items, so categories are loaded only the first time. The
	 * String array is only sized to the category count, and the category list itself goes to
	 * SpinnerAdapter.
	 */
	private void UpdateSpinner( )
	{
		if (spinner == null) return;
		int iCount = spinner.getCount( );
		if (iCount != 0) return;


		ArrayList<BranchCategory> listCategory = qLibrary.GetAllCategories( );
		String[] categories = new String[ listCategory.size( ) ];
		final SpinnerAdapter adapter = new SpinnerAdapter(this, R.layout.spinner_drop_title, categories, listCategory );
		adapter.setDropDownViewResource(R.layout.spinner_drop_list);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);
	}

	/**
	 * Gives the adapter to Common, then passes the current intent to treatAsNewTag if it differs
	 * from the last one handled. Foreground dispatch is enabled only after onResume has run, and
	 * any failure there is just logged.
	 */
	private void SettingUpNFC() {
		Log.d(CLASS_NAME, "SettingUpNFC");
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

		Log.d("NFC", "setting up NFC - " + sTagID);
		Common.setNfcAdapter(mNfcAdapter);
		if (mOldIntent != getIntent()) {
			if (Common.treatAsNewTag(getIntent(), this) == 0) {
				Log.d("NFC", "setting up NFC - treatAsNewTag");
			}
			mOldIntent = getIntent();
		}
		try {
			if (mResume) {
				Common.enableNfcForegroundDispatch(this);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.d(CLASS_NAME, e.toString());
		}

		// Handles a tag that launched the app before the UI existed. The UID is reset after
		// processing so the tag is not handled again; before the library is there, onResume does it.
		if (mNfcAdapter != null) {
			if (mNfcAdapter.isEnabled()) {
				if (Common.getUID() != null && qLibrary != null) {
					sTagID = Common.byte2HexString(Common.getUID());
					if (sTagID != "") {
						Log.d("NFC", "Process NFC tag scanned before apps is opened");
						ProcessMachineTag(sTagID);
						Common.ResetTagID();
					}
				}
			}
		}
	}

    /**
     * Called for intents from onNewIntent and from onResume. A UID found on the intent is
     * processed once and then reset, so the same tag is not handled again on the next resume.
     */
    private void checkNfc(Intent aIntent) {
		Log.d(CLASS_NAME, "checkNfc------------");
		if (mNfcAdapter == null) return;
		if (!mNfcAdapter.isEnabled()) return;

		if (mOldIntent != aIntent) {
			Common.treatAsNewTag(aIntent, this);
			mOldIntent = aIntent;
		}
		if (Common.getUID() != null) {
			sTagID = Common.byte2HexString(Common.getUID());
			ProcessMachineTag(sTagID);
			Common.ResetTagID();
		}
	}

	/**
	 * Sends a tag ID or QR text to qLibrary.ProcessQRCode and acts on the string result. For
	 * example, "10" starts with "1", so slot 0 is refreshed and opened, while any other result of
	 * two or more characters goes whole to Branch_ as "tag_info".
	 */
	private void ProcessMachineTag(String sQR) {
		qLibrary.ProcessQRCode(sQR, new QLibrary.Callback() {
			@Override
			public void onSuccess(String aQRresult) {
				// Results shorter than two characters cannot carry the prefix and index, so only
				// an error dialog is shown.
				if (aQRresult.length() < 2) {
					new AlertDialog.Builder(Home_.this)
							.setMessage("Unable to process the given QR/Barcode!")
							.setPositiveButton("OK", null)
							.show();
					return;
				}
				// A result starting with "1" carries a ticket index in its second character
				if (aQRresult.substring(0,1).compareTo("1") == 0) {
					int iTicketIndex = Integer.parseInt(aQRresult.substring(1,2));
					PrepareTicketMenu( );
					ShowTicketView(iTicketIndex, false);
				} else {
					Intent intent = new Intent(getApplicationContext(), Branch_.class);
					intent.putExtra("tag_info",aQRresult);
					startActivityForResult(intent, REQUEST_BRANCH);
				}
			}

			@Override
			public void onFailed(String sMessage) {
				// Shows the failure message without its first two characters.
				new AlertDialog.Builder(Home_.this)
						.setMessage( sMessage.substring(2) )
						.setPositiveButton("OK", null)
						.show();
			}
		});
	}

	@Override
	protected void onNewIntent(Intent aIntent) {
		super.onNewIntent(aIntent);
		checkNfc(aIntent);
	}

	private void PrepareTicketMenu( ) {
		if (qLibrary == null) return;
		for (int i = 0; i < 2; i++) {
			QTicket qTicket = qLibrary.GetTicket(i);
			if (qTicket != null) {
				MenuItem menuItem = navMenu.getItem( NAVMENU_TIC_0 + i );
				if (!qTicket.IsStillWaitServ( )) {
					menuItem.setVisible(false).setChecked(false);
				} else {
					String sTitle = qTicket.getMyQueueNumber() + " @" + qTicket.getBranchName();
					menuItem.setTitle(sTitle);
					menuItem.setVisible(true).setChecked(false);
				}
			}
		}
	}

	/**
	 * A ticket item that is both checked and visible marks a Ticket_ screen opened by
	 * ShowTicketView and not yet cleared by PrepareTicketMenu.
	 */
	private boolean IsShowingAnyTicketNow( ) {
		for (int i = 0; i < 2; i++) {
			MenuItem menuItem = navMenu.getItem( i + NAVMENU_TIC_0 );
			if (menuItem.isChecked() && menuItem.isVisible()) return true;
		}
		return false;
	}

	/**
	 * Returns the slot opened, or -1 when none qualifies. An index of 0 or 1 opens that slot
	 * without checking the ticket. Any other index, such as -1 or a 3 parsed from a QR result,
	 * falls through to a scan of both slots for the first waiting ticket.
	 */
	private int ShowTicketView(int iIndex, boolean bOnlyStatusChangedTicket) {
		Log.d(CLASS_NAME, "ShowTicketView - " + iIndex + ", bOnlyStatusChangedTicket = " + bOnlyStatusChangedTicket);

		if ((iIndex >= 0) && (iIndex < 2)) {
			Log.d(CLASS_NAME, "preparing to show ticket - " + iIndex);
			navMenu.getItem(NAVMENU_TIC_0 + iIndex).setVisible(true).setChecked(true);

			Intent nextActivity = new Intent(getApplicationContext(), Ticket_.class);
			nextActivity.putExtra("ticket_index", iIndex);
			startActivityForResult(nextActivity, REQUEST_TICKET);

			return iIndex;
		}

		for (int i = 0; i < 2; i++) {
			QTicket qTicket = qLibrary.GetTicket(i);
			if (qTicket == null) continue;

			// Skips tickets with no queue number, a status outside 0 to 3, or a status at or past
			// STATUS_DONE.
			if ((qTicket.getMyQueueNumber().isEmpty()) || (qTicket.getTicketStatus() > 3) || (qTicket.getTicketStatus() < 0)) continue;
			if (qTicket.getTicketStatus() >= QTicket.STATUS_DONE)
				continue;

			// In broadcast mode, unchanged tickets are not opened. A ticket in STATUS_CALLING
			// still gets a toast reminder on every broadcast.
			if (bOnlyStatusChangedTicket && (!qTicket.getIsStatusChanged())) {
				if (qTicket.getTicketStatus() == QTicket.STATUS_CALLING) {
					Toast.makeText(this, "Your number " + qTicket.getMyQueueNumber() + " is being called now! Please click on Queue Number at left menu for viewing your queue status now!", Toast.LENGTH_LONG).show();
				}
				continue;
			}
			// The change flag is cleared and saved before opening, so the next broadcast does not
			// reopen the ticket for the same change.
			if (qTicket.getIsStatusChanged()) {
				qTicket.resetStatusChanged();
				qLibrary.SaveTicket(qTicket.getArrayindex(), qTicket);
			}


			Log.d(CLASS_NAME, "preparing to show ticket (2) - " + i);

			navMenu.getItem( NAVMENU_TIC_0 + i ).setVisible(true).setChecked(true);

			Intent nextActivity = new Intent(getApplicationContext(), Ticket_.class);
			nextActivity.putExtra("ticket_index", i);
			startActivityForResult(nextActivity, REQUEST_TICKET);

			return i;
		}
		return -1;
	}

	/**
	 * Handles only the first finished ticket without feedback, and returns 0 as soon as the
	 * asynchronous request is sent, before its answer. A null answer resets that ticket, any other
	 * answer opens FeedbackActivity, and a failure does nothing.
	 */
	private int ShowQosView( ) {
		for (int i = 0; i < 2; i++) {
			final QTicket qTicket = qLibrary.GetTicket(i);
			if (qTicket == null) continue;

			Log.d(CLASS_NAME, i + " - " + qTicket.getMyQueueNumber() + ", " + qTicket.getTicketStatus() );

			if (qTicket.getTicketStatus() == QTicket.STATUS_DONE) {
				if ((!qTicket.getFeedbackGiven())) {
					qLibrary.requestFeedbackQos(qTicket, new QLibrary.TicketCallback() {
						@Override
						public void onSuccess(QTicket feedqos) {
							if (feedqos == null) {
								qLibrary.ResetTicket(qTicket);
							}
							else {
								Log.d(CLASS_NAME, "Feedback QoS is received, now proceed to open the QosPage" );
								Intent nextActivity = new Intent(Home_.this, FeedbackActivity.class);
								nextActivity.putExtra("ticket_index", qTicket.getArrayindex());
								startActivityForResult(nextActivity, REQUEST_QOS);
								Log.d(CLASS_NAME, "ShowQosView");
							}
						}

						@Override
						public void onFailed(String sMessage) {
						}
					});
					return 0;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns true only when Play services report SUCCESS; otherwise it shows the library's error
	 * dialog with request code 0 and returns false.
	 */
	private boolean servicesAvailable() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		}
		else {
			int requestCode = 0;
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, requestCode);
			dialog.show();
		}
		return false;
	}

    @Override
    protected void onResume() {
    	super.onResume();

		Log.d(CLASS_NAME, "onResume");

		 Intent i = getIntent();
		 if (i != null) Log.d(CLASS_NAME, i.toString());

		try {
			// The receiver is registered here and unregistered in onPause. From API 33 a receiver
			// flag must be passed, and RECEIVER_EXPORTED is used. Registration errors are only
			// logged.
			IntentFilter filter = new IntentFilter();		filter.addAction(QLibrary.BROADCAST_QSTATUS);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
			} else {
				registerReceiver(receiver, filter );
			}
		}
		catch (Exception e) {
			Log.d(CLASS_NAME, e.toString());
		}

		// mResume is set before dispatch is enabled, which lets a later SettingUpNFC call enable
		// dispatch as well.
		mResume = true;
		if (mNfcAdapter != null) {
			if (mNfcAdapter.isEnabled()) {
				Log.d(CLASS_NAME, "enableNfcForegroundDispatch");
				Common.enableNfcForegroundDispatch(this);
			}
		}

		try {
			// Bringing the screen to the front dismisses every notification the app has posted.
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();
		}
		catch (Exception e) {}
		if (qLibrary != null) QLibrary.ForceCheckQueueStatus("");
		// Picks up a tag that arrived before the library existed, once qLibrary has been set from
		// QBService.
		if (qLibrary != null && Common.getUID() != null) checkNfc(getIntent());
		PrepareTicketMenu( );
    }

    /**
     * Does nothing until navMenu exists. Any exception ends the refresh silently, including a cast
     * failure when the map fragment holds the "tag" tag. The category comes from the tag of the
     * spinner's selected view.
     */
    private void RefreshList( ) {
		Log.d(CLASS_NAME, "RefreshList");

    	try {
    		if (navMenu != null) {
    			Home_List frag = (Home_List)fragmentManager.findFragmentByTag("tag");
				if (frag != null) {
					qLibrary.ForceRefreshStatus( );
					frag.GetBranchStatus((BranchCategory) spinner.getSelectedView().getTag());
				}
			}
		} catch (Exception e){}
	}

    @Override
    protected void onPause() {
    	super.onPause();
		Log.d(CLASS_NAME, "onPause Receiver");
		unregisterReceiver(receiver);
		Common.disableNfcForegroundDispatch(this);
    }

	@Override
	public void onBackPressed() {
    	if (bIsSubCategoryChosen) {
    		bIsSubCategoryChosen = false;
    		getSupportActionBar( ).setHomeButtonEnabled(false);
			getSupportActionBar( ).setDisplayHomeAsUpEnabled(false);
			drawer.addDrawerListener(toggle);
			toggle.syncState();
			spinner.setSelection(0);
			return;
		}

		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		}
		else {
			drawer.openDrawer(GravityCompat.START);
		}

		// A second back press within two seconds exits
		if (doubleClick2Exit) super.onBackPressed(); else {
			doubleClick2Exit = true;
			Toast.makeText(this, "Click again to exit", Toast.LENGTH_SHORT).show();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					doubleClick2Exit = false;
				}
			}, 2000);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		toolbarMenu = menu;
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item) {
		try {
			System.gc( );

			switch (item.getItemId()) {
				case R.id.nav_scan: {
					Intent nextActivity = new Intent(getApplicationContext(), Home_Scanner.class);
					startActivityForResult(nextActivity, REQUEST_SCANNER);
					break;
				}
				// Only reports the reader state. Tags are actually read through foreground
				// dispatch and onNewIntent.
				case R.id.nav_nfc: {
					if (mNfcAdapter == null) {
						Toast.makeText(this, "Your device does not come with NFC reader!", Toast.LENGTH_LONG).show();
						break;
					} else if (!mNfcAdapter.isEnabled()) {
						Toast.makeText(this, "Please turn on the NFC reader in your device setting!", Toast.LENGTH_LONG).show();
						break;
					} else {
						Toast.makeText(this, "Move your device close to NFC tag for requesting a queue number now!", Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.nav_favourite: {
					// Favourites and history need a logged-in user; guests just get a sign-in
					// notice.
					if (!qLibrary.IsUserLogin() ){
						new AlertDialog.Builder(Home_.this)
								.setMessage( getResources().getString(R.string.signin_required) )
								.setPositiveButton( getResources().getString(R.string.button_OK), null)
								.show();
					} else {
						toolbarTitle.setVisibility(View.VISIBLE);
						toolbarTitle.setText("My Favourite");
						spinner.setVisibility(View.GONE);
						toolbarMenu.clear();
						fragmentManager.beginTransaction().replace(R.id.containerMain, new Home_Favourite()).commit();
					}
					break;
				}
				case R.id.nav_history: {
					if (!qLibrary.IsUserLogin() ){
						new AlertDialog.Builder(Home_.this)
								.setMessage( getResources().getString(R.string.signin_required) )
								.setPositiveButton( getResources().getString(R.string.button_OK), null)
								.show();
					} else {
						toolbarTitle.setVisibility(View.VISIBLE);
						toolbarTitle.setText("Recent Visits");
						spinner.setVisibility(View.GONE);
						toolbarMenu.clear();
						fragmentManager.beginTransaction().replace(R.id.containerMain, new Home_Recent()).commit();
					}
					break;
				}

				// Map and list both reset the spinner to the first category and reuse the "tag"
				// tag for onItemSelected. The list case also calls UpdateSpinner in case
				// categories were not loaded yet.
				case R.id.nav_map: {
					qLibrary.ForceRefreshStatus( );
					toolbarTitle.setVisibility( View.GONE);
					spinner.setSelection(0);
					spinner.setVisibility(View.VISIBLE);
					toolbarMenu.clear();

					fragmentManager.beginTransaction().replace(R.id.containerMain, new Home_Maps(), "tag").commit();
					break;
				}

				case R.id.nav_list: {
					qLibrary.ForceRefreshStatus( );
					toolbarTitle.setVisibility( View.GONE);
					spinner.setSelection(0);
					spinner.setVisibility(View.VISIBLE);
					toolbarMenu.clear();
					UpdateSpinner( );

					fragmentManager.beginTransaction().replace(R.id.containerMain, new Home_List(), "tag").commit();

					break;
				}

				case R.id.nav_ticket1: {
					ShowTicketView(0, false);
					break;
				}

				case R.id.nav_ticket2: {
					ShowTicketView(1, false);
					break;
				}

				case R.id.nav_commentqb: {
					startActivityForResult(new Intent( this, CommentQBActivity.class ), REQUEST_FEEDBACKONQB);
					break;
				}

				case R.id.nav_rating: {
					String sMessage = "If QueueBee really help you on managing your time, would you mind taking a momment to rate it? Thanks for your support";

					new AlertDialog.Builder(this)
							.setTitle("Rate QueueBee")
							.setMessage(sMessage)
							.setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
								// Tries the market: scheme first and falls back to the web store
								// address when no app can handle it.
								public void onClick(DialogInterface dialog, int id) {
									final String appPackageName = getPackageName();
									try {
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
									} catch (ActivityNotFoundException anfe) {
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
									}
								}
							})
							.setNegativeButton("No, Thanks", null)
							.show();
					break;
				}

			}
		}
		catch (Exception e) {
			Log.d(CLASS_NAME, e.toString());
		}

		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	/**
	 * Runs for QLibrary.BROADCAST_QSTATUS while the activity is in front. It refreshes the ticket
	 * items, leaves an already open ticket alone, and otherwise opens only a ticket whose status
	 * changed, then falls back to the feedback check.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(CLASS_NAME, "BROADCAST received in Home class");

			PrepareTicketMenu( );

			if (IsShowingAnyTicketNow( )) return;

			if (ShowTicketView(-1, true) < 0) ShowQosView( );
		}
	};

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

    	Log.d(CLASS_NAME, "requestCode = " + requestCode);

		System.gc( );

    	try {
			if ( requestCode == REQUEST_LOADING ) {
				Log.d(CLASS_NAME, "REQUEST_LOADING");
				qLibrary = QBService.qLibrary;
				if (resultCode == RESULT_OK) {
					InitializeUI( );
					return;
				}

				if (resultCode == Activity.RESULT_FIRST_USER) {
					finish( );
					return;
				}
				qLibrary.loginasdummy( );

				InitializeUI( );

				if ((qLibrary.GetCountryCode().isEmpty())||(qLibrary.GetCountryCode().compareTo("AQ") == 0) ) {
					Intent intent = new Intent(getApplicationContext(), ChooseCountry.class);
					startActivityForResult(intent, REQUEST_COUNTRYCODE);
					return;
				}

				Intent intent = new Intent(getApplicationContext(), Login_.class);
				startActivityForResult(intent, REQUEST_LOGIN);
				return;
			}

			// A chosen country switches to the branch list the same way the drawer's list item
			// does, but without forcing a status refresh.
			if (requestCode == REQUEST_COUNTRYCODE) {
				if (resultCode != Activity.RESULT_OK) return;
				try {
					if (fragmentManager == null) fragmentManager = getSupportFragmentManager();
					toolbarTitle.setVisibility( View.GONE);
					spinner.setSelection(0);
					spinner.setVisibility(View.VISIBLE);
					toolbarMenu.clear();
					UpdateSpinner( );

					fragmentManager.beginTransaction().replace(R.id.containerMain, new Home_List(), "tag").commit();
					if (navMenu != null) navMenu.getItem( NAVMENU_LIST ).setChecked(true);
				} catch (Exception e) {
					Log.d(CLASS_NAME, e.toString());
				}
				return;
			}

			// Login_ results of any code only refresh the header.
			if (requestCode == REQUEST_LOGIN) {
				Log.d(CLASS_NAME, "REQUEST_LOGIN, resultCode = " + resultCode);

				InitializeUI( );
			} else if ( ((requestCode == REQUEST_BRANCH) && (resultCode == RESULT_OK)) ||
						((requestCode == REQUEST_BRANCH_FROM_FAV) && (resultCode == RESULT_OK))  ||
						((requestCode == REQUEST_BRANCH_FROM_HIS) && (resultCode == RESULT_OK))  ||
						((requestCode == REQUEST_BRANCH_FROM_MAP) && (resultCode == RESULT_OK)) ) {
					// The branch screen returns the slot in "ticket". A missing extra gives -1,
					// which makes ShowTicketView search both slots for a waiting ticket.
					int iTicketIndex = resultIntent.getIntExtra("ticket", -1);
					PrepareTicketMenu( );
					ShowTicketView(iTicketIndex, false);

				((DrawerLayout)findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
			}
			else if ((requestCode == REQUEST_TICKET)) {
				// The menu is refreshed for any result; only RESULT_OK goes on to the feedback
				// check.
				PrepareTicketMenu( );
				if (resultCode == RESULT_OK) {
					resultIntent.getIntExtra("ticket", -1);
					ShowQosView( );
				}
				((DrawerLayout)findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
			} else if (requestCode == REQUEST_SCANNER) {
		        Log.d(CLASS_NAME, "requestCode == REQUEST_SCANNER");
		        ((DrawerLayout)findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);

		        if (resultCode == RESULT_OK) {
					// If the scanned text yields a non-empty "qr" query value, that value is
					// processed in place of the whole text.
					String sScanned = resultIntent.getStringExtra("qrScannerResult");
					String sQRCode = Utility.queryString(sScanned, "qr");
					if (!sQRCode.isEmpty()) sScanned = sQRCode;
					if ((sScanned != null) && (!sScanned.isEmpty())) ProcessMachineTag(sScanned);
		        }

			}
			else if (( requestCode == REQUEST_SETTINGS ) && (resultCode == Settings_.LOGOUT )) {
				try {
					Intent intent = new Intent(getApplicationContext(), Login_.class);
					startActivityForResult(intent, REQUEST_LOGIN);
				} catch (Exception e) {
					e.printStackTrace( );
				}
			} else if (requestCode == REQUEST_BRANCH_FROM_FAV) {
				// Branch screens closed without RESULT_OK re-check the drawer item they were
				// opened from.
				navMenu.getItem( NAVMENU_FAV ).setVisible(true).setChecked(true);
			} else if (requestCode == REQUEST_BRANCH_FROM_MAP) {
				navMenu.getItem( NAVMENU_MAP ).setVisible(true).setChecked(true);
			} else if (requestCode == REQUEST_BRANCH_FROM_HIS) {
				navMenu.getItem( NAVMENU_HIS ).setVisible(true).setChecked(true);
			} else {
				// Every remaining result, such as a feedback screen or settings without logout,
				// re-checks the list item and refreshes the list.
				navMenu.getItem( NAVMENU_LIST ).setVisible(true).setChecked(true);
				RefreshList( );
			}
		}
		catch (Exception e) {
			e.printStackTrace( );
		}
    }

	/**
	 * Maps the position to a category through qLibrary.GetCategory and filters the current
	 * fragment. On the list screen, any position other than 0 turns on the up button and the
	 * subcategory flag.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		try {
			Log.d(CLASS_NAME, "view = " + pos);
			BranchCategory category = qLibrary.GetCategory(pos);
			if (navMenu.getItem( NAVMENU_MAP ).isChecked()) {
				Home_Maps maps = (Home_Maps) fragmentManager.findFragmentByTag("tag");

				if (maps != null) maps.filterBy(category);
			} else {
				Home_List list = (Home_List) fragmentManager.findFragmentByTag("tag");

				if (list != null) {
					if (pos != 0) {
						bIsSubCategoryChosen = true;
						getSupportActionBar().setHomeButtonEnabled(true);
						getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					}
					list.filterBy(category);
				}
			}
		}
		catch (Exception e) {
			Log.d(CLASS_NAME, e.toString());
		}
	}

	public void onNothingSelected(AdapterView<?> parent) { }


	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.d(CLASS_NAME, "onRequestPermissionsResult = " + requestCode + ", " + grantResults );
		if( requestCode == REQUEST_LOCATION ){
			if( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					RequestPostNotificationPermission( );
				} else InitSystem( );
			}else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					RequestPostNotificationPermission( );
				} else InitSystem( );
			}

		} else if (requestCode == REQUEST_POSTNOTIFICATION) {
			if( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				InitSystem( );
			} else InitSystem( );
		} else {
			Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
		}
	}

}
