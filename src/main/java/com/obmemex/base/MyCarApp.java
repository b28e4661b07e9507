/*
 * Application subclass that owns process-wide state: a static self-reference, the application
 * context, the chat SDK helper, the image-loading setup, and simple flags and values shared
 * between screens. onCreate runs the startup steps in order: it stores the context, initialises
 * the chat helper, configures the image loader and default display options, computes a width from
 * the screen, resets the two BLE flags and creates the storage folder. It also keeps the list of
 * live base activities. exit() finishes each of them, stops the Bluetooth LE service and ends the
 * process.
 */
package com.obmemex.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.bugtags.library.BugtagsOptions;
import com.easemob.EMCallBack;
import com.easemob.chatuidemo.DemoHXSDKHelper;
import com.obmemex.balanceqkcar.R;
import com.obmemex.qkcar.activity.BluetoothLeService;
import com.obmemex.qkcar.activity.qkdata;
import com.obmemex.qkcar.util.ConnectBlueUtil;
import com.obmemex.qkcar.util.LogUtils;
import com.obmemex.qkcar.util.SharedPreferencesUtils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * 整个APP第一个执行的类
 * 初始化图片加载框架
 */
public class MyCarApp extends Application implements Thread.UncaughtExceptionHandler {
    /**
     * Set in the constructor, so it is already available when activity constructors call
     * getInstance.
     */
    private static MyCarApp instance;

    /**
     * Shared image display options, built by intOptions() during onCreate; null before that.
     */
    public DisplayImageOptions options;
    public ConnectBlueUtil bluedemo;

    public MyCarApp() {
        instance = this;
    }

    private String page;

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public static MyCarApp getInstance()  {
        return instance;
    }

    /**
     * The application context is stored in onCreate. switchLanguage and the startup steps read it,
     * so they depend on onCreate having run.
     */
    public static Context Mycontext;
    /**
     * Created when the class is first loaded, before onCreate runs.
     */
    public static qkdata qdinstance = new qkdata();
    public static DemoHXSDKHelper hxSDKHelper = new DemoHXSDKHelper();
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the chat helper init and the screen width lookup below, since both
        // use it.
        Mycontext = this.getApplicationContext();
        //初始化环信
        hxSDKHelper.onInit(Mycontext);

        new BugtagsOptions.Builder()
                .trackingLocation(true)//是否获取位置
                .trackingCrashLog(true)//是否收集崩溃
                .trackingConsoleLog(true)//是否收集控制台日志
                .trackingUserSteps(true)//是否收集用户操作步骤
                .crashWithScreenshot(true)//上报崩溃时是否附带截图
                .build();
        initshare();
        // The ImageLoader singleton has to be initialised here before it is used to load images.
        initImageLoader(instance);
        intOptions();
        //获取手机屏幕分辨率
        WindowManager wm = (WindowManager) Mycontext.getSystemService(Context.WINDOW_SERVICE);
        int screenwidth =  wm.getDefaultDisplay().getWidth();

