/*
 * Displays one queue ticket, looked up in the shared QLibrary by the index passed in the launching
 * intent, and keeps the display in step with status broadcasts. While the activity is resumed, a
 * receiver for BROADCAST_QSTATUS reloads the ticket and calls UpdateUI. UpdateUI(true) resets the
 * alert state and redraws everything, and UpdateUI(false) refreshes only the status-dependent
 * parts. Status 0 shows the queue position and a message chosen by thresholds. Status 1 shows the
 * calling counter and starts a repeating notification through timerRunnable, and status 2 finishes
 * the activity with the ticket index as its result. Two Handler loops run beside this: one repeats
 * the calling notification, and one refreshes the "Last Updated" text every 30 seconds, until
 * StopNotification, onPause or onDestroy removes them.
 */
package com.queue.queuebee;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;

import com.queue.queuebeelib.QLibrary;
import com.queue.queuebeelib.model.QTicket;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Ticket_ extends AppCompatActivity implements View.OnClickListener {
	private static final String CLASS_NAME = "Ticket";

	/**
	 * Action the receiver registers for in onResume. Senders put the ticket index in the
	 * "ticket_index" extra.
	 */
	public static String BROADCAST_QSTATUS = "com.queuebee.qstatus";
	/**
	 * Static flag that is true only between onResume and onPause, so other code can check whether
	 * this screen is in the foreground.
	 */
	public static boolean isPageActive;

	QTicket theTicket = null;

	TextView tvTitle, tvServiceName, tvMessage, tvQueueNumber, tvCurrentNumber, tvTotalWait,tvEstTime, tvAlert,tvUpdate, tvIssueTime;
	LinearLayout llQInfo, llAlert;
	MenuItem miCancel = null;
	/**
	 * When false, notifications are skipped but the countdown in timerRunnable still runs. The
	 * llAlert click listener toggles it.
	 */
	private boolean bAlertEnable = true;

	/**
	 * Set once the away message has been shown, so that a later move into the middle range shows
	 * the come-back message instead of the ready message.
	 */
	private boolean bAskLeftB4 = false;
	/**
	 * -1 means no calling alert has started, a positive value is the number of repeats left, and 0
	 * means stopped. UpdateUI starts the alert only from -1, so 0 also blocks a restart until a
	 * full redraw resets it.
	 */
	private int nAlertCount = -1;
	/**
	 * Waiting count at which the short-wait notification was last issued, so that notification is
	 * sent once per change in the count.
	 */
	private int nPrevAlertShortWait = -1;
	/**
	 * Transaction id captured when the screen was built. A broadcast that brings a different id
	 * triggers a full redraw and becomes the id kept.
	 */
	private int nOrgTransID = 0;

	NotificationCompat.Builder mBuilder = null;
	NotificationManager notificationManager = null;

	// Refreshes the ticket when a status broadcast for this ticket arrives.
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Log.d(CLASS_NAME, "BROADCAST received in Ticket Class");
			if (theTicket == null)
				return;

			// Broadcasts for other tickets are ignored. A missing extra gives -1.
			int nTicketIndex = intent.getIntExtra("ticket_index", -1);

			if (nTicketIndex != theTicket.getArrayindex())
				return;

			theTicket = QBService.qLibrary.GetTicket(nTicketIndex);
			Log.d(CLASS_NAME, "Latest service name = " + theTicket.getServiceName());
			// A new transaction id is taken once with a full redraw; later broadcasts of it redraw
			// only the status.
			if (nOrgTransID != theTicket.getTransactionId()) {
				nOrgTransID = theTicket.getTransactionId();
				UpdateUI(true);
			}
			else
				UpdateUI(false);

			Log.d(CLASS_NAME, "Done received");
		}
	};

	// Repeats the call notification every 5 seconds while nAlertCount is positive.
	Handler timerHandler = new Handler();
	Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			if (nAlertCount <= 0)
				return; // do nothing, just incase

			// Starting from 20, this gives 20 notifications spaced 5 seconds apart, about 100
			// seconds in all. Each uses id 9990, so a new one replaces the last instead of
			// stacking.
			nAlertCount--;
			Log.d(CLASS_NAME, "Will display the notification in the notification bar - " + nAlertCount);
			if (bAlertEnable)
				notificationManager.notify(9990, mBuilder.build());

			// The runnable reposts itself. It stops when the next run finds the count at 0, or
			// when StopNotification or onDestroy removes it.
			timerHandler.postDelayed(this, 5000);
		}
	};

	Handler lastupdatehandler = new Handler();
	Runnable lastupdateRunnable = new Runnable() {
		@Override
		public void run() {
			UpdateLastUpd();
			// Reposts every 30 seconds until removed in onPause, UpdateUI or the status-1 branch.
			lastupdatehandler.postDelayed(this, 30000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.activity_ticket_);

		} catch (Exception e) {
			e.printStackTrace();
			new AlertDialog.Builder(Ticket_.this)
				.setMessage(e.toString())
				.setPositiveButton("OK", null)
				.show();

			// Without the layout no views exist, so onCreate stops after showing the error.
			return;
		}


		try {
			tvTitle 		= findViewById(R.id.tv_toolbarTitle);
			tvQueueNumber	= findViewById(R.id.tv_queuenumber);
			tvServiceName 	= findViewById(R.id.tv_service);
			tvCurrentNumber = findViewById(R.id.tv_currentnumber);
			tvTotalWait 	= findViewById(R.id.tv_waitposition);
			tvEstTime 		= findViewById(R.id.tv_estcalltime);
			tvMessage 		= findViewById(R.id.tv_message);
			tvAlert 		= findViewById(R.id.tv_alert);
			tvUpdate 		= findViewById(R.id.tv_lastupdate);
			tvIssueTime		= findViewById(R.id.tv_issuetime);

			llQInfo 		= findViewById(R.id.ll_qinfo);
			llAlert 			= findViewById(R.id.ll_alert);

			Bundle mBundle = getIntent().getExtras();
			// A missing extra gives -1. If GetTicket returns null, the next block finishes the
			// activity.
			int nTicketIndex = mBundle.getInt("ticket_index", -1);
			theTicket = QBService.qLibrary.GetTicket(nTicketIndex);
		} catch (Exception e) {
			new AlertDialog.Builder(Ticket_.this)
				.setMessage(e.toString())
				.setPositiveButton("OK", null)
				.show();
		}

		try {
			if (theTicket == null) {
				finish();
				return;
			}
			nOrgTransID = theTicket.getTransactionId();

			Toolbar toolbar = findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			getSupportActionBar().setTitle("toolbar");
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);

			// Built only once. Tapping the notification opens Home_ as a launcher entry, and
			// setAutoCancel removes the notification on tap.
			if (mBuilder == null || notificationManager == null) {
				try {
					Intent intent = new Intent(Ticket_.this, Home_.class);
					intent.setAction(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);

					PendingIntent pIntent;
					// Android 12 (API 31) requires every PendingIntent to declare its mutability.
					// This branch uses FLAG_MUTABLE there, while older versions get FLAG_IMMUTABLE
					// with FLAG_ONE_SHOT.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
						pIntent= PendingIntent.getActivity(Ticket_.this, 0, intent, PendingIntent.FLAG_MUTABLE);
					}
					else
						pIntent= PendingIntent.getActivity(Ticket_.this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);

					mBuilder =  new NotificationCompat.Builder(Ticket_.this, "queuebee_channel_id")
						.setContentIntent(pIntent)
						.setSmallIcon(R.drawable.logo_alert)
						.setContentTitle(getString(R.string.app_name))
						.setAutoCancel(true);

					// When the alert-type setting is false, all defaults are used (sound,
					// vibration, lights). When it is true, only vibration is used.
					if (!QBService.qLibrary.GetGeneralSetting().GetAlertType())
						mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
					else
						mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
				} catch (Exception e) {
					Log.d(CLASS_NAME, e.toString());
					new AlertDialog.Builder(Ticket_.this)
						.setMessage(e.toString())
						.setPositiveButton("OK", null)
						.show();
				}

				notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// Clears notifications left from earlier, including those under both ids this
				// class uses.
				notificationManager.cancelAll();
			}

			tvQueueNumber.setText(theTicket.getMyQueueNumber());
			// Re-enabling refills the count to 20 only if an alert cycle has started (count >= 0).
			// It never posts timerRunnable itself, so after StopNotification has removed the
			// runnable, no further notifications follow.
			llAlert.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					try {
						if (bAlertEnable) {
							tvAlert.setText("Enable Alert");
							bAlertEnable = false;
						} else {
							tvAlert.setText("Stop Alert");
							bAlertEnable = true;
							if (nAlertCount >= 0)
								nAlertCount = 20;
						}
					} catch (Exception e) {
					}
				}
			});

			// The first draw takes the full path, which also starts the 30-second last-update
			// loop.
			UpdateUI(true);

		} catch (Exception e) {
			Log.d(CLASS_NAME, e.toString());
			new AlertDialog.Builder(Ticket_.this)
				.setMessage(e.toString())
				.setPositiveButton("OK", null)
				.show();
		}
	}

	private void UpdateUI(boolean bNoClear) {
		try {
			// The full path resets the alert state and the away flag, clears notifications,
			// restarts the last-update timer, and redraws the header, issue time and estimate.
			if (bNoClear) {
				bAskLeftB4 = false;
				nAlertCount = -1;
				if (null != notificationManager)
					notificationManager.cancelAll();

				lastupdatehandler.removeCallbacks(lastupdateRunnable);
				lastupdatehandler.postDelayed(lastupdateRunnable, 30000);

				tvTitle.setText(theTicket.getBranchName());
				tvServiceName.setText(theTicket.getServiceName());
				long lTime = theTicket.getIssueDate();
				if (lTime != 0) {
					Date dateIssue = new Date();
					dateIssue.setTime(lTime);
					String pattern = "h:mm a";
					SimpleDateFormat sdfTime = new SimpleDateFormat(pattern);
					tvIssueTime.setText(sdfTime.format(dateIssue));
				}

				// A ticket being called (status 1) shows "-" for the estimate. Other statuses show
				// the estimate only when it is positive.
				if (theTicket.getTicketStatus() != QTicket.STATUS_CALLING) {
					long lEst = theTicket.getlEstCallTime();
					if (lEst > 0) {
						long lDiff = lEst - System.currentTimeMillis();
						Date dateEst = new Date();
						dateEst.setTime(lEst);

						String pattern = "h:mm a";
						SimpleDateFormat sdf = new SimpleDateFormat(pattern);
						tvEstTime.setText(sdf.format(dateEst));

						// The +1 rounds up partial minutes. For example, 125.5 minutes ahead is
						// 7,530,000 ms, which becomes 125 after integer division, then 126, which
						// splits into 2 hours and 6 minutes, giving "2 hour(s) 6 minute(s)".
						if (lDiff > 0) {
							lDiff /= (1000 * 60);
							lDiff += 1;

							Log.d(CLASS_NAME, "lDiff = " + lDiff);
							String sDiff;
							if (lDiff < 60)
								sDiff = lDiff + " minutes ";
							else {
								long lHour = lDiff / 60;
								lDiff = lDiff % 60;
								sDiff = lHour + " hour(s) ";
								if (lDiff > 0)
									sDiff += lDiff + " minute(s) ";
							}

							String sText = "Estimated Call Time at " + sdf.format(dateEst) + ",\n" +
								"about " + sDiff + "from now.";

							Context context = getApplicationContext();
							Toast toast = Toast.makeText(context, sText, Toast.LENGTH_LONG);
							toast.show();
						}

					}
				}
				else
					tvEstTime.setText("-");

				llQInfo.setVisibility(View.VISIBLE);
				tvMessage.setTextColor(Color.DKGRAY);
			}

			// The thresholds choose the message. For example, with away at 10 and ready at 3: 12
			// waiting shows the away message; 5 shows the come-back message if the away message
			// was shown before, otherwise the ready message; 2 shows the ready message and may
			// also notify.
			if (theTicket.getTicketStatus() == QTicket.STATUS_WAITING) {
				tvCurrentNumber.setText(theTicket.getCurrentNumber());
				tvTotalWait.setText(String.valueOf(theTicket.getNumWaiting()));
				if (theTicket.getNumWaiting() > theTicket.getNumAway()) {
					tvMessage.setText(theTicket.getMessageAway());
					bAskLeftB4 = true; // the user was told they may leave, so ask them to come back later
				}
				else if (theTicket.getNumWaiting() <= theTicket.getNumAway() && theTicket.getNumWaiting() > theTicket.getNumReady()) {
					if (bAskLeftB4)
						tvMessage.setText(theTicket.getMessageComeBack());
					else
						tvMessage.setText(theTicket.getMessageReady());
				}
				else {
					tvMessage.setText(theTicket.getMessageReady());
					if (nPrevAlertShortWait != theTicket.getNumWaiting())
					{
						nPrevAlertShortWait = theTicket.getNumWaiting();
						mBuilder.setContentText(theTicket.getMessageReady());

						// A full redraw (bNoClear true) only updates the content text and skips
						// the short-wait notification.
						if (!bNoClear && bAlertEnable)
							notificationManager.notify(1, mBuilder.build());
					}
				}
			}
			else if (theTicket.getTicketStatus() == QTicket.STATUS_CALLING) {
				String sAppend = getString(R.string.calling_wstt);
				String sMessage = theTicket.getCallingCounter() + " " + sAppend;
				tvMessage.setText(sMessage);
				tvMessage.setTextColor(Color.RED);
				llQInfo.setVisibility(View.GONE);

				// The calling alert starts once per full-redraw cycle and never after
				// StopNotification has set the count to 0.
				if (nAlertCount == -1) {
					if (miCancel != null)
						miCancel.setVisible(false);

					// Rebuilding the menu lets onCreateOptionsMenu drop the cancel item for a
					// ticket that is being called.
					invalidateOptionsMenu();
					nAlertCount = 20; // 20 alerts, one every 5 sec
					mBuilder.setContentText(sMessage);
					timerHandler.postDelayed(timerRunnable, 0);

					try {
						// The last-update loop stops while the ticket is called, and UpdateLastUpd
						// also returns early for status 1.
						lastupdatehandler.removeCallbacks(lastupdateRunnable);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
			else if (theTicket.getTicketStatus() == QTicket.STATUS_DONE) {
				StopNotification();

				// The caller receives the ticket's array index under "ticket", with RESULT_OK.
				Intent output = new Intent("result");
				output.putExtra("ticket", theTicket.getArrayindex());
				setResult(RESULT_OK, output);
				finish();
			}

			UpdateLastUpd();

			// Runs after every branch, including the status-2 path that has already called finish.
			theTicket.resetStatusChanged();
		} catch (Exception ex) {
			Log.d(CLASS_NAME, ex.toString());
		}
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		// The cancel item is inflated only while the ticket is not being called.
		if (theTicket.getTicketStatus() != QTicket.STATUS_CALLING) {
			getMenuInflater().inflate(R.menu.ticketmenu, menu);
			miCancel = menu.findItem(R.id.action_cancel);
		}
		else if (theTicket.getTicketStatus() == QTicket.STATUS_CALLING) {
			if (miCancel != null)
				miCancel.setVisible(false);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_cancel:
				if (theTicket.getTicketStatus() != QTicket.STATUS_CALLING) {
					new AlertDialog.Builder(Ticket_.this).setMessage("Confirm to cancel your queue?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Dept id and queue number are appended as query parameters. For
							// example, dept 7 and number "A012" give "&dept=7&qno=A012".
							String sAdd = "&dept=" + String.valueOf(theTicket.getDeptId()) + "&qno=" + theTicket.getMyQueueNumber();
							// Both outcomes stop the alert and leave the screen, so a confirmed
							// cancel always closes the ticket view, whatever the server replies.
							QBService.qLibrary.cancelQueue(theTicket, sAdd, new QLibrary.Callback() {
								@Override
								public void onSuccess ( String sPage){
									StopNotification();
									onBackPressed();
								}

								@Override
								public void onFailed (String message){
									StopNotification();
									onBackPressed();
								}
							});
						}
					}).setNegativeButton("No", null).show();
				}
			break;
			case android.R.id.home:
				onBackPressed();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Required by View.OnClickListener. The alert toggle uses its own listener instead.
	 */
	@Override public void onClick(final View v) {
	}

	public void UpdateLastUpd() {
		try {
			if (theTicket.getTicketStatus() == QTicket.STATUS_CALLING)
				return;

			// For example, 150 seconds gives "2 minute(s) ago", and anything under 60 gives "Less
			// than a minute".
			long lDiff = theTicket.getTotalSecondSinceUpdate();
			String sText;
			if (lDiff >= 60)
				sText = "Last Updated: " + String.valueOf((lDiff / 60)) + " minute(s) ago";
			else
				sText = "Last Updated: Less than a minute";

			tvUpdate.setText(sText);

			// When postponeEstimatedCallTime returns true, the ticket's estimate is read again,
			// shown, and announced in a toast.
			if (theTicket.postponeEstimatedCallTime()) {
				Date dateEst = new Date();
				dateEst.setTime(theTicket.getlEstCallTime());
				String pattern = "h:mm a";
				SimpleDateFormat sdf = new SimpleDateFormat(pattern);
				tvEstTime.setText(sdf.format(dateEst));

				Context context = getApplicationContext();
				Toast toast = Toast.makeText(context, "Sorry, the Estimated Call Time is postponed to " + sdf.format(dateEst) + ".", Toast.LENGTH_LONG);
				toast.show();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override public void onBackPressed() {
		// Back always stops the calling alerts and clears notifications before leaving.
		StopNotification();
		super.onBackPressed();
	}

	@Override protected void onResume() {
		// The receiver is registered only while resumed, so broadcasts sent while paused are
		// missed. ForceCheckQueueStatus at the end asks for a fresh status on return.
		IntentFilter filter = new IntentFilter();
			filter.addAction(BROADCAST_QSTATUS);
			// From API 33, runtime receivers must declare whether they are exported.
			// RECEIVER_EXPORTED lets broadcasts from other apps reach this one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(receiver, filter, RECEIVER_EXPORTED);
			}
			else
				registerReceiver(receiver, filter);
			super.onResume();

		isPageActive = true;

		lastupdatehandler.removeCallbacks(lastupdateRunnable);
		lastupdatehandler.postDelayed(lastupdateRunnable, 30000); //** Only after 30 seconds, we start looking for lastupdate.

		Log.d(CLASS_NAME, "onResume");
		QLibrary.ForceCheckQueueStatus("");
	}

	@Override protected void onPause() {
		Log.d(CLASS_NAME, "onPause Receiver");
		// Pairs with the registration in onResume. Each resume registers the receiver again.
		unregisterReceiver(receiver);

		try {
			lastupdatehandler.removeCallbacks(lastupdateRunnable);
		} catch (Exception ex) { ex.printStackTrace(); }

		isPageActive = false;

		super.onPause();
	}

	@Override protected void onDestroy() {
		// The calling alert loop ends with the screen; a new screen starts its own.
		timerHandler.removeCallbacks(timerRunnable);
		super.onDestroy();
	}

	/**
	 * Setting the count to 0 stops timerRunnable's next run and also keeps UpdateUI from
	 * restarting the calling alert until a full redraw resets the count to -1.
	 */
	private void StopNotification() {
		Log.d(CLASS_NAME, "Ticket class - StopNotification");
		try {
			nAlertCount = 0;
			timerHandler.removeCallbacks(timerRunnable);
			if (null != notificationManager)
				notificationManager.cancelAll();

		} catch (Exception e) { e.printStackTrace(); }
	}
}
