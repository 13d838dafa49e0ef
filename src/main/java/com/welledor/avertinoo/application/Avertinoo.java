package com.welledor.avertinoo.application;

import android.content.Context;
import android.os.Build;

import com.welledor.avertinoo.R;
import com.welledor.avertinoo.activities.Main;
import com.welledor.avertinoo.bgm.BgmApplication;
import com.welledor.avertinoo.bgm.BgmListener;
import com.welledor.avertinoo.classes.Countdown;
import com.welledor.avertinoo.classes.Geopoint;
import com.welledor.avertinoo.classes.Version;
import com.welledor.avertinoo.managers.Database;
import com.welledor.avertinoo.managers.Locator;
import com.welledor.avertinoo.managers.Notifier;
import com.welledor.avertinoo.managers.Prefs;
import com.welledor.avertinoo.managers.Soundlib;
import com.welledor.avertinoo.managers.Toaster;
import com.welledor.avertinoo.managers.Vibrator;
import com.welledor.avertinoo.managers.Wallpaper;

import java.util.Locale;

public class Avertinoo extends BgmApplication {
  
  // Multi-tasking
  public static boolean mainStarted;
  public static boolean multitaskTemp;
  public static Countdown multitaskCountdown;
    
  // Devices capabilities 
  public static Boolean isemulator;
  public static Boolean allowemulator;  
  
  // Device infos
  public static String devicename;
  public static String systemname;
  public static String systemversion;
  public static String systemlanguage;
  
  // Application infos
  public static String appname;
  public static String appversion;
  public static String appcode;
  public static String bincode;
  public static String useragent;

  // Database
  public static String dbfilename;
  public static String dbversion;
  
  // Preferences
  public static Boolean syncforce;

  // Engines
  public static Locator locator;
  public static Prefs preferences;
  public static Database database;
  public static Notifier notifier;
  public static Toaster toaster;
  public static Vibrator vibrator;
  public static Soundlib soundlib;
  public static Wallpaper wallpaper;
  
  // Application context
  public static Context context;

