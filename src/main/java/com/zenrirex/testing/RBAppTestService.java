/*
 * Runs a diagnostics service for test builds: registering a context starts it, and it installs a
 * process-wide crash handler and keeps an ongoing notification whose tap files an issue report and
 * whose action hides it. ReportTask.buildReport gathers app, device, storage, network, package,
 * context, fragment, preference and logcat details into one text, writes it to a file and queues
 * activities and fragments for screenshots. ReportTask.sendReportEmail then takes those
 * screenshots and opens an email chooser with the file and images attached. The static
 * reportContexts list and instance field are shared between the static entry points and the live
 * service, so a crash report, which passes no context, only goes out while the service or a
 * registered context exists. buildReport has to run before sendReportEmail, because the second
 * reads the fields the first fills.
 */
package com.zenrirex.testing;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.zenrirex.app.ContainerFragment;
import com.zenrirex.app.RBApp;
import com.zenrirex.app.TitleProvider;
import com.zenrirex.util.CompatAsyncTask;
import com.zenrirex.util.CollectionUtils;
import com.zenrirex.util.DateFormats;
import com.zenrirex.util.IntentUtils;
import com.zenrirex.util.Logger;
import com.zenrirex.util.StreamUtils;
import com.zenrirex.rblibv2.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Started service whose single live instance is kept in a static field so static calls can reach
 * it; onBind returns null, so clients cannot bind to it.
 */
public class RBAppTestService extends Service
{
    /**
     * Set true in onCreate and false in onDestroy, so other code can see whether the service is
     * alive.
     */
    public static boolean running = false;
    /**
     * Assigned in onCreate and cleared by unregisterContext when the last context leaves;
     * getInstance returns null before the first start and after that clearing.
     */
    private static RBAppTestService instance;
    /**
     * Contexts whose state goes into each report, held by strong references, so a registered
     * Activity stays referenced until unregisterContext removes it; registerContext skips a
     * context already in the list.
     */
    private static ArrayList<Context> reportContexts = new ArrayList<>();
    private NotificationManager notificationManager;
    /**
     * True once startForeground has been called; hideNotification and onDestroy use it to choose
     * between stopForeground and a plain cancel.
     */
    private boolean isForeground;
    /**
     * Set by the hide action and never reset in this class, so every later showNotification call
     * on this instance returns at once.
     */
    private boolean hidden;
    /**
     * Keeps repeated install starts on the same instance from wrapping the default handler again;
     * it is an instance field, not static, so it starts false on each new instance.
     */
    private boolean handlerInstalled;
    /**
     * One id for startForeground, notify and cancel, so each new notification replaces the one
     * already shown.
     */
    private static final int SERVICE_NOTIFICATION_ID = 818;

    /**
     * Intent extra carrying one of the three action codes to onStartCommand; an intent without it
     * reads as -1, which matches no case and does nothing.
     */
    private static final String EXTRA_ACTION_CODE = "EXTRA_ACTION_CODE";
    private static final int ACTION_INSTALL_HANDLER = 1;
    private static final int ACTION_REPORT_NOW = 2;
    private static final int ACTION_HIDE = 3;

    /**
     * Channel id passed to the builder on every version; the channel itself is only created on
     * Android O and later.
     */
    public static final String CHANNEL_ID = "app_test_service";

    public static RBAppTestService getInstance()
    {
        return instance;
    }

    /**
     * Adds the context once, then starts the service with the install action on every call;
     * onStartCommand installs the crash handler only on the first such start per instance. A
     * single call both records the context for reports and makes sure the service is running.
     */
    public static void registerContext(Context context)
    {
        if(!reportContexts.contains(context))
        {
            reportContexts.add(context);
        }
        Intent intent = new Intent(context, RBAppTestService.class);
        intent.putExtra(EXTRA_ACTION_CODE, ACTION_INSTALL_HANDLER);
        context.startService(intent);
    }

    /**
     * When the list becomes empty and a service exists, the service is stopped and the static
     * instance dropped, so later reports fall back to a passed context. Removing a context that
     * was never registered leaves the list as it was.
     */
    public static void unregisterContext(Context context)
    {
        reportContexts.remove(context);
        if(reportContexts.size() == 0 && getInstance() != null)
        {
            getInstance().stopSelf();
            instance = null;
        }
    }

    /**
     * Returns the active network's type name, such as WIFI, or none when there is no connectivity
     * manager, no active network, or that network is not connected.
     */
    private static String getNetworkType(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = null;
        if(connectivityManager != null)
        {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }

        String networkType = "none";
        if(activeNetworkInfo != null && activeNetworkInfo.isConnected())
        {
            networkType = activeNetworkInfo.getTypeName();
        }
        return networkType;
    }

