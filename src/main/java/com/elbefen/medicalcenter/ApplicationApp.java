/*
 * Holds the app's process-wide state in public static fields and fills it in once in onCreate,
 * which other code then reads and writes directly. onCreate builds the storage folders first,
 * because the crash handler needs savePath. It then opens the local SQLite database, wraps it in
 * the MCDBDispose helper, and creates the Volley queue and preference stores. Next it restores the
 * signed-in user from the "userInfo" preferences and the MsgUserInf table, then starts the map
 * SDK, the push manager and the next alarm. The static helpers clickInterval and toastShow share
 * clickTime and the single toast.
 */
package com.elbefen.medicalcenter;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.baidu.mapapi.SDKInitializer;
import com.elbefen.medicalcenter.helper.MCDBDispose;
import com.elbefen.medicalcenter.helper.MsgDispose;
import com.elbefen.medicalcenter.helper.MsgNotification;
import com.elbefen.medicalcenter.schedule.Alarms;
import com.elbefen.mynciclib.helper.CrashHandler;
import com.elbefen.mynciclib.lib.SmartMemoryCache;
import com.elbefen.mynciclib.pushmessage.PushManager;

import java.io.File;

import org.json.JSONObject;

public class ApplicationApp extends Application {
	
    /**
     * One database connection for the whole process, opened in onCreate and passed to mamsDB, so
     * both use the same handle.
     */
    public static SQLiteDatabase db;
    public static RequestQueue mQueue;
    public static SharedPreferences preferences,Alertpreferences;
    public static String lastpage="";
    /**
     * 1024 * 50 = 51200 bytes.
     */
    public static final int fileblockSize = 1024 * 50;
    public static String TAG = "mams";
    public static String savePath = "";
    public static String selfName = "", accountName ="", securitycode ="",errfileName = "crash.errlog",alarm_level="0";
    /**
     * -1 means no stored user, and onCreate then skips restoring the account fields.
     */
    public static long selfId = -1L;
    public static String clientId=null;
    public static String selfFace = "";
    public static int currentChatID = -1;
    public static boolean isvisitor = false,logintrue=false,showlog=true,shownotify=false,showphonefloat=true,isGetOnLine=false,topmsgpreview=false;
    public static long clickTime = 0;
    /**
     * Appended to either the external storage root or the internal files directory in
     * createFileDir to form savePath.
     */
    public final static String  dirPath = "/Elbefen/.medicalcenter";
    public static String updateUrl = "http://updates.example/download?app=medcenter",ipAdd="updates.example";
    public static int port=1235,updateport=1234;
    public static int msgID=-1;
    /**
     * copyContent and groupLastMsg start as empty objects, while the other two stay null until
     * assigned elsewhere.
     */
    public static JSONObject baijiaxing = null,isonline=null,copyContent=new JSONObject(),groupLastMsg=new JSONObject();
    public static MCDBDispose mamsDB = null;
    public static MsgDispose msgDispose = null;
    public static Toast toast;
    public static MsgNotification appNotification = null;
    public static CrashHandler mamsCrashHandler = null;
    public static NotificationManager nm = null;
    public static Notification msgnotification = null;
    public static long UpdateTime=0;
    public static Context context=null;
    /**
     * Created at class load rather than in onCreate, so it exists even before onCreate runs.
     */
    public static SmartMemoryCache memoryCache = new SmartMemoryCache();
    public static PushManager pushM=null;
	public static String boardcastId="";
    public static int  alarmCount4StatusBar=0,tempVib=1,tempEnable=1;
    public static String tempAlert="";

    @Override
	public void onCreate() {
        context = this;
        // Must come before the crash handler init, because savePath is still "" until this call
        // sets it.
        createFileDir();
        db = openOrCreateDatabase("medicalcenter.db", Context.MODE_PRIVATE, null);
        mamsCrashHandler=new CrashHandler();
        mamsCrashHandler.init(this,savePath,errfileName);

        mamsDB = new MCDBDispose(db);
        mamsDB.createTable();
        appNotification = new MsgNotification(this);
        msgDispose = new MsgDispose(getApplicationContext());
        mQueue = Volley.newRequestQueue(context);
        preferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        Alertpreferences = getSharedPreferences("alertList", Context.MODE_PRIVATE);

        // If no id was ever stored, the default -1 leaves securitycode, accountName, selfName and
        // selfFace at "".
        selfId = preferences.getLong("selfId", -1L);
        if(selfId != -1L){
            try {
                securitycode = preferences.getString("securitycode", "");
                accountName = preferences.getString("accountName", "");
                // Any failure here, such as a missing column making getString throw, is printed
                // and startup continues. The fields already read keep their values.
                final Cursor c = mamsDB.querySQL("select * from MsgUserInf where id=" + selfId);
                try {
                    // Only the first matching row is read. If no row exists, selfFace and selfName
                    // stay "".
                    if (c.moveToFirst()) {
                        selfFace = c.getString(c.getColumnIndex("faceurl"));
                        selfName = c.getString(c.getColumnIndex("loginname"));
                    }
                } finally {
                    c.close();
                }
            }catch (Exception e){e.printStackTrace();}
        }
        // Catches Throwable rather than Exception, so an Error raised while loading the map SDK
        // does not stop the rest of startup.
        try {
            SDKInitializer.initialize(this);
        }catch (Throwable e){e.printStackTrace();}
        Log.w("application", "application launcher twice");
        final SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Read from the default preference file, not from "userInfo". It is "" when never stored.
        boardcastId = defaultPreferences.getString("boardcastid","");
        pushM = new PushManager();
        pushM.startWork(getApplicationContext());
        //开启闹钟服务
        Alarms.setNextAlert(context);
        super.onCreate();
    }