  @Override
  public void onCreate() { 
    super.onCreate();
    
    //  Get context
    context = this;

    //  Set emulator flags
    isemulator = "google_sdk".equals(Build.PRODUCT);
    allowemulator = getResources().getBoolean(R.bool.allow_emulator);
    
    //  Store device infos
    devicename = Build.MODEL;
    systemname = getResources().getString(R.string.system_name);
    systemversion = Build.VERSION.RELEASE;
    systemlanguage = Locale.getDefault().getLanguage();
    
    //  Store application infos
    appname = getResources().getString(R.string.application_name);
    appversion = getResources().getString(R.string.application_version);
    appcode = String.valueOf(getResources().getInteger(R.integer.application_code));
    bincode = "918191100";
    // For example, name "Avertinoo" with version "1.2" gives "Avertinoo/1.2 918191100".
    useragent = appname+"/"+appversion+" "+bincode;
    
    //  Store database infos
    dbfilename = getResources().getString(R.string.database_filename);
    dbversion = getResources().getString(R.string.database_version);
    
    //  Store some preferences
    syncforce = getResources().getBoolean(R.bool.sync_force);
    
    //  Initialise preferences engine
    preferences = new Prefs(context);
    
    //  Initialise notifier engine
    notifier = new Notifier(context, appname, R.drawable.notification_icon);

    //  Initialise toaster engine
    toaster = new Toaster(context);

    //  Initialise vibrator
    vibrator = new Vibrator(context);

    //  Initialise soundlib and load sounds
    soundlib = new Soundlib(context);
    soundlib.add(R.raw.signalok);
    soundlib.add(R.raw.signalko);
    soundlib.add(R.raw.count);
    soundlib.add(R.raw.submit);    
    soundlib.add(R.raw.pass);    
    soundlib.add(R.raw.limiter);    
    soundlib.add(R.raw.synchro);    
    soundlib.add(R.raw.alarm1);
    soundlib.add(R.raw.alarm2);
    soundlib.add(R.raw.alarm3);
    soundlib.add(R.raw.alarm4);
    soundlib.add(R.raw.alarm5);
    soundlib.add(R.raw.voice_f);
    soundlib.add(R.raw.voice_c);
    soundlib.add(R.raw.voice_z);
    soundlib.add(R.raw.voice_m);
    soundlib.add(R.raw.voice_d);
    soundlib.add(R.raw.overspeed1);
    soundlib.add(R.raw.overspeed2);
    soundlib.add(R.raw.apn);
        
    //  Initialise wallpaper manager
    wallpaper = new Wallpaper(context, preferences.getBackground());
    
    //  Open application database
    database = new Database(context, dbfilename).open();

    //  Replace database from assets if installed version is older
    Version installedVersion = new Version(database.version);
    // The installed version is read from the database opened just above, so that open must come
    // first.
    Version bundledVersion = new Version(dbversion);
    // The bundled database replaces the installed one only when the installed version compares
    // lower; equal or newer versions are kept as they are.
    if(installedVersion.compareTo(bundledVersion)==-1) {
      // The database is closed before the asset copy overwrites its file, then reopened so later
      // calls see the new copy.
      database.close().copyFromAsset().open();
    }

    //  Initialise GPS Engine listener
    locator = new Locator(context) 
    {
      
      //  Called when GPS PROVIDER is disabled
      @Override
      public void onDisabled() 
      {
        notifier.show(R.string.application_location_disabled, true);
      }
      
      //  Called when GPS PROVIDER is enabled
      @Override
      public void onEnabled() 
      {
        notifier.show(R.string.application_location_enabled, true);
      }
      
      //  Called on the first position fix
      @Override
      public void onFirstFix(Geopoint point) 
      {
      }

      //  Called when GPS is searching position
      @Override
      public void onSearch() 
      {
        notifier.show(R.string.application_location_search, true);
      }
      
      //  Called when GPS changed fix 
      //  (start / lost getting positions from GPS PROVIDER)
      @Override
      public void onFixChanged(boolean gpsFix) 
      {

        //  GPS is fix
        if (gpsFix)
        {
          notifier.show(R.string.application_location_found, true);
          // The GPS-ok sound plays only when sound is enabled and the setting equals "sound",
          // ignoring case.
          if(preferences.isActiveSound() && preferences.getSoundGpsOk().equalsIgnoreCase("sound"))
          {
            soundlib.play(R.raw.signalok);
          }
        }
        //  No more GPS Fix
        else
        {
          
          //  Reset Main activity components
          Main.setMedaillonIcon(Main.MEDAILLON_NOGPS);
          // When the fix is lost, the main screen is reset to its no-GPS state.
          Main.setTextinfoValue(getString(R.string.main_alert_nogps));  
          Main.setFlashLight(0);
          Main.setSpeedsignValue("");
          
          notifier.show(R.string.application_location_lost, true);
          if(preferences.isActiveSound() && preferences.getSoundGpsKo().equalsIgnoreCase("sound"))
          {
            soundlib.play(R.raw.signalko);
          }
        }
      }
      
      //  Called when GPS change location 
      @Override
      public void onLocationGet(Geopoint location) 
      {
        // Each location update starts a chain only once the main activity has started and the app
        // is licensed and registered: data, then database, then POI, then UI. Each task starts
        // only after the previous one finishes.
        if(mainStarted && preferences.isLicensed() && preferences.isRegistred())
        {
          TaskData dataTask = new TaskData()
          {
            @Override
            protected void onPostExecute(String result) 
            {
              TaskDb dbTask = new TaskDb()
              {
                @Override
                protected void onPostExecute(String result) 
                {
                  TaskPoi poiTask = new TaskPoi()
                  {
                    @Override
                    protected void onPostExecute(String result) 
                    {
                      new TaskUi().execute();
                    } 
                  };
                  poiTask.execute(2000l);
                }  
              };
              dbTask.execute(10000l);
            }
          };
          // TaskData.syncInterval is scaled by 1000 here, while the later tasks receive 10000 and
          // 2000 directly.
          dataTask.execute(TaskData.syncInterval*1000);
        }
      }  
    }; 

    //  Add BgmListener for application background / foreground detection
    addBgmListener(new BgmListener() 
    {
      
      //  Called when application is started (first activity)
      @Override
      public void onApplicationLaunched() 
      {
        startApplication();
      }

      //  Called when application is returning to foreground
      @Override
      public void onApplicationResumed() 
      {
        // The countdown is cancelled whenever multitasking is on or the temporary flag was set,
        // even if it never started. The temporary flag lasts for a single trip to the background.
        if (!preferences.isActiveMultitask() && !multitaskTemp)
        {
          //  Not in multitask mode, restart application
          startApplication();
        }
        else
        {
          //  Multitasking mode, cancel countdown
          multitaskCountdown.cancel(); 
        }
        //  Reset temporary multitask
        multitaskTemp = false;
      }
      
      //  Called when application is going to background
      @Override
      public void onApplicationPaused() 
      {
        // Without multitasking the app stops as soon as it goes to the background. Otherwise it
        // keeps running until the countdown ends.
        if (!preferences.isActiveMultitask() && !multitaskTemp)
        {
          //  Not in multitask mode, stop application
          stopApplication();
        }
        else
        {
          //  Multitasking mode, start countdown
          multitaskCountdown.start();
        } 
      }      
      
      //  Called when application is exiting
      @Override
      public void onApplicationExited()  
      {
        stopApplication();
      }
    });
    
    //  Initialise multitasking variables
    mainStarted = false;
    // mainStarted stays false until set elsewhere, and until then location updates start no task
    // chain.
    multitaskTemp = false;
   
    //  Create multitasking countdown
    multitaskCountdown = new Countdown(600, 1000L)
    {
      // The countdown runs 600 ticks at 1000L each. Its value is the remaining count, shown as
      // minutes and seconds.
      @Override
      public void onStart(int value)
      {
        String notifyText = getString(R.string.application_background_notification);
        // For example, 600 shows 10 min 0 s and 125 shows 2 min 5 s.
        int minutes = value / 60;
        int seconds = value % 60;
        notifyText = String.format(notifyText, minutes, seconds);
        
        // Only the first background notification passes !multitaskTemp. Every later tick passes
        // false.
        notifier.show(notifyText, !multitaskTemp);
      }
      
      @Override
      public void onCount(int value)
      {
        String notifyText = getString(R.string.application_background_notification);
        int minutes = value / 60;
        int seconds = value % 60;
        notifyText = String.format(notifyText, minutes, seconds);
        
        notifier.show(notifyText, false);
      }
      
      @Override
      public void onCancel(int value)
      {
        notifier.show(R.string.application_foreground_notification, false);  
      }
      
      @Override
      public void onFinish()
      {
        // When the countdown runs out, the app shuts down exactly as if multitasking were off.
        stopApplication();
      }
    };
  }
   
  //  Method called when application is launched or resumed
  private final void startApplication()
  {
    //  Initialise processus
    TaskData.init();
    // Tasks are reset before the locator starts, so the first location callback finds them
    // initialised.
    TaskDb.init();
    TaskPoi.init();
    TaskGeo.init();
    TaskUi.init();
    
    //  Open database and purge live alerts
    database.open();
    // The database is opened on every start because stopApplication closes it. Live alerts are
    // cleared on each launch or resume.
    database.purgeLiveAlerts();
    
    //  Start Locator engine
    locator.start();
  }
 
  //  Method called when application is exiting
  private final void stopApplication()
  {
    //  Close application
    locator.stop();
    // Location updates stop before the database closes, so no new task chain starts against a
    // closed database.
    database.close();

    //  Shutdown all engines
    vibrator.cancel();
    soundlib.stop();
    toaster.cancel();
    notifier.cancel();
    
    //  Finish application
    finishAllActivities();
  }

}
