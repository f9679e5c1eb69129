/*
 * Hosts the game-engine activity and offers static helpers for device features: Wi-Fi state and
 * scan lists, runtime permission checks, dialogs, opening URLs, apps and video, SMS and calls,
 * saving media into the shared camera folder, and push registration. The static helpers depend on
 * the shared activity reference me. Dialogs also need the handler that onCreate creates, and media
 * saving needs the content resolver it stores, so onCreate must run before those helpers. Dialogs
 * are posted through the handler so they are built on the main thread, and their Ok button reports
 * back through nativeCallBack. The lifecycle callbacks pause and restart the scanner and the PCM
 * recorder, and each resume hands the current intent to triggerMessage, which opens chat or
 * records a push message in messageCount and messageStr.
 */
package com.fenbedor.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.libsdl.app.SDL;
import org.libsdl.app.SDLActivity;

public class MobileActivity extends Cocos2dxActivity{

    static{
    	System.loadLibrary("iconv");
        System.loadLibrary("fdk-aac");
        System.loadLibrary("zbar");
        System.loadLibrary("opencv_java3");
    	System.loadLibrary("ffmpeg");
		System.loadLibrary("SE_AudioCodec");
		System.loadLibrary("SEP2P_AppSDK");
		System.loadLibrary("SEAT_API");

        System.loadLibrary("SDL2");
		System.loadLibrary("helloworld");
    }

    /**
     * Activity used by the static helpers for context, system services and starting activities; it
     * must be non-null before any of them is called.
     */
    public static Activity me;
    
    /**
     * When true, serverRegister returns at once without starting Play-services registration.
     */
    static public boolean admAvailable;

    /**
     * Request codes passed to requestPermissions so that a grant result can be matched to the
     * permission that was asked for.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_CAMERA = 2;
    private static final int REQUEST_RECORD_AUDIO = 3;
    private static final int REQUEST_CALL_PHONE = 4;
    private static final int REQUEST_ACCESS_COARSE_LOCATION = 5;

    /**
     * Values of Message.what that the handler built in onCreate switches on to pick the plain
     * dialog or the confirm dialog.
     */
    private static final int HANDLER_SHOW_DIALOG = 1;
    private static final int HANDLER_SHOW_CONFIRM_DIALOG = 2;

    /**
     * Created in onCreate on the main thread, so messages posted from any thread are handled
     * there; showMessageBox and showConfirmMessageBox need it to be set.
     */
    private static Handler handler;

    /**
     * Stored in onCreate and used by both album-saving methods to insert MediaStore rows.
     */
    private static ContentResolver contentResolver;

    public static boolean isAppBackground;
    
    /**
     * Push token written by RegistrationIntentService; it is empty until that service runs and
     * null if the service got no token.
     */
    public static String regId = "";

    public static String getRegId()
    {
    	// Logs only whether a token is present, never the token itself.
    	android.util.Log.d("PAMobile", "getRegId: " + (TextUtils.isEmpty(regId) ? "none" : "present"));
    	return regId;
    }
    
    /**
     * Updated by triggerMessage: the count grows by one for each handled push-message intent, and
     * messageStr holds the last message's fields.
     */
    public static int messageCount = 0;
    public static String messageStr = "";

    /**
     * With clear set, the count is reset to zero before it is read.
     */
    public static int getMessageCount(boolean clear)
    {
    	if(clear)
    		messageCount = 0;
    	
    	return messageCount;
    }
    public static String getMessageStr()
    {
    	return messageStr;
    }
    
    public static String getDeviceName() {
		return android.os.Build.MODEL;
	}

	/**
	 * Returns a fresh random UUID on every call, so it is not a stable identifier.
	 */
	public static String getUUID()
	{
		return UUID.randomUUID().toString();
	}

    public static void startRecording()
    {
        // Uses the shared recorder, which ignores a start while it is already recording.
        PCMRecorder.getInstance().startRecording();
    }

    public static void stopRecording()
    {
        PCMRecorder.getInstance().stopRecording();
    }

