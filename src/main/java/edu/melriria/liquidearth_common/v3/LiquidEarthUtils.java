package edu.melriria.liquidearth_common.v3;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Random;

/**
 * SELF is declared before the static block, so it already exists when the block fills in its
 * fields.
 */
public class LiquidEarthUtils {
	static final String CRASH_REPORTING = "crash_reporting";
	static final String API_URL = "http://climate.example/api/";
	static final LiquidEarthUtils SELF = new LiquidEarthUtils();
	static {
		SELF.climateApi = new ClimateApiMethods(API_URL);
		SELF.httpClient = new LiquidEarthHttpClient();
	}
	ClimateApiMethods climateApi;
	LiquidEarthHttpClient httpClient;

	/**
	 * Limit class scope as static Client class
	 */
	static class Client {
		/**
		 * These keep their defaults until ExceptionHandler.register fills them. FILES_PATH stays
		 * null until then, so trace paths built earlier begin with the text "null".
		 */
		public static String FILES_PATH     = null;
		public static String APP_VERSION    = "unknown";
		public static String APP_PACKAGE    = "unknown";
		public static String PHONE_MODEL    = "unknown";
		public static String ANDROID_VERSION= "unknown";
		public static String CLIENT_IP      = "unknown";
		public static String TRACE_VERSION  = "0.3.0";
	}
	
	/**
	 * Attempts to get server_url from shared preferences
	 * @param context
	 * @return server_url or null, if not found
	 */
	public static String getApiUrl(Context context) {
		// An empty value becomes null, and a trailing slash is added if missing, so "api" becomes
		// "api/".
		String apiUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("server_url", "");
		if (apiUrl == null || apiUrl.length()<1) {
			apiUrl = null;
		} else if (apiUrl.charAt(apiUrl.length()-1) != '/') {
			apiUrl += '/';
		}
		return apiUrl;
	}

	/**
	 * Retrieves info on network connection
	 * @param ctx
	 */
	public static void networkInfo(Context ctx) {
		ConnectivityManager conMan = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
		if (networkInfo == null) {
			Log.i("Connected state", "no active network");
			return;
		}
		Log.i("Connected state", networkInfo.getState().toString());
		if (networkInfo.isConnected()) {
			Log.i("Connected", networkInfo.toString());
		}
	}

	/**
	 * Retrieves info on wireless connection
	 * @param ctx
	 */
	public static void wifiInfo(Context ctx) {
		WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		Log.i("wifiInfo", wifiManager.getConnectionInfo().toString());
	}

	/**
	 * Retrieves info based on the approximate location of the device
	 * @param ctx
	 */
	public static void coarseLocationInfo(Context ctx) {
		LocationManager lManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		Location last = lManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		Log.i("log", last != null ? last.toString() : "no last known location");
	}

	/**
	 * Is there any type of connection to the internet?
	 * @param ctx
	 * @return true if internet connection exists, false otherwise
	 */
	public static boolean isOnline(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return (netInfo != null &&
			netInfo.isConnectedOrConnecting());
	}

	/**
	 * generic error handler
	 * @param exc the exception, if there was one
	 * @param tag a tag for filtering logs
	 * @param msg an error message
	 */
	public static void err(Exception exc, String tag, String msg) {
		// Only the method name of each stack frame is logged, not the class or line.
		Log.e(tag, msg);
		if (exc != null) {
			final StackTraceElement[] elements = exc.getStackTrace();
			for (StackTraceElement element : elements) {
				Log.e(tag, element.getMethodName());
			}
		}
	}

	/**
	 * The uncaught default exception handler
	 */
	class DefaultExceptionHandler implements UncaughtExceptionHandler   {

		private static final String TAG = "edu.melriria.liquidearth.v2" +
			".DefaultExceptionHandler";

		// The handler that was in place before - probably a generic one
		private UncaughtExceptionHandler defExHndlr;


		/**
		 * Initialization
		 * @param    pHandler    The handler that was in place before
		 */
		public DefaultExceptionHandler(UncaughtExceptionHandler pHandler)
		{
			defExHndlr = pHandler;
		}