        // One third of the screen width after subtracting 30dp. Example: a screen 1080 px wide at
        // density 3.0 gives dp2px = 90, so w = (1080 - 90) / 3 = 330.
        w = (screenwidth-dp2px(Mycontext, 30))/3;
        // Both BLE flags start false on every process start.
        setIsloginBLE(false);
        setIschangeBLE(false);
        //建立缓存文件夹
        creatfile();
    }

    public void logout(boolean isGCM, EMCallBack emCallBack) {
        hxSDKHelper.logout(isGCM,emCallBack);
    }

    /**
     * Multiplies by display density and adds 0.5 before truncating, which rounds to the nearest
     * pixel. Example: 15dp at density 1.5 gives 22.5 + 0.5 = 23.
     */
    public int dp2px(Context context, int dp){
        Resources r=context.getResources();
        float scale=r.getDisplayMetrics().density;
        return (int)((float)dp*scale+0.5F);
    }
    /**
     * Entries are added by the base activity constructors and removed in their onDestroy. exit()
     * finishes all of them.
     */
    public List<Activity> activityList=new LinkedList<Activity>();
    public void addActivity(Activity activity){
        activityList.add(activity);
    }
    public void removeActivity(Activity activity){
        activityList.remove(activity);
    }
    /**
     * Finishes each activity in the list, logging each non-null one, then stops BluetoothLeService
     * and ends the process with System.exit(0), so nothing after this call runs.
     */
    public void exit()
    {
        for(Activity activity:activityList)
        {
            if(activity!=null){
                LogUtils.i("activity"+activity);
            }
            activity.finish();
        }
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);//断开服务
        stopService(gattServiceIntent);
        System.exit(0);
    }

    /**
     * 建立缓存文件夹
     */
    private void creatfile(){
        // Creates a QKCAR folder at the external storage root. An existing folder is left as it
        // is, and any exception is only printed.
        String SavePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/QKCAR";
        try{
            File path = new File(SavePath );
            if(!path.exists()) {
                path.mkdirs();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * 切换语言
     * @param language 语系
     */
    public static void switchLanguage(Locale language){
        // Needs Mycontext from onCreate. It changes the locale of the application Resources in
        // place; the setTextType helpers read that locale when choosing a font.
        Resources resources = Mycontext.getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        config.locale = language;
        resources.updateConfiguration(config,dm);
    }

    private void initshare(){
    }


    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        // When used as an uncaught-exception handler, it ends the process at once without passing
        // the exception on.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    public static void initImageLoader(Context context) {
        // This configuration tuning is custom. You can tune every option, you may tune some of them,
        // or you can create default configuration by
        // ImageLoaderConfiguration.createDefault(this);
        // method.

        File cacheDir ;
        // The cache goes to cardImages on external storage when storage is mounted, and otherwise
        // to the library's own cache directory under imageloader/Cache.
        if (android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            cacheDir =new File(Environment.getExternalStorageDirectory().getPath() + "/cardImages");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
        } else {
            cacheDir = StorageUtils.getOwnCacheDirectory(context, "imageloader/Cache");
        }
        // Memory-cached images are capped at 480x800. Five loader threads run at NORM_PRIORITY -
        // 2, which is 3. LIFO order loads the latest requests first. The disc cache size is
        // 200*1024*1024 = 209715200 bytes with MD5-named files, and downloads use a 5000 ms
        // connect timeout and a 30000 ms read timeout.
        ImageLoaderConfiguration config = new  ImageLoaderConfiguration.Builder(context)
                .memoryCacheExtraOptions(480, 800)
                .threadPoolSize(5)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheSize(200*1024*1024)
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .discCacheFileCount(1000) // 缓存的文件数量
                .discCache(new UnlimitedDiscCache(cacheDir))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .imageDownloader(new BaseImageDownloader(context,5000, 30000))
                .writeDebugLogs()
                .build();
        ImageLoader.getInstance().init(config);
    }

    public void intOptions() {
        // The qkdefault drawable shows while loading, on failure and for empty URIs. Images are
        // cached in memory and on disc and decoded as RGB_565, which uses two bytes per pixel.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.qkdefault)//加载开始默认的图片
                .showImageOnFail(R.drawable.qkdefault)//加载图片出现问题，会显示该图片
                .showImageForEmptyUri(R.drawable.qkdefault)//url爲空會显示该图片，自己放在drawable里面的
                .cacheInMemory(true)//缓存用
                .cacheOnDisc(true)//缓存用
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)//缩放方式
                .bitmapConfig(Bitmap.Config.RGB_565)//参数
                .displayer(new SimpleBitmapDisplayer())//设置图片显示方式
                .build();
    }
    /**
     * Created along with the application object; setSp can replace it.
     */
    private SharedPreferencesUtils sp = new SharedPreferencesUtils();

    public SharedPreferencesUtils getSp() {
        return sp;
    }

    public void setSp(SharedPreferencesUtils sp) {
        this.sp = sp;
    }

    /**
     * Set in onCreate from the screen width; it stays 0 until then.
     */
    private int w;

    public int getW() {
        return w;
    }

    public void setW(int w) {
        this.w = w;
    }

    /**
     * isloginBLE and ischangeBLE are reset to false in onCreate. The remaining fields below keep
     * Java defaults (null, false or 0) until a setter is called.
     */
    private boolean isloginBLE;

    public boolean isIsloginBLE() {
        return isloginBLE;
    }

    public void setIsloginBLE(boolean isloginBLE) {
        this.isloginBLE = isloginBLE;
    }

    private String unreadnum;

    public String getUnreadnum() {
        return unreadnum;
    }

    public void setUnreadnum(String unreadnum) {
        this.unreadnum = unreadnum;
    }

    private boolean ischat;

    public boolean isIschat() {
        return ischat;
    }

    public void setIschat(boolean ischat) {
        this.ischat = ischat;
    }

    private int nowmile;

    public int getNowmile() {
        return nowmile;
    }

    public void setNowmile(int nowmile) {
        this.nowmile = nowmile;
    }

    public ConnectBlueUtil getBluedemo() {
        return bluedemo;
    }

    public void setBluedemo(ConnectBlueUtil bluedemo) {
        this.bluedemo = bluedemo;
    }

    private boolean ischangeBLE;

    public boolean isIschangeBLE() {
        return ischangeBLE;
    }

    public void setIschangeBLE(boolean ischangeBLE) {
        this.ischangeBLE = ischangeBLE;
    }

}