    public static void startScanning()
    {
        // Posted to the UI thread, so this can be called from any thread; it returns before the
        // scanner has started.
        me.runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                Scanner.getInstance().start();
            }
        });
    }

    public static void endScanning()
    {
        me.runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                Scanner.getInstance().stop();
            }
        });

    }

    /**
     * Returns the connected Wi-Fi network name without its surrounding quotes, for example a
     * reported "Home" becomes Home; it returns null when Wi-Fi is not connected or the name is
     * empty.
     */
    public static String getCurrentSsid()
    {
        String ssid = null;
        ConnectivityManager connManager = (ConnectivityManager) me.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo.isConnected())
        {
            final WifiManager wifiManager = (WifiManager) me.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID()))
            {
            	ssid = connectionInfo.getSSID();
            	// Each quote is stripped on its own, so a name quoted on only one side still loses
            	// that quote.
            	if(ssid.startsWith("\""))
            		ssid = ssid.substring(1, ssid.length());
            	if(ssid.endsWith("\""))
            		ssid = ssid.substring(0, ssid.length() - 1);
            }
        }
        return ssid;
    }

    public static boolean isWiFiEnabled()
    {
        WifiManager wifiManager = (WifiManager) me.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    /**
     * Builds a JSON array string by hand from the scan results, or returns [] when Wi-Fi is off;
     * an entry looks like {"ssid":"Home","level":"57"}, with the level written as a string.
     */
    public static String getWiFiList()
    {
        if(!isWiFiEnabled())
            return "[]";

        String ssidList = "[";
        WifiManager wifiManager = (WifiManager) me.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Reads the results of the last completed scan; this method does not start a new scan.
        List<ScanResult> wifiList = wifiManager.getScanResults();
        if (wifiList != null) {
            for (int i = 0; i < wifiList.size(); i++)
            {
                if(i != 0)
                    ssidList += ",";

                // Maps the RSSI in dBm onto the range 0 to 99, so the strongest networks report 99
                // rather than 100.
                int level = WifiManager.calculateSignalLevel(wifiList.get(i).level, 100);
                // Backslashes are escaped before quotes, so the backslash added in front of a
                // quote is not doubled again.
                ssidList += "{\"ssid\":\"" + wifiList.get(i).SSID.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"level\":\"" + level + "\"}";
            }
        }
        ssidList += "]";
        return ssidList;
    }
    
    /**
     * Returns true only when storage write permission is already granted; otherwise it shows the
     * rationale or asks the system and returns false, so the caller must try again after the user
     * answers.
     */
    public static boolean checkAlbumPermission() {
		int permissionCheck = ContextCompat.checkSelfPermission(me, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
	      // When the system says a rationale is due, only the message is shown and no request is
	      // made on this call.
	      if (ActivityCompat.shouldShowRequestPermissionRationale(me, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	    	  showMessageBox("", "This app will save snapshot and camera video to album.");
	      } else {
	        ActivityCompat.requestPermissions( me, new String[]{	Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
	      }
	      return false;
	    }
	    return true;
	}
    
    /**
     * Asks for camera permission at once, without a rationale step; the grant arrives
     * asynchronously, so false means the caller should retry later.
     */
    public static boolean checkCameraPermission() {
		int permissionCheck = ContextCompat.checkSelfPermission(me, Manifest.permission.CAMERA);
	    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
	    	     ActivityCompat.requestPermissions( me, new String[]{	Manifest.permission.CAMERA}, REQUEST_CAMERA);
	      return false;
	    }
	    return true;
	}
    public static boolean checkLocationPermission() {
		int permissionCheck = ContextCompat.checkSelfPermission(me, Manifest.permission.ACCESS_COARSE_LOCATION);
	    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
	    	     ActivityCompat.requestPermissions( me, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_ACCESS_COARSE_LOCATION);
	      return false;
	    }
	    return true;
	}
    public static boolean checkMicrophonePermission() {
		int permissionCheck = ContextCompat.checkSelfPermission(me, Manifest.permission.RECORD_AUDIO);
	    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
	    	     ActivityCompat.requestPermissions( me, new String[]{	Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
	      return false;
	    }
	    return true;
	}
    /**
     * Used by callTheNumber; when a rationale is due it only shows the message, so the actual
     * request comes on a later call.
     */
    public static boolean checkCallPhonePermission() {
		int permissionCheck = ContextCompat.checkSelfPermission(me, Manifest.permission.CALL_PHONE);
	    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
	      if (ActivityCompat.shouldShowRequestPermissionRationale(me, Manifest.permission.CALL_PHONE)) {
	    	  showMessageBox("", "This app will call the number.");
	      } else {
	        ActivityCompat.requestPermissions( me, new String[]{	Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE);
	      }
	      return false;
	    }
	    return true;
	}

    /**
     * Posts the text to the main-thread handler, which shows an Ok dialog that calls
     * nativeCallBack("UI_Confirm") when pressed; it can be called from any thread once onCreate
     * has set the handler.
     */
    public static void showMessageBox(final String title, final String msg)
    {
        Message message = new Message();
        message.what=HANDLER_SHOW_DIALOG;
        message.obj = new DialogMessage(title, msg);
        handler.sendMessage(message);
    }

    /**
     * Like showMessageBox but the dialog also has a Cancel button; only Ok reaches native code.
     */
    public static void showConfirmMessageBox(final String title, final String msg)
    {
        Message message = new Message();
        message.what=HANDLER_SHOW_CONFIRM_DIALOG;
        message.obj = new DialogMessage(title, msg);
        handler.sendMessage(message);
    }

    public static void openURL(String url)
    {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        // If no app can handle the URL, startActivity throws ActivityNotFoundException back to the
        // caller.
        me.startActivity(i);
    }
    static public String lpAccountId = "YOUR_LP_ACCOUNT_ID";
    static public void lpInitChat()
    {
    	LiveChatActivity.initChat();

    }
    static public void lpBeginChat()
    {
    	// Reuses the intent of the LiveChatActivity view already held, if there is one; otherwise
    	// it starts a new LiveChatActivity.
    	if(LiveChatActivity.liveChatView == null){
	    	Intent i = new Intent(me.getBaseContext(), LiveChatActivity.class);
	    	me.startActivity(i);
    	}
    	else{
	    	me.startActivity(LiveChatActivity.liveChatView.getIntent());
    	}
    }
    /**
     * Launches the app with this package if it is installed; otherwise it opens the store listing,
     * using the market: scheme when the store app is present and the web page when it is not.
     */
    static public void loadRingDoorbell()
    {
    	String myAppName = "com.ringapp";
        Intent i = me.getPackageManager().getLaunchIntentForPackage(myAppName);
        
        // Each else binds to the nearest open if: the first pairs with the store check and the
        // second with i == null, so an installed app is launched directly.
        if(i == null)
	        if (me.getPackageManager().getLaunchIntentForPackage("com.android.vending") != null)
	        	me.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + myAppName)));
	        else
	        	me.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + myAppName)));
	        else
	        	me.startActivity(i);
    }
    
    static public boolean hasConnection(){
	      ConnectivityManager cm = (ConnectivityManager) me.getSystemService(Context.CONNECTIVITY_SERVICE);
	      // True when there is an active network that is connected or still connecting.
	      return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * Uses the last three characters of the URL as the extension for the MIME lookup, so a URL
     * ending in clip.mp4 gets video/mp4; a URL shorter than three characters makes substring
     * throw, and the extension falls back to mp4.
     */
    public static void playVideo(String url)
    {
    	String extension = "mp4";
    	try{
	    	extension = url.substring(url.length() - 3, url.length());
    	}
    	catch(Exception e)
    	{
    		extension = "mp4";
    	}
    	// An unknown extension yields a null MIME type, and the intent then carries only the URI.
    	String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), mimeType);
		me.startActivity(intent);
    }
    
    public static void hideSystemStatusBar(boolean hidden)
    {
    }
    
    /**
     * Starts token registration in RegistrationIntentService when Play services are usable; the
     * service works on its own thread, so regId may not be set yet when it is logged below, and
     * callers read it later through getRegId.
     */
    public static void serverRegister(String broker) {
    	android.util.Log.d("PAMobile", "serverRegister++++enter");

    	if(admAvailable){
        	android.util.Log.d("PAMobile", "serverRegister++++++return with admAvailable true");
    		return;
    	}
    	try{
        	android.util.Log.d("PAMobile", "serverRegister+++++++start register");
	    	if (checkPlayServices()) {
	    		Intent intent = new Intent(me, RegistrationIntentService.class);
	    		me.startService(intent);
	    	}
        	android.util.Log.d("PAMobile", "serverRegister+++++++regId===" + (TextUtils.isEmpty(regId) ? "none" : "present") + "---");
    	}
    	catch(Exception e)
    	{
    		android.util.Log.d("PAMobile", "GCM Register exception: " + e);
    	}
    }
    /**
     * Returns true only when Play services report SUCCESS; for a problem the user can fix, it also
     * shows the system's resolution dialog on me.
     */
    public static boolean checkPlayServices() {
    	Log.i("PAMobile", "checkPlayServices==enter");

        final GoogleApiAvailability api = GoogleApiAvailability.getInstance();

        final int result = api.isGooglePlayServicesAvailable(me);
        if (result != ConnectionResult.SUCCESS) {
        	Log.i("PAMobile", "checkPlayServices==not success");
            if (api.isUserResolvableError(result)) {
                api.getErrorDialog(me, result,
                        9000).show();
            } else {
                Log.i("PAMobile", "This device is not supported.");
            }
            return false;
        }
    	Log.i("PAMobile", "checkPlayServices==success");

        return true;
    }
    /**
     * Copies a snapshot into DCIM/Camera on external storage under a time-stamped name, then
     * registers it in MediaStore as a JPEG so that gallery apps list it.
     */
    public static void saveToAlbum(String fileName)
    {
        Date dt = new Date(System.currentTimeMillis());
        // The pattern gives 14 digits, and the substring below drops the first two year digits,
        // leaving a 12-digit yyMMddHHmmss stamp that serves as the file-name prefix and the TITLE.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
        String strTime = sdf.format(dt);
        strTime = strTime.substring(2, strTime.length());
        // i stays at the full length, so each '/' found sets lastSegment to everything after it up
        // to the end, and the last '/' decides the result.
        int i = fileName.length(), i1 = 0;
        String lastSegment = "";
        // keep the text after the last '/' as the extension part of the new name
        while (i1 < fileName.length())
        {
          if (fileName.substring(i1, i1 + 1).equals("/"))
          {
            lastSegment = fileName.substring(i1+1, i).trim();
          }
            i1++;
        }
        String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        System.out.println("getExternalStorageDirectory: " + sdCardPath);
        // lastSegment holds the whole last path segment. "/a/b/snap.jpg" becomes
        // "<stamp>.snap.jpg", and a name without '/' ends in a bare ".".
        String dstFileName = strTime + "." + lastSegment;
        try (FileInputStream fileInputStream = new FileInputStream(fileName);
             FileOutputStream fileOutputStream = new FileOutputStream(sdCardPath + "/DCIM/Camera/" + dstFileName)) {
            int byteread = 0;
            // Copies in 1 KB chunks; the target file is created or truncated, and
            // try-with-resources closes both streams.
            byte[] buffer = new byte[1024];
            while ((byteread = fileInputStream.read(buffer)) > 0)
            {
                fileOutputStream.write(buffer, 0, byteread);
            }

            System.out.println("File copied.");
        } catch (FileNotFoundException ex) {
            System.out.println(ex.getMessage());
            return;
        } catch (IOException ioe) {
            System.out.println(ioe.getMessage());
            return;
        }
        // This step runs only when the copy succeeded.
        ContentValues values = new ContentValues();
        try {
            File fi = new File (sdCardPath + "/DCIM/Camera/" + dstFileName);
            File parentFile = fi.getParentFile();
            String bucketParentPath    = parentFile.toString().toLowerCase();
            String bucketParentName  = parentFile.getName().toLowerCase();
            values.put(MediaStore.Images.Media.TITLE, strTime);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, dstFileName);
            values.put(MediaStore.Images.Media.DESCRIPTION, "live video");
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.ORIENTATION, 0);
            // The bucket id is the hash of the lowercased folder path, and the bucket display name
            // is the lowercased folder name.
            values.put(MediaStore.Images.Media.BUCKET_ID, bucketParentPath.hashCode());
            values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucketParentName);
            values.put(MediaStore.Images.Media.SIZE, fi.length());
            values.put(MediaStore.Images.Media.DATA, sdCardPath + "/DCIM/Camera/" + dstFileName);
            // A failure while building or inserting the row is only printed, and the copied file
            // stays in place.
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Follows the same copy-then-register flow as saveToAlbum, but keeps the source file's own
     * name and registers a video/mp4 row; for example /a/b/rec.mp4 is copied to
     * DCIM/Camera/rec.mp4 and replaces any file of that name.
     */
    public static void saveVideoToAlbum(String fileName)
    {
        String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        System.out.println("getExternalStorageDirectory: " + sdCardPath);

        // split drops trailing empty strings, so a path ending in '/' uses its last non-empty
        // segment.
        String arr[] = fileName.split("/");
        String dstFileName = arr[arr.length-1];
        try (FileInputStream fileInputStream = new FileInputStream(fileName);
             FileOutputStream fileOutputStream = new FileOutputStream(sdCardPath + "/DCIM/Camera/" + dstFileName)) {
            int byteread = 0;
            byte[] buffer = new byte[1024];
            while ((byteread = fileInputStream.read(buffer)) > 0)
            {
                fileOutputStream.write(buffer, 0, byteread);
            }

            System.out.println("File copied.");
        } catch (FileNotFoundException ex) {
            System.out.println(ex.getMessage());
            return;
        } catch (IOException ioe) {
            System.out.println(ioe.getMessage());
            return;
        }
        ContentValues values = new ContentValues();
        try {
            File fi = new File (sdCardPath + "/DCIM/Camera/" + dstFileName);
            File parentFile = fi.getParentFile();
            String bucketParentPath    = parentFile.toString().toLowerCase();
            String bucketParentName  = parentFile.getName().toLowerCase();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, dstFileName);
            values.put(MediaStore.Video.Media.DESCRIPTION, "recording");
            values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.SIZE, fi.length());
            values.put(MediaStore.Video.Media.DATA, sdCardPath + "/DCIM/Camera/" + dstFileName);
            contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
    
    @SuppressLint("NewApi")
	public static void smsTheNumber(String num)
    {
    	// Opens the SMS composer addressed to num; a failure, such as no matching app, is only
    	// logged.
    	android.util.Log.d("PAMobile", "sms: " + num);
    	try
    	{
	        Intent intent = new Intent(Intent.ACTION_SENDTO);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.setType("vnd.android-dir/mms-sms");
	        intent.setData(Uri.parse("sms:" + num));
	        me.startActivity(intent);
    	}
    	catch(Exception e)
    	{
    		android.util.Log.d("PAMobile", "sms: " + e.getMessage());
    	}
    }
    
  @SuppressLint("NewApi")
