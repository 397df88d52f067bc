/*
 * Runs a background polling loop that checks, every few seconds, which refresh jobs are due, and
 * starts each due job on its own short-lived thread. The shared state is app.prefs. Before
 * starting a job, the loop stamps an "attempt" time. Most jobs stamp a "success" time when their
 * data is current. A job is started again only after both its success and attempt intervals have
 * passed. Most jobs first fetch a hash and compare it with a stored one, and fetch and parse the
 * full text only when it differs. The config job writes the interval keys that the loop itself
 * reads, so the remote config steers this schedule.
 */
package ta.namethatcar;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Meant to be run on a thread of its own. pause, unPause and shutdown may be called from other
 * threads while run loops.
 */
final class UpdateTimer implements Runnable {
    /**
     * Read only at the top of each iteration. A shutdown therefore takes effect only after the
     * sleeps in progress end: at least 1.5 s + 4 s, and another 8 s on a pass where the "zzzs"
     * flag is set.
     */
    private volatile boolean done = false;           // volatile is similar to "synchronize" and helps cause
                                                            // the UI thread and the computing thread to see the same information
    private volatile boolean paused = false;
    /**
     * Supplies prefs, handler, report and the server helpers. The worker threads started below
     * read and write it concurrently with this loop.
     */
    MyApp app;

    /**
     * Only stores the app. Nothing happens until a caller runs this object on a thread.
     */
    public UpdateTimer(MyApp app) {
        this.app = app;

    }
    /**
     * Takes effect at the next iteration. Workers already started keep running.
     */
    public void pause() {
        paused = true;
    }
    /**
     * The next iteration resumes the due checks. Any job whose intervals lapsed while paused
     * starts on that pass.
     */
    public void unPause() {
        paused = false;
    }
    /**
     * No interrupt is sent, so run returns only after its current sleeps. Worker threads already
     * started are not stopped.
     */
    public void shutdown() {
        done = true;
    }

