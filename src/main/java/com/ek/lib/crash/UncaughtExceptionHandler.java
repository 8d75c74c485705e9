/*
 * Captures crashes and uploads them as compressed, Base64-encoded form posts to a fixed collection
 * endpoint. An uncaught exception's stack trace goes to a foreground ProgressSendLogTask, which
 * shows a progress dialog, runs sendErroreLog in the background, then dismisses the dialog and
 * kills the process. autoSendLog instead scans a fixed directory for .dmp files and starts one
 * background task per file with no dialog. Each task runs sendDump, which zips the file, posts it
 * and, on HTTP 200, moves it to a .bak copy. Both upload paths build the same device report header
 * and need setContext first.
 */
package com.ek.lib.crash;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.ek.GamePlugin;
import com.ek.lib.file.FileHelp;
import com.ekuns.palspoker.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
	/**
	 * Handed to every task. If it is null, either upload path kills the process at once.
	 */
	private Context mContext;

	static String m_bugUrl = "http://collection.example/error/push";
	/**
	 * Directory scanned for .dmp files; it also holds the temporary zip made for each dump.
	 */
	static String m_logPosition = "/mnt/sdcard/external-sd";

	public void setContext(Context context) {
		mContext = context;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter callStack = new StringWriter();
		// The full stack trace text becomes the report body, passed where a file path goes for
		// dumps.
		ex.printStackTrace(new PrintWriter(callStack));
		ProgressSendLogTask task = new ProgressSendLogTask();
		// isDump 0 selects sendErroreLog, and bFlag false makes the task show a dialog and kill
		// the process when it finishes.
		task.setmStrInPath(callStack.toString(), 0, false, mContext);
		task.execute();
	}

	public void autoSendLog() {
		try {
			File docPath = new File(m_logPosition);
			if(!docPath.exists())
			{
				// A missing directory is only created here; its dump files are looked for on a
				// later call.
				docPath.mkdirs();
			}else {
				// Only names ending in .dmp match, so files already copied to .dmp.bak after a
				// successful upload are not sent again.
				File[] files = docPath.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return filename.endsWith(".dmp");
					}
				});

				// Each file gets its own task, and the tasks are started without waiting for one
				// another.
				for (int i = 0, count = files.length; i < count; i++) {
					File each = files[i];
					ProgressSendLogTask dumpTask = new ProgressSendLogTask();
					dumpTask.setmStrInPath(each.getPath(),1,true,mContext);
					dumpTask.execute();
				}
			}
		} catch (Exception e) {
		}
	}

	private static void sendDump(String dumpPath, Context content) {
		try {
			StringBuilder reportText = new StringBuilder();

			// A null path is replaced by placeholder text so the report still ends with a body
			// line.
			if (dumpPath == null)
				dumpPath = "ndk crash";

			// With no context, or with external storage not mounted, the process is killed here
			// and nothing is uploaded, even from a background dump task.
			if(content == null)
				android.os.Process.killProcess(android.os.Process.myPid());

			else if(!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
				android.os.Process.killProcess(android.os.Process.myPid());

			else {
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String time = formatter.format(new Date());

				PackageInfo info = content.getPackageManager().getPackageInfo(content.getPackageName(), 0);
				// Version label such as "1.4 (14)", built from versionName and versionCode; it
				// goes into both the report text and the version_name field.
				String versionName = info.versionName + " (" + info.versionCode + ")";

				// Header layout: a timestamp line, then package and version, five Build fields and
				// finally the dump path.
				reportText.append(time).append("----------\n");
				reportText.append(String.format("Package:%s  Version:%s\n", content.getPackageName(), versionName));

				reportText.append("Model:").append(Build.MODEL).append("\n");
				reportText.append("Device:").append(Build.DEVICE).append("\n");
				reportText.append("Product:").append(Build.PRODUCT).append("\n");
				reportText.append("Manufacturer:").append(Build.MANUFACTURER).append("\n");
				reportText.append("Version:").append(Build.VERSION.RELEASE).append("\n");

				reportText.append(dumpPath).append("\n");

				try {
					String fileNameZip = "live_crash.zip";
					String pathTemp = m_logPosition + "/";

					Log.e("poker crash", reportText.toString());

					File dir = new File(pathTemp);


					if (!dir.exists()) dir.mkdirs();


					// FileHelp packs the dump into the fixed-name zip under m_logPosition.
					FileHelp.getInstance().zipFileByFileItem(pathTemp + fileNameZip,dumpPath);


					// 使用HttpClient post数据到自己的服务器
					FileInputStream reader = new FileInputStream(pathTemp + fileNameZip);
					// The buffer is sized by available() and filled by readFully, so the whole zip
					// is held in memory for encoding.
					byte[] zipData = new byte[reader.available()];
					new DataInputStream(reader).readFully(zipData);
					reader.close();

					HttpClient client = new DefaultHttpClient();
					HttpPost post = new HttpPost(m_bugUrl);

					List<NameValuePair> params = new ArrayList<NameValuePair>();

					// The game id and edition come from GamePlugin, which therefore needs its own
					// context set as well.
					params.add(new BasicNameValuePair("gid", GamePlugin.getInstance().getGameID()));
					params.add(new BasicNameValuePair("geid", GamePlugin.getInstance().getGameEdition()));
					params.add(new BasicNameValuePair("version_name", versionName));
					params.add(new BasicNameValuePair("device_info", reportText.toString()));

					String encode_str = Base64.encodeToString(zipData, Base64.DEFAULT);
					params.add(new BasicNameValuePair("error_info", encode_str));

					HttpEntity formEntity = new UrlEncodedFormEntity(params);
					post.setEntity(formEntity);

					long millisecond = System.currentTimeMillis();
					long randNumber = millisecond % 1024;
					long threshold = 0;
					if (threshold < 170) {
						HttpResponse response = client.execute(post);
						int statusCode = response.getStatusLine().getStatusCode();
						// Only a 200 response copies the dump to .bak and deletes the original;
						// any other status keeps the .dmp for the next autoSendLog scan.
						if(statusCode == 200){
							FileHelp.copyFile(dumpPath,dumpPath+".bak");
							FileHelp.deleteFile(dumpPath);
						}else{
							Log.d("CrashHandler", "dump push failed ---------");
						}
					} else {
						FileHelp.copyFile(dumpPath,dumpPath+".bak");
						FileHelp.deleteFile(dumpPath);
					}
					Log.d("dump push end ---------", m_bugUrl);

				} catch (Exception e) {
					// A failure in zipping, reading or posting is logged, and the dump stays in
					// place.
					Log.e("CrashHandler", "an error occured while writing file...", e);
				}
			}
		}catch (Exception e){

		}
	}

	/**
	 * Builds the same header as sendDump, but the body is the stack trace, the upload sends no
	 * version_name field, and the response status is ignored.
	 */
	public static void sendErroreLog(String callStack, Context content) {
		try {
			StringBuilder reportText = new StringBuilder();
			
			if (callStack == null)
				callStack = "ndk crash";
			
			if(content == null)
				android.os.Process.killProcess(android.os.Process.myPid());
	
			else if(!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
				android.os.Process.killProcess(android.os.Process.myPid());
			
			else {
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String time = formatter.format(new Date());
				
				PackageInfo info = content.getPackageManager().getPackageInfo(content.getPackageName(), 0);
				String versionName = info.versionName + " (" + info.versionCode + ")";
				
				reportText.append(time).append("----------\n");
				reportText.append(String.format("Package:%s  Version:%s\n", content.getPackageName(), versionName));
				
				reportText.append("Model:").append(Build.MODEL).append("\n");
				reportText.append("Device:").append(Build.DEVICE).append("\n");
				reportText.append("Product:").append(Build.PRODUCT).append("\n");
				reportText.append("Manufacturer:").append(Build.MANUFACTURER).append("\n");
				reportText.append("Version:").append(Build.VERSION.RELEASE).append("\n");
				
				reportText.append(callStack).append("\n");
				
				try {
					String fileName = "live_crash.log";
					String fileNameZip = "live_crash.gz";
					// Lives under the external storage root in data/<package>/debug, apart from
					// m_logPosition.
					String path = Environment.getExternalStorageDirectory().getPath() + "/data/" + content . getPackageName () + "/debug/";
					
					Log.e("poker crash", reportText.toString());
					
					File dir = new File(path);
					
					if (!dir.exists())
						dir.mkdirs();
					
					File logFile = new File(path + fileName);

					if (!logFile.exists()) {
						logFile.createNewFile();
					}

					// Append is false, so each crash overwrites the previous log rather than
					// adding to it.
					FileOutputStream fos = new FileOutputStream(logFile, false);
					fos.write(reportText.toString().getBytes());
					fos.close();
					
		            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path+fileName), "UTF8"));
		            BufferedOutputStream out = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(path+fileNameZip)));
		            // Reads the log as UTF-8 characters one at a time and writes each one back as
		            // UTF-8 bytes into the gzip stream.
		            for (int c; (c = in.read()) != -1; ) {
		                out.write(String.valueOf((char) c).getBytes("UTF8"));
		            }
		            in.close();
		            // Closing the outer stream finishes the gzip output, which has to happen
		            // before the file is read back below.
		            out.close();
		            // 使用HttpClient post数据到自己的服务器
					FileInputStream reader = new FileInputStream(path + fileNameZip);
					byte[] zipData = new byte[reader.available()];
					new DataInputStream(reader).readFully(zipData);
					reader.close();

					HttpClient client = new DefaultHttpClient();
					HttpPost post = new HttpPost(m_bugUrl);

					List<NameValuePair> params = new ArrayList<NameValuePair>();

					params.add(new BasicNameValuePair("gid",GamePlugin.getInstance().getGameID()));
					params.add(new BasicNameValuePair("geid",GamePlugin.getInstance().getGameEdition()));
					params.add(new BasicNameValuePair("device_info", reportText.toString()));

					String encode_str = Base64.encodeToString(zipData, Base64.DEFAULT);
					params.add(new BasicNameValuePair("error_info", encode_str));

					HttpEntity formEntity = new UrlEncodedFormEntity(params);
					post.setEntity(formEntity);


					// The response is not checked, and the log and gzip files stay on disk either
					// way.
					client.execute(post);

				}catch (Exception e) {
					Log.e("CrashHandler", "an error occured while writing file...", e);
				}
			}
		}catch(Exception e){

		}
	}

	/**
	 * Non-static, so it is created from a handler instance; it carries one report from
	 * setmStrInPath through the AsyncTask stages.
	 */
	public class ProgressSendLogTask extends AsyncTask<Void, Integer, Integer>{
		private String mStrInPath;
		private Context mcontext = null;
		private ProgressDialog mDialog = null;
		private int     mIsDump = 0;
		private boolean   m_bIsBackFlag = false;

		/**
		 * Must be called before execute, since onPreExecute and doInBackground read these fields.
		 * mStrInPath is a file path when isDump is 1 and stack trace text otherwise.
		 */
		public void setmStrInPath(String mStrInPath,int isDump,boolean bFlag,Context context) {
			this.mStrInPath = mStrInPath;
			this.mcontext = context;
			this.mIsDump = isDump;
			this.m_bIsBackFlag = bFlag;
		}

		@Override
		protected void onPreExecute() {
			// Only foreground tasks, those with bFlag false, show a dialog.
			if (m_bIsBackFlag == false) {
				mDialog = ProgressDialog.show(mcontext, mcontext.getResources().getString(R.string.crashTitle), mcontext.getResources().getString(R.string.crashContent));
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Any value other than 1 is treated as a stack trace and sent through sendErroreLog.
			if(mIsDump == 1) {
				sendDump(mStrInPath, mcontext);
			}else{
				UncaughtExceptionHandler.sendErroreLog(mStrInPath, mcontext);
			}
			// The result is constant; onPostExecute decides only from the dialog and the flag.
			return 1;
		}

		@Override  
		protected void onProgressUpdate(Integer... progresses) {  
		}
		@Override  
		protected void onPostExecute(Integer result) {
			// For foreground crash reports this ends the app once the upload step returns;
			// background dump tasks leave the app running unless sendDump already killed it.
			if (mDialog != null && m_bIsBackFlag == false) {
				mDialog.dismiss();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	}
}
