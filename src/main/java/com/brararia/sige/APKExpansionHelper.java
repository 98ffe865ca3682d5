/*
 * Makes sure the main and optional patch expansion archives are on disk and valid before passing
 * them to native code, and downloads them through the expansion downloader service when they are
 * missing. setup() must run first: it fills both ExpansionInfo slots, loads the service and
 * activity classes whose names native code supplies, and connects the client stub. It then either
 * calls ready() or asks for storage permission and starts a download. The permission callbacks and
 * proceed() lead back to checkAndDownload() or downloadExpansion(), and the IDownloaderClient
 * callbacks forward download state and progress to native code, mostly on the UI thread through
 * runOnUiThread.
 */
package com.brararia.sige;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.io.IOException;

public class APKExpansionHelper implements IDownloaderClient, PermissionsHelper.IListener
{
	private static String TAG = "APKExpansionHelper";
	/**
	 * The cheap size-level check is used at startup and in checkAndDownload(); the CRC level is
	 * used once a download completes or none was required.
	 */
	private static int ValidationSize = 1;
	private static int ValidationCRC = 10;
	/**
	 * Id of the download notification, which onDownloadStateChanged cancels when a finished
	 * download fails validation.
	 */
	private static final int NOTIFICATION_ID = "DownloadNotification".hashCode();
	/**
	 * Passed to downloadStopped whenever storage permission is denied, invalid, or not requested
	 * as expected.
	 */
	private static int STATE_NO_PERMISSIONS = 100;
	
	private Activity m_activity = null;
	private IDownloaderService m_remoteService = null;	
	private IStub m_downloaderClientStub = null;
	/**
	 * Slot 0 is the main file and slot 1 the patch; both are created only in setup(), so ready()
	 * and expansionFilesDelivered() need setup() to have run.
	 */
	private ExpansionInfo[] m_expansions = new ExpansionInfo[2];
	private int m_currentDownloadIndex = -1;
	private PermissionsHelper m_permissionHelper = null;
	private Class<?> m_downloadServiceClass = null;
	private Class<?> m_activityClass = null;
	
	APKExpansionHelper(Activity activity)
	{
		m_activity = activity;
	}
	
	/**
	 * Version 0 from this call means that file is not used and is skipped everywhere below.
	 */
	static private native int expansionFileVersion(boolean patch);
	static private native void resourceReady(ZipResourceFile zipFile);
	static private native void downloadProgress(long totalBytes, long currentBytes);
	static private native void downloadStarted();
	static private native void downloadStopped(int state);
	static private native void showExplanation();
	static private native boolean validateExpansionFile(String fullPath, boolean deleteOldFile, 
			int validationMode);
	static private native String downloadServiceClass();
	static private native String activityClass();
	
	private class ExpansionInfo
	{
		public int version = 0;
		public boolean patch = false;
		public String fileName = "";
		public boolean ready = false;
	}
	
	/**
	 * Opens the main and patch archives as one ZipResourceFile for native code; on IOException it
	 * only logs, so resourceReady is never called.
	 */
	public void ready()
	{
		try
		{
			resourceReady(APKExpansionSupport.getAPKExpansionZipFile(m_activity, m_expansions[0].version,
					m_expansions[1].version));
		} catch (IOException e)
		{
			Log.e(TAG, "Can't open zip expansion file.");
		}
	}