		/**
		 * What to do when an uncaught exception is thrown by the App
		 * @param    pThread        The thread that was running when the exception occured
		 * @param    pException    The exception
		 */
		@Override
		public void uncaughtException(Thread pThread, Throwable pException) {
			StringWriter stackTrace = new StringWriter();
			pException.printStackTrace(new PrintWriter(stackTrace));
			try {
				// We gather here all important informations such that we can send this info to the server at the next
				// run of the app
				String randomNumber = Integer.toString(new Random().nextInt(99999));
				String suffix = Client.APP_VERSION + "-" + randomNumber;
				Log.d(TAG,"Writing unhandled exception to: " +
					Client.FILES_PATH + "/" + suffix + ".stacktrace");
				BufferedWriter buffWr = new BufferedWriter(
					new FileWriter(Client.FILES_PATH + "/" +
						suffix + ".stacktrace"));
				// This line order (Android version, phone model, then the trace) is what
				// submitStackTraces expects when it reads the file back.
				buffWr.write(Client.ANDROID_VERSION + "\n");
				buffWr.write(Client.PHONE_MODEL + "\n");
				buffWr.write(stackTrace.toString());
				buffWr.flush();
				buffWr.close();
			} catch (Exception ebos) {
				ebos.printStackTrace();
			}
			Log.d(TAG, stackTrace.toString());
			
			// The previous handler still runs, so the platform's usual crash handling follows the
			// file write.
			defExHndlr.uncaughtException(pThread, pException);
		}
	}

	/**
		Class processes uncaught exceptions
	*/
	public static class ExceptionHandler {
		public static String TAG = "edu.melriria.liquidearth" +	".LiquidEarthUtils";
		private static String[] stackTraceFileList = null;
		
        /**
         * Returns whether trace files existed when called. Uploading and installing the handler
         * happen later on a background thread, so a crash before that thread runs is not written
         * to a file.
         */
        public static boolean register(Context context) {
        	boolean gotTrace = false;
        	Log.i(TAG, "Registering default exceptions handler");
			PackageManager pm = context.getPackageManager();
       		try {
				PackageInfo pi = pm.getPackageInfo( context.getPackageName(), 0 );
				Client.APP_VERSION = pi.versionName;
				Client.APP_PACKAGE = pi.packageName;
				Client.FILES_PATH = context.getFilesDir().getAbsolutePath();
				Client.PHONE_MODEL = Build.MODEL;
				Client.ANDROID_VERSION = Build.VERSION.RELEASE;
			} catch (NameNotFoundException nnfox) {
				nnfox.printStackTrace();
			}
			// Crash reports go to the server_url server when it is set.
			String apiUrl = getApiUrl(context);
			SELF.climateApi = new ClimateApiMethods(apiUrl != null ? apiUrl : API_URL);
			Log.i( TAG, "TRACE_VERSION: " + Client.TRACE_VERSION );
			Log.d( TAG, "APP_VERSION: " + Client.APP_VERSION );
			Log.d( TAG, "APP_PACKAGE: " + Client.APP_PACKAGE   );
			Log.d( TAG, "FILES_PATH: "  + Client.FILES_PATH    );
			
			String[] stacktraces = findTraces();
        	if (stacktraces.length>0)
        		gotTrace = true;
        	else
        		gotTrace = false;
			
            // Get current handler
            new Thread() {

                @Override
                public void run() {
                    // Submit stack traces saved by earlier runs
            		submitStackTraces();
                     // Get saved uncaught exception handler
			        UncaughtExceptionHandler ucxh = Thread.getDefaultUncaughtExceptionHandler();
			        if (ucxh != null) {
            			Log.d(TAG, "current handler class="+ucxh.getClass().getName());
            		}
                    // Skips installation when our handler is already the default, so repeated
                    // register calls do not chain it onto itself.
                    if( ! ( ucxh instanceof DefaultExceptionHandler ) ) {
                        // Redirect the uncaught exceptions to our own method for processing
                        Thread.setDefaultUncaughtExceptionHandler( SELF. new DefaultExceptionHandler( ucxh));
                    }   
                }
            }.start();
			return gotTrace;
        }


		/**
		 * The url is only logged.
		 */
		public static void register(Context context, String url) {
			Log.i(TAG, "Registering default exceptions handler: " + url);
			register(context);
		}


