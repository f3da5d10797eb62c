/*
 * Shows a paged questionnaire for one ticket and posts the chosen answers. In the question map
 * from QLibrary, key 0 is a header whose _sAns rows hold branch names and a title message per
 * language, and keys 1 and up are the questions; ViewPager page p shows question p+1. Tapping an
 * answer stores its index in that question's _sAnswNo and, while auto-scroll is on, moves to the
 * next page; on the last page a submit prompt appears. SubmitResponse joins the answered questions
 * into one parameter string and sends it, retrying once after 6000 ms; a success or a second
 * failure ends by saving the ticket with status 3 and finishing.
 */
package com.queue.queuebee;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.queue.queuebeelib.QLibrary;
import com.queue.queuebeelib.model.FeedbackQuestion;
import com.queue.queuebeelib.model.QTicket;

import java.util.HashMap;

public class FeedbackActivity extends AppCompatActivity {
	private final static String CLASS_NAME = "FeedbackActivity"; 
	/**
	 * Keyed by question number; the pager, the answer buttons and SubmitResponse all read and
	 * write the same map.
	 */
	HashMap<Integer, FeedbackQuestion> htQosQuestion; 
	QLibrary qLibrary;
    /**
     * Row 0 of the header entry's _sAns, one string per language.
     */
    String[] 	sBranchName;
    String[] 	sTitleMsg;

	private final int MAX_QTN = 10;
	/**
	 * Cleared once the last page is answered, so further answers no longer move the pager.
	 */
	public Boolean bAutoScroll = true;
	MyPagerAdapter myPagerAdapter;
    ViewPager viewPager;
    
    QTicket theTicket = null;
    /**
     * Index into the per-language arrays; onCreate sets it to 0 and nothing here changes it.
     */
    private int nCurrentLang = 0;
    /**
     * Ticket transaction id as text, the first field of the submitted parameter string.
     */
    public String sTransID = "";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			qLibrary = QBService.qLibrary;
			htQosQuestion = qLibrary.getHtQosQuestion();
			// Key 0 is the header, so a size below 2 means there is no question to show.
			if(htQosQuestion.size()<2)
			{//Need to have at least 1 question!
				finish();
				return;
			}

			// getExtras() must be non-null; without extras the exception is caught and only
			// logged, leaving the activity open with no layout set.
			int nTicketIndex = getIntent().getExtras().getInt("ticket_index", -1);
			// The index defaults to -1 when the extra is absent, and a null ticket closes the
			// activity before any layout is set.
			theTicket = qLibrary.GetTicket(nTicketIndex);
			if(theTicket == null)
			{
				finish();
				return;	
			}
			setContentView(R.layout.activity_feedback_);
			Toolbar myToolbar = findViewById(R.id.toolbar);
			setSupportActionBar(myToolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true); 
			viewPager = findViewById(R.id.viewPager);
			myPagerAdapter = new MyPagerAdapter();
			viewPager.setAdapter(myPagerAdapter);
			
			bAutoScroll = true;
			nCurrentLang = 0; 
			FeedbackQuestion qosQuestion = htQosQuestion.get(0);
			sTransID = String.valueOf(theTicket.getTransactionId());
			sBranchName = qosQuestion._sAns.get(0);

			TextView	tv_toolbarTitle = findViewById(R.id.tv_toolbarTitle);
			if (tv_toolbarTitle != null) {
				// Falls back to the first language when the array has no entry for nCurrentLang.
				if(nCurrentLang < sBranchName.length)
					tv_toolbarTitle.setText(sBranchName[nCurrentLang]);
				else
					tv_toolbarTitle.setText(sBranchName[0]);
			}
			
