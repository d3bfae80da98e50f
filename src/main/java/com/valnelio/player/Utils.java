/*
 * Static helpers used across the player: a fixed-title error dialog tinted with the app base
 * color, reformatting of date-time text, PNG saving of a bitmap, and a vote request whose XML
 * reply sets ActivityPlayer.voteWasCast and returns the server's message. The vote call does
 * network work on the calling thread.
 */
package com.valnelio.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class Utils {

	/**
	 * Shows a dialog that can be closed only with its button; shouldFinishActivity requires the
	 * context to be an Activity, because the click handler casts it.
	 */
	public static void showAlert(final Context context, String message, final boolean shouldFinishActivity){
		
		final Dialog myDialog = new Dialog(context);
		myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myDialog.setContentView(R.layout.dialog_custom);
		myDialog.setCancelable(false);
		myDialog.show();
		
		View dialogView = myDialog.findViewById(R.id.dialog_view);
		// app_base_color holds a hex color without '#', e.g. "1A2B3C" becomes "#1A2B3C";
		// Color.parseColor throws IllegalArgumentException on anything else.
		dialogView.setBackgroundColor(Color.parseColor("#" + context.getResources().getString(R.string.app_base_color)));
		
		TextView dialogTitle = (TextView) myDialog.findViewById(R.id.dialog_title);
		dialogTitle.setText(context.getResources().getString(R.string.text_sorry));
		dialogTitle.setTextColor(Color.parseColor("#" + context.getResources().getString(R.string.app_base_color)));
		
		TextView dialogMessage = (TextView) myDialog.findViewById(R.id.dialog_message);
		dialogMessage.setText(message);
		
		Button dialogButton = (Button) myDialog.findViewById(R.id.dialog_button);
		dialogButton.setBackgroundColor(Color.parseColor("#" + context.getResources().getString(R.string.app_base_color)));
		dialogButton.setOnClickListener(new Button.OnClickListener()    
	      {    
	          public void onClick(View v) {    
	        	  myDialog.dismiss(); 
	        	  if(shouldFinishActivity){
	        		  Activity mActivity = (Activity) context;
	        		  mActivity.finish();
	        	  }
	          }    
	      }); 
	}
	
	/**
	 * Turns 24-hour "year-month-day hour:minute:second" text into abbreviated month, day, year,
	 * then 12-hour time with an AM/PM marker, using the default locale; unparseable text returns
	 * null.
	 */
	public static String changeDateFormat(String dateString) {
		String returnDate = null;
		String inputPattern = "yyyy-MM-dd HH:mm:ss";
	    String outputPattern = "MMM dd, yyyy  hh:mm a";
	    SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
	    SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);
	    
	    try {
			Date date = inputFormat.parse(dateString);
			returnDate = outputFormat.format(date);
		} 
	    catch (ParseException e) {
			e.printStackTrace();
		}
		return returnDate;
	}
	
	/**
	 * A null file does nothing; open or write errors are only logged.
	 */
	public static void storeImage(Bitmap image, File pictureFile) {
		if (pictureFile == null){
			return;
		}
		try {
			FileOutputStream fos = new FileOutputStream(pictureFile);
			// PNG is lossless, so Bitmap.compress ignores the quality value 90.
			image.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.close();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches voteUrl synchronously, so it must run off the main thread, where Android rejects
	 * network calls.
	 */
	public static String castVote(Context _context, String voteUrl) {
		String voteResponse;
		boolean voteError = true;
		
		Log.d(ActivityPlayer.TAG, "voteUrl = " + voteUrl);
		
		try {
			Document myDoc = Jsoup.connect(voteUrl).get();
			// Text of every message tag, empty when there is none.
			voteResponse = myDoc.getElementsByTag("message").text();
			
			// Only an error tag with text "true" counts as failure; a reply without one counts as
			// a cast vote.
			if(myDoc.getElementsByTag("error").text().equals("true")) {
				voteError = true;
			}
			else{
				voteError = false;
			}
			
			ActivityPlayer.voteWasCast = (voteError) ? false : true;
		}
		catch (Exception e) {
			e.printStackTrace();
			// Any failure to fetch or parse returns the localized rating error text and marks the
			// vote as not cast.
			voteResponse = _context.getResources().getString(R.string.text_rating_error);
			ActivityPlayer.voteWasCast = false;
		}
		
		Log.d(ActivityPlayer.TAG, "voteResponse = " + voteResponse);

		return voteResponse;
	}
}
