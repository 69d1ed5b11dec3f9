/*
 * Screen shown after a native crash. It reads the app name and dump path from intent extras, and
 * on a tap runs LogTask, which captures recent logcat in the background and writes it to the dump
 * file. A successful save closes the screen. A 3-second watchdog cancels a task that has not
 * finished and shows an error, and a long press leaves without collecting. Static helpers read a
 * stream into text, save a string to a file, look up the app version, and build a mail intent with
 * device details in the subject.
 */
package com.fenvimex.jlengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;

public class CrashHandler extends Activity
{
	public static final String TAG = "CrashHandler";

	/**
	 * Dumps recent logcat off the UI thread, then writes it to the file path passed in as
	 * strDumpFile.
	 */
	class LogTask extends AsyncTask<Void, Void, Void> {

		ProgressDialog progress;
		Activity activity;
		Process process;
		String log;
		String strSubject;
		String strDumpFile;

		LogTask(Activity a, ProgressDialog p, String strDumpFilePath, String strMailSubject) {
			activity = a;
			progress = p;
			strDumpFile = strDumpFilePath;
			strSubject = strMailSubject;
		}

	    @Override
	    protected Void doInBackground(Void ...v) {
	    	try {
	    		// -d dumps and exits instead of following, -t 500 keeps only the newest 500 lines,
	    		// and threadtime adds time, pid and tid; readAllOf blocks until the process closes
	    		// its output.
	    		process = Runtime.getRuntime().exec(new String[] { "logcat","-d", "-t", "500", "-v", "threadtime"});
	    		log = readAllOf(process.getInputStream());
	    		// Releases the finished process and closes its streams.
	    		process.destroy();
			} catch (final IOException e) {
				e.printStackTrace();
				// A toast needs a looper: shown from the UI thread.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();
					}
				});
			}
			return null;
	    }

	    @Override
	    protected void onCancelled() {
			// Runs instead of onPostExecute after the watchdog's cancel(true), and kills the
			// logcat process started in doInBackground.
			process.destroy();
	    }

	    @Override
		protected void onPostExecute(Void unusued) {
			progress.setMessage("Saving crash dump to " + strDumpFile);
			// If doInBackground failed, log is still null and the body ends with the text null. On
			// a failed save the screen stays open, so the user can tap again or long-press to
			// leave.
			boolean success = saveDump("crash log\n\n\n\nLog:\n" + log, strDumpFile );
			progress.dismiss();
			if (success){
				activity.finish();
			}
		}
	}

	private String m_strAppName;
	private String m_strDumpFile;
	private String m_strSubject;
		
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		this.setTitle("Native Crash Report");

		//read app name and dump file path from intent extras
		Intent intent = super.getIntent();
		if(null != intent) {
			m_strAppName = intent.getStringExtra("AppName");
			m_strDumpFile = intent.getStringExtra("DumpFile");
		}

		// Without an AppName extra, the concatenation yields "null has crashed".
		m_strSubject = "[NativCrash] " + m_strAppName + " has crashed in native code !!!";

		final String strSubject = m_strSubject;

		final TextView v = new TextView(this);
		v.setText(strSubject + " click to collect crash logs...");

		setContentView(v);

		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				final ProgressDialog progress = new ProgressDialog(CrashHandler.this);
		        progress.setMessage("collecting crash log");
		        progress.setIndeterminate(true);
		        progress.setCancelable(false);
		        progress.show();

		        final AsyncTask<Void, Void, Void> task = new LogTask(CrashHandler.this,
		        		progress, m_strDumpFile, strSubject).execute();

		        // 3000 ms after the tap, a task not yet FINISHED counts as hung: the progress is
		        // dismissed, cancel(true) interrupts it and routes it to onCancelled, and an alert
		        // is shown.
		        v.postDelayed(new Runnable() {
		        	public void run() {
		        		if (task.getStatus() != AsyncTask.Status.FINISHED) {
		        			progress.dismiss();
		        			task.cancel(true);
		        			new AlertDialog.Builder(CrashHandler.this)
		        				.setMessage("Failed to collect logs.")
		        				.setCancelable(true)
		        				.setIcon(android.R.drawable.ic_dialog_alert)
		        				.show();
		        		}
					}
		        }, 3000);
			}
		});

		v.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				finish();
				// Returning true consumes the long press, so the click listener does not also
				// start collection.
				return true;
			}
		});

		Log.e("JLEngine_Java", "CrashHandler::onCreate end");
	}
		
	static boolean tryEmailAuthor(Context c, String body, String strSubject, String strAddr)
	{
		Intent i = new Intent(Intent.ACTION_SEND);

		//get modversion
		String modVer = "";
		try {
			Process p = Runtime.getRuntime().exec(new String[] { "getprop", "ro.modversion" });
			modVer = readAllOf(p.getInputStream()).trim();
			p.destroy();
		} catch (Exception e) {
		}
		// An empty result or a failed getprop read both fall back to "original".
		if (modVer.length() == 0)
			modVer = "original";

		i.putExtra(Intent.EXTRA_EMAIL, new String[]{strAddr, ""});
		// strSubject is a MessageFormat pattern whose {0} to {4} receive the address, app version,
		// device model, mod version and build fingerprint.
		i.putExtra(Intent.EXTRA_SUBJECT, MessageFormat.format(strSubject,
				strAddr, getVersion(c), Build.MODEL, modVer, Build.FINGERPRINT));
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_TEXT, (body == null) ? "" : body);

		boolean bSuccess = true;
		try {
			c.startActivity(i);
		} catch (ActivityNotFoundException e) {
			// When no app takes ACTION_SEND directly, a chooser is tried, but the method still
			// returns false.
			try{
				c.startActivity(Intent.createChooser(i, null));
			} catch (Exception e1) {
				e1.printStackTrace();
				Toast.makeText(c, e1.toString(), Toast.LENGTH_LONG).show();			
			}
			bSuccess = false;
		}
		
		return bSuccess;
	}
	
	public static boolean saveDump(String strlogs, String strFile){
		boolean bSucc = false;
		try{
			FileWriter fw = new FileWriter(strFile);
			try {
				fw.write(strlogs);
			} finally {
				// Closed also when the write fails.
				fw.close();
			}
			// Reached only when both the write and the close succeed; any IOException leaves
			// false.
			bSucc = true;
		} catch (IOException e){
		}
		return bSucc;
	}
	
	public static String readAllOf(InputStream s) throws IOException{
		BufferedReader r = new BufferedReader(new InputStreamReader(s), 8096);
		StringBuilder log = new StringBuilder();
		
		// Each line loses its own terminator and gets '\n', the last one included; an empty stream
		// yields an empty string.
		for (;;) {
			String line = r.readLine();
			if (line == null)
				break;
			log.append(line);
			log.append('\n');
		}
		
		return log.toString();
	}
	
	static String getVersion(Context c) {
		String s;
		
		try {
			PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			s = pi.versionName;
		} catch (Exception ex) {
			// Any failure, such as the package not being found, gives this text.
			s = "unknown version";
		}
		
		return s;
	}
}