    /**
     * Holds this object's monitor for the whole life of the loop, so a second thread calling run
     * blocks until the first loop ends. pause, unPause and shutdown are not synchronized, so they
     * are not blocked. Each unpaused pass sleeps 1.5 s, checks the jobs in a fixed order, then
     * checks the unlock code and the free space, and finally sleeps 4 s. That gives about 5.5 s
     * per pass.
     */
    public synchronized void run() {
        while (!done) {

            if (!paused) {

                try {
                    // The sleep comes before currTime is read, so every check in this pass
                    // compares against the moment the sleep ended. An interrupt is only printed
                    // and the pass continues.
                    Thread.sleep(1500);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                // One timestamp for the whole pass. A job started here records this value as its
                // attempt time.
                long currTime = System.currentTimeMillis();

                // A job is due only when both windows have expired. Example with the 90000 ms
                // defaults: last success at 0 and last attempt at 80000. At currTime 100000 the
                // success window has passed, but 80000 + 90000 = 170000 has not, so the job waits
                // until after 170000. Missing timestamps default to 0, so every job is due on the
                // first pass.
                if (
                        (app.prefs.getLong("timeOfConfigUpdateSuccess", 0) + app.prefs.getInt(Ut.updateConfigIntervalSuccess, 90000) < currTime)
                        && app.prefs.getLong("timeOfConfigUpdateAttempt", 0) + app.prefs.getInt(Ut.updateConfigIntervalAttempt, 90000) < currTime
                        ) {
                    // The attempt is committed synchronously before the worker starts. A pass 5.5
                    // s later therefore sees it and does not start a second worker while the first
                    // may still be fetching.
                    app.prefs.edit().putLong("timeOfConfigUpdateAttempt", currTime).commit();
                    // Returns at once; the fetch and parse happen on the thread it starts.
                    updateConfig();
                }


                // Same two-window rule. The success-interval key here is the literal string that
                // updateConfig also writes, so the config can change it.
                if (
                        (app.prefs.getLong("timeOfNewsUpdateSuccess", 0) + app.prefs.getInt("updateNewsIntervalSuccess", 90000) < currTime)
                        && app.prefs.getLong("timeOfNewsUpdateAttempt", 0) + app.prefs.getInt(Ut.updateNewsIntervalAttempt, 90000) < currTime
                        ) {
                    // Stamped before updateNews starts its thread, for the same reason as the
                    // config attempt above.
                    app.prefs.edit().putLong("timeOfNewsUpdateAttempt", currTime).commit();
                    updateNews();
                }

                // There is only one timestamp here, because the installed-apps scan writes no
                // success time. It runs once per interval whatever its outcome.
                if (app.prefs.getLong("timeOfInstalledAppsUpdate", 0) + app.prefs.getInt(Ut.updateGetInstalledAppsInterval, 90000) < currTime) {
                    // Stamped before the scan so a slow scan is not started again on the next
                    // pass.
                    app.prefs.edit().putLong("timeOfInstalledAppsUpdate", currTime).commit();
                    updateInstalledApps();
                }

                // Same two-window rule. updateRankings only posts a message to app.handler, so the
                // work is done wherever that handler processes it.
                if (
                        (app.prefs.getLong("timeOfRankingsUpdateSuccess", 0) + app.prefs.getInt(Ut.updateRankingsIntervalSuccess, 90000) < currTime)
                                && app.prefs.getLong("timeOfRankingsUpdateAttempt", 0) + app.prefs.getInt(Ut.updateRankingsIntervalAttempt, 90000) < currTime
                        ) {
                    app.prefs.edit().putLong("timeOfRankingsUpdateAttempt", currTime).commit();
                    updateRankings();
                }

                // Same two-window rule for the share list. updateShareShit stamps success on every
                // path except a bad body.
                if (
                        (app.prefs.getLong("timeOfShareUpdateSuccess", 0) + app.prefs.getInt(Ut.updateShareShitIntervalSuccess, 90000) < currTime)
                        && app.prefs.getLong("timeOfShareUpdateAttempt", 0) + app.prefs.getInt(Ut.updateShareShitIntervalAttempt, 90000) < currTime
                        ) {
                    app.prefs.edit().putLong("timeOfShareUpdateAttempt", currTime).commit();
                    updateShareShit();
                }

                // Same two-window rule. Note that the stored timestamp keys differ from the
                // interval keys read through Ut.
                if (
                        (app.prefs.getLong("timeOfUpdateCatsAndUrlsAndImagesIntervalSuccess", 0) + app.prefs.getInt(Ut.updateCatsAndUrlsAndImagesIntervalSuccess, 90000) < currTime)
                       && app.prefs.getLong("timeOfUpdateCatsAndUrlsAndImagesIntervalAttempt", 0) + app.prefs.getInt(Ut.updateCatsAndUrlsAndImagesIntervalAttempt, 90000) < currTime
                        ) {
                    app.prefs.edit().putLong("timeOfUpdateCatsAndUrlsAndImagesIntervalAttempt", currTime).commit();
                    updateCatsAndUrlsAndImages();
                }

                // Same rule, but both intervals default to 60000 ms instead of 90000. updateConfig
                // can override them with the literal keys used here.
                if (
                        (app.prefs.getLong("timeOfUpdateMessagesFromTomcatSuccess", 0) + app.prefs.getInt("updateMessagesFromTomcatIntervalSuccess", 60000) < currTime)
                        && app.prefs.getLong("timeOfUpdateMessagesFromTomcatAttempt", 0) + app.prefs.getInt("updateMessagesFromTomcatIntervalAttempt", 60000) < currTime
                        ) {
                    app.prefs.edit().putLong("timeOfUpdateMessagesFromTomcatAttempt", currTime).commit();
                    checkTomcatForMessages();
                }


                // The unlock-code query runs only while neither the paid flag nor the gift flag is
                // set. Once either is true, this block is skipped for good.
                if (!app.prefs.getBoolean(Ut.isPaidVersion, false) && !app.prefs.getBoolean(Ut.isGiftVersion, false)) {
                    // check for unlock code
                    String userEnteredCode = app.prefs.getString("unlockCode", "").trim();
                    // Requires more than 2 characters after trimming and more than 20000 ms since
                    // the last query. While a code stays entered, the server is asked at most once
                    // every 20 s or so.
                    if (userEnteredCode.length() > 2     &&   app.prefs.getLong("timeOfLastCheckCode",0) + 20000L < currTime  ) {
                        // Stamped before the query thread starts, so the next pass sees it even if
                        // the reply is slow.
                        app.prefs.edit().putLong("timeOfLastCheckCode", currTime).commit();
                        String rc = app.prefs.getString("rejectedCodes", "");
                        // Counts the "::"-separated pieces of rejectedCodes. An empty string
                        // splits to 1 piece. Once the count reaches 15000, the server is no longer
                        // queried.
                        String[] sa = rc.split("::");
                        if (sa.length < 15000) {
                            checkTomcatForCode();
                        }
                    }
                }


                // Uses a fresh clock reading rather than currTime. Runs when more than 180000 ms
                // (3 min) have passed since the last space check, including the first pass, when
                // the stamp defaults to 0.
                if (System.currentTimeMillis() - app.prefs.getLong("timeOfSpaceCheck", 0) > 180000) {
                    float extSpace = Ut.getExternalAvailableSpaceInMB();
                    float intSpace = Ut.getInternalAvailableSpaceInMB();
                    // True only when the external storage state equals MEDIA_MOUNTED. The boxed
                    // Boolean is unboxed by putBoolean.
                    Boolean hasSD = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
                    SharedPreferences.Editor edit = app.prefs.edit();
                    edit.putBoolean("hasSD", hasSD);

                    // The report is gated on the verbosity string containing "17". It is a
                    // substring test, so a longer token holding those digits also matches.
                    if (app.prefs.getString(Ut.reportingVerbosities, "").contains("17")) {
                        app.report("free internal space:" + intSpace + "  free external space:" + extSpace, app.prefs.getInt("sizeToFlush", 10));
                    }
                    edit.putFloat(Ut.freeExternalMegs, extSpace);
                    edit.putFloat(Ut.freeInternalMegs, intSpace);
                    edit.putLong("timeOfSpaceCheck", System.currentTimeMillis());
                    // A single commit writes hasSD, both space figures and the timestamp together.
                    edit.commit();
                }

            }  // end of if(!paused)

            // Defaults to true, so a preferences file without the key gets one extra 8 s sleep.
            // The flag is cleared before sleeping, so this happens once per time the flag is set,
            // and it happens whether or not the loop is paused.
            if (app.prefs.getBoolean("zzzs", true)) {
                // one extra delay, only as long as the "zzzs" flag is still set
                app.prefs.edit().putBoolean("zzzs", false).commit();
                try {
                    Thread.sleep(8000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // note:  we will sleep (no matter what) four secs for every loop.
            try {
                // This sleep runs on every iteration, paused or not, and even after shutdown was
                // requested mid-pass.
                Thread.sleep(4000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }  /// end of while(!done)
    }  /// end of method run


    /**
     * Sends the entered code on a new thread. The reply is expected to contain "code:" followed by
     * a number. The code is accepted when that number divides evenly by Ut.getCode(deviceId);
     * acceptance sets the gift flag and refreshes the ad manager. A rejection appends the code to
     * rejectedCodes. Any exception, including a non-numeric reply or a zero divisor, is swallowed,
     * so nothing is recorded and the loop asks again after 20 s.
     */
    private void checkTomcatForCode() {
        Thread th1 = new Thread(new Runnable() {
            public void run() {

                // Re-read inside the thread, so the value sent is the one stored now, which may
                // differ from the one the loop tested.
                String userEnteredCode = app.prefs.getString("unlockCode", "").trim();
                String message = app.getFromTomcat("check_code", "code:"+userEnteredCode);
                // Newlines are removed before the marker test. A reply without "code:" records
                // nothing, so the same code is queried again on a later pass.
                message = message.replaceAll("\n", "");
                boolean contains = message.contains("code:");
                try {
                    if (contains) {
                        // Trims, then removes every "code:". For example, "code:1234" becomes
                        // "1234". Any other text left in the reply makes Long.valueOf throw into
                        // the silent catch.
                        String numRetStr = message.trim().replaceAll("code:", "");
                        long numRet = Long.valueOf(numRetStr);

                        // The device id is filled lazily; getDeviceInfo is called only when it is
                        // still null.
                        if (app.deviceId == null) app.getDeviceInfo();

                        String dev_id = app.deviceId;

                        long mod = Ut.getCode(dev_id);
                        // Worked example: if mod is 7, a reply number of 21 is accepted (21 % 7 ==
                        // 0) and 22 is rejected.
                        if (numRet % mod == 0) {
                            app.prefs.edit().putBoolean(Ut.isGiftVersion, true).commit();
                            // The ad manager is refreshed only when one exists; getAdMan(null) is
                            // called once for the test and again for the refresh.
                            if (app.getAdMan(null) != null) {
                                app.getAdMan(null).refresh();
                            }
                        } else {
                            String rc = app.prefs.getString("rejectedCodes", "");
                            // Appends with a ":::" separator, so the string grows by one entry for
                            // every rejected code.
                            app.prefs.edit().putString("rejectedCodes", rc + ":::" + userEnteredCode).commit();
                        }
                    }
                } catch (Exception e) {
                }

            }
        });
        th1.start();
    }


    /**
     * Starts two independent threads, one for messages and one for the trial ratio. Both may stamp
     * the same success key, so a good reply from either one counts as success for the whole job.
     */
    private void checkTomcatForMessages() {
        Thread th1 = new Thread(new Runnable() {
            public void run() {

                String message = app.getFromTomcat("check_messages", null);
                // Any reply that does not contain "timeOut" counts as success, including "none",
                // so the job is not retried until the success interval passes.
                if (!message.contains("timeOut")) {
                    app.prefs.edit().putLong("timeOfUpdateMessagesFromTomcatSuccess", System.currentTimeMillis()).commit();
                }

                message = message.replaceAll("\n", "");
                // Compared after newline stripping. Only the exact replies "none" and "timeOut"
                // are ignored; any other text is stored as a developer message.
                if (!message.equals("none") && !message.equals("timeOut")) {
                    app.getdb().userData.addMessageFromDev(message);
                }
            }
        });
        th1.start();


        // Runs concurrently with the first thread. Its reply is checked against the same "timeOut"
        // rule.
        Thread th2 = new Thread(new Runnable() {
            public void run() {

                String message = app.getFromTomcat("check_free_trial", null);
                if (!message.contains("timeOut")) {
                    app.prefs.edit().putLong("timeOfUpdateMessagesFromTomcatSuccess", System.currentTimeMillis()).commit();
                }

                try {
                    // Takes the text after the first "trial_time_ratio:" marker. For example,
                    // "trial_time_ratio:0.5" splits into ["", "0.5"] and 0.5 is stored. A reply
                    // without the marker gives a one-element array, and the index exception is
                    // swallowed.
                    float trial_time_ratio = Float.parseFloat(message.trim().split("trial_time_ratio:")[1]);
                    // A parsed 0.0 is not stored, so the previously saved ratio stays in effect.
                    if (trial_time_ratio != 0.0F) {
                        app.prefs.edit().putFloat("trial_time_ratio", trial_time_ratio).commit();
                    }
                } catch (Exception e) {
                }

            }
        });
        th2.start();

    }

     /**
      * Checks a remote hash. When it differs, waits until enough time has passed since the last
      * read-from-raw stamp, then fetches the full file. The file must carry an end marker before
      * it is passed to imageMan.largeUpdate.
      */
     private void updateCatsAndUrlsAndImages() {
        Thread th = new Thread(new Runnable() {
            public void run() {


                boolean hashIsDiff = true;
                // Trimmed and newline-stripped so that a reply such as "12345\n" parses as an int.
                String hashStr = Ut.getRemoteText2("cats_and_urls_and_images_hash", 5500, app).trim().replaceAll("\n", "");

                // An empty reply leaves hashIsDiff true, so the full file is fetched anyway.
                if (hashStr.length() > 0) {
                    try {
                        int hash = Integer.valueOf(hashStr);
                        app.prefs.edit().putLong(Ut.timeOfLastDownloadSuccess, System.currentTimeMillis()).commit();
                        // With no stored hash, the default is Integer.MIN_VALUE / 2 = -1073741824,
                        // so the first served hash normally counts as different.
                        if (hash == app.prefs.getInt("catsHash", Integer.MIN_VALUE / 2)) {
                            // Only the matching path stamps success. On a change, the new hash is
                            // stored before the body is fetched, which is why a bad body below
                            // must remove it again.
                            app.prefs.edit().putLong("timeOfUpdateCatsAndUrlsAndImagesIntervalSuccess", System.currentTimeMillis()).commit();
                            hashIsDiff = false;
                        } else {
                            app.prefs.edit().putInt("catsHash", hash).commit();
                        }
                    } catch (Exception e) {
                        // A non-numeric hash stamps a download failure and leaves hashIsDiff true,
                        // so the full file is still fetched.
                        app.prefs.edit().putLong(Ut.timeOfLastDownloadFail, System.currentTimeMillis()).commit();
                    }
                }

                if (hashIsDiff) {
                    // Polls every 500 ms until 18000 ms after the stored read time. If that time
                    // was never stored, it defaults to 0 and there is no wait.
                    while (System.currentTimeMillis() < app.prefs.getLong("lastTimeReadCatsAndUrlsAndImagesFromRaw", 0) + 18000) {
                        try {
                            Thread.sleep(500);      //  wait until the last read from raw is far enough back.
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // This fetch passes 29500 as its second argument, more than the hash fetches,
                    // which pass 2500 or 5500.
                    String servedStr = Ut.getRemoteText2("cats_and_urls_and_images.txt", 29500, app);
                    // The marker may appear anywhere in the text. On failure no success stamp is
                    // written, so the job is retried once the attempt interval passes.
                    if (!servedStr.contains("<-end->")) {        // not the whole file: try again next time
                        app.prefs.edit().remove("catsHash").commit();
                        return;
                    }




                    // The stamp is re-read after the long fetch with a 24000 ms window, since a
                    // new read may have happened while the body was downloading.
                    while (System.currentTimeMillis() < app.prefs.getLong("lastTimeReadCatsAndUrlsAndImagesFromRaw", 0) + 24000) {
                        try {
                            Thread.sleep(500);      //  wait until the last read from raw is far enough back.
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // No success stamp is written on this path. The next due pass fetches a hash
                    // that now matches and stamps success then.
                    app.getdb().imageMan.largeUpdate(servedStr, true);

                }   // end of if isHashDiff

            }   // end of run()
        });   // end of "new thread"
        th.start();
    }



    /**
     * Fetches the news hash and, when it changes, the news text. Valid five-field lines are stored
     * in "news", and their package names, each wrapped in colons, in "allPackages".
     * updateInstalledApps later uses "allPackages" for install-order tracking and "news" for
     * pruning.
     */
    private void updateNews() {


        Thread th = new Thread(new Runnable() {
            public void run() {

                try {   Thread.sleep(500);  } catch (InterruptedException e) {    e.printStackTrace();   }  //  give interface thread time.


                boolean hashIsDiff = true;
                // Hash handling mirrors updateCatsAndUrlsAndImages. An empty or non-numeric reply
                // leads to a full fetch.
                String hashStr = Ut.getRemoteText2("news_hash", 2500, app).trim().replaceAll("\n", "");

                if (hashStr.length() > 0) {
                    try {
                        int hash = Integer.valueOf(hashStr);
                        app.prefs.edit().putLong(Ut.timeOfLastDownloadSuccess, System.currentTimeMillis()).commit();
                        // The stored hash is replaced before the body is fetched. The else branch
                        // at the end removes it if the body fails the size check.
                        if (hash == app.prefs.getInt("newsHash", Integer.MIN_VALUE / 2)) {
                            app.prefs.edit().putLong("timeOfNewsUpdateSuccess", System.currentTimeMillis()).commit();
                            hashIsDiff = false;
                        } else {
                            app.prefs.edit().putInt("newsHash", hash).commit();
                        }
                    } catch (Exception e) {
                        app.prefs.edit().putLong(Ut.timeOfLastDownloadFail, System.currentTimeMillis()).commit();
                    }
                }

                if (hashIsDiff) {
                    // Fetched only when the hash differs or could not be read.
                    String servedStr = Ut.getRemoteText2("news.txt", 4500, app);
                    // Rejects bodies under 20 characters and the exact reply "ioexception". Either
                    // case clears newsHash so the next due pass refetches.
                    if (servedStr.length() >= 20                // this is just to check for a valid file.
                            && !servedStr.equals("ioexception")) {

                        try {
                            String[] sary = servedStr.split("\n");
                            StringBuilder newsSb = new StringBuilder(2 * 1024);
                            StringBuilder packageSb = new StringBuilder(1024);
                            boolean isValid = false;
                            // Each line is trimmed. Lines of one character or fewer are skipped,
                            // as are lines starting with "#". Only lines that split on "::" into
                            // exactly 5 fields are kept. For example, "a::b::com.x.y::d::e" keeps
                            // the line and records package "com.x.y". Since split drops trailing
                            // empty strings, "a::b::c::d::" has 4 fields and is dropped.
                            for (int i = 0; i < sary.length; i++) {
                                String line = sary[i];
                                line = line.trim();
                                if (line.length() > 1 && !line.startsWith("#")) {                        // lines starting with a number-sign can be used for commenting out.
                                    String[] sa = line.split("::");
                                    if (sa.length == 5) {
                                        isValid = true;
                                        newsSb.append(line + "\n");
                                        String packageName = sa[2];

                                        // Wrapping each name in colons lets updateInstalledApps
                                        // test contains(":" + name + ":") so that one package name
                                        // cannot match as a prefix of another.
                                        packageSb.append(":" + packageName + ":");
                                    }
                                }
                            }
                            // Written only when at least one line was valid, so a file with no
                            // valid lines keeps the old news and package list.
                            if (isValid) {
                                SharedPreferences.Editor edit = app.prefs.edit();
                                edit.putString("news", newsSb.toString());
                                edit.putString("allPackages", packageSb.toString());
                                edit.commit();
                            }
                        } catch (Exception e) {
                            Log.v("wtf", "try / catch failed in update news   servedStr:" + servedStr);
                        }

                        // Stamped whenever the body passed the size check, even if no line was
                        // valid or the parse threw.
                        app.prefs.edit().putLong("timeOfNewsUpdateSuccess", System.currentTimeMillis()).commit();


                    } else app.prefs.edit().remove("newsHash").commit();   // end of if (servedStr is good   ...  else try again next time

                }  // end of if ishashdiff




            }
        });
        th.start();
    }

    /**
     * Waits up to about 20 s for the package list from news, then scans the installed
     * applications. The scan unlocks the paid flag when a configured package's first signature
     * starts with the configured prefix. It also tracks the install order of the news packages and
     * detects their uninstalls, reporting changes, and finally removes news items whose package is
     * now installed.
     */
    private void updateInstalledApps() {
        Thread th = new Thread(new Runnable() {
            public void run() {
                int c = 0;
                // Polls every 500 ms until the list has at least 3 characters, giving up after 41
                // sleeps (c > 40), about 20.5 s. It proceeds even with an empty list, in which
                // case no install times are recorded.
                while (app.prefs.getString("allPackages", "").length() < 3) {   // like 20 seconds
                    try {   Thread.sleep(500);  } catch (InterruptedException e) {    e.printStackTrace();   }
                    c++;
                    if (c > 40) break;
                }

                /*    This first section of code checks whether an unlocking app           */
                /*    with a matching signature prefix is installed.                       */
                /*    If so, the paid version is switched on.                              */
                String allPackages = app.prefs.getString("allPackages", "");
                TreeSet<String> installed = new TreeSet<String>();     // used for quick "contains" method.  ~O(log(n))  instead of  O(n)
                long t0 = System.currentTimeMillis();
                PackageManager pm = app.getPackageManager();
                // Every installed application is listed. Each one goes into installed before its
                // signature lookup, so a lookup failure below does not hide it from the uninstall
                // and news checks.
                final List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                // Keyed by firstInstallTime, so iteration runs in install order. Two packages with
                // the same time keep only the one put last.
                TreeMap<Long, String> timeOfInstallMap = new TreeMap<Long, String>();          // used to have "my apps" installed on user's system in order.

                // Unconfigured unlock packages default to "XXXXX", which no equals test below is
                // expected to match.
                String unlockPackage1 = app.prefs.getString("unlockPackage1", "XXXXX");
                String unlockPackage2 = app.prefs.getString("unlockPackage2", "XXXXX");
                String unlockPackage3 = app.prefs.getString("unlockPackage3", "XXXXX");
                String unlockPackage4 = app.prefs.getString("unlockPackage4", "XXXXX");

                boolean foundKey = false;

                for (ApplicationInfo packageInfo : packages) {

                    installed.add(packageInfo.packageName);

                    try {
                        // Signatures are requested for the unlock comparison. A
                        // NameNotFoundException is printed and that package is skipped for the
                        // rest of this iteration.
                        PackageInfo appInfo = pm.getPackageInfo(packageInfo.packageName, PackageManager.GET_SIGNATURES);
                        // The colons stop partial matches: ":com.a:" is not found in ":com.ab:".
                        if (allPackages.contains(":" + appInfo.packageName + ":")) {    // firstInstallTime needs API level 9.
                            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                            if (currentapiVersion >= android.os.Build.VERSION_CODES.GINGERBREAD) {                // GINGERBREAD is 2.3
                                timeOfInstallMap.put(appInfo.firstInstallTime, appInfo.packageName);
                            }
                        }

                        if (appInfo.packageName.equals(unlockPackage1)) {

                            // Only the first signature is compared, as a char string, using
                            // startsWith against the configured prefix. The prefix defaults to
                            // "zzzzzzz" when unset.
                            String sig = appInfo.signatures[0].toCharsString().toString();
                            if (sig.startsWith(app.prefs.getString("signaturePrefix1", "zzzzzzz"))) {
                                // Writes only when the flag changes, avoiding a disk commit on
                                // every scan.
                                if (!app.prefs.getBoolean(Ut.isPaidVersion, false)) {
                                    app.prefs.edit().putBoolean(Ut.isPaidVersion, true).commit();
                                }
                                foundKey = true;
                            }


                        } else if (appInfo.packageName.equals(unlockPackage2)) {

                            String sig = appInfo.signatures[0].toCharsString().toString();
                            if (sig.startsWith(app.prefs.getString("signaturePrefix2", "zzzzzzz"))) {
                                if (!app.prefs.getBoolean(Ut.isPaidVersion, false)) {
                                    app.prefs.edit().putBoolean(Ut.isPaidVersion, true).commit();
                                }
                                foundKey = true;
                            }
                        } else if (appInfo.packageName.equals(unlockPackage3)) {

                            String sig = appInfo.signatures[0].toCharsString().toString();
                            if (sig.startsWith(app.prefs.getString("signaturePrefix3", "zzzzzzz"))) {
                                if (!app.prefs.getBoolean(Ut.isPaidVersion, false)) {
                                    app.prefs.edit().putBoolean(Ut.isPaidVersion, true).commit();
                                }
                                foundKey = true;
                            }
                        } else if (appInfo.packageName.equals(unlockPackage2)) {

                            String sig = appInfo.signatures[0].toCharsString().toString();
                            if (sig.startsWith(app.prefs.getString("signaturePrefix4", "zzzzzzz"))) {
                                if (!app.prefs.getBoolean(Ut.isPaidVersion, false)) {
                                    app.prefs.edit().putBoolean(Ut.isPaidVersion, true).commit();
                                }
                                foundKey = true;
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                } // end of loop over packages

                // True if any configured package matched during this scan.
                if (foundKey) {
                    // Gated on "18" in the verbosity string. The first find is always reported.
                    // After that, each scan has a 1% chance to report again until the count
                    // reaches 5, so at most 5 reports are sent in total.
                    if (app.prefs.getString("reportingVerbosities", "").contains("18")) {
                        int numTimesHasKeySent = app.prefs.getInt("numTimesHasKeySent", 0);
                        if (numTimesHasKeySent == 0) {
                            app.report("has key", app.prefs.getInt("sizeToFlush", 1));
                            app.prefs.edit().putInt("numTimesHasKeySent", numTimesHasKeySent + 1).commit();
                        } else if (numTimesHasKeySent < 5 && Math.random() < 0.01) {
                            app.report("has key", app.prefs.getInt("sizeToFlush", 10));
                            app.prefs.edit().putInt("numTimesHasKeySent", numTimesHasKeySent + 1).commit();
                        }
                    }
                } else if (app.getResources().getString(R.string.mode_market).equals("gplay")) {
                    if (app.prefs.getBoolean(Ut.isPaidVersion, false)) {
                        app.report("revoking key!", 1);
                        app.prefs.edit().putBoolean(Ut.isPaidVersion, false).commit();
                    }
                }


                // The list saved by the previous scan, stored colon-separated. Pieces of 2
                // characters or fewer are dropped, which also removes the empty strings that split
                // can produce.
                String myInstalledAppsStr = app.prefs.getString("myInstalledAppsStr", "");
                String[] sa = myInstalledAppsStr.split(":");
                ArrayList<String> myInstalledApps = new ArrayList<String>();
                for (int i = 0; i < sa.length; i++) {
                    if (sa[i].length() > 2) {
                        myInstalledApps.add(sa[i]);
                    }
                }


                /* this code so we can see if user uninstals app*/
                boolean sendMyInstalledAppsInfo = false;
                StringBuilder otherApps = new StringBuilder();

                // Runs only when more than one tracked package has an install time; with one or
                // none, otherApps stays empty. Names are appended in install order.
                if (timeOfInstallMap.size() > 1) {
                    otherApps.append("install order my apps:");

                    // cycle through apps in increasing install time:
                    Iterator<Long> iterator = timeOfInstallMap.keySet().iterator();
                    while (iterator.hasNext()) {
                        Long key = iterator.next();
                        String thisPackage = timeOfInstallMap.get(key);

                        otherApps.append(" " + thisPackage);

                        // A tracked package that was not in the saved list marks the list as
                        // changed.
                        if (!myInstalledApps.contains(thisPackage)) {
                            myInstalledApps.add(thisPackage);
                            sendMyInstalledAppsInfo = true;
                        }
                    }
                }


                /*   uninstall code */
                StringBuilder uninstallSb = new StringBuilder();
                // Any saved package no longer installed is reported and removed. The i-- is needed
                // because remove shifts later items down. For example, in [a, b, c] with b gone, c
                // moves to index 1, and without i-- it would be skipped.
                for (int i = 0; i < myInstalledApps.size(); i++) {
                    String pack = myInstalledApps.get(i);
                    if (!installed.contains(pack)) {
                        uninstallSb.append("user uninstalled your app:" + pack + " ");

                        sendMyInstalledAppsInfo = true;
                        myInstalledApps.remove(i);
                        i--;
                    }
                }


                // Reports only when the list changed. The uninstall text also needs "23" in the
                // verbosity string. The install-order text is sent on every change, even when
                // empty. With the default sizeToFlush of 10, each report is passed 5.
                if (sendMyInstalledAppsInfo) {
                    if (app.prefs.getString("reportingVerbosities", "").contains("23")) {
                        if (uninstallSb.length() > 2) {
                            app.report(uninstallSb.toString(), app.prefs.getInt("sizeToFlush", 10) / 2);
                        }
                    }

                    app.report(otherApps.toString(), app.prefs.getInt("sizeToFlush", 10) / 2);
                }


                // now for the next time around.   (code to install/uninstall)
                StringBuilder installedSb = new StringBuilder();
                for (int i = 0; i < myInstalledApps.size(); i++) {
                    String pack = myInstalledApps.get(i);

                    installedSb.append(pack + ":");
                }
                app.prefs.edit().putString("myInstalledAppsStr", installedSb.toString()).commit();


                /*   now do news removal code           */
                StringBuilder sb = new StringBuilder();
                // Keeps only the news lines whose package field, index 2 of the "::" split, is not
                // installed. updateNews stores only five-field lines, so that index exists for
                // stored news.
                String savedNews = app.prefs.getString("news", "");
                String[] sa1 = savedNews.split("\n");

                for (int i = 0; i < sa1.length; i++) {
                    String line = sa1[i];
                    if (line.length() > 1) {
                        String packageName = line.split("::")[2];  // format is separated by double colons (::)

                        if (!installed.contains(packageName)) {
                            sb.append(line + "\n");
                        }
                    }
                }
                String newsStr = sb.toString();
                if (!newsStr.equals(app.prefs.getString("news", ""))) {  // do this to avoid writing to disk
                    app.prefs.edit().putString("news", newsStr).commit();
                }

                long l = System.currentTimeMillis() - t0;

            }
        });
        th.start();
    }


    /**
     * Compares the remote config hash with the stored one. When they differ, fetches the config
     * text and parses its "key:value" lines into a single Editor that is committed once. Among the
     * keys written are the intervals run() reads, the verbosity string, and the unlock package
     * names and signature prefixes that updateInstalledApps uses.
     */
    private void updateConfig() {
        Thread th = new Thread(new Runnable() {
            public void run() {

                long t0 = System.currentTimeMillis();

                boolean hashIsDiff = true;
                // Hash handling mirrors the other jobs: an empty or non-numeric reply leads to a
                // full fetch.
                String hashStr = Ut.getRemoteText2("config3_hash", 2500, app).trim().replaceAll("\n", "");
                if (hashStr.length() > 0) {
                    try {
                        int hash = Integer.valueOf(hashStr);
                        app.prefs.edit().putLong(Ut.timeOfLastDownloadSuccess, System.currentTimeMillis()).commit();
                        if (hash == app.prefs.getInt("configHash", Integer.MIN_VALUE / 2)) {
                            app.prefs.edit().putLong("timeOfConfigUpdateSuccess", System.currentTimeMillis()).commit();
                            hashIsDiff = false;
                        } else {
                            app.prefs.edit().putInt("configHash", hash).commit();
                        }
                    } catch (Exception e) {
                        app.prefs.edit().putLong(Ut.timeOfLastDownloadFail, System.currentTimeMillis()).commit();
                    }
                }



                if (hashIsDiff) {
                    long t00 = System.currentTimeMillis();
                    String servedStr = Ut.getRemoteText2("config3.txt", 5500, app);
                    // A body under 100 characters clears configHash and writes no success stamp.
                    // The next due pass therefore fetches the whole file again.
                    if (servedStr.length() < 100) {                // this is just to check for a really bad file.
                        app.prefs.edit().remove("configHash").commit();     // try again next time
                        return;
                    }
                    try {
                        // All edits share one Editor. If any line throws, the catch skips commit,
                        // so none of this pass's editor changes are saved. setFreeCats is applied
                        // directly, so it takes effect regardless.
                        SharedPreferences.Editor edit = app.prefs.edit();

                        String[] sary = servedStr.split("\n");
                        for (int i = 0; i < sary.length; i++) {

                            String line = sary[i];
                            line = line.trim();

                            // Lines are trimmed. Those of one character or fewer, or starting with
                            // "#", are skipped. Keys are matched by startsWith in this order, so
                            // the first matching branch wins.
                            if (line.length() > 1 && !line.startsWith("#")) {                        // allow commenting out with "#"

                                // Worked example: "free_cats:a, b ,c" becomes "a, b ,c" after the
                                // prefix is removed. Replacing ", " gives "a,b ,c", and replacing
                                // " ," gives "a,b,c", which splits into [a, b, c].
                                if (line.startsWith("free_cats:")) {
                                    line = line.replace("free_cats:", "");
                                    line = line.replaceAll("  ", " ");
                                    line = line.replaceAll(", ", ",");
                                    line = line.replaceAll(" ,", ",");
                                    ArrayList<String> freeCats = new ArrayList<String>();
                                    String[] sa = line.split(",");
                                    for (int j = 0; j < sa.length; j++) {
                                        freeCats.add(sa[j]);
                                    }
                                    app.getdb().userData.setFreeCats(freeCats);

                                } else if (line.startsWith("admob_perc")) {
                                    // Each of these percentage lines keeps the text after the
                                    // first colon. For example, "key:0.3" stores 0.3, and any
                                    // further colon-separated parts are ignored. A non-number
                                    // throws and sends the whole pass to the catch.
                                    float admob_perc = Float.valueOf(line.split(":")[1]);
                                    edit.putFloat("admob_perc", admob_perc);

                                } else if (line.startsWith("mobclix_perc")) {
                                    float mobclix_perc = Float.valueOf(line.split(":")[1]);
                                    edit.putFloat("mobclix_perc", mobclix_perc);


                                } else if (line.startsWith("mopub_perc")) {
                                    float mopub_perc = Float.valueOf(line.split(":")[1]);
                                    edit.putFloat("mopub_perc", mopub_perc);

                                } else if (line.startsWith("madvertise_perc")) {
                                    float madvertise_perc = Float.valueOf(line.split(":")[1]);
                                    edit.putFloat("madvertise_perc", madvertise_perc);

                                } else if (line.startsWith("inmobi_perc")) {
                                    float inmobi_perc = Float.valueOf(line.split(":")[1]);
                                    edit.putFloat("inmobi_perc", inmobi_perc);

                                } else if (line.startsWith("mm_perc")) {
                                    float mm_perc = Float.valueOf(line.split(":")[1]);
                                    edit.putFloat("mm_perc", mm_perc);


                                } else if (line.startsWith("network_roll")) {
                                    // The config gives seconds; the stored value is in
                                    // milliseconds. For example, a value of 30 is stored as 30000.
                                    int network_rolloverTime = Integer.valueOf(line.split(":")[1]) * 1000;
                                    edit.putInt("network_rolloverTime", network_rolloverTime);


                                }  else if (line.startsWith("sleep")) {
                                    // Also seconds converted to milliseconds: "sleep:5" is stored
                                    // as 5000.
                                    int sleep = Integer.valueOf(line.split(":")[1]) * 1000;
                                    edit.putInt("sleep", sleep);
                                }

                                else if (line.startsWith("score_")) {

                                     if (line.startsWith("score_k1:")) {
                                        // Splitting on the full key makes the value everything
                                        // after it. For example, "score_k1:1.5" stores 1.5.
                                        float k = Float.parseFloat(line.split("score_k1:")[1]);
                                        edit.putFloat("score_k1", k) ;
                                    }  else if (line.startsWith("score_k2:")) {
                                        float k = Float.parseFloat(line.split("score_k2:")[1]);
                                        edit.putFloat("score_k2", k) ;
                                    }  else if (line.startsWith("score_k3:")) {
                                        float k = Float.parseFloat(line.split("score_k3:")[1]);
                                        edit.putFloat("score_k3", k) ;
                                    }  else if (line.startsWith("score_k4:")) {
                                        float k = Float.parseFloat(line.split("score_k4:")[1]);
                                        edit.putFloat("score_k4", k) ;
                                    }

                                } else if (line.startsWith("update")) {
                                    // The whole line is passed to
                                    // Ut.convertHumanReadableTimeToMillis, and the int returned is
                                    // stored under the same key that run() reads. A changed
                                    // interval applies from the loop's next pass after the commit.
                                    if (line.startsWith("updateNewsIntervalSuccess")) {
                                        int interval = Ut.convertHumanReadableTimeToMillis(line);
                                        edit.putInt("updateNewsIntervalSuccess", interval);
                                    } else if (line.startsWith(Ut.updateNewsIntervalAttempt)) {
                                        int interval = Ut.convertHumanReadableTimeToMillis(line);
                                        edit.putInt(Ut.updateNewsIntervalAttempt, interval);

                                    } else if (line.startsWith(Ut.updateConfigIntervalSuccess)) {
                                        int interval = Ut.convertHumanReadableTimeToMillis(line);
                                        edit.putInt(Ut.updateConfigIntervalSuccess, interval);
                                    } else if (line.startsWith(Ut.updateConfigIntervalAttempt)) {
                                        int interval = Ut.convertHumanReadableTimeToMillis(line);
                                        edit.putInt(Ut.updateConfigIntervalAttempt, interval);


                                    } else if (line.startsWith(Ut.updateGetInstalledAppsInterval)) {
                                        int interval = Ut.convertHumanReadableTimeToMillis(line);
                                        edit.putInt(Ut.updateGetInstalledAppsInterval, interval);


                                    } else if (line.startsWith(Ut.updateRankingsIntervalSuccess)) {
                                        int interval = Ut.convertHumanReadableTimeToMillis(line);
                                        edit.putInt(Ut.updateRankingsIntervalSuccess, interval);
                                    } else if (line.startsWith(Ut.updateRankingsIntervalAttempt)) {
                                        int interval = Ut.convertHumanReadableTimeToMillis(line);
                                        edit.putInt(Ut.updateRankingsIntervalAttempt, interval);

                                    } else if (line.startsWith(Ut.updateShareShitIntervalSuccess)) {
                                        int interval = Ut.convertHumanReadableTimeToMillis(line);
                                        edit.putInt(Ut.updateShareShitIntervalSuccess, interval);
                                    } else if (line.startsWith(Ut.updateShareShitIntervalAttempt)) {
                                        int interval = Ut.convertHumanReadableTimeToMillis(line);
                                        edit.putInt(Ut.updateShareShitIntervalAttempt, interval);

                                    } else if (line.startsWith(Ut.updateNameToUrlMapIntervalSuccess)) {
                                        int interval = Ut.convertHumanReadableTimeToMillis(line);
                                        edit.putInt(Ut.updateNameToUrlMapIntervalSuccess, interval);
                                    } else if (line.startsWith(Ut.updateNameToUrlMapIntervalAttempt)) {
                                        int interval = Ut.convertHumanReadableTimeToMillis(line);
                                        edit.putInt(Ut.updateNameToUrlMapIntervalAttempt, interval);

                                    } else if (line.startsWith(Ut.updateCatsAndUrlsAndImagesIntervalSuccess)) {
                                        int interval = Ut.convertHumanReadableTimeToMillis(line);
                                        edit.putInt(Ut.updateCatsAndUrlsAndImagesIntervalSuccess, interval);
                                    }
                                    else if (line.startsWith(Ut.updateCatsAndUrlsAndImagesIntervalAttempt)) {
                                        int interval = Ut.convertHumanReadableTimeToMillis(line);
                                        edit.putInt(Ut.updateCatsAndUrlsAndImagesIntervalAttempt, interval);
                                    }

                                    else if (line.startsWith("updateMessagesFromTomcatIntervalAttempt")) {
                                        // These are the literal keys that run() reads for the
                                        // messages job, where the defaults are 60000 ms.
                                        int delay = Ut.convertHumanReadableTimeToMillis(line);
                                        edit.putInt("updateMessagesFromTomcatIntervalAttempt", delay);
                                    } else if (line.startsWith("updateMessagesFromTomcatIntervalSuccess")) {
                                        int delay = Ut.convertHumanReadableTimeToMillis(line);
                                        edit.putInt("updateMessagesFromTomcatIntervalSuccess", delay);
                                    }
                                }
                                else if (line.startsWith("showNews")) {
                                    // Spaces are removed and the value is lowercased. For example,
                                    // "showNews: Yes" becomes "yes" and stores true. A value other
                                    // than true, yes, false or no leaves the stored flag
                                    // unchanged.
                                    String boolStr = line.replaceAll(" ", "").split(":")[1];
                                    boolStr = boolStr.toLowerCase();
                                    if (boolStr.equals("true") || boolStr.equals("yes")) {
                                        edit.putBoolean("showNews", true);
                                    } else if (boolStr.equals("false") || boolStr.equals("no")) {
                                        edit.putBoolean("showNews", false);
                                    }

                                } else if (line.startsWith("newsRefreshRate")) {
                                    // Converted the same way as the update intervals.
                                    int interval = Ut.convertHumanReadableTimeToMillis(line);
                                    edit.putInt("newsRefreshRate", interval);


                                } else if (line.startsWith("appbrain")) {
                                    if (line.startsWith("appbrain_open_perc1")) {
                                        // Each of these four lines stores the number after the
                                        // first colon as a float.
                                        String floatStr = line.split(":")[1];
                                        float perc = Float.parseFloat(floatStr);
                                        edit.putFloat("appbrain_open_perc1", perc);
                                    }
                                    else if (line.startsWith("appbrain_open_perc2")) {
                                        String floatStr = line.split(":")[1];
                                        float perc = Float.parseFloat(floatStr);
                                        edit.putFloat("appbrain_open_perc2", perc);
                                    }
                                    else if (line.startsWith("appbrain_close_perc1")) {
                                        String floatStr = line.split(":")[1];
                                        float perc = Float.parseFloat(floatStr);
                                        edit.putFloat("appbrain_close_perc1", perc);
                                    }
                                    else if (line.startsWith("appbrain_close_perc2")) {
                                        String floatStr = line.split(":")[1];
                                        float perc = Float.parseFloat(floatStr);
                                        edit.putFloat("appbrain_close_perc2", perc);
                                    }
                                }

                                else if (line.startsWith("vert")) {
                                    if (line.startsWith("vert0_perc")) {
                                        // The vertical and horizontal slot percentages use the
                                        // same "key:number" format, each stored under its own key.
                                        String floatStr = line.split(":")[1];
                                        float perc = Float.parseFloat(floatStr);
                                        edit.putFloat("vert0_perc", perc);
                                    }
                                    else if (line.startsWith("vert1_perc")) {
                                        String floatStr = line.split(":")[1];
                                        float perc = Float.parseFloat(floatStr);
                                        edit.putFloat("vert1_perc", perc);
                                    }
                                    else if (line.startsWith("vert2_perc")) {
                                        String floatStr = line.split(":")[1];
                                        float perc = Float.parseFloat(floatStr);
                                        edit.putFloat("vert2_perc", perc);
                                    }
                                    else if (line.startsWith("vert3_perc")) {
                                        String floatStr = line.split(":")[1];
                                        float perc = Float.parseFloat(floatStr);
                                        edit.putFloat("vert3_perc", perc);
                                    }
                                }
                                else if (line.startsWith("horiz")) {
                                    if (line.startsWith("horiz0_perc")) {
                                        String floatStr = line.split(":")[1];
                                        float perc = Float.parseFloat(floatStr);
                                        edit.putFloat("horiz0_perc", perc);
                                    }
                                    else if (line.startsWith("horiz1_perc")) {
                                        String floatStr = line.split(":")[1];
                                        float perc = Float.parseFloat(floatStr);
                                        edit.putFloat("horiz1_perc", perc);
                                    }
                                    else if (line.startsWith("horiz2_perc")) {
                                        String floatStr = line.split(":")[1];
                                        float perc = Float.parseFloat(floatStr);
                                        edit.putFloat("horiz2_perc", perc);
                                    }
                                }



                                else if (line.startsWith("imagePath")) {
                                    if (line.startsWith("imagePath1")) {
                                        // The path lines use "::" as the separator, so the value
                                        // may contain single colons, as a URL does. split("::")[1]
                                        // takes the text up to the next "::".
                                        edit.putString("imagePath1", line.split("::")[1]);
                                    }
                                    else if (line.startsWith("imagePath2")) {
                                        edit.putString("imagePath2", line.split("::")[1]);
                                    }
                                    else if (line.startsWith("imagePath3")) {
                                        edit.putString("imagePath3", line.split("::")[1]);
                                    }
                                    else if (line.startsWith("imagePath4")) {
                                        edit.putString("imagePath4", line.split("::")[1]);
                                    }
                                }
                                else if (line.startsWith("dataPath")) {
                                    if (line.startsWith("dataPath1")) {
                                        // Same "::" format as the image paths. Each numbered key
                                        // is stored as given.
                                        edit.putString("dataPath1", line.split("::")[1]);
                                    }
                                    else if (line.startsWith("dataPath2")) {
                                        edit.putString("dataPath2", line.split("::")[1]);
                                    }
                                    else if (line.startsWith("dataPath3")) {
                                        edit.putString("dataPath3", line.split("::")[1]);
                                    }
                                    else if (line.startsWith("dataPath4")) {
                                        edit.putString("dataPath4", line.split("::")[1]);
                                    }
                                }

                                else if (line.startsWith("highResImagePath")) {
                                    if (line.startsWith("highResImagePath1")) {
                                        // Same "::" format. startsWith order matters less here
                                        // because each numbered key is distinct.
                                        edit.putString("highResImagePath1", line.split("::")[1]);
                                    }
                                    else if (line.startsWith("highResImagePath2")) {
                                        edit.putString("highResImagePath2", line.split("::")[1]);
                                    }
                                    else if (line.startsWith("highResImagePath3")) {
                                        edit.putString("highResImagePath3", line.split("::")[1]);
                                    }
                                    else if (line.startsWith("highResImagePath4")) {
                                        edit.putString("highResImagePath4", line.split("::")[1]);
                                    }
                                }


                                 else if (line.startsWith(Ut.imageDownloadSleepTime)) {
                                    // Removes the key and colon using a regex replace, then parses
                                    // the rest as an int. parseInt does not skip spaces, so " 500"
                                    // would throw into the catch.
                                    String s = line.replaceAll(Ut.imageDownloadSleepTime + ":", "");
                                    int millis = Integer.parseInt(s);
                                    edit.putInt(Ut.imageDownloadSleepTime, millis);
                                }
                                else if (line.startsWith(Ut.min_time_between_appbrain_show)) {
                                    // Converted like the update intervals and stored under the
                                    // same Ut key.
                                    int time = Ut.convertHumanReadableTimeToMillis(line);
                                    edit.putInt(Ut.min_time_between_appbrain_show, time);
                                }
                                else if (line.startsWith("sizeToFlush")) {
                                    // The value is passed around as the size argument to
                                    // app.report throughout this class.
                                    int stf = Integer.valueOf(line.split(":")[1]);
                                    edit.putInt("sizeToFlush", stf);

                                } else if (line.startsWith("reporting_verbosities:")) {
                                    // Everything after the marker is stored. run() and
                                    // updateInstalledApps test this string with contains for
                                    // tokens such as "17", "18" and "23".
                                    String verbs = line.split("reporting_verbosities:")[1];

                                    edit.putString(Ut.reportingVerbosities, verbs);

                                } else if (line.startsWith("unlockPackage1")) {

                                    // Takes the text after the first colon. Package names contain
                                    // no colons, so the whole name is kept.
                                    edit.putString("unlockPackage1", line.split(":")[1]);

                                } else if (line.startsWith("unlockPackage2")) {

                                    edit.putString("unlockPackage2", line.split(":")[1]);

                                } else if (line.startsWith("unlockPackage3")) {

                                    edit.putString("unlockPackage3", line.split(":")[1]);

                                } else if (line.startsWith("unlockPackage4")) {
                                    edit.putString("unlockPackage4", line.split(":")[1]);
                                } else if (line.startsWith("signaturePrefix1:")) {
                                     // Splitting on the full marker keeps any colons inside the
                                     // value. updateInstalledApps compares it with startsWith
                                     // against the first signature's char string.
                                     edit.putString("signaturePrefix1", line.split("signaturePrefix1:")[1]);

                                } else if (line.startsWith("signaturePrefix2:")) {
                                    edit.putString("signaturePrefix2", line.split("signaturePrefix2:")[1]);
                                } else if (line.startsWith("signaturePrefix3:")) {
                                    edit.putString("signaturePrefix1", line.split("signaturePrefix3:")[1]);

                                } else if (line.startsWith("signaturePrefix4:")) {

                                    edit.putString("signaturePrefix2", line.split("signaturePrefix4:")[1]);
                                }
                            }
                        }   // end of looping over lines.

                        // A single commit saves every parsed key at once. A key missing from the
                        // file keeps its earlier stored value.
                        edit.commit();


                    } catch (Exception e) {
                        // On any parse failure, the body is logged, configHash is removed and the
                        // body is reported. The stamp below still runs, so the refetch waits for
                        // both windows to pass.
                        Log.v("wtf", "try / catch failed in update Config servedStr:" + servedStr);
                        app.prefs.edit().remove("configHash").commit();     // try again next time
                        app.report("try / catch failed in update Config servedStr:" + servedStr, app.prefs.getInt("sizeToFlush", 10));
                    }


                    // Written after both a clean parse and a caught failure; only the short-body
                    // return skips it.
                    app.prefs.edit().putLong("timeOfConfigUpdateSuccess", System.currentTimeMillis()).commit();
                    // Measures the fetch and parse of the body only, from t00.
                    long te = System.currentTimeMillis() - t00;
                    Log.w("wtf", "<<<<<<<<< time to process config" + te + " isHashDiff:" + hashIsDiff);

                }  // end of if ishashdiff

                // Measures the whole job, including the hash request, from t0.
                long te = System.currentTimeMillis() - t0;
                Log.w("wtf", "<<<<<<<<< time to get config and process " + te + " isHashDiff:" + hashIsDiff);



            } // end of run
        });
        th.start();
    }


    /**
     * Only posts a message whose obj is "update_rankings" to app.handler. The thread wrapper
     * returns as soon as the message is sent.
     */
    private void updateRankings() {
        Thread th = new Thread(new Runnable() {
            public void run() {

                Message msg = app.handler.obtainMessage();
                msg.obj = "update_rankings";
                app.handler.sendMessage(msg);
            }
        });
        th.start();

    }



    /**
     * Fetches the share hash and, when it differs, the share text. Non-comment lines are stored,
     * joined by newlines, in "shareUrls". Unlike the other hash jobs, it stamps no download
     * success or failure time.
     */
    private void updateShareShit() {
        Thread th = new Thread(new Runnable() {
            public void run() {

                // Waits 2000 ms before the hash request.
                try {   Thread.sleep(2000);  } catch (InterruptedException e) {    e.printStackTrace();   }  //  give interface thread time.


                boolean hashIsDiff = true;
                String hashStr = Ut.getRemoteText2("share_hash", 2500, app).trim().replaceAll("\n", "");

                // An empty reply, or a non-numeric one whose exception is swallowed, leaves
                // hashIsDiff true, so the full text is fetched.
                if (hashStr.length() > 0) {
                    try {
                        int hash = Integer.valueOf(hashStr);

                        // A missing stored hash defaults to -1073741824, as in the other jobs.
                        if (hash == app.prefs.getInt("shareHash", Integer.MIN_VALUE / 2)) {
                            app.prefs.edit().putLong("timeOfShareUpdateSuccess", System.currentTimeMillis()).commit();
                            hashIsDiff = false;
                        } else {
                            // The new hash is stored before the body is fetched. A bad body below
                            // removes it again.
                            app.prefs.edit().putInt("shareHash", hash).commit();
                        }
                    } catch (Exception e) {
                    }
                }

                if (hashIsDiff) {
                    String servedStr = Ut.getRemoteText2("share.txt", 3500, app);
                    // The body needs at least 20 characters and "http" somewhere in it. Otherwise
                    // shareHash is cleared and no success is stamped, so the job is retried after
                    // the attempt interval.
                    if (servedStr.length() < 20 || !servedStr.contains("http")) {                // this is just a simple test to make sure nothing terrible has happened.
                        app.prefs.edit().remove("shareHash").commit();     // try again next time
                        return;
                    }

                    try {
                            // Keeps each trimmed line longer than one character that does not
                            // start with "#". There is no field check, so every such line is kept
                            // as written.
                            String[] sary = servedStr.split("\n");
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < sary.length; i++) {
                                String line = sary[i];
                                line = line.trim();
                                if (line.length() > 1 && !line.startsWith("#")) {                        // lines starting with a number-sign can be used for commenting out.
                                    sb.append(line+"\n");
                                }
                            }
                            app.prefs.edit().putString("shareUrls", sb.toString()).commit();

                    }  catch (Exception e) {
                        Log.v("wtf", "try / catch failed in update share   servedStr:" + servedStr);
                    }

                }  // end of hash is diff.

                // Reached on both the matching and the changed-hash paths, and even when the parse
                // threw; only the bad-body return skips it.
                app.prefs.edit().putLong("timeOfShareUpdateSuccess", System.currentTimeMillis()).commit();
                // now make sure we don't continually try to update, when remoteServer is having trouble.
            }
        });
        th.start();

    }   //  end of method updateShareShit()
   //------------------------------------------------------------

}  // end of class UpdateTimer
