/*
 * Checks a server for a newer app version and, if the user agrees, downloads and installs it. The
 * outer task shows a "checking" dialog and fetches the newest version record through
 * DownloadProcess.post_to_server on a worker thread. It compares that record's verCode with the
 * installed code, then shows either an update prompt or an up-to-date notice. Accepting the prompt
 * starts the inner task, which streams the package to a fixed external-storage file while driving
 * a progress dialog. The file goes to the system installer only if its package name and signatures
 * match the running app.
 */
package com.vm.zebravpn.upgrade;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class DownloadInterface extends AsyncTask<Void, Void, Boolean> {
	ProgressDialog m_progressDlg;
	ProgressDialog m_progressDlg_Detect;
	/**
	 * Used to build dialogs at every step, so it needs to be able to show windows, which in
	 * practice means an Activity.
	 */
	Context context;
	String m_newVerName;
	/**
	 * Set on the worker thread by postCheckNewestVersionCommand2Server and read later on the UI
	 * thread. After a failed check, the name is empty and the code is -1.
	 */
	long m_newVerCode;

	Handler m_mainHandler;
	String m_appNameStr = "zebra.apk";

	private static final int INSTALL_TOKEN = 1;
	private static final String apk_path = "http://203.0.113.10/zebravpn/update_package/zebra.apk";
	private static final String FILE_PATH = Environment.getExternalStorageDirectory() + "/AutoUpdate/";
	/**
	 * The download task writes this path and installApp reads it, so both rely on the same
	 * constant.
	 */
	private static final String FILE_NAME = FILE_PATH + "Zebra.apk";

	public DownloadInterface(Context context){
		this.context=context;
	}

	protected void onPreExecute() {
		
		m_progressDlg_Detect = new ProgressDialog(context);
		m_progressDlg_Detect.setTitle("正在檢測新版本...");
		m_progressDlg_Detect.show();
		
	}

	protected Boolean doInBackground(Void... params) {
		Boolean upgradeFlag = false;

		// A failed check returns false, which onPostExecute reports as already up to date.
		if (postCheckNewestVersionCommand2Server()) {
			// ## 確認是否為最新的版本 ##
			int vercode = DownloadProcess.getVerCode(context);
			// The comparison is strictly greater-than, so equal codes count as current; for
			// example, server 12 against installed 12 gives no update.
			if (m_newVerCode > vercode)
				upgradeFlag = true;
			else
				upgradeFlag = false;
		} else {
			upgradeFlag = false;
		}
		return upgradeFlag;
	}

	protected void onPostExecute(Boolean result) {
		// The checking dialog is closed before either result dialog appears.
		m_progressDlg_Detect.dismiss();
		
		if (result) {
			// ## 如果不是最新的版本 ##
			doNewVersionUpdate();
			super.onPostExecute(result);
		} else {
			// ## 如果已經是最新的版本 ##
			notNewVersionDlgShow();
		}
	}

	private Boolean postCheckNewestVersionCommand2Server() {
		Boolean bRet = false;
		int rspCode = 0;
		StringBuilder builder = new StringBuilder();

		try {
			String actionstr = "checkNewestVersion";

			// ## 取得伺服器資料 ##
			List<NameValuePair> vps = new ArrayList<NameValuePair>();
			vps.add(new BasicNameValuePair("action", actionstr));

			// The reply is wrapped in brackets so that a single JSON object parses as a
			// one-element array. Only an "id" of 1 leads to reading verName and verCode; any other
			// id returns false.
			builder = DownloadProcess.post_to_server(vps);
			// ## 封包打包成json 格式 ##
			JSONArray jsonArray = new JSONArray("[" + builder.toString() + "]");
			// ## 解析server 回傳的訊息 ##
			if (jsonArray.length() > 0)
				rspCode = jsonArray.getJSONObject(0).getInt("id");

			// ## 檢查是否查詢到最新版本,做一下檢查 ##
			if (rspCode == 1) {
				m_newVerName = jsonArray.getJSONObject(0).getString("verName");
				m_newVerCode = jsonArray.getJSONObject(0).getLong("verCode");
				bRet = true;
			}
		} catch (Exception e) {
			// Any failure, including malformed JSON, resets the version fields to empty and -1 and
			// reports no update.
			Log.e("msg", String.valueOf(e.getMessage()));
			m_newVerName = "";
			m_newVerCode = -1;
			bRet = false;
		}

		return bRet;
	}

	/**
	 * Only configures the dialog here; the inner task's onPreExecute shows it.
	 */
	public void showDownloadDialog() {
		m_progressDlg = new ProgressDialog(context);
		m_progressDlg.setTitle("正在下載...");
		// 點擊ProgressDialog 以外的地方可以取消
		m_progressDlg.setCanceledOnTouchOutside(true);
		m_progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		
		// A new task instance is made on each call because an AsyncTask can execute only once.
		new downloadAsyncTask().execute();
	}

	private void doNewVersionUpdate() {
		int verCode = DownloadProcess.getVerCode(context);
		String verName = DownloadProcess.getVerName(context);
		String str = "當前版本：" + verName + " Code:" + verCode + " ,發現新版本：" + m_newVerName + " Code:" + m_newVerCode + " ,是否更新？";
		// Shows the installed and server versions side by side. The negative button does nothing
		// beyond the dialog's own dismissal.
		Dialog dialog = new AlertDialog.Builder(context).setTitle("軟件更新").setMessage(str)
				// 設置確定按鈕
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 顯示下載對話框
						showDownloadDialog();
					}
				}).setNegativeButton("暫不更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();// 創建
		// 顯示對話框
		dialog.show();
	}

	/**
	 * 不是新版本更新彈出框的顯示
	 */
	private void notNewVersionDlgShow() {
		int verCode = DownloadProcess.getVerCode(context);
		String verName = DownloadProcess.getVerName(context);
		String str = "當前版本:" + verName + " Code:" + verCode + ",已是最新版,無需更新!";
		Dialog dialog = new AlertDialog.Builder(context).setTitle("軟件更新").setMessage(str)
				// 設置確定按鈕
				.setPositiveButton("確定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();// 創建
		// 顯示對話框
		dialog.show();
	}

	/**
	 * 安裝程序
	 */
	private void installApp() {
		File appFile = new File(FILE_NAME);
		// A missing file ends quietly; a file that fails the signature check is deleted before
		// returning.
		if (!appFile.exists()) {
			return;
		}
		if (!isSignedLikeInstalledApp(appFile)) {
			appFile.delete();
			return;
		}
		// 跳轉到新版本安裝頁
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK is required when starting an activity from a context that may not be an
		// Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse("file://" + appFile.toString()), "application/vnd.android.package-archive");
		context.startActivity(intent);
		// Kills the app process right after handing off to the installer, so nothing in the app
		// runs after this.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * 檢查下載的安裝包與當前應用的包名和簽名是否一致
	 */
	private boolean isSignedLikeInstalledApp(File appFile) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(appFile.getPath(), PackageManager.GET_SIGNATURES);
		// An archive that cannot be parsed, or that has no signatures, counts as a mismatch.
		if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Requires the same package name and a signature array that is equal element by
			// element, in the same order, to the installed app's.
			return context.getPackageName().equals(archive.packageName)
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private class downloadAsyncTask extends AsyncTask<Void, Integer, Integer> {

		protected void onPreExecute() {

			m_progressDlg.show();
		}

		// doInBackground（）方法內的代碼執行在工作線程，官方強制約束不能在里面更新UI
		protected Integer doInBackground(Void... params) {
			InputStream is = null;
			FileOutputStream fos = null;
			HttpURLConnection conn = null;
			// 創建文件
			File file = null;
			try {
				// 創建URL對象，添加apk路徑
				URL url = new URL(apk_path);
				conn = (HttpURLConnection) url.openConnection();

				is = conn.getInputStream(); // 獲取輸入流

				// Can be -1 when the server gives no length; the loop then runs until end of
				// stream.
				long totalCount = conn.getContentLength(); // 獲取apk大小，以便更新進度

				// 新建將要下載的文件目錄
				File dirfile = new File(FILE_PATH);
				// 目錄不存在，創建
				if (!dirfile.exists()) {
					dirfile.mkdir();
				}

				file = new File(FILE_NAME);
				fos = new FileOutputStream(file); // 將輸入流里邊的數據讀到文件

				// A 1 MiB buffer. read() may fill less than that, and only len bytes are written
				// each pass.
				byte[] bytes = new byte[1024 * 1024 * 1]; // 設置每次寫的最大字節
				int len;
				// 讀完時len==-1,否則一直读
				long readCount = 0; // 記錄讀取進度
				while ((len = is.read(bytes)) != -1) {
					fos.write(bytes, 0, len); // 寫數據

					readCount += len;
					// Percentage of bytes read; for example, 524288 of 2097152 gives 0.25 * 100 =
					// 25.
					int curProgress = (int) (((float) readCount / totalCount) * 100); // 更新進度條
					// 因為doInBackground（）不在ui線程執行，所以這個方法不能直接更新ui，
					// 但publishProgress（）方法可以调用后面的更新ui的方法，这也是个好实用的方法。
					publishProgress(curProgress);
					// Stops once the declared length is reached without waiting for end of stream;
					// when the length is unknown, this check is skipped.
					if (totalCount > 0 && readCount >= totalCount) { // 下载完毕把结果返回
						break;
					}
				}
				fos.flush();
				// 1 signals success, and null from the catch tells onPostExecute to skip the
				// install.
				return 1;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				// Runs on both success and failure: the output file is closed first, then the
				// input stream, and the connection is released last.
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}

		}

		// 更新ui
		protected void onProgressUpdate(Integer... values) {
			m_progressDlg.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Integer integer) {
			// The progress dialog closes whatever the outcome, and installApp runs only for a
			// non-null result.
			m_progressDlg.dismiss();
			if (integer != null)
				installApp();
		}
	}
}