    /**
     * Chooses external storage only when its state is MEDIA_MOUNTED, otherwise falls back to the
     * internal files directory, then creates each folder that does not yet exist. mkdirs also
     * creates missing parents, so the nested paths do not depend on the order of these steps.
     */
    public void createFileDir() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            savePath = Environment.getExternalStorageDirectory().getPath()
                    + dirPath;
        } else {
            savePath = getFilesDir().getPath() + dirPath;
        }
        File path = new File(savePath);
        if (!path.exists()) {
            path.mkdirs();
        }
        File pathimgdir = new File(savePath+"/img/");
        if(!pathimgdir.exists()) {
            pathimgdir.mkdirs();
        }
        File pathimgcache = new File(savePath+"/img/imgcache/");
        if(!pathimgcache.exists()) {
            pathimgcache.mkdirs();
        }
        File jsscache = new File(savePath+"/webcache/");
        if(!jsscache.exists()) {
            jsscache.mkdirs();
        }
        File pathimgwrite = new File(savePath+"/img/write/");
        if(!pathimgwrite.exists()) {
            pathimgwrite.mkdirs();
        }
        File tuyaFile = new File(savePath+"/img/style/tuya/");
        if(!tuyaFile.exists()) {
            tuyaFile.mkdirs();
        }
        File pathvoicedir = new File(savePath+"/voice/");
        if(!pathvoicedir.exists()) {
            pathvoicedir.mkdirs();
        }
        File pathfilesdir = new File(savePath+"/files/");
        if(!pathfilesdir.exists()) {
            pathfilesdir.mkdirs();
        }
        File pathstyledir = new File(savePath+"/style/face/");
        if(!pathstyledir.exists()) {
            pathstyledir.mkdirs();
        }
        File pathfaceupdir = new File(savePath+"/style/face/upload/");
        if(!pathfaceupdir.exists()) {
            pathfaceupdir.mkdirs();
        }
        File pathotherdir = new File(savePath + "/other/");
        if (!pathotherdir.exists()) {
            pathotherdir.mkdirs();
        }
    }

    /**
     * Returns true when the previous accepted click was at most millis ago. clickTime only moves
     * on an accepted click, so rapid taps do not extend the window. Example with millis 500 and
     * clickTime 1000: a call at 1300 gives 300, so it returns true; a call at 1600 gives 600, so
     * clickTime becomes 1600 and it returns false.
     */
    public static boolean clickInterval(int millis) {
        boolean ret = false;
        // 快速点击监听
        if (Math.abs(System.currentTimeMillis() - clickTime) > millis) {
            clickTime = System.currentTimeMillis();
        } else {
            ret = true;
        }
        return ret;
    }

    /**
     * One Toast is reused, so a new message replaces the visible text instead of queueing another
     * toast. Needs context from onCreate; errors are only printed. Worker threads do not run
     * a looper, so a call from one is handed to the main thread.
     */
    public static void toastShow(final String showstring)
    {
        // The posted call runs on the main looper, so the recursive call passes this check and
        // shows the text.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    toastShow(showstring);
                }
            });
            return;
        }
        try {
            // The first call creates the toast from the application context, so context must
            // already be set by onCreate.
            if (toast == null) {
                toast = Toast.makeText(context, showstring, Toast.LENGTH_SHORT);
            } else {
                toast.setText(showstring);
            }
            toast.show();
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Android calls onTerminate only in emulated process environments, so on devices the database
     * normally stays open until the process ends. Errors from close are ignored.
     */
    public void onTerminate(){
        try {
            if(db != null)
                db.close();
        }catch (Exception e){}
        Log.e("application", "onTerminate");
        super.onTerminate();
    }
}