public static void callTheNumber(String num)
  {
		// Calls directly only when call permission is already granted; otherwise the check has
		// shown a message or asked, and the caller must call again after the user answers. A
		// failure to start the call is swallowed.
		if(!checkCallPhonePermission()) return;

	  	try{
	        Intent callIntent = new Intent(android.content.Intent.ACTION_CALL, android.net.Uri.parse("tel:" + num));
	        me.startActivity(callIntent);
	  	} catch(Exception e)
        {
        }
  }
    
    /**
     * Finds this package's process among the running processes and reports background when its
     * importance is anything other than foreground; when no entry matches, it returns false.
     */
    public static boolean isBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> tasks = am.getRunningAppProcesses();
        for (RunningAppProcessInfo appProcess : tasks) {
        	
            if (appProcess.processName.equals(context.getPackageName())) {
                if (appProcess.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    Log.i("后台", appProcess.processName);
            		Log.d("PAMobile", "isBackground: true ------------------------------");
                    return true;
                } else {
                    Log.i("前台", appProcess.processName);
            		Log.d("PAMobile", "isBackground: false ------------------------------");
                    return false;
                }
            }
        }
        return false;
    }
    
    /**
     * Implemented in native code; the Ok buttons of both dialogs send the string UI_Confirm
     * through it.
     */
    private static native void nativeCallBack(String type);
    public static native void nativeSendImageData(int w, int h, byte[] data, boolean isBlank);
    /**
     * PCMRecorder's reading thread feeds this with 16-bit little-endian PCM bytes, 2048 per call.
     */
    public static native void nativeSendAudioData(byte[] data);

    public static void setCrittercismUsername(String username)
    {
    }


	/**
	 * Must run on the main thread; it is reached through the handler from showMessageBox.
	 */
	private void showAlertDialog(final String title, final String message)
	{
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton("Ok",
	        new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	nativeCallBack("UI_Confirm");
	            }
	        })
		.create()
		.show();
	}

	/**
	 * Reached through the handler from showConfirmMessageBox; Cancel only closes the dialog, so
	 * native code hears nothing in that case.
	 */
	private void showConfirmDialog(final String title, final String message)
	{
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton("Ok",
	        new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	nativeCallBack("UI_Confirm");
	            }
	        })
		.setNegativeButton("Cancel",
	        new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                // do nothing
	            }
	        })
		.create()
		.show();
	}
	
	private SDLActivity sdl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		// Sets up the shared state the static helpers need, in this order: the content resolver,
		// SDL's JNI bindings and the dialog handler, and only then handles the launch intent.
		super.onCreate(savedInstanceState);
		
		getActionBar().hide();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		contentResolver = getContentResolver();
		SDL.setupJNI();
		sdl = new SDLActivity();
		
		// A Handler built without a looper binds to the thread running onCreate, which is the main
		// thread, so the dialogs are created there.
		handler = new Handler(){
			 
            @Override
            public void handleMessage(Message msg) {
                
                switch (msg.what) {
                case HANDLER_SHOW_DIALOG:
                {
                	showAlertDialog(((DialogMessage)msg.obj).title, ((DialogMessage)msg.obj).message);
                    break;
                }

                case HANDLER_SHOW_CONFIRM_DIALOG:
                {
                	showConfirmDialog(((DialogMessage)msg.obj).title, ((DialogMessage)msg.obj).message);
                    break;
                }

                default:
                    break;
                }
                
            }
             
        };
        
        // Acts on a chat payload or push message carried by the launch intent;
        // lpNotificationIntent is cleared afterwards, so that intent is acted on at most once.
        triggerMessage(getIntent());
        
        //reset
        lpNotificationIntent = null;
	}

    /**
     * Checked first by triggerMessage for a chat payload; it is reset to null after onCreate,
     * onPause and onResume, so a value set elsewhere is used by at most one trigger.
     */
    public static Intent lpNotificationIntent;
	
	@Override
    protected void onPause() {
        super.onPause();
        
        // Each component is marked paused before it is stopped, so onResume restarts only what was
        // actually running.
        if (Scanner.getInstance().isRunning)
        {
            Scanner.getInstance().paused = true;
            Scanner.getInstance().stop();
        }
        if(PCMRecorder.getInstance().isRecording)
        {
            PCMRecorder.getInstance().paused = true;
            PCMRecorder.getInstance().stopRecording();
        }
        SDLActivity.nativePause();
        
        //reset
        lpNotificationIntent = null;
    }
	
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so the triggerMessage call in onResume, which runs after
        // onNewIntent, sees the new intent.
        setIntent(intent);
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        
        // Each paused flag is cleared before the restart, so the next pause decides afresh what to
        // restart.
        if(Scanner.getInstance().paused)
        {
            Scanner.getInstance().paused = false;
        	me.runOnUiThread(new Runnable() {
                
                @Override
                public void run() 
                {
                    Scanner.getInstance().start();            
                }
            });
        }
        if(PCMRecorder.getInstance().paused)
        {
            PCMRecorder.getInstance().paused = false;
            PCMRecorder.getInstance().startRecording();
        }
        SDLActivity.nativeResume();
        
        // A new intent with a message extra increments messageCount once.
        triggerMessage(getIntent());
        //reset
        lpNotificationIntent = null;
        isAppBackground = false;
    }
	   
	/**
	 * Checks, in this order, lpNotificationIntent for a chat payload, the given intent for a chat
	 * payload, and the given intent for a push message; the first match is acted on and the rest
	 * are skipped.
	 */
	private void triggerMessage(Intent intent)
	{
		 if(lpNotificationIntent != null)
		 {
		    	//check live chat information
		    	if(lpNotificationIntent.getStringExtra("payload") != null)
		    	{
		    		lpBeginChat();
		    		return;
		    	}
		 }
 				
		 if(intent != null)
		 {
		    	//check live chat information
		    	if(intent.getStringExtra("payload") != null)
		    	{
		    		// Clearing the extras before opening chat keeps the same intent from opening
		    		// chat again on the next resume.
		    		intent.replaceExtras(new Bundle());
		    		lpBeginChat();
		    		return;
		    	}
		 }
		
        if(intent.getStringExtra("message") == null)
        {
        	return;
        }
        else
        {
	        android.util.Log.d("PAMobile", "pending message: " + intent.getStringExtra("message"));
        }
        
        //push message
        messageCount++;
        // Fields are joined with '|', and a missing extra becomes the text null; for example
        // message Door with i set to 7 and nothing else gives Door|7|null|null|null.
        messageStr = intent.getStringExtra("message")
					                			+ "|" + intent.getStringExtra("i")
					                			+ "|" + intent.getStringExtra("k")
					                			+ "|" + intent.getStringExtra("t")
					                			+ "|" + intent.getStringExtra("v");
        // The handled extras are cleared, so a later resume with this intent does not count it again.
        intent.replaceExtras(new Bundle());
	}


	@TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onDestroy() 
    {
            // The native surface is torn down first, then the process ends, so a new launch starts
            // with fresh static state.
            SDLActivity.onNativeSurfaceDestroyed();
        //kill the whole process
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }
}