			// Row 1 of the header entry holds the title message, chosen per language the same way
			// as the branch name.
			sTitleMsg = qosQuestion._sAns.get(1);
			TextView	tv_feedback = findViewById(R.id.tv_feedback);
			if (tv_feedback != null) {
				if(nCurrentLang < sTitleMsg.length)
					tv_feedback.setText(sTitleMsg[nCurrentLang]);
				else
					tv_feedback.setText(sTitleMsg[0]);
			}
 		}
		catch(Exception ex){
			Log.d(CLASS_NAME ,ex.toString());
		}
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	new AlertDialog.Builder(this)
	    		.setMessage("Your feedback is important to us, confirm to cancel?")
	    		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    				// Cancelling still marks the ticket with status 3 and saves it, but leaves
	    				// the feedback-given flag unset.
	    				theTicket.setTicketStatus(3);
	    				qLibrary.SaveTicket(theTicket.getArrayindex(), theTicket);
	    				FeedbackActivity.this.onBackPressed();
	    			} 
	    		})
	    		.setNegativeButton("No", null)
	    		.show();
	            // Returns right after the dialog is shown; the ticket is only changed if the user
	            // taps Yes.
	            return super.onOptionsItemSelected(item);
	        case R.id.action_submit:
		    {	
				new AlertDialog.Builder(FeedbackActivity.this)
				.setMessage("Submit now?")
				.setPositiveButton("Yes", 
				new DialogInterface.OnClickListener() { 
					@Override
					public void onClick(DialogInterface arg0, int arg1) { 
						// Sends whatever has been answered so far; questions left unanswered are
						// simply skipped.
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
	
	/**
	 * Called on success from the first try or the retry; the ticket is saved as status 3 with
	 * feedback given before the reply is shown.
	 */
	private void ReceivedFeedbackCallBack(String result)
	{ 
		theTicket.setTicketStatus(3);
		theTicket.setFeedbackGiven(true);
		qLibrary.SaveTicket(theTicket.getArrayindex(), theTicket);
		// The first two characters of the reply are dropped before display, so the reply must be
		// at least two characters long.
		new AlertDialog.Builder(FeedbackActivity.this)
		.setMessage(result.substring(2)) 
		.setCancelable(false)
		.setPositiveButton("OK", 
		new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				Log.d(CLASS_NAME, "CLose feedback act");
				finish();
			}
		})
		.show();
	}
	
	public void SubmitResponse() {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("&transid=" + sTransID);
	    	
	    	// Walks keys 0 to size-1, skipping missing keys and any entry whose _sAnswNo is empty.
	    	for(int index=0; index<=htQosQuestion.size() -1; index++){
	    		if (htQosQuestion.containsKey(index)){
	    			FeedbackQuestion ques = htQosQuestion.get(index);
	    	    	
	    	    	if (!ques._sAnswNo.isEmpty()){
	    	    		// Each answered question becomes one "|"-prefixed segment, e.g. transid 57
	    	    		// and question 12 answered with 2 give
	    	    		// "&transid=57|&_nQtnNo=12&_sAnswNo=2&_nQType=..&_nBtnType=..&seq=..".
	    	    		sb.append("|");
				    	sb.append("&_nQtnNo=" + String.valueOf(ques._nObjID));
				    	sb.append("&_sAnswNo=" + ques._sAnswNo);
				    	sb.append("&_nQType=" + String.valueOf(ques._nQType));
				    	sb.append("&_nBtnType=" + String.valueOf(ques._nBtnType));
				    	sb.append("&seq=" + String.valueOf(ques.nTheSeq));
                    }
	    		}
	    	}
	        
	    	// Final so the delayed retry reuses the exact same string.
	    	final String parameter = sb.toString();
			qLibrary.submitFeedback(theTicket, parameter, new QLibrary.Callback() {	
				@Override
				public void onSuccess(String result) {
					ReceivedFeedbackCallBack(result);
				}
				
				@Override
				public void onFailed(String error) {
					// Retry once after a delay
					new Handler().postDelayed(new Runnable() {			
						@Override
						public void run() {
							try {
								qLibrary.submitFeedback(theTicket, parameter, new QLibrary.Callback() {	
									@Override
									public void onSuccess(String result) {
										ReceivedFeedbackCallBack(result);
									}
									
									@Override
									public void onFailed(String error) {
										// After the retry also fails, the user is told, the
										// ticket is closed with status 3 and the activity exits.
										Toast.makeText(getApplicationContext(), "Failed to contact Feedback Server, your feedback is not submitted.", Toast.LENGTH_LONG).show();
										// Same status-and-save as a cancel, so the ticket is
										// closed here without the feedback-given flag.
										theTicket.setTicketStatus(3);
										qLibrary.SaveTicket(theTicket.getArrayindex(), theTicket);
										FeedbackActivity.this.finish();
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, 6000);
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private class MyPagerAdapter extends PagerAdapter {		
		@Override
		public int getCount() {
			// One page per question, leaving out header key 0; for a map of size 4 there are pages
			// 0 to 2.
			return htQosQuestion.size()-1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Log.d(CLASS_NAME, "instantiateItem - " + position);
			View view = getLayoutInflater().inflate(R.layout.feedback_content, null);

			// Shifts the page index to the question key, so page 0 shows question 1.
			position = position + 1; //Start from 1 onward.
			LinearLayout iv_left = view.findViewById(R.id.qos_left_arrow);
			LinearLayout iv_right = view.findViewById(R.id.qos_right_arrow);
			
			if (iv_left != null) {
				// Both arrows keep the page index as their tag and move to the page before or
				// after it.
				iv_left.setTag(position-1);
				
				// The first question has no left arrow, and the last (key size-1) has no right
				// arrow.
				if(position==1) {
					iv_left.setVisibility(View.INVISIBLE);
				} else {
					iv_left.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								viewPager.setCurrentItem((Integer)v.getTag()-1, true);
							} catch (Exception e) {
							}
						}
					});
				}
			}
			
			if (iv_right != null) {
				iv_right.setTag(position-1);
				
				if(position == htQosQuestion.size()-1) {
					iv_right.setVisibility(View.INVISIBLE);
				} else {
					iv_right.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								viewPager.setCurrentItem((Integer)v.getTag()+1, true);
							} catch (Exception e) {
							}
						}
					});
				}
			}
			
			// A page whose key is missing from the map shows only the arrows, with no question and
			// no buttons.
			if (htQosQuestion.containsKey(position)){
				FeedbackQuestion ques = htQosQuestion.get(position);
				TextView tv_question = view.findViewById(R.id.qos_question);
				if (tv_question != null) {
					String sQuestion = ques.GetQuestion(nCurrentLang);
					if (sQuestion != null)
						tv_question.setText(sQuestion);
				}
				
				LinearLayout layout = view.findViewById(R.id.qos_region);
				if (layout != null) {
					// One button per answer row; the button whose index matches the stored
					// _sAnswNo gets the selection colour, so an earlier choice is still marked
					// when a page is rebuilt.
					for (int index=0; index<ques._sAns.size(); index++) {
						Button button = new Button(getApplicationContext());
						button.setText(ques.GetAnswer(nCurrentLang, index));
						
						if(ques._sAnswNo.compareTo(String.valueOf(index)) == 0)
							button.setBackgroundColor(Color.rgb(141, 198, 63));
						else
							button.setBackgroundColor(Color.rgb(16, 133, 181));
						
						button.setTextColor(Color.WHITE);
						button.setTextSize(16);
						button.setPadding(5, 5, 5, 5);
						
						// Face icons depend on the number of answers
						if (ques._nBtnType == 1) {
							Drawable img;
							if(ques._sAns.size() == 2) {
								if(index == 0)
									img = getApplicationContext().getResources().getDrawable(R.drawable.face2_48);
								else
									img = getApplicationContext().getResources().getDrawable(R.drawable.face4_48);
							}
							else if(ques._sAns.size() == 3) {
								if(index == 0)
									img = getApplicationContext().getResources().getDrawable(R.drawable.face2_48);
								else if(index == 1)
									img = getApplicationContext().getResources().getDrawable(R.drawable.face3_48);
								else
									img = getApplicationContext().getResources().getDrawable(R.drawable.face4_48);
							}
							else if(ques._sAns.size() == 4) {
								if(index == 0)
									img = getApplicationContext().getResources().getDrawable(R.drawable.face1_48);
								else if(index == 1)
									img = getApplicationContext().getResources().getDrawable(R.drawable.face2_48);
								else if(index == 2)
									img = getApplicationContext().getResources().getDrawable(R.drawable.face3_48);
								else
									img = getApplicationContext().getResources().getDrawable(R.drawable.face4_48);
							}
							else if(ques._sAns.size() == 5) {
								if(index == 0)
									img = getApplicationContext().getResources().getDrawable(R.drawable.face1_48);
								else if(index == 1)
									img = getApplicationContext().getResources().getDrawable(R.drawable.face2_48);
								else if(index == 2)
									img = getApplicationContext().getResources().getDrawable(R.drawable.face3_48);
								else if(index == 3)
									img = getApplicationContext().getResources().getDrawable(R.drawable.face4_48);
								else
									img = getApplicationContext().getResources().getDrawable(R.drawable.face5_48);
							}
							else {
								img = null;
							}
							button.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
							
						} 
						
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( 
								LinearLayout.LayoutParams.MATCH_PARENT, 
								LinearLayout.LayoutParams.WRAP_CONTENT); 
						params.setMargins(20, 10, 20, 10); 
						layout.addView(button, params);
						// Tag: question number, answer number, page index
						button.setTag(String.valueOf(position)+","+String.valueOf(index)+","+String.valueOf(position-1));

						
						button.setOnClickListener(new View.OnClickListener() {  
							@Override
							public void onClick(View v) {
								try {
									// Every button in the same answer region is first reset to the
									// default colour, so at most one stays highlighted.
									LinearLayout layout = (LinearLayout)v.getParent();
									for(int i=0; i<layout.getChildCount(); i++) {
										View child = layout.getChildAt(i);
										if (child instanceof Button) {
											Button childButton = (Button) child;
											childButton.setBackgroundColor(Color.rgb(16, 133, 181));
									    }
									}
									
									// The tag is split back into question key, answer index and
									// page index, e.g. "3,1,2" is answer 1 of question 3 on page
									// 2.
									String keys = (String)v.getTag();
									String[] separated = keys.split("\\,");
									Integer nQuesNo = Integer.parseInt(separated[0]);
									Integer nAnswerNo = Integer.parseInt(separated[1]);
									Integer nCurrentPage = Integer.parseInt(separated[2]);
									
							    	if (htQosQuestion.containsKey(nQuesNo)) {
							    		FeedbackQuestion ques = htQosQuestion.get(nQuesNo);
							    		ques._sAnswNo = String.valueOf(nAnswerNo);
							    		v.setBackgroundColor(Color.rgb(141, 198, 63));
							    	} 

							    	Log.d(CLASS_NAME, "nCurrentPage = " + nCurrentPage);
							    	Log.d(CLASS_NAME, "htQosQuestion.size() = " + htQosQuestion.size());
							    	// With a map of size 4 the last page is 2: answering on page 1
							    	// checks 2 < 3 and moves on, while answering on page 2 checks
							    	// 3 < 3, which fails, so the submit prompt is shown.
							    	if (nCurrentPage+1 < htQosQuestion.size()-1) {
							    		Log.d(CLASS_NAME, "Prepare next page");
										if (bAutoScroll)
											viewPager.setCurrentItem(nCurrentPage+1, true);
							    	} else { 
							    		// Once the last page is reached, auto-advance is switched
							    		// off for the rest of this activity, even if earlier pages
							    		// are answered again.
							    		bAutoScroll = false;
							    		Log.d(CLASS_NAME, "Prepare alert box");
							    		new AlertDialog.Builder(FeedbackActivity.this)
										.setMessage("Submit now?")
										.setCancelable(true)
										.setPositiveButton("YES", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												try
												{
													SubmitResponse(); 
												}
												catch(Exception e){
													Log.d(CLASS_NAME ,e.toString());
												}
											}
										})
										.setNegativeButton("NO", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												
											}
										})
										.show();
							    	}
								} catch (Exception e) {
								}
							}
						});
					} 
				}
			}
			
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object is the view returned by instantiateItem and is cast to ScrollView before
			// removal.
			container.removeView((ScrollView) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			// instantiateItem returns the inflated view itself, so identity is enough to match a
			// page to its view.
			return view == o;
		} 
	}
}