		/**
		 * The first listing is cached for the life of the process. Trace files written afterwards
		 * are neither submitted nor deleted by later calls.
		 */
		private static String[] findTraces() {
			String[] tmpList;
			if (stackTraceFileList != null) {
				tmpList = stackTraceFileList;
			} else {
				File dir = new File(Client.FILES_PATH + "/");
				dir.mkdir();
				FilenameFilter filter = new FilenameFilter() { 
					public boolean accept(File dir, String name) { 
						return name.endsWith(".stacktrace");
					}
				};
				tmpList = dir.list(filter);
				stackTraceFileList = tmpList;
			}
			return tmpList;
		}


		/**
		*  Sends saved stack traces to the server and deletes their files
		*/
		public static void submitStackTraces() {
			try {
				Log.d( TAG, "Looking for exceptions in: " + Client.FILES_PATH );
				String[] list = findTraces();
				int num = list.length;
				if( list != null && num > 0 ) {
					Log.d( TAG, "Found "+num+" stacktrace(s)" );
					for( int i=0; i < num; i++ ) {
						String path = Client.FILES_PATH + "/" + list[i];
						// The version is the file name up to the first "-", so
						// "1.2-4711.stacktrace" gives "1.2".
						String version = list[i].split("-")[0];
						Log.d( TAG, "Stacktrace in file '" + path + "' belongs to version " + version );
						StringBuilder contents = new StringBuilder();
						final BufferedReader in = new BufferedReader( new FileReader( path ) );
						String line = null;
						// First line holds the Android version
						String androidVersion = null;
						// Second line holds the phone model
						String phoneModel = null;
						while( ( line = in.readLine() ) != null ) {
							if( androidVersion == null ) {
								androidVersion = line;
							} else if( phoneModel == null ) {
								phoneModel = line;
							} else {
								contents.append( line );
								contents.append( System.getProperty( "line.separator" ) );
							}
						}
						in.close();
						Log.d( TAG, "Transmitting stack trace: " + contents.toString() );
						LiquidEarthHttpClient httpclient = new LiquidEarthHttpClient();

						// Parameters are set on the shared crash_reporting method before each
						// post, overwriting the previous file's values.
						LiquidEarthUtils.SELF.climateApi.setMethodParam("crash_reporting", "package_name", Client.APP_PACKAGE);
						LiquidEarthUtils.SELF.climateApi.setMethodParam("crash_reporting", "package_version", Client.APP_VERSION);
						LiquidEarthUtils.SELF.climateApi.setMethodParam("crash_reporting", "phone_model", phoneModel);
						LiquidEarthUtils.SELF.climateApi.setMethodParam("crash_reporting", "android_version", androidVersion);
						LiquidEarthUtils.SELF.climateApi.setMethodParam("crash_reporting", "stacktrace", contents.toString());
						ApiMethod climateApiCall = LiquidEarthUtils.SELF.climateApi.getMethod(LiquidEarthUtils.SELF.climateApi.getMethodIndex("crash_reporting"));
						try {
							String someInfo = (String)httpclient.post(climateApiCall.getUrl().toString(), climateApiCall.getParams());
						} finally {
							// Each file gets its own client: close its connections.
							httpclient.getConnectionManager().shutdown();
						}
					}
				}
				try {
					String[] list2 = findTraces();
					int i=0;
					while (i<list2.length) {
						final File f = new File(Client.FILES_PATH + "/" + list2[i] );
						f.delete();
						i++;
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
            } catch( Exception e ) {
                e.printStackTrace();
				try {
					String[] list2 = findTraces();
					int i=0;
					while (i<list2.length) {
						final File f = new File(Client.FILES_PATH + "/" + list2[i] );
						f.delete();
						i++;
					}
				} catch (Exception e2) {
					e2.printStackTrace();
            	}
            } finally {
            	// Whatever happens above, the cached trace files are deleted, whether or not the
            	// upload succeeded.
            	try {
					String[] list2 = findTraces();
					int i=0;
					while (i<list2.length) {
						final File f = new File(Client.FILES_PATH + "/" + list2[i] );
						f.delete();
						i++;
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}

}
