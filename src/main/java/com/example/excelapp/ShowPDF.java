/*
 * Shows one of four fixed spreadsheets, chosen by the PAGE extra. onCreate maps the key to a file
 * name, title and icon, then loads an online viewer page for that file into a WebView. The
 * download item runs DownloadTask, which saves the file under Documents on external storage and
 * offers to open it. The email item asks for an address, checks its form, and runs EmailTask,
 * which saves the file the same way and then mails it as an attachment from a background thread.
 * Both tasks read fileName, urlFilePath and email from the activity, and both use the single
 * pDialog field.
 */
package com.example.excelapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShowPDF extends Activity {
	/**
	 * Key read from the PAGE extra; it selects fileName and is also appended to the email subject.
	 */
	String page;
	String titleName;
	String urlPath;
	/**
	 * Assigned only in onCreate; used both as the name on the server and as the local name under
	 * Documents.
	 */
	String fileName;
	String loginID;
	/**
	 * Written by the dialog's positive button just before EmailTask starts; onPostExecute reads it
	 * for the message text and the recipient.
	 */
	String email;
	String urlFilePath;
	/**
	 * Created in each task's onPreExecute and dismissed in its onPostExecute; both tasks share
	 * this one field.
	 */
	private ProgressDialog pDialog;
	Pattern regexPattern; 
	Matcher regMatcher;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_pdf);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
	
		// 取得傳遞過來的資料
		page = bundle.getString("PAGE");
		
		getActionBar().setHomeButtonEnabled(true);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Accepted keys are calendar, ar, amort and search; each sets a workbook name, a title
		// string and an icon.
		if (page.equals("calendar")) {
			fileName="calendar.xlsx";
			titleName=getString(R.string.title_activity_second);
			getActionBar().setIcon(R.drawable.calendar);
		} else if (page.equals("ar"))  {
			fileName="ar.xlsx";
			titleName=getString(R.string.title_activity_third);
			getActionBar().setIcon(R.drawable.ar);
		} else if (page.equals("amort")) {
			fileName="amortization.xlsx";
			titleName=getString(R.string.title_activity_amort);
			getActionBar().setIcon(R.drawable.amort);
		} else if (page.equals("search")) {
			fileName="search.xlsx";
			titleName=getString(R.string.title_activity_search);
			getActionBar().setIcon(R.drawable.search);
		}

		getActionBar().setTitle(titleName);	

		WebView webView = findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		
		Log.v("....hello....","");
		// urlPath wraps the file address in the Google Docs viewer so the WebView can render the
		// workbook; urlFilePath is the raw address the tasks download.
		urlPath="https://docs.google.com/viewer?embedded=true&url=http://files.example/"+fileName;
		urlFilePath="http://files.example/"+fileName;
		webView.loadUrl(urlPath);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.show_pd, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean ret = true;
		switch(item.getItemId())
		{
		
		// Only finishes, returning to whatever screen started this one; unlike Amort2, it does not
		// start MainActivity.
		case android.R.id.home:
		     finish();
		     break;
		case R.id.action_download:
			new DownloadTask().execute();
			break;
			
		case R.id.action_showPDF:
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			  
			View v = getLayoutInflater().inflate(R.layout.sendemail, null);
			
			builder.setView(v).setPositiveButton("是", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   Dialog dialogView = (Dialog)dialog;
            	   EditText txtEmail = dialogView.findViewById(R.id.txtEmail);
            	   email = txtEmail.getText().toString();
            	   // An empty field only shows a toast; the dialog still closes on the positive
            	   // button, so the user must reopen it.
            	   if (email.equals("")) {
            		   Toast.makeText(getApplicationContext(), "請輸入電郵", Toast.LENGTH_LONG).show();
            	   } else {	   
            		   /* check if email matches correct standard or not*/
            		   regexPattern = Pattern.compile("^[a-zA-Z0-9\\-\\_\\+\\.]+@[a-zA-Z0-9\\-]+(\\.[a-zA-Z0-9\\-]+)*\\.[a-zA-Z]{2,}$");
            		   regMatcher   = regexPattern.matcher(email);
            		   if (regMatcher.matches()) {
            			   new EmailTask().execute();
            		   } else {
            			   AlertDialog.Builder showDialog = new AlertDialog.Builder(ShowPDF.this);
            			   showDialog.setTitle("電郵格式");
            			   showDialog.setMessage("錯誤電郵格式");
            			   showDialog.setPositiveButton("是", new DialogInterface.OnClickListener() {
            			   public void onClick(DialogInterface dialog, int which) {				
            				   
            			   }							
            			   });
            			   showDialog.show();
            		   }
            	   }
               }
           });
			builder.create().show();
			
			break;
			
		default:
			ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
	}
	
	public static class Downloader {

	    /**
	     * Sends a GET request and streams the response body into outputFile in 1024-byte chunks.
	     * The stream is opened, truncating the file, before connecting, so on failure the file may
	     * be empty or partly written. Any exception prints its trace and returns false.
	     */
	    public static boolean DownloadFile(String fileURL, File outputFile) {
	        try {

	            FileOutputStream f = new FileOutputStream(outputFile);
	            URL u = new URL(fileURL);
	            HttpURLConnection c = (HttpURLConnection) u.openConnection();
	            c.setRequestMethod("GET");
	            c.setDoOutput(false);
	            c.connect();

	            InputStream in = c.getInputStream();

	            byte[] buffer = new byte[1024];
	            int len1 = 0;
	            // read returns -1 at end of stream, which ends the loop through the > 0 test.
	            while ((len1 = in.read(buffer)) > 0) {
	                f.write(buffer, 0, len1);
	            }
	            f.close();
	            in.close();
	            c.disconnect();
	            return true;
	        } catch (Exception e) {
	            e.printStackTrace();
	            return false;
	        }
	    }
	}
	
	/**
	 * Downloads the workbook in the background; its result is the file name, or null if
	 * DownloadFile fails. onPostExecute then mails the saved copy.
	 */
	private class EmailTask extends AsyncTask<String, Void, String> {
		String Filepath;
		@Override
		protected String doInBackground(String... params) {
			try {
				File SDCardRoot = Environment.getExternalStorageDirectory();
				//create a new file, to save the downloaded file
	            File folder = new File(SDCardRoot.getAbsolutePath()+"/Documents");
	        	// mkdirs does nothing if Documents already exists; createNewFile leaves an
	        	// existing file in place, and DownloadFile overwrites it.
	        	folder.mkdirs();
	            Filepath=fileName;
	            File file = new File(folder,Filepath);
				
				try
	            {
					file.createNewFile();
	            } 
				catch (IOException e)
	            {
	                e.printStackTrace();
	            }
				
				// null makes onPostExecute show the error toast; an exception caught by the outer
				// handler falls through and still returns Filepath.
				if (!Downloader.DownloadFile(urlFilePath, file)) {
					return null;
				}
				
			} catch (Exception e) {
			
			}
			return Filepath;
		}
	

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Dismissed before the result check so the spinner closes on both success and failure.
			pDialog.dismiss();
			if (result == null) {
				Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
				return;
			}
			final AlertDialog.Builder showDialog = new AlertDialog.Builder(ShowPDF.this);
			showDialog.setTitle("發送用戶手冊到電郵");
			showDialog.setMessage("檔案 : "+fileName+"\n\n已發送到以下電郵:\n"+email);
			showDialog.setPositiveButton("是", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
									
			}							
			});
			// Sending runs on its own thread because network I/O on the UI thread throws on
			// Android; the confirmation dialog appears only if sendMail returns without throwing.
			new Thread(new Runnable() {
			    public void run() {
			        try {
			        	GMailSender sender = new GMailSender("sender@mail.example", "YOUR_PASSWORD");
			        	// Attaches the copy doInBackground just saved, located by the same
			        	// Documents path and fileName.
			        	sender.addAttachment(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Documents/"+fileName,fileName);			        	
			            sender.sendMail("Excel 專題製作 - "+page, "Excel Apps :"+fileName, "sender@mail.example", email);
			            runOnUiThread(new Runnable() {
			            	public void run() {
			            		showDialog.show();
			            	}
			            });
			        } catch (Exception e) {
			        	// a Toast has to be shown from the UI thread
			        	runOnUiThread(new Runnable() {
			        		public void run() {
			        			Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
			        		}
			        	});
			        }
			    }
			}).start();

		}
		

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(ShowPDF.this);
			pDialog.setMessage("下載檔案 在 Documents 資料夾中.\n請稍候...");
			pDialog.setIndeterminate(false);
			// The progress dialog cannot be cancelled, so it stays up until onPostExecute
			// dismisses it.
			pDialog.setCancelable(false);
			pDialog.show();
		}
    }
	
	/**
	 * Runs the same download steps as EmailTask, but on success offers to open the saved workbook
	 * instead of mailing it.
	 */
	private class DownloadTask extends AsyncTask<String, Void, String> {
		String Filepath;
		@Override
		protected String doInBackground(String... params) {
			try {
				File SDCardRoot = Environment.getExternalStorageDirectory();
				//create a new file, to save the downloaded file
	            File folder = new File(SDCardRoot.getAbsolutePath()+"/Documents");
	        	folder.mkdirs();
	            Filepath=fileName;
	            File file = new File(folder,Filepath);
				
				try
	            {
					file.createNewFile();
	            } 
				catch (IOException e)
	            {
	                e.printStackTrace();
	            }
				
				if (!Downloader.DownloadFile(urlFilePath, file)) {
					return null;
				}
				
			} catch (Exception e) {
			
			}
			return Filepath;
		}
	

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pDialog.dismiss();
			if (result == null) {
				Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
				return;
			}
			AlertDialog.Builder showDialog = new AlertDialog.Builder(ShowPDF.this);
			showDialog.setTitle("Download File Completed");
			showDialog.setMessage("The file : "+fileName+" has download on the Documents folder");
			showDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
			    File excelFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Documents/"+fileName);
			    Intent viewIntent = new Intent();
				viewIntent.setAction(Intent.ACTION_VIEW);
				// Passes a file URI with the xlsx MIME type, so the system chooses an installed
				// app that can view spreadsheets.
				viewIntent.setDataAndType(Uri.fromFile(excelFile), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
				startActivity(viewIntent);					
			}							
			});
			showDialog.show();

		}
		

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(ShowPDF.this);
			pDialog.setMessage("Downloading Excel on the Documents folder. Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}
    }
	

}