    /**
     * Total size of the file system holding path, in whole megabytes. Example: 1,000,000 blocks of
     * 4096 bytes is 4,096,000,000 bytes, which divided by 1,048,576 gives 3906 after integer
     * division.
     */
    private static long getTotalSpaceMb(String path)
    {
        // The long getters exist from API 18; older versions fall back to the int getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            StatFs stat = new StatFs(path);
            return stat.getBlockCountLong() * stat.getBlockSizeLong() /(1024*1024);
        }
        else
        {
            StatFs stat = new StatFs(path);
            // Both ints are widened before multiplying, because 1,000,000 times 4096 exceeds the
            // int maximum of 2,147,483,647 and would wrap.
            return ((long)stat.getBlockCount()) * ((long)stat.getBlockSize()) /(1024*1024);
        }
    }

    /**
     * Megabytes the app can use on the file system at path; it counts available blocks, not free
     * blocks, so the figure can be lower than the raw free space.
     */
    private static long getFreeSpaceMb(String path)
    {
        StatFs stat = new StatFs(path);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            long avBlocks = stat.getAvailableBlocksLong();
            long blockSize = stat.getBlockSizeLong();
            return avBlocks * blockSize / (1024 * 1024);
        }
        else
        {
            // avBlocks and blockSize are declared long, so the product is computed in long even
            // though these getters return int.
            long avBlocks = stat.getAvailableBlocks();
            long blockSize = stat.getBlockSize();
            return avBlocks * blockSize / (1024 * 1024);
        }
    }

    /**
     * Shared by the crash handler and the notification tap; it passes no context, so the report
     * depends on the running service or a registered context, and it always addresses
     * supportEmails.
     */
    private static void sendDefaultReport(boolean fromCrash)
    {
        generateAndSendReport(null, fromCrash, supportEmails, "Example Support");
    }

    /**
     * Picks a context, shows a toast, then builds and sends the report on the calling thread. A
     * running service wins over the passed context; with no service and a null context the first
     * registered context is used; with neither, it logs and returns without a report. The passed
     * context joins the report's context list only when none are registered.
     */
    public static void generateAndSendReport(Context context, boolean fromCrash, String[] emails, String subject)
    {
        final RBAppTestService theService = getInstance();
        // Copy taken up front, so the list used for this report does not change if contexts
        // register or unregister while it is being built.
        final ArrayList<Context> theContexts = new ArrayList<>();
        theContexts.addAll(reportContexts);
        if(reportContexts.size() == 0 && context != null)
        {
            theContexts.add(context);
        }

        if(theService != null)
        {
            // Switches the notification to its generating text, without the report tap or hide
            // action, until sendReportEmail restores the normal state.
            theService.showNotification(true);
            context = theService;
        }
        else if(context == null)
        {
            if(theContexts.size() > 0)
            {
                Log.d("RBAppTestService", "No Context or Instance, falling back to reportContexts");
                context = theContexts.get(0);
            }
            else
            {
                Log.e("RBAppTestService", "No context for report");
                return;
            }
        }

        // Toast.makeText throws on a thread with no Looper, which the crashing thread may be, so a
        // failed toast must not stop the report.
        try
        {
            Toast.makeText(context, "Generating report, please wait...", Toast.LENGTH_LONG).show();
        }
        catch(Exception ignore){}

        //Generate the report
        ReportTask task = new ReportTask(fromCrash, context, emails, subject, theContexts);
        // buildReport and sendReportEmail are called directly, so they run on the calling thread and
        // the chooser is opened before this method returns. When it comes from the crash handler,
        // that is the crashing thread.
        task.buildReport((Void)null);
        // Must follow buildReport, which fills the subject, body, attachments and capture lists
        // that this call reads.
        task.sendReportEmail(null);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        Logger.debug("RBAppTestService", "onCreate");
        // Published here so the static entry points can reach this service as soon as the system
        // has created it.
        instance = this;
        running = true;
        // Kept for showNotification, hideNotification and onDestroy, which all post or cancel the
        // one notification id.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Dispatches on the action code. START_STICKY asks the system to recreate the service after it
     * is killed, and such restarts can deliver a null intent, which is why the intent is checked
     * before its extra is read.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            int actionCode = intent.getIntExtra(EXTRA_ACTION_CODE, -1);
            switch(actionCode)
            {
                case ACTION_INSTALL_HANDLER:
                    if(!handlerInstalled)
                    {
                        // Captured before replacing, so the new handler can still pass each crash
                        // on to it.
                        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
                        // The handler is process wide: an uncaught exception on any thread builds
                        // and sends a crash report on that thread, then calls the previous handler
                        // so the usual crash handling still follows.
                        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
                        {
                            @Override
                            public void uncaughtException(Thread t, Throwable e)
                            {
                                try
                                {
                                    e.printStackTrace();
                                    // Any exception from reporting is printed and swallowed, so it
                                    // cannot take the place of the original crash.
                                    sendDefaultReport(true);
                                }
                                catch(Exception ignore)
                                {
                                    ignore.printStackTrace();
                                }

                                previousHandler.uncaughtException(t, e);
                            }
                        });

                        // Shows the normal notification; on this first call it also moves the
                        // service to the foreground.
                        showNotification(false);
                        handlerInstalled = true;
                    }
                    break;

                // Sent by tapping the notification.
                case ACTION_REPORT_NOW:
                    sendDefaultReport(false);
                    break;

                // Sent by the notification's hide action.
                case ACTION_HIDE:
                    hideNotification();
                    break;

            }
        }

        return START_STICKY;
    }

    /**
     * Marks the notification hidden for this instance, then removes it. In the foreground,
     * stopForeground(true) leaves that state and removes its notification; otherwise the
     * notification is cancelled by id.
     */
    private void hideNotification()
    {
        hidden = true;
        if(isForeground)
        {
            stopForeground(true);
        }
        else
        {
            notificationManager.cancel(SERVICE_NOTIFICATION_ID);
        }
    }

    @Override
    public void onDestroy()
    {
        Logger.info("RBAppTestService", "DESTROY");
        // The notification is only posted by showNotification, which always enters the foreground
        // on its first call, so a service that never did has nothing to remove.
        if(isForeground)
        {
            isForeground = false;
            stopForeground(true);
            notificationManager.cancel(SERVICE_NOTIFICATION_ID);
        }
        running = false;
    }

    /**
     * Builds the ongoing notification: generating true shows report-in-progress text with no tap
     * or hide action, false shows tap-to-report text plus a hide action. Nothing happens once
     * hidden. The first call promotes the service to the foreground; later calls replace the
     * notification through notify with the same id.
     */
    private void showNotification(boolean generating)
    {
        if(hidden)
        {
            return;
        }
        // Channels exist from Android O; creating a channel again with an existing id does not add
        // a second one, so doing it on every show only refreshes the same channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "App Test Service", NotificationManager.IMPORTANCE_MIN);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }

        //Get Version info
        String versionString = "v";
        String versionCode = "";
        String versionName = "";
        CharSequence label = "";
        // The icon is a fixed resource; it does not come from the package info.
        int icon = R.drawable.rb_logo_white;
        // If the package lookup fails, the strings stay empty and the title and text are still
        // built from them.
        try
        {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            versionCode = Integer.toString(pi.versionCode);
            versionName = pi.versionName;
            label = pi.applicationInfo.loadLabel(pm);
        }
        catch (Exception e)
        {
            Logger.error("RBAppTestService", e);
        }

        String appNameAndVersion = getString(R.string.testing_x, label);
        // Example: versionCode 42 and versionName 1.3 give v42(1.3), which starts the notification
        // text.
        versionString += versionCode + "(" + versionName + ")";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);

        String description = versionString;
        if(!generating)
        {
            description += getString(R.string._click_to_report_issue);
            Intent reportIntent = new Intent(getBaseContext(), RBAppTestService.class);
            reportIntent.putExtra(EXTRA_ACTION_CODE, ACTION_REPORT_NOW);
            // Request code 2 keeps this PendingIntent apart from the hide one, since both target
            // this service and differ only in extras, which PendingIntent matching ignores.
            // FLAG_CANCEL_CURRENT replaces any earlier one with the same code.
            PendingIntent reportPendingIntent = PendingIntent.getService(this, 2, reportIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(reportPendingIntent);
        }
        else
        {
            description += getString(R.string._generating_report);
        }

        builder.setContentTitle(appNameAndVersion);
        builder.setContentText(description);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(description));
        builder.setSmallIcon(icon);
        builder.setColor(ContextCompat.getColor(this, R.color.zenrirex_orange));
        builder.setPriority(NotificationCompat.PRIORITY_MIN);

        builder.setCategory(NotificationCompat.CATEGORY_STATUS);
        builder.setWhen(0);
        // Ongoing, so the user cannot swipe it away; removal goes through the hide action or
        // service shutdown.
        builder.setOngoing(true);
        builder.setAutoCancel(false);

        if(!generating)
        {
            Intent hideIntent = new Intent(getBaseContext(), RBAppTestService.class);
            hideIntent.putExtra(EXTRA_ACTION_CODE, ACTION_HIDE);
            // Request code 3 keeps the hide PendingIntent distinct from the report one with code
            // 2.
            PendingIntent hidePendingIntent = PendingIntent.getService(this, 3, hideIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            builder.addAction(R.drawable.rblib_ic_cancel, getString(R.string.hide), hidePendingIntent);
        }

        Notification notification = builder.build();

        // startForeground runs only once per instance; after that, notify alone updates the
        // visible notification.
        if (!isForeground)
        {
            startForeground(SERVICE_NOTIFICATION_ID, notification);
            isForeground = true;
        }

        notificationManager.notify(SERVICE_NOTIFICATION_ID, notification);
    }

    /**
     * Holds one report's inputs and the state buildReport produces for sendReportEmail: subject,
     * body, output directory, attachment URIs and the activities and fragments to screenshot.
     * Contexts are held through weak references, so the task itself does not keep them alive.
     */
    private static class ReportTask extends CompatAsyncTask
    {
        private final boolean fromCrash;
        private final String[] recipients;
        private final String contactName;
        /**
         * The context used for resources, files and the chooser; if it has been collected, both
         * buildReport and sendReportEmail return without doing anything.
         */
        private final WeakReference<Context> contextRef;
        private final ArrayList<WeakReference<Context>> contextRefs;
        String packageName;
        /**
         * Filled near the end of buildReport; stays null if the build fails before that, and then
         * no text extra is sent.
         */
        StringBuilder emailBody;
        /**
         * Directory for the report file and screenshots, chosen at the start of buildReport.
         */
        File reportDir;
        String subject;
        /**
         * URIs of the report file, the screenshots and whatever ReportAdder implementations add;
         * all go out as the stream extra.
         */
        ArrayList<Uri> attachments;
        /**
         * Activities to screenshot, held strongly until sendReportEmail clears the list.
         */
        ArrayList<Activity> activitiesToCapture;
        ArrayList<Fragment> fragmentsToCapture;

        /**
         * Task hook that hands its params straight to buildReport.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            return buildReport((Void[]) params);
        }

        /**
         * Task hook that hands the result to sendReportEmail, keeping the build-then-send order.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            sendReportEmail((Void) result);
        }

        /**
         * Wraps the chosen context and every report context in weak references; the list is sized
         * from the incoming list through CollectionUtils.size.
         */
        ReportTask(boolean fromCrash, Context context, String[] emails, String emailName, ArrayList<Context> allContext)
        {
            this.fromCrash = fromCrash;
            this.recipients = emails;
            this.contactName = emailName;
            contextRef = new WeakReference<>(context);
            contextRefs = new ArrayList<>(CollectionUtils.size(allContext));
            for(Context ctx : allContext)
            {
                contextRefs.add(new WeakReference<>(ctx));
            }
        }

        /**
         * Appends the report section by section: subject, app, device, display, time and locale,
         * storage, network, installed packages, contexts and fragments, preferences and logcat.
         * Most sections have their own try, so a failing one appends a FAILED marker and the next
         * still runs. The text is then written to a file that becomes an attachment; if that
         * fails, the whole text goes into the email body. Always returns null.
         */
        protected Void buildReport(Void... params)
        {
            Log.d("RBAppTestService", "SENDING REPORT, fromCrash: " + fromCrash);
            final String newline = System.getProperty("line.separator");
            // The lists are created before the null-context check, so sendReportEmail can walk
            // them even when the build stops early.
            attachments = new ArrayList<>();
            activitiesToCapture = new ArrayList<>();
            fragmentsToCapture = new ArrayList<>();
            Context context = contextRef.get();
            if(context == null)
            {
                return null;
            }
            try
            {
                // From KitKat the app-specific external directory named diagnostics is used;
                // before that, the root of shared external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    try
                    {
                        reportDir = context.getExternalFilesDir("diagnostics");
                    }
                    catch (Exception e)
                    {
                        reportDir = Environment.getExternalStorageDirectory();
                        Log.e("RBAppTestService", "No Directory Documents falling back to " + reportDir, e);
                    }
                }
                else
                {
                    reportDir = Environment.getExternalStorageDirectory();
                }

                StringBuilder reportBuilder = new StringBuilder();

                reportBuilder.append(newline);

                //Get version info
                packageName = context.getPackageName();
                String versionCode = "";
                String versionName = "";
                CharSequence label = "";
                // Only NameNotFoundException is caught here; on it the strings stay empty and the
                // subject falls back to the package name.
                try
                {
                    PackageManager pm = context.getPackageManager();
                    PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    versionCode = Integer.toString(pi.versionCode);
                    versionName = pi.versionName;
                    label = pi.applicationInfo.loadLabel(pm);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    Log.e("RBAppTestService", "pm failed", e);
                }

                // Example: a crash in an app labelled Notes with versionCode 42 and versionName
                // 1.3 gives Crash Report: Notes v42(1.3); with an empty label the package name
                // takes its place.
                subject = ((fromCrash) ? "Crash Report: " : "Issue Report: ");
                if(label != null && label.length() > 0)
                {
                    subject += label;
                }
                else
                {
                    subject += context.getPackageName();
                }

                String versionCodeAndName = versionCode + "(" + versionName + ")";

                subject += " v" + versionCodeAndName;
                reportBuilder.append("Subject:   ");
                reportBuilder.append(subject);
                reportBuilder.append(newline).append(newline);

                //APP
                reportBuilder.append("********* APP *********");
                reportBuilder.append(newline).append(newline);
                reportBuilder.append("Package:   ");
                reportBuilder.append(packageName);
                reportBuilder.append(newline);
                reportBuilder.append("Version Code:   ");
                reportBuilder.append(versionCode);
                reportBuilder.append(newline);
                reportBuilder.append("Version Name:   ");
                reportBuilder.append(versionName);
                reportBuilder.append(newline);
                reportBuilder.append("App Label:   ");
                reportBuilder.append(label);
                reportBuilder.append(newline).append(newline);

                // DEVICE INFO
                reportBuilder.append("********* DEVICE *********");
                reportBuilder.append(newline).append(newline);
                String OSVersionCode = Integer.toString(Build.VERSION.SDK_INT);
                String OSVersionName = Build.VERSION.RELEASE;
                String OSName = "Android";
                reportBuilder.append("OS:   ");
                reportBuilder.append(OSName);
                reportBuilder.append(newline);
                reportBuilder.append("OS Version Code:   ");
                reportBuilder.append(OSVersionCode);
                reportBuilder.append(newline);
                reportBuilder.append("OS Version String:   ");
                reportBuilder.append(OSVersionName);
                reportBuilder.append(newline);
                reportBuilder.append(newline);
                reportBuilder.append("Build MANUFACTURER:   ");
                reportBuilder.append(Build.MANUFACTURER);
                reportBuilder.append(newline);
                reportBuilder.append("Build MODEL:   ");
                reportBuilder.append(Build.MODEL);
                reportBuilder.append(newline);
                reportBuilder.append("Build BRAND:   ");
                reportBuilder.append(Build.BRAND);
                reportBuilder.append(newline);
                reportBuilder.append("Build DEVICE:   ");
                reportBuilder.append(Build.DEVICE);
                reportBuilder.append(newline);
                reportBuilder.append("Build PRODUCT:   ");
                reportBuilder.append(Build.PRODUCT);
                reportBuilder.append(newline);
                reportBuilder.append("Build DISPLAY:   ");
                reportBuilder.append(Build.DISPLAY);
                reportBuilder.append(newline);
                reportBuilder.append("Build TAGS:   ");
                reportBuilder.append(Build.TAGS);

                //Figure out display metrics
                try
                {
                    // Density and pixel figures of the display as this context's resources report
                    // them.
                    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                    reportBuilder.append(newline).append(newline);
                    if(displayMetrics != null)
                    {
                        reportBuilder.append("DisplayMetrics density:   ");
                        reportBuilder.append(displayMetrics.density);
                        reportBuilder.append(newline);
                        reportBuilder.append("DisplayMetrics densityDpi:   ");
                        reportBuilder.append(displayMetrics.densityDpi);
                        reportBuilder.append(newline);
                        reportBuilder.append("DisplayMetrics scaledDensity:   ");
                        reportBuilder.append(displayMetrics.scaledDensity);
                        reportBuilder.append(newline);
                        reportBuilder.append("DisplayMetrics widthPixels:   ");
                        reportBuilder.append(displayMetrics.widthPixels);
                        reportBuilder.append(newline);
                        reportBuilder.append("DisplayMetrics heightPixels:   ");
                        reportBuilder.append(displayMetrics.heightPixels);
                        reportBuilder.append(newline);
                        reportBuilder.append("DisplayMetrics xdpi:   ");
                        reportBuilder.append(displayMetrics.xdpi);
                        reportBuilder.append(newline);
                        reportBuilder.append("DisplayMetrics ydpi:   ");
                        reportBuilder.append(displayMetrics.ydpi);
                        reportBuilder.append(newline);
                    }
                    else
                    {
                        reportBuilder.append("DisplayMetrics Null");
                        reportBuilder.append(newline);
                    }
                }
                catch(Exception e)
                {
                    reportBuilder.append(newline);
                    reportBuilder.append("DISPLAY METRICS REPORT FAILED");
                    reportBuilder.append(newline);
                    Log.e("RBAppTestService", "DISPLAY METRICS REPORT FAILED", e);
                }

                //TIME AND LOCALE INFO
                try
                {
                    reportBuilder.append(newline).append(newline);
                    // Records the device's current time with the shared timestamp format, plus the
                    // default time zone and locale in their display names.
                    String clock = DateFormats.TIMESTAMP_FORMAT.format(new Date());
                    String timeZone = TimeZone.getDefault().getDisplayName();
                    String locale = Locale.getDefault().getDisplayName();

                    reportBuilder.append("Device Clock:   ").append(clock).append(newline);
                    reportBuilder.append("Time Zone:   ").append(timeZone).append(newline);
                    reportBuilder.append("Current Locale:   ").append(locale);
                }
                catch(Exception e)
                {
                    reportBuilder.append(newline);
                    reportBuilder.append("TIME AND LOCALE REPORT FAILED");
                    reportBuilder.append(newline);
                    Log.e("RBAppTestService", "TIME AND LOCALE REPORT FAILED", e);
                }

                //Figure out free space
                //get the app's private working directory (inaccessible by user)
                File writableDir = context.getFilesDir();
                // Disk figures for the internal files directory come first; a null directory skips
                // this block without any marker.
                if(writableDir != null)
                {
                    String writablePath = writableDir.getAbsolutePath();
                    try {
                        reportBuilder.append(newline).append(newline);
                        String totalSpaceStr = Long.toString(getTotalSpaceMb(writablePath)) + " MB";
                        String freeSpaceStr = Long.toString(getFreeSpaceMb(writablePath)) + " MB";
                        reportBuilder.append("Private Path: ").append(writableDir);
                        reportBuilder.append(newline);
                        reportBuilder.append("Total Disk Space:   ").append(totalSpaceStr);
                        reportBuilder.append(newline);
                        reportBuilder.append("Free Disk Space:   ").append(freeSpaceStr);
                    } catch (Exception e) {
                        reportBuilder.append(newline);
                        reportBuilder.append("DISK SPACE REPORT FAILED");
                        reportBuilder.append(newline);
                        Log.e("RBAppTestService", "DISK SPACE REPORT FAILED", e);
                    }
                }

                File[] dirs;
                // Before KitKat only primary external storage is listed; from KitKat each external
                // files directory is listed, one per storage volume, and an unavailable volume
                // gives a null entry that the loop skips.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                {
                    File directory = Environment.getExternalStorageDirectory();
                    if(directory != null)
                    {
                        dirs = new File[]{directory};
                    }
                    else
                    {
                        dirs = null;
                    }
                }
                else
                {
                    // An empty type asks for the root of each app-specific external directory.
                    dirs = context.getExternalFilesDirs("");
                }

                if(dirs != null)
                {
                    for (File dir : dirs)
                    {
                        if (dir == null)
                        {
                            continue;
                        }
                        String path = dir.getAbsolutePath();
                        try
                        {
                            reportBuilder.append(newline).append(newline);
                            String totalSpaceStr = Long.toString(getTotalSpaceMb(path)) + " MB";
                            String freeSpaceStr = Long.toString(getFreeSpaceMb(path)) + " MB";
                            reportBuilder.append("Path: ");
                            reportBuilder.append(dir);
                            reportBuilder.append(newline);
                            reportBuilder.append("Total Disk Space:   ");
                            reportBuilder.append(totalSpaceStr);
                            reportBuilder.append(newline);
                            reportBuilder.append("Free Disk Space:   ");
                            reportBuilder.append(freeSpaceStr);
                        }
                        catch (Exception e)
                        {
                            reportBuilder.append(newline);
                            reportBuilder.append("DISK SPACE REPORT FAILED");
                            reportBuilder.append(newline);
                            Log.e("RBAppTestService", "DISK SPACE REPORT FAILED", e);
                        }
                    }
                }

                // Media directories exist from Lollipop; each gets the same total and free pair as
                // the directories above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    File[] mediaDirs = context.getExternalMediaDirs();
                    if (mediaDirs != null)
                    {
                        for (File mediaDir : mediaDirs)
                        {
                            if (mediaDir == null)
                            {
                                continue;
                            }
                            String mediaPath = mediaDir.getAbsolutePath();
                            try
                            {
                                reportBuilder.append(newline).append(newline);
                                String mediaTotal = Long.toString(getTotalSpaceMb(mediaPath)) + " MB";
                                String mediaFree = Long.toString(getFreeSpaceMb(mediaPath)) + " MB";
                                reportBuilder.append("Media Path: ");
                                reportBuilder.append(mediaDir);
                                reportBuilder.append(newline);
                                reportBuilder.append("Total Disk Space:   ");
                                reportBuilder.append(mediaTotal);
                                reportBuilder.append(newline);
                                reportBuilder.append("Free Disk Space:   ");
                                reportBuilder.append(mediaFree);
                            }
                            catch (Exception e)
                            {
                                reportBuilder.append(newline);
                                reportBuilder.append("DISK SPACE REPORT FAILED");
                                reportBuilder.append(newline);
                                Log.e("RBAppTestService", "DISK SPACE REPORT FAILED", e);
                            }
                        }
                    }
                }

                //Network
                try
                {
                    reportBuilder.append(newline).append(newline);
                    // Reports the current connection type, or none when offline.
                    String networkType = getNetworkType(context);
                    reportBuilder.append("Server Connection:   ").append(networkType);
                }
                catch(Exception e)
                {
                    reportBuilder.append(newline);
                    reportBuilder.append("NETWORK INFO REPORT FAILED");
                    reportBuilder.append(newline);
                    Log.e("RBAppTestService", "NETWORK INFO REPORT FAILED", e);
                }

                //Google Play Services
                reportBuilder.append(newline).append(newline);
                reportBuilder.append("********* INSTALLED APPS AND SERVICES *********");
                // A missing package throws NameNotFoundException, which lands in the catch and
                // records a FAILED marker instead of ending the report.
                try
                {
                    PackageManager pm = context.getPackageManager();
                    PackageInfo pi = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
                    String playVersionCode = Integer.toString(pi.versionCode);
                    String playVersionName = pi.versionName;
                    CharSequence playLabel = pi.applicationInfo.loadLabel(pm);
                    reportBuilder.append(newline).append(newline);
                    reportBuilder.append("Google Play Services Package:   ");
                    reportBuilder.append("com.google.android.gms");
                    reportBuilder.append(newline);
                    reportBuilder.append("Google Play Services Version Code:   ");
                    reportBuilder.append(playVersionCode);
                    reportBuilder.append(newline);
                    reportBuilder.append("Google Play Services Version Name:   ");
                    reportBuilder.append(playVersionName);
                    reportBuilder.append(newline);
                    reportBuilder.append("Google Play Services App Label:   ");
                    reportBuilder.append(playLabel);
                }
                catch(Exception e)
                {
                    reportBuilder.append(newline);
                    reportBuilder.append("GOOGLE PLAY SERVICES REPORT FAILED");
                    reportBuilder.append(newline);
                    Log.e("RBAppTestService", "GOOGLE PLAY SERVICES REPORT FAILED", e);
                }

                //System Webview
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    // Looked up only from Lollipop; a missing package is handled the same way as
                    // the Play Services lookup.
                    try
                    {
                        PackageManager pm = context.getPackageManager();
                        PackageInfo pi = context.getPackageManager().getPackageInfo("com.google.android.webview", 0);
                        String webViewVersionCode = Integer.toString(pi.versionCode);
                        String webViewVersionName = pi.versionName;
                        CharSequence webViewLabel = pi.applicationInfo.loadLabel(pm);
                        reportBuilder.append(newline).append(newline);
                        reportBuilder.append("System WebView Package:   ");
                        reportBuilder.append("com.google.android.webview");
                        reportBuilder.append(newline);
                        reportBuilder.append("System WebView Version Code:   ");
                        reportBuilder.append(webViewVersionCode);
                        reportBuilder.append(newline);
                        reportBuilder.append("System WebView Version Name:   ");
                        reportBuilder.append(webViewVersionName);
                        reportBuilder.append(newline);
                        reportBuilder.append("System WebView App Label:   ");
                        reportBuilder.append(webViewLabel);
                    }
                    catch (Exception e)
                    {
                        reportBuilder.append(newline);
                        reportBuilder.append("SYSTEM WEB VIEW REPORT FAILED");
                        reportBuilder.append(newline);
                        Log.e("RBAppTestService", "SYSTEM WEB VIEW REPORT FAILED", e);
                    }
                }

                reportBuilder.append(newline).append(newline);
                reportBuilder.append("********* CONTEXTS *********");

                //CONTEXT REPORT
                if(context.getApplicationContext() != null && context.getApplicationContext() instanceof RBApp)
                {
                    // The application object is reported first and, if it implements ReportAdder,
                    // may append its own text and attachments.
                    reportBuilder.append(newline).append(newline);
                    RBApp app = (RBApp) context.getApplicationContext();

                    reportBuilder.append("RBApp: ").append(app.getClass().getName());

                    if (app instanceof ReportAdder)
                    {
                        reportBuilder.append(newline).append(newline);
                        reportBuilder.append("* Context ReportAdder *");
                        try
                        {
                            reportBuilder.append(newline).append(newline);
                            ((ReportAdder) app).addToReport(reportBuilder, newline, attachments);
                            reportBuilder.append(newline).append(newline);
                            reportBuilder.append("* END Context ReportAdder *");
                        }
                        catch (Exception e)
                        {
                            reportBuilder.append(newline);
                            reportBuilder.append("CONTEXT REPORT ADDER FAILED");
                            reportBuilder.append(newline);
                            Log.e("RBAppTestService", "CONTEXT REPORT ADDER FAILED", e);
                        }
                    }
                }

                // Collected contexts are skipped; each live one gets its class and type, an
                // activity also gets its title and is queued for a screenshot.
                for(WeakReference<Context> contextWeakRef : contextRefs)
                {
                    Context ctx = contextWeakRef.get();
                    if(ctx == null)
                    {
                        continue;
                    }
                    try
                    {
                        reportBuilder.append(newline).append(newline);
                        reportBuilder.append("Context: ").append((ctx.getClass().getName()));
                        if(ctx instanceof Activity)
                        {
                            reportBuilder.append(newline);
                            reportBuilder.append("Type: Activity");
                            reportBuilder.append(newline);
                            reportBuilder.append("Title: ");
                            reportBuilder.append(((Activity)ctx).getTitle());
                            activitiesToCapture.add((Activity) ctx);
                        }
                        else if(ctx instanceof Service)
                        {
                            reportBuilder.append(newline);
                            reportBuilder.append("Type: Service");
                        }

                        // A FragmentActivity also lists its support fragments, or NO FRAGMENTS
                        // when the manager holds none.
                        if(ctx instanceof FragmentActivity)
                        {
                            FragmentManager fragmentManager = ((FragmentActivity) ctx).getSupportFragmentManager();
                            // A null manager counts as zero fragments, which leads to the NO
                            // FRAGMENTS line.
                            int fragmentCount = (fragmentManager == null) ? 0 : CollectionUtils.size(fragmentManager.getFragments());
                            if(fragmentCount > 0)
                            {
                                reportBuilder.append(newline).append(newline);
                                reportBuilder.append("*** Fragments ****");
                                appendFragments(ctx, reportBuilder, newline, fragmentManager);
                            }
                            else
                            {
                                reportBuilder.append(newline);
                                reportBuilder.append("NO FRAGMENTS");
                            }
                        }

                        // A context's own ReportAdder output sits between start and end markers;
                        // its failure is caught on its own, so the rest of this context's entry is
                        // kept.
                        if (ctx instanceof ReportAdder)
                        {
                            reportBuilder.append(newline).append(newline);
                            reportBuilder.append("* Context ReportAdder *");
                            try
                            {
                                reportBuilder.append(newline).append(newline);
                                ((ReportAdder) ctx).addToReport(reportBuilder, newline, attachments);
                                reportBuilder.append(newline).append(newline);
                                reportBuilder.append("* END Context ReportAdder *");
                            }
                            catch (Exception e)
                            {
                                reportBuilder.append(newline);
                                reportBuilder.append("CONTEXT REPORT ADDER FAILED");
                                reportBuilder.append(newline);
                                Log.e("RBAppTestService", "CONTEXT REPORT ADDER FAILED", e);
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        reportBuilder.append(newline);
                        reportBuilder.append("CONTEXT REPORT FAILED");
                        reportBuilder.append(newline);
                        Log.e("RBAppTestService", "CONTEXT REPORT FAILED", e);
                    }
                }

                //PREFERENCES
                reportBuilder.append(newline).append(newline);
                reportBuilder.append("********* PREFERENCES *********");
                try
                {
                    reportBuilder.append(newline).append(newline);
                    // Each entry prints as key: [value] - (type), for example sync: [true] -
                    // (java.lang.Boolean); a null value prints null in both places.
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    Map<String, ?> all = sharedPreferences.getAll();
                    for(Map.Entry<String, ?> entry : all.entrySet())
                    {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        String typeClass = (value == null) ? "null" : (entry.getValue().getClass().getName());
                        reportBuilder.append(key).append(": [").append(value).append("] - (").append(typeClass).append(")").append(newline);
                    }
                }
                catch(Exception e)
                {
                    reportBuilder.append(newline);
                    reportBuilder.append("PREFERENCES REPORT FAILED");
                    reportBuilder.append(newline);
                    Log.e("RBAppTestService", "PREFERENCES REPORT FAILED", e);
                }

                reportBuilder.append(newline).append(newline);
                reportBuilder.append("********* LOGCAT *********");
                //LOGCAT
                BufferedReader bufferedReader = null;
                Process process = null;
                try
                {
                    reportBuilder.append(newline).append(newline);

                    String[] logcatCommand = new String[] {"logcat"};
                    // logcat run with no options keeps streaming, so the read loop below relies on
                    // the marker line to stop instead of waiting for the end of the stream.
                    process = Runtime.getRuntime().exec(logcatCommand);

                    bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                    String line;
                    Log.d("RBAppTestService", "REPORT TRYING TO READ LOGS");

                    // Log a marker so reading stops once the log reaches the present
                    String testUUID = UUID.randomUUID().toString();

                    // Logged after logcat has started, so the marker lands at the present end of
                    // the log; the line holding it is the last one appended.
                    Log.w("RBAppTestService", "READ LOG " + testUUID);
                    while ((line = bufferedReader.readLine()) != null)
                    {
                        reportBuilder.append(line).append(newline);
                        if (line.contains(testUUID))
                        {
                            break;
                        }
                    }
                }
                catch(Exception e)
                {
                    reportBuilder.append(newline);
                    reportBuilder.append("LOGCAT REPORT FAILED");
                    reportBuilder.append(newline);
                    Log.e("RBAppTestService", "LOGCAT REPORT FAILED", e);
                }
                finally
                {
                    //Release some resources
                    StreamUtils.closeQuietly(bufferedReader);
                    // Destroying the process ends the logcat child, which would otherwise keep
                    // running.
                    if (process != null)
                    {
                        process.destroy();
                    }
                }


                //Write to file
                boolean writeStringBuilderToEmail = false;
                // The file is overwritten on each report; getBytes uses the platform default
                // charset.
                try
                {
                    //Write event dump to file
                    File file = new File(reportDir + File.separator + "Diagnostic Info.txt");
                    // mkdirs creates the report directory when needed; its result is not checked,
                    // and a missing directory shows up as the stream's exception.
                    file.getParentFile().mkdirs();
                    FileOutputStream fOut = new FileOutputStream(file);
                    try
                    {
                        fOut.write(reportBuilder.toString().getBytes());
                    }
                    finally
                    {
                        fOut.close();
                    }

                    //Add it to email attachments
                    Uri eventFileUri = getFileUri(context, packageName, file);
                    // A failure to get the URI is also caught below, which likewise moves the text
                    // into the email body.
                    attachments.add(eventFileUri);
                }
                catch(Exception e)
                {
                    reportBuilder.append(newline);
                    reportBuilder.append("WRITE REPORT TO FILE FAILED");
                    reportBuilder.append(newline);
                    Log.e("RBAppTestService", "WRITE REPORT TO FILE FAILED", e);

                    //Include the event dump file in the body since it was not able to be written to file
                    writeStringBuilderToEmail = true;
                }

                // The body starts with the full report only when the file could not be written,
                // and always ends with the prompt for the user's description.
                emailBody = new StringBuilder();
                if(writeStringBuilderToEmail)
                {
                    try
                    {
                        emailBody.append(newline);
                        emailBody.append(newline);
                        emailBody.append("-----DIAGNOSTIC INFO-----");
                        emailBody.append(newline);
                        emailBody.append(newline);
                        emailBody.append(reportBuilder.toString());
                        emailBody.append(newline);
                        emailBody.append(newline);
                        emailBody.append(newline);
                        emailBody.append(newline);
                    }
                    catch(Exception e)
                    {
                        emailBody.append("WRITE REPORT TO EMAIL FAILED");
                        Log.e("RBAppTestService", "WRITE REPORT TO EMAIL FAILED", e);
                    }
                }

                emailBody.append("Describe your problem here:  ");
                emailBody.append(newline);
                emailBody.append(newline);
                Log.d("RBAppTestService", "REPORT DONE");
            }
            catch(Exception e)
            {
                // A failure outside the per-section tries ends the build; whatever fields were set
                // before it are still used by sendReportEmail.
                Logger.error("RBAppTestService", "REPORT HIT UNCAUGHT EXCEPTION", e, true);
            }
            return null;
        }

        /**
         * Lists each non-null fragment with its class, optional title, added and detached flags,
         * arguments and ReportAdder output. A ContainerFragment is not listed itself; its child
         * fragments are listed in its place, recursively. A fragment is queued for a screenshot
         * only when added, not detached, and its manager's list has more than one entry: three
         * entries with two added queue those two, a single-fragment manager queues none.
         */
        private void appendFragments(Context context, StringBuilder reportBuilder, String newline, FragmentManager fragmentManager)
        {
            // count is the raw list size, so null entries and containers count toward the
            // more-than-one rule.
            int count = CollectionUtils.size(fragmentManager.getFragments());
            for(Fragment fragment : fragmentManager.getFragments())
            {
                if(fragment == null)
                {
                    continue;
                }
                if(fragment instanceof ContainerFragment)
                {
                    appendFragments(context, reportBuilder, newline, fragment.getChildFragmentManager());
                    continue;
                }
                try
                {
                    reportBuilder.append(newline).append(newline);
                    reportBuilder.append("Fragment: ").append((fragment.getClass().getName()));

                    if(fragment instanceof TitleProvider)
                    {
                        reportBuilder.append(newline);
                        reportBuilder.append("Title: ");
                        reportBuilder.append(((TitleProvider)fragment).getTitle(context));
                    }

                    reportBuilder.append(newline);
                    reportBuilder.append("Added: ");
                    boolean isAdded = fragment.isAdded();
                    reportBuilder.append(isAdded);
                    reportBuilder.append(newline);
                    reportBuilder.append("Detached: ");
                    boolean isDetached = fragment.isDetached();
                    reportBuilder.append(isDetached);

                    if(fragment.getArguments() != null)
                    {
                        Bundle args = fragment.getArguments();
                        reportBuilder.append(newline);
                        reportBuilder.append("args: ");
                        reportBuilder.append(args.toString());
                    }
                    else
                    {
                        reportBuilder.append(newline);
                        reportBuilder.append("args: ").append("null");
                    }

                    if (fragment instanceof ReportAdder)
                    {
                        reportBuilder.append("* Fragment ReportAdder *");
                        try
                        {
                            reportBuilder.append(newline).append(newline);
                            ((ReportAdder) fragment).addToReport(reportBuilder, newline, attachments);
                            reportBuilder.append(newline).append(newline);
                            reportBuilder.append("* END Fragment ReportAdder *");
                        }
                        catch (Exception e)
                        {
                            reportBuilder.append(newline);
                            reportBuilder.append("FRAGMENT REPORT ADDER FAILED");
                            reportBuilder.append(newline);
                            Log.e("RBAppTestService", "FRAGMENT REPORT ADDER FAILED", e);
                        }
                    }

                    if(isAdded && !isDetached)
                    {
                        if(count > 1)
                        {
                            fragmentsToCapture.add(fragment);
                        }
                    }
                }
                catch(Exception e)
                {
                    reportBuilder.append(newline);
                    reportBuilder.append("FRAGMENT REPORT FAILED");
                    reportBuilder.append(newline);
                    Log.e("RBAppTestService", "FRAGMENT REPORT FAILED", e);
                }
            }
        }

        /**
         * From Android O it returns a content URI from the FileProvider whose authority is the
         * package name plus .app_test_service_fileprovider; earlier versions use a file URI.
         * FileProvider.getUriForFile throws IllegalArgumentException for a file outside the
         * provider's configured paths, and each caller's try catches it.
         */
        private Uri getFileUri(Context context, String packageName, File file)
        {
            Uri eventFileUri;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                eventFileUri = FileProvider.getUriForFile(
                        context, packageName + ".app_test_service_fileprovider", file);
            }
            else
            {
                eventFileUri = Uri.fromFile(file);
            }
            return eventFileUri;
        }

        /**
         * Screenshots the queued activities, then the queued fragments, adding each image to
         * attachments; then opens an email chooser with the subject, body and attachments and
         * restores the normal notification. Returns at once if the context has been collected.
         */
        protected void sendReportEmail(Void result)
        {
            Context context = contextRef.get();
            if(context == null)
            {
                return;
            }
            // Numbering runs on across activities and fragments: two activities and one fragment
            // give screenshot1.png, screenshot2.png and screenshot3.png. A failed capture still
            // uses up its number.
            int screenshotCount = 1;

            for(Activity activity : activitiesToCapture)
            {
                try
                {
                    String screenshotName = "screenshot" + screenshotCount + ".png";
                    screenshotCount++;

                    View screenView = null;

                    if(activity.getWindow() != null)
                    {
                        screenView = activity.getWindow().getDecorView();
                    }
                    if(screenView != null)
                    {
                        // Destroying first makes buildDrawingCache render the view as it is now
                        // instead of reusing an older cached bitmap.
                        screenView.destroyDrawingCache();
                        screenView.buildDrawingCache();
                        Bitmap bitmap = screenView.getDrawingCache();
                        if(bitmap != null)
                        {
                            File screenFile = new File(reportDir + File.separator + screenshotName);
                            screenFile.getParentFile().mkdirs();

                            FileOutputStream fOut = new FileOutputStream(screenFile);
                            try
                            {
                                // The quality argument has no effect for PNG, which is lossless.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                            }
                            finally
                            {
                                fOut.close();
                            }

                            Uri eventFileUri = getFileUri(context, packageName, screenFile);
                            attachments.add(eventFileUri);
                        }
                    }
                }
                catch(Exception e)
                {
                    Log.e("RBAppTestService", "Activity Screenshots failed", e);
                }
            }

            // Clearing drops the strong references to the captured activities.
            activitiesToCapture.clear();

            for(Fragment fragment : fragmentsToCapture)
            {
                String screenshotName = "screenshot" + screenshotCount + ".png";
                screenshotCount++;

                try
                {
                    View screenView = fragment.getView();
                    if(screenView != null)
                    {
                        screenView.destroyDrawingCache();
                        screenView.buildDrawingCache();
                        Bitmap bitmap = screenView.getDrawingCache();
                        if(bitmap != null)
                        {
                            File screenFile = new File(reportDir + File.separator + screenshotName);
                            screenFile.getParentFile().mkdirs();

                            FileOutputStream fOut = new FileOutputStream(screenFile);
                            try
                            {
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                            }
                            finally
                            {
                                fOut.close();
                            }

                            Uri eventFileUri = getFileUri(context, packageName, screenFile);
                            attachments.add(eventFileUri);
                        }
                    }
                }
                catch(Exception e)
                {
                    Log.e("RBAppTestService", "Fragment Screenshots failed", e);
                }
            }

            // Clearing drops the strong references to the captured fragments.
            fragmentsToCapture.clear();


            Log.d("RBAppTestService", "SENDING ISSUE REPORT");
            final Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            sendIntent.setType("plain/text");

            // Each extra is added only when set, so a build that ended early still opens the
            // chooser with whatever it collected.
            if (recipients != null) {
                sendIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
            }
            if (subject != null) {
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            if (emailBody != null) {
                sendIntent.putExtra(Intent.EXTRA_TEXT, emailBody.toString());
            }
            if (attachments != null) {
                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
            }
            // NEW_TASK is needed because the context can be the service or another non-activity
            // context.
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Example: contactName Support gives the chooser title Contact Support; a null name
            // gives just Contact.
            final Intent chooserIntent = Intent.createChooser(sendIntent,  (contactName == null) ? "Contact" : ("Contact " + contactName));

            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The chooser is passed together with the no-apps-email string resource.
            IntentUtils.startActivitySafe(context, chooserIntent, context.getResources().getString(R.string.no_apps_email));

            // Puts the notification back into its tap-to-report state with the hide action.
            RBAppTestService service = getInstance();
            if (service != null)
            {
                service.showNotification(false);
            }
        }
    }

    /**
     * Recipients of the report sent by sendDefaultReport, from the crash handler and from the
     * notification tap.
     */
    public static final String[] supportEmails = {"support@reports.example"};
}