	private void downloadExpansion()
	{
		Log.d(TAG, "Try to download expansions");
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Intent launchIntent = new Intent(m_activity, m_activityClass);
					launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					PendingIntent pendingIntent = PendingIntent.getActivity(m_activity, 0,
							launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					int lResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(m_activity,
							pendingIntent, m_downloadServiceClass);
					
					// Reported before the result is checked, so native code hears of a start even
					// when nothing needs downloading.
					downloadStarted();

					// Any other result means the service is downloading and will report back
					// through onDownloadStateChanged and onDownloadProgress.
					if (lResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
						return;

					// With no download required the files should already be present, so failing
					// the full CRC check is treated as fatal and the activity is closed.
					if (!expansionFilesDelivered(ValidationCRC))
					{
						Log.e(TAG, "Logic error. We try to download expansion files but file doesn't exists.");
						m_activity.finish();
					}
				} catch (PackageManager.NameNotFoundException e)
				{
					Log.e(TAG, "Cannot find own package! MAYDAY!");
					m_activity.finish();
				}
			}
		});
	}
	
	private void checkAndDownload()
	{
		if (expansionFilesDelivered(ValidationSize))
		{
			ready();
			return;
		}
		else
			downloadExpansion();
	}

	/**
	 * Posted to the UI thread because checkAndDownload may open the archive or start the
	 * downloader.
	 */
	@Override
	public void onPermissionGranted(String permission)
	{
		Log.i(TAG, "onPermissionGranted");
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				checkAndDownload();
			}
		});
	}
	
	@Override
	public void onPermissionDenied(String permission)
	{
		Log.i(TAG, "onPermissionGranted");
		downloadStopped(STATE_NO_PERMISSIONS);
	}
	
	/**
	 * Does nothing unless setup() created a permission helper, which happens only on API 23 and
	 * above. Any answer other than PERMISSIONS_REQUEST is reported as missing permission.
	 */
	public void proceed()
	{
		if (m_permissionHelper == null)
			return;
		
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				int result = m_permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if (result != PermissionsHelper.PERMISSIONS_REQUEST)
				{
					Log.e(TAG, "Logical error. proceed()");
					downloadStopped(STATE_NO_PERMISSIONS);
				}
			}
		});
	}
	
	public void setup()
	{
		m_expansions[0] = new ExpansionInfo();
		m_expansions[1] = new ExpansionInfo();
		m_expansions[1].patch = true;
		
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Both class names come from native code; if either fails to load, setup stops
					// here and never checks or downloads any file.
					m_downloadServiceClass = m_activity.getClassLoader().loadClass(downloadServiceClass());
					m_activityClass = m_activity.getClassLoader().loadClass(activityClass());
					m_downloaderClientStub = DownloaderClientMarshaller.CreateStub(APKExpansionHelper.this, 
							m_downloadServiceClass);
					// Connects the stub that was just created, since start() does nothing while
					// the stub is null.
					start();
				} catch (ClassNotFoundException e)
				{
					e.printStackTrace();
					return;
				}
				
				for (ExpansionInfo i : m_expansions)
				{
					// For example, a patch version of 0 leaves fileName as "", and
					// expansionFilesDelivered then ignores that slot.
					i.version = expansionFileVersion(i.patch);
					if (i.version == 0)
						Log.d(TAG, "Skip expansion file " + (i.patch ? "patch" : "main"));
					else
					{
						String name = Helpers.getExpansionAPKFileName(m_activity, !i.patch, i.version);
						i.fileName = Helpers.generateSaveFileName(m_activity, name);
						Log.i(TAG, "Expansion file: " + i.fileName);
					}
				}
				
				// Only sizes are checked here, which keeps startup fast; the CRC check runs after
				// a download.
				if (expansionFilesDelivered(ValidationSize))
					ready();
				else
				{			
					// From API 23 storage permission must be granted at runtime.
					// PERMISSIONS_REQUEST waits for onPermissionGranted or onPermissionDenied, and
					// any result not listed is taken as already granted and downloads at once.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						Log.i(TAG, "Try to check permissions");
						m_permissionHelper = new PermissionsHelper(m_activity, APKExpansionHelper.this);
						int result = m_permissionHelper.requestPermissionWithRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
						switch (result)
						{
							case PermissionsHelper.PERMISSION_NEED_EXPLANATION:
								showExplanation();
								break;
							case PermissionsHelper.PERMISSIONS_REQUEST:
								break;
							case PermissionsHelper.PERMISSION_INVALID:
								downloadStopped(STATE_NO_PERMISSIONS);
								break;
							default:
								downloadExpansion();
								break;
						}
					}
					else
						downloadExpansion();
				}
			}
		});
	}

	/**
	 * start() and stop() connect or disconnect the downloader client; both do nothing until
	 * setup() has created the stub.
	 */
	public void start()
	{
		if (m_activity == null)
			return;
		
		if (m_downloaderClientStub != null)
			m_downloaderClientStub.connect(m_activity);
	}

	public void stop()
	{
		if (m_activity == null)
			return;
		
		if (m_downloaderClientStub != null)
			m_downloaderClientStub.disconnect(m_activity);
	}

	/**
	 * Validates each file that is in use and present, deleting any invalid one from disk. A
	 * missing file leaves its ready flag unchanged. The main file must always be ready, and the
	 * patch counts only when its version is above zero: main valid and patch version 0 gives true.
	 */
	private boolean expansionFilesDelivered(int validationMode)
	{
		for (ExpansionInfo i : m_expansions)
		{
			if (i.version != 0)
			{
				File check = new File(i.fileName);
				if (check.exists())
				{
					i.ready = validateExpansionFile(i.fileName, i.patch, validationMode);
					if (!i.ready)
					{
						Log.e(TAG, "Expansion file '" + i.fileName + "' is invalid!");
						check.delete();
					}
				}
			}
		}
		
		boolean ready = m_expansions[0].ready;
		if (m_expansions[1].version > 0)
			ready &= m_expansions[1].ready;
		return ready;
	}

	@Override
	public void onServiceConnected(Messenger m)
	{
		// The proxy is kept so that showActionDialog can change flags and resume, and registering
		// the stub's messenger lets the service send its updates.
		m_remoteService = DownloaderServiceMarshaller.CreateProxy(m);
		m_remoteService.onClientUpdated(m_downloaderClientStub.getMessenger());
	}
	
	@Override
	public void onDownloadStateChanged(int newState)
	{
		switch (newState)
		{
		case 5: // completed
			// A finished download gets the full CRC check; on failure the notification is
			// cancelled and code 31 goes to native code.
			if (expansionFilesDelivered(ValidationCRC))
			{
				ready();
				break;
			}
			else
			{
				((NotificationManager)m_activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
				downloadStopped(31);
			}
			break;
		case 7:
		case 12:
		case 14:
			downloadStopped(newState);
			break;
		// Both states ask the user how to continue instead of stopping.
		case 8: // paused, cellular permission needed
		case 9:
			showActionDialog();
			break;
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
			downloadStopped(newState);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Item 0 opens Wi-Fi settings, item 1 resumes and allows cellular data when Wi-Fi is not
	 * connected, and item 2 only dismisses. The dialog cannot be cancelled, so the user has to
	 * pick one of them.
	 */
	private void showActionDialog()
	{
		String[] items = { m_activity.getResources().getString(R.string.wifi_settings), 
					m_activity.getResources().getString(R.string.button_continue), 
					m_activity.getResources().getString(R.string.button_close)
				};
			
		AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
		builder.setTitle(m_activity.getResources().getText(R.string.wifi_disabled));
		builder.setItems(items, new DialogInterface.OnClickListener()
		{
		    @Override
		    public void onClick(DialogInterface dialog, int item)
		    {
				if (item == 0)
					m_activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				else if (item == 1)
				{
					ConnectivityManager cm = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
				    NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				    if (!ni.isConnected())
				        m_remoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
				    
				    m_remoteService.requestContinueDownload();
				}
				
				dialog.dismiss();
		    }
		});
		builder.setCancelable(false);
		builder.show();
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress)
	{
		// Forwards overall byte totals across all files, not per-file progress.
		downloadProgress(progress.mOverallTotal, progress.mOverallProgress);
	}
}
