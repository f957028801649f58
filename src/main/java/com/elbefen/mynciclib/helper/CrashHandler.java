/*
 * Records uncaught exceptions to a log file and uploads that file over a socket. init stores the
 * context and file location, installs the singleton as the default uncaught-exception handler, and
 * tries to upload anything left from before. On a crash, handleException appends device, network
 * and app details plus the stack trace to the file, then starts another upload. Each upload runs
 * on a new thread and sends a JSON array holding a fresh header and the whole file; a reply
 * starting with "+" removes the bytes it sent. Every write, read and trim of the file locks on
 * CrashHandler.class.
 */
package com.elbefen.mynciclib.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;

/**
 * init must run before any crash reaches this handler, because context, savePath and errorfilename
 * are only set there.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static final boolean DEBUG = true;

    // CrashHandler实例
    private static CrashHandler INSTANCE;

    // 程序的Context对象
    private Context context;
    
    // 系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    /**
     * Together with errorfilename, this names the single log file that handleException appends to
     * and socketSendCrashLog reads and trims. Both stay empty until init.
     */
    private String savePath = "";
    private String errorfilename = "";


    /** 获取CrashHandler实例 ,单例模式 */
    public static CrashHandler getInstance() { 
    	if (INSTANCE == null) {
    		INSTANCE = new CrashHandler();
    	}
    	return INSTANCE;
    } 

    /** 
     * 初始化
     * @param ctx
     */
    public void init(Context ctx,String savePath,String errorfilename) {
    	context = ctx;

        this.savePath = savePath;
        this.errorfilename = errorfilename;

        // The previous default handler is saved before this one replaces it, so uncaughtException
        // can still hand crashes on to it.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        // Uploading at start-up sends any log that an earlier run wrote but never got a "+" reply
        // for.
        socketSendCrashLog(context);
    } 

    /**  
     * 当UncaughtException发生时会转入该重写的方法来处理
     */
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException returns false on every path. So whenever a previous handler was saved,
        // the crash is logged and then passed to it. The sleep-and-kill branch runs only when no
        // previous handler existed.
        if (!handleException(ex) && mDefaultHandler != null) {
            // 如果用户没有处理则让系统默认的异常处理器来处理
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                // The one-second pause gives the upload thread started inside handleException time
                // to run before the process is killed.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            // 退出程序
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }

    /**
     * Prints the full trace into a StringWriter, then walks getCause() until null and prints each
     * cause's trace after it. The combined text is returned.
     */
    private String getCrashInfo(Throwable ex) {

        StringBuffer sb = new StringBuffer();
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String result = writer.toString();
        sb.append(result);

        return sb.toString();
    }
    
    
    /** 
     * 自定义错误处理,收集错误信息 发送错误报告等操作均在此完成.
     * @param ex
     * @return 始终返回false.
     */ 
    private boolean handleException(Throwable ex) { 
        // A null throwable writes nothing and falls through to the default handler, if one was
        // saved.
        if (ex == null) { 
            return false; 
        }else {

            PackageManager pm = context.getPackageManager();
            PackageInfo pi = null;
            try {
				pi = pm.getPackageInfo(context.getPackageName(), 0);
			} catch (Exception e) {}

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The network name stays an empty string when there is no active network or it is not
            // available.
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            String netname = "";
            if(activeNetInfo != null && activeNetInfo.isAvailable()){
            	netname = activeNetInfo.getTypeName();
            }


            // Each entry opens with an "error start" marker and later ends with "error over", so
            // several crashes appended to the same file stay separable.
            String errorstring = "\r\nerror start\r\n\r\n pakcagename:"+context.getPackageName()+"\r\nSDK version:" + android.os.Build.VERSION.SDK + "\r\nOS version:" + android.os.Build.VERSION.RELEASE;
            errorstring += "\r\nBuild.DEVICE:" + Build.DEVICE + "\r\nBuild.PRODUCT:" + Build.PRODUCT;
            errorstring += "\r\n设备:" + android.os.Build.MODEL;
            errorstring += "\r\n网络:" + netname;
            errorstring += "\r\n版本号:" + pi.versionCode + "\r\nAPK versionName:" + pi.versionName;
            long nowlong = System.currentTimeMillis();
            String timesc = DataDispose.LongTimetoString(nowlong);
            errorstring += "\r\n时间:" + timesc+"\r\n";

            try{
                // The message and the direct cause's message are added after the header. Any
                // exception while reading them is swallowed, so the entry is still written.
                if(ex.getMessage() != null){
                    errorstring += ex.getMessage()+ "\r\n<--cause-->";
                }
                if(ex.getCause() != null){
                    errorstring += ex.getCause().getMessage() + "\r\n";
                }
            }catch(Exception e1){}

            try {
                // This lock is the same one the upload thread takes to read and trim the file, so
                // an append cannot interleave with a read or rewrite.
                synchronized (CrashHandler.class) {
                    File file = new File(savePath,errorfilename);
                    if(file.exists()){
                    	file.createNewFile();
                    }
                    // Append mode keeps earlier entries that have not yet been acknowledged.
                    FileOutputStream fos = new FileOutputStream(file, true);
                    fos.write(errorstring.getBytes());
                    fos.write((getCrashInfo(ex)+"\r\nerror over\r\n").getBytes());
                    fos.flush();
                    fos.close();
                }
                // The upload is attempted right after writing; any failure in writing or uploading
                // is only printed.
                socketSendCrashLog(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		return false;
    }


    /**
     * Does nothing when the log file does not exist. Otherwise it starts a new thread on each
     * call, so uploads from init and from a crash can run at the same time.
     */
    public void socketSendCrashLog(final Context context) {
        try {
            final File file = new File(savePath,errorfilename);
            if(file.exists()){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                            String netname = "";
                            if(activeNetInfo != null && activeNetInfo.isAvailable()){
                                netname = activeNetInfo.getTypeName();
                            }

                            PackageManager pm = context.getPackageManager();
                            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

                            // The payload becomes a JSON array of five strings. They are "error",
                            // the package name, the version array serialized as text (for example
                            // ["12","1.2"]), a header built now rather than at crash time, and the
                            // file content.
                            JSONArray version = new JSONArray();
                            version.put(pi.versionCode+"");
                            version.put(pi.versionName+"");
                            JSONArray crash = new JSONArray();//错误消息体
                            crash.put("error");
                            crash.put(context.getPackageName());
                            crash.put(version.toString());

                            String errorstring = "\r\nerror start\r\n\r\n pakcagename:"+context.getPackageName()+"\r\nSDK version:" + android.os.Build.VERSION.SDK + "\r\nOS version:" + android.os.Build.VERSION.RELEASE;
                            errorstring += "\r\nBuild.DEVICE:" + Build.DEVICE + "\r\nBuild.PRODUCT:" + Build.PRODUCT;
                            errorstring += "\r\n设备:" + android.os.Build.MODEL;
                            errorstring += "\r\n网络:" + netname;
                            errorstring += "\r\n版本号:" + pi.versionCode + "\r\nAPK versionName:" + pi.versionName;
                            long nowlong = System.currentTimeMillis();
                            String timesc = DataDispose.LongTimetoString(nowlong);
                            errorstring += "\r\n时间:" + timesc+"\r\n";


                            crash.put(errorstring);
                            try {
                                File errorFile = new File(savePath,errorfilename);
                                int sentLength;
                                byte[] buffer;
                                synchronized (CrashHandler.class) {
                                    FileInputStream in= new FileInputStream(errorFile);
                                    // sentLength records how many bytes were read and sent.
                                    // Anything a later crash appends beyond that point survives
                                    // the cleanup below.
                                    sentLength = in.available();
                                    buffer = new byte[sentLength];
                                    in.read(buffer);
                                    in.close();
                                }
                                // The bytes are decoded as UTF-8 before going into the JSON array.
                                String content= EncodingUtils.getString(buffer, "UTF-8");

                                crash.put(content);//错误内容
                                String reply = ElbefenSocket.mySocket("crashlog.example", 233,crash.toString(),30000);

                                // Only a reply starting with "+" removes the sent part of the file;
                                // otherwise it stays to be sent at the next init or crash.
                                if(reply.startsWith("+")){
                                    synchronized (CrashHandler.class) {
                                        // If the file has not grown past what was sent, it is
                                        // deleted. Otherwise only the new tail is kept. For
                                        // example, with sentLength 400 and a file now 650 bytes
                                        // long, the first 400 bytes are skipped and the remaining
                                        // 250 are rewritten.
                                        if (errorFile.length() <= sentLength) {
                                            errorFile.delete();
                                        } else {
                                            FileInputStream rest = new FileInputStream(errorFile);
                                            rest.skip(sentLength);
                                            byte[] restbuf = new byte[rest.available()];
                                            rest.read(restbuf);
                                            rest.close();
                                            // Opening with append false truncates the file, so
                                            // only the unsent tail remains.
                                            FileOutputStream restout = new FileOutputStream(errorFile, false);
                                            restout.write(restbuf);
                                            restout.close();
                                        }
                                    }
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }catch (Exception e){e.printStackTrace();}
                    }
                }).start();
            }
        }catch (Exception e){}
    }

}
