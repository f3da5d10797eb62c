/*
 * Collects free-text feedback from the current user and sends it through the QLibrary instance
 * held by QBService. onCreate fills name, email and phone from the current user. The toolbar's
 * submit action asks for confirmation and then calls SubmitResponse, which shows a progress
 * dialog, builds a QComment from the five fields and submits it. A failed submit is retried once
 * after 6000 ms. Success on either try goes through SubmittedSuccessfully, while a second failure
 * hides the progress dialog and shows an error but leaves the form open.
 */
package com.queue.queuebee;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.queue.queuebeelib.QLibrary;
import com.queue.queuebeelib.model.QComment;

public class CommentQBActivity extends AppCompatActivity {
	private final static String CLASS_NAME = "CommentQBActivity"; 
	/**
	 * Created on first use by showProgressDialog and reused for later submits.
	 */
	private ProgressDialog mProgressDialog = null;
	/**
	 * Read once when the activity is constructed, so QBService.qLibrary must already be set by
	 * then.
	 */
	QLibrary qLibrary = QBService.qLibrary;
	
	EditText et_name;
	EditText et_email ;
	EditText et_phone ;
	EditText et_title;
	EditText et_comment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedbackonqb_);
		try {
			et_email = findViewById(R.id.et_email);
			et_name = findViewById(R.id.et_name);
			et_phone = findViewById(R.id.et_phone);
			et_title = findViewById(R.id.et_title);
			et_comment	= findViewById(R.id.et_comment);
			
			Toolbar myToolbar = findViewById(R.id.toolbar);
			setSupportActionBar(myToolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);

			// Each call fetches the current user again; if it returns null, the exception is
			// logged and the remaining fields stay empty.
			et_email.setText(qLibrary.GetCurrentUser().getEmail());
			et_name.setText(qLibrary.GetCurrentUser().getName());
			et_phone.setText(qLibrary.GetCurrentUser().getPhone()); 
			et_comment.requestFocus();
			
 		}
		catch(Exception ex)
		{
			Log.d(CLASS_NAME ,ex.toString());
		}
	}
	public boolean onOptionsItemSelected(MenuItem item){
	    switch(item.getItemId()){
	    case android.R.id.home:
	    	// An empty comment leaves at once, while typed text needs a confirmation first; title,
	    	// name and other fields are not checked.
	    	if(et_comment.getText().length() == 0)
	    		CommentQBActivity.this.onBackPressed();
	    	else
			{
				new AlertDialog.Builder(CommentQBActivity.this)
				.setMessage("Your feedback is not submitted yet, confirm to exit?")
				.setPositiveButton("Yes",  
				new DialogInterface.OnClickListener() { 
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						CommentQBActivity.this.onBackPressed();
					}
				})
				.setNegativeButton("No",null)
				.show();
			}
	        return super.onOptionsItemSelected(item);
	    case R.id.action_submit:
	    {	
			// Submitting always asks first; the empty-comment check happens later, inside
			// SubmitResponse.
			new AlertDialog.Builder(CommentQBActivity.this)
			.setMessage("Submit your feedback to QueueBee now?")
			.setPositiveButton("Yes",  
			new DialogInterface.OnClickListener() { 
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					SubmitResponse();
				}
			})
			.setNegativeButton("No",null)
			.show();
	    }
	    }
	    return super.onOptionsItemSelected(item);
	}
	  
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.feedbackmenu, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // Hide the soft keyboard when the screen is touched
		try{
			InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			// If nothing has focus, getCurrentFocus returns null and the resulting exception is
			// caught and printed.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		
		}
		catch(Exception e){
			e.printStackTrace();
		}
	    // Returning true marks every touch that reaches the activity as consumed.
	    return true;
	} 
	
	/**
	 * Shared by the first try and the retry, so a success on either closes the progress dialog and
	 * shows the same thank-you dialog.
	 */
	private void SubmittedSuccessfully()
	{	
		hideProgressDialog();		
		// A reply that comes after the user left shows nothing.
		if (isDestroyed()) return;
		new AlertDialog.Builder(CommentQBActivity.this)
		.setMessage("Thank you for your valuable feedback! We shall revert back to you if follow up is needed.")
		.setCancelable(false)
		.setPositiveButton("OK",  
		new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// The dialog cannot be cancelled, so pressing OK is the only way it closes the
				// activity.
				finish();
			}
		})
		.show();
	}

	public void SubmitResponse() {
		try
		{
			// Only the comment body is required; name, email, phone and title may be sent empty.
			if(et_comment.getText().toString().isEmpty())
			{
				PopMessage("Please enter your feedback!");
				et_comment.requestFocus();
				return;
			}

			// Shown before the request so the user waits; every outcome except an exception in the
			// retry runnable hides it again.
			showProgressDialog();
			
			// Final so the delayed retry can send the same object again.
			final QComment comment = new QComment();
			comment.setName(et_name.getText().toString());
			comment.setContent(et_comment.getText().toString());
			comment.setEmail(et_email.getText().toString());
			comment.setPhone(et_phone.getText().toString());
			comment.setTitle(et_title.getText().toString());

			// On failure the retry is posted through a new Handler bound to the current thread's
			// Looper and runs 6000 ms later.
			qLibrary.SubmitComment(comment, new QLibrary.Callback() {
				@Override
				public void onSuccess(String result) {
					SubmittedSuccessfully();
				}
				
				@Override
				public void onFailed(String error) {
					// Retry once after a delay
					new Handler().postDelayed(new Runnable() {			
						@Override
						public void run() {
							try {
								qLibrary.SubmitComment(comment, new QLibrary.Callback() {
									@Override
									public void onSuccess(String result) {
										SubmittedSuccessfully();
									}
									
									@Override
									public void onFailed(String error) {
										// The dialog is hidden before the destroyed check so it is
										// dismissed even when nothing more is shown.
										hideProgressDialog();	
										if (isDestroyed()) return;
										new AlertDialog.Builder(CommentQBActivity.this)
										.setMessage("Failed to contact Feedback Server, please try again later.")
										.setCancelable(false)
										.setPositiveButton("OK",  
										new DialogInterface.OnClickListener() { 
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												
											}
										})
										.show();
									}
								});
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, 6000);
				}
			});
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A plain one-button notice that leaves the activity open.
	 */
	private void PopMessage(String content)
	{   
		new AlertDialog.Builder(CommentQBActivity.this)
		.setMessage(content)
		.setPositiveButton("OK", null)
		.show();
	}
	
	private void showProgressDialog() {
		try {
			// Lazily built once; later calls only show the existing dialog again.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setMessage("Please wait...");
				mProgressDialog.setIndeterminate(true);
			}
			mProgressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// The progress dialog goes with the screen, even while a retry is pending.
		hideProgressDialog();
		super.onDestroy();
	}

	private void hideProgressDialog() {
		try {
			// Skips dismissal when the dialog was never created or is already hidden, so calling
			// it twice is harmless.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
