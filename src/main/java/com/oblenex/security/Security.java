/*
 * Gathers device and app-integrity diagnostics into an in-memory text log, and offers helpers
 * built on the package manager, connectivity, email intents and store intents. collectDiagnostics
 * decides whether a package passes signature, installer, emulator and root checks, and when
 * verbose it writes a report block to the shared log buffer. flushLog later appends that buffer to
 * the private file log.txt, whose size collectDiagnostics checks before starting a block. Native
 * methods from the library loaded in the static initializer do the hashing and signature checks.
 * Instance methods rely on the Context given to the constructor, while the static helpers take one
 * explicitly and return null or 0 on failure.
 */
package com.oblenex.security;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;

import unnamed.StringUtils;
import unnamed.RootDetector;
import unnamed.EmulatorDetector;

public class Security {

    static {
        // This must run before any nv native method is called, otherwise those calls throw
        // UnsatisfiedLinkError.
        System.loadLibrary("oblenex_wallet");
        new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss.SSS", Locale.US);
    }

    public static final String lineSeparator = System.getProperty("line.separator");

    public Context context = null;
    /**
     * Pending log text; appendLog and collectDiagnostics add to it, and flushLog empties it only
     * after a successful write to log.txt.
     */
    public StringBuilder log = new StringBuilder();
    /**
     * When true, appendLog writes to disk after every entry instead of waiting for an explicit
     * flushLog call.
     */
    public boolean autoFlush = false;
    /**
     * Result of the last completed ping, which pingHost returns again for three seconds after
     * lastPingTime.
     */
    public boolean pingReachable = false;
    /**
     * Set only when a ping process finishes; it starts at 0, so the first connected call always
     * runs ping.
     */
    public long lastPingTime = 0L;

    public Security(Context context) {
        this.context = context;
    }

    /**
     * Returns true only when the package is installed and every gate passes: its own signature,
     * the installer when requireVendingInstaller is set, no emulator indicator and no root
     * indicator. With verbose set, each gate writes a tagged line (#PN, #DI, #RD, #DM) into log,
     * where it stays until flushLog is called.
     */
    public final boolean collectDiagnostics(final String myPackageName, final boolean requireVendingInstaller, final boolean verbose)
    {
        final String dateFormat = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss", Locale.US).format(new Date());

        // Adds a separator when log.txt already has content, so this report starts on a fresh line
        // after previously flushed text; the in-memory buffer is not consulted.
        if (verbose) {
            final File logFile = new File(context.getFilesDir(), "log.txt");
            if (logFile.exists() && logFile.isFile()) {
                if (logFile.length() > 0) log.append(lineSeparator);
            }
        }

        if (verbose)
            log.append("-- ").append(dateFormat).append(" --").append(lineSeparator);

        // Three layouts: when the model already starts with the manufacturer, only the title-cased
        // model; for HTC, the prefix HTC plus the model; otherwise a two-line block with
        // manufacturer, model, device, brand, product, board and hardware. The startsWith test is
        // case-sensitive, so manufacturer samsung with model SM-G960F takes the long form.
        if (verbose)
            log.append(Build.MODEL.startsWith(Build.MANUFACTURER) ? toTitleCase(Build.MODEL)
                    : (Build.MANUFACTURER.equalsIgnoreCase("htc") ? StringUtils.newBuilder("HTC ").append(Build.MODEL).toString()
                    : StringUtils.newBuilder("Model: ").append(toTitleCase(Build.MANUFACTURER)).append(" ").append(Build.MODEL)
                        .append(" \"").append(Build.DEVICE).append("\"").append(lineSeparator).append("Brand: ").append(toTitleCase(Build.BRAND))
                        .append("; Product: ").append(toTitleCase(Build.PRODUCT)).append("; Board: ").append(Build.BOARD)
                        .append("; Hardware: ").append(Build.HARDWARE).toString()))
                    .append(lineSeparator);

        if (verbose) {
            StringBuilder osInfo = StringUtils.newBuilder("Android version: ").append(Build.VERSION.RELEASE)
                    .append(" (API ").append(Build.VERSION.SDK_INT).append(")");

            boolean isCyanogenMOD;
            BufferedReader bufferedReader = null;
            try {
                final String osVersion = System.getProperty("os.version");
                // os.version is checked first, and the first line of /proc/version is read only
                // when neither it nor the system feature matches. Any failure, such as a null
                // property or an unreadable file, counts as not CyanogenMod.
                if (osVersion.contains("cyanogenmod") || context.getPackageManager().hasSystemFeature("com.cyanogenmod.android")) {
                    isCyanogenMOD = true;
                } else {
                    bufferedReader = new BufferedReader(new FileReader("/proc/version"), 256);
                    final String cyanogenMOD = bufferedReader.readLine();
                    isCyanogenMOD = cyanogenMOD.contains("cyanogenmod");
                }
            } catch (Exception ignored) {
                isCyanogenMOD = false;
            } finally
            {
                // The reader is created only on the /proc/version path, so it needs closing only
                // then.
                if (bufferedReader != null) try {
                    bufferedReader.close();
                } catch (IOException ignored) {}
            }

            if (isCyanogenMOD)
                osInfo.append(lineSeparator).append("Firmware: CyanogenMod");

            log.append(osInfo.toString()).append(lineSeparator).append(lineSeparator);
        }

        // Anti-Tampering
        boolean isPackageInstalled = isPackageInstalled(myPackageName);
        if (isPackageInstalled) {
            // The installed flag becomes the running verdict: from here each failed gate sets it
            // to false and nothing sets it back to true.
            isPackageInstalled = nvIsAuthenticMySignature(myPackageName);

            if (verbose)
                log.append("#PN:\t").append(myPackageName).append("_").append(getVersionCode(context, myPackageName)).append(isPackageInstalled ? "\t(*)" : "\t(!)").append(lineSeparator);

            boolean isDependentInstaller = false;
            if (myPackageName != null && !myPackageName.isEmpty()) {
                final PackageManager packageManager = context.getPackageManager();
                final String installerPackageName = packageManager.getInstallerPackageName(myPackageName);

                if (verbose) log.append("#DI:\t").append(installerPackageName);

                boolean isAuthentic = false;

                final String strMyInstaller = "com.android.vending"; // Google Play installer package name
                if (strMyInstaller.equals(installerPackageName))
                    isAuthentic = nvIsAuthenticSignature(strMyInstaller, "18497ed00b11d0e3b3ee9c5483b8f58e0bc9ca4a415f3f53a7d0568218d5acf8");

                // Without requireVendingInstaller the installer is only logged. With it, the
                // installer must be exactly com.android.vending and that package must also pass
                // the native signature check against the fixed digest string.
                isDependentInstaller = !requireVendingInstaller || isAuthentic;

                if (isDependentInstaller) {
                    if (verbose) log.append("\t(*)").append(lineSeparator);
                } else if (verbose) log.append("\t(!)").append(lineSeparator);
            }

            if (!isDependentInstaller) isPackageInstalled = false;

            // Rooted Device
            if (verbose) log.append("#RD:");

            // Device
            boolean deviceAuthentic = true;

            // Pipes
            boolean notFoundPipes = true;
            // A single existing path from the detector's list marks the device, and the loop stops
            // at the first hit.
            for (final String pipe : EmulatorDetector.pipePaths) {
                if (new File(pipe).exists()) {
                    notFoundPipes = false;
                    break;
                }
            }

            if (!notFoundPipes) {
                if (verbose) log.append("\tPipes");
                deviceAuthentic = false;
            }

            if (EmulatorDetector.hasQEmuDrivers()) {
                if (verbose) log.append("\tQEmuDrivers");
                deviceAuthentic = false;
            }

            if (EmulatorDetector.hasEmulatorBuild()) {
                if (verbose) log.append("\tEmulatorBuild");
                deviceAuthentic = false;
            }

            if (EmulatorDetector.hasEmulatorAdb()) {
                if (verbose) log.append("\tEmulatorAdb");
                deviceAuthentic = false;
            }

            boolean appPackage = false;
            final String auditingAppPackageName = "org.appanalysis";
            try {
                // Detection relies on getInstallerPackageName throwing IllegalArgumentException
                // for a package that is not installed.
                context.getPackageManager().getInstallerPackageName(auditingAppPackageName);
                appPackage = true;
            } catch (IllegalArgumentException ignored) {}

            if (appPackage && verbose) {
                log.append("\tAppAnalysisPackage");
            }

            boolean propertyTaintEnabled = false;
            try {
                // Success of Class.forName is the only signal; ClassNotFoundException leaves the
                // flag false.
                Class.forName("dalvik.system.Taint");
                propertyTaintEnabled = true;
            } catch (ClassNotFoundException ignored) {}

            if (propertyTaintEnabled && verbose) {
                log.append("\tTaintClass");
            }

            boolean variableTaintEnabled = false;

            // The two reflective lookups run independently, so either one finding its field sets
            // the flag.
            try {
                FileDescriptor.class.getField("name");
                variableTaintEnabled = true;
            } catch (NoSuchFieldException ignored) {}

            try {
                Cipher.class.getField("key");
                variableTaintEnabled = true;
            } catch (NoSuchFieldException ignored) {}

            if (variableTaintEnabled && verbose) {
                log.append("\tTaintMemberVariables");
            }

            // A monkey test tool driving the UI counts against the device in the same way as the
            // emulator checks.
            if (ActivityManager.isUserAMonkey()) {
                if (verbose) log.append("\tUserAMonkey");
                deviceAuthentic = false;
            }

            if (verbose) log.append(lineSeparator);

            if (!deviceAuthentic) isPackageInstalled = false;

            // Root (last test)
            if (verbose) log.append("#DM:");

            // An exception from the first root check is logged and treated as no finding, which
            // leaves the second check to decide alone.
            boolean pathTemper;
            try {
                pathTemper = RootDetector.checkRootMethod1();
            } catch (Exception ex) {
                if (verbose) log.append("\tException");
                pathTemper = false;
            }

            final boolean testKeys = RootDetector.checkRootMethod2();

            boolean isRootedDevice = false;
            // Either check alone marks the device as rooted. The value logged is pathTemper, so a
            // device flagged only by checkRootMethod2 logs a tab followed by false.
            if (testKeys || pathTemper) {
                isRootedDevice = true;
                if (verbose) log.append("\t").append(pathTemper).append(lineSeparator);
            } else {
                if (verbose) log.append(lineSeparator);
            }

            if (isRootedDevice) isPackageInstalled = false;
        }
        else if (verbose) log.append("#PN:\t").append(myPackageName).append("\t(?)").append(lineSeparator);

        // The closing marker is written whether or not the package was found, so every verbose
        // report block ends the same way.
        if (verbose)
            log.append("-- ").append("*** --").append(lineSeparator);

        return isPackageInstalled;
    }

    /**
     * Returns false at once when there is no connected active network, leaving the cache
     * untouched. Otherwise a result younger than 3000 ms is reused: a call at lastPingTime plus
     * 2500 ms returns the cached value, while one at plus 3000 ms runs ping again. The
     * single-packet ping runs synchronously, so the calling thread blocks until the process exits,
     * and exit code 0 means reachable.
     */
    public boolean pingHost(String hostName)
    {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null || manager.getActiveNetworkInfo() == null || !manager.getActiveNetworkInfo().isConnected()) return false;

        // reuse the last result for 3 seconds
        if (System.currentTimeMillis() - lastPingTime < 3000L) return pingReachable;
        else
        {
            if (hostName == null || hostName.isEmpty()) hostName = "8.8.8.8"; // Google Public DNS IP (IPv4)
            Runtime runtime = Runtime.getRuntime();
            // Reset before exec, so a failed launch or an interrupted wait reports false;
            // lastPingTime is then left unchanged and the next call tries again.
            pingReachable = false;
            try
            {
                Process mIpAddrProcess = runtime.exec("ping -c 1 " + hostName);
                int mExitValue = mIpAddrProcess.waitFor();
                pingReachable = mExitValue==0;
                lastPingTime = System.currentTimeMillis();
            }
            catch(Exception ex) {}

            return pingReachable;
        }
    }

    /**
     * Finds a mail app through a mailto: probe, then launches it explicitly with recipient,
     * subject, body and an optional attachment. Null text arguments are replaced by empty strings.
     */
    public boolean sendFeedbackEmail(String email, String subject, String message, Uri attachedFileUri)
    {
        final Intent testIntent = new Intent(Intent.ACTION_SENDTO);
        testIntent.setType("text/plain");
        testIntent.setData(Uri.fromParts("mailto", "", null));

        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // A match owned by the package android is the system chooser rather than a mail app, so it
        // is treated as having no default.
        if (resolveInfo != null && (resolveInfo.activityInfo == null
                || resolveInfo.activityInfo.packageName.equalsIgnoreCase("android"))) resolveInfo = null;

        final Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SENDTO);
        emailIntent.setType("text/plain");
        emailIntent.setData(Uri.fromParts("mailto", "", null));

        ActivityInfo resolvedActivityInfo;
        if (resolveInfo != null)
            resolvedActivityInfo = resolveInfo.activityInfo;
        else
        {
            final Intent tempIntent = new Intent(Intent.ACTION_SENDTO);
            tempIntent.setType("text/plain");
            tempIntent.setData(Uri.fromParts("mailto", "", null));
            List<ResolveInfo> resolversList = context.getPackageManager().queryIntentActivities(tempIntent, 0);

            // With no handler at all the method stops here; when handlers exist but none is
            // default, resolveActivityInfo may still return null, which the next check catches.
            if (resolversList.size() == 0) return false;
            else
            {
                resolvedActivityInfo = emailIntent.resolveActivityInfo(context.getPackageManager(), emailIntent.getFlags());
            }
        }

        // An activity that is not exported cannot be started from another app, so it is rejected
        // before any extras are added.
        if (resolvedActivityInfo == null || !resolvedActivityInfo.exported) return false;

        emailIntent.setComponent(new ComponentName(resolvedActivityInfo.packageName, resolvedActivityInfo.name));
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email == null ? "" : email });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject == null ? "" : subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message == null ? "" : message);
        if (attachedFileUri != null)
        {
            emailIntent.putExtra(Intent.EXTRA_STREAM, attachedFileUri);
            // Read access is granted to the resolved package before launch, so the mail app can
            // open the attachment URI.
            context.grantUriPermission(resolvedActivityInfo.packageName, attachedFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            // A failed start, such as ActivityNotFoundException, makes the method return false.
            if (email != null && !email.isEmpty()) context.startActivity(emailIntent);
        } catch (Exception ignored) { return false; }

        return true;
    }

    public boolean openStorePage(String packageName, String accountName)
    {
        if (TextUtils.isEmpty(packageName) && TextUtils.isEmpty(accountName))
            return false;

        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        String url = null;

        ComponentName preferredStore = null;
        // The do/while(false) serves as a block that can be left with break; leaving early keeps
        // preferredStore null and selects the web URL below.
        do
        {
            // check if Google Play installed
            if (!isPackageInstalled("com.android.vending")) break;

            // if google play installed use it
            try {
                // This app's own package name serves only to find the Play activity; the real
                // target URL replaces this data later.
                intent.setData(Uri.parse(String.format("market://details?id=%s", context.getPackageName())));

                for (final ResolveInfo resolveInfo : packageManager.queryIntentActivities(intent, 0))
                {
                    if (resolveInfo.activityInfo.packageName.equals("com.android.vending"))
                    {
                        preferredStore = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                        break;
                    }
                }
            }
            catch (Exception ignored) {}
        }
        while (false);

        if (preferredStore == null)
        {
            if (!TextUtils.isEmpty(packageName)) url = String.format("https://play.google.com/store/apps/details?id=%s", packageName);
            else url = String.format("https://play.google.com/store/apps/developer?id=%s", accountName);
        }
        else
        {
            if (!TextUtils.isEmpty(packageName)) url = String.format("market://details?id=%s", packageName);
            else url = String.format("market://developer?id=%s", accountName);

            try {
                // Pinning the intent to the Play activity sends it straight there instead of
                // offering a choice of apps.
                intent.setComponent(preferredStore);
            }
            catch (Exception ignored) {}
        }

        intent.setData(Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);

        // The activity is started only after resolveActivity finds a handler, which avoids
        // ActivityNotFoundException; false means nothing can open the URL.
        if (intent.resolveActivity(packageManager) != null)
        {
            context.startActivity(intent);
            return true;
        }

        return false;
    }

    public void flushLog()
    {
        if (log.length() == 0)
            return;
        // Opens log.txt in append mode, so the file grows across calls. The buffer is cleared only
        // after the write succeeds, so a failed write keeps the text for the next flush. Bytes use
        // the platform default charset.
        try (FileOutputStream fos = context.openFileOutput("log.txt", Context.MODE_PRIVATE | Context.MODE_APPEND)) {
            fos.write(log.toString().getBytes());
            log.setLength(0);
        }
        catch (Exception ex) {}
    }

    public void appendLog(final String text) {
        // Every entry ends with the platform line separator, so entries stay on separate lines in
        // the file.
        log.append(text).append(lineSeparator);
        if (autoFlush) flushLog();
    }

    /**
     * Returns the package's display label, or null for a null context, an empty name or a package
     * that cannot be found.
     */
    public static String getAppLabel(final Context context, String packageName) {
        String result = null;
        if (context != null && packageName != null && !packageName.isEmpty()) {
            try {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                result = packageManager.getApplicationLabel(applicationInfo).toString();
            } catch (Exception ignored) {}
        }

        return result;
    }

    /**
     * Type 1 selects the hash inside nvHexHash. Null or empty input returns null instead of
     * hashing zero bytes, and characters are encoded with the default charset.
     */
    public static String hashString(String str) {
        if (str != null && !str.isEmpty()) {
            return nvHexHash(1, str.getBytes());
        }
        else return null;
    }

    /**
     * Same as hashString but for raw bytes; null or zero-length arrays return null.
     */
    public static String hashBytes(final byte[] data) {
        if (data != null && data.length != 0) {
            return nvHexHash(1, data);
        }
        else return null;
    }

    /**
     * Any exception, including NameNotFoundException, counts as not installed; the GET_META_DATA
     * flag changes only what is loaded, not the answer.
     */
    public boolean isPackageInstalled(final String packageName) {
        if (packageName != null && !packageName.isEmpty()) {
            try {
                context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
                return true;
            } catch (Exception ignored) {}
        }

        return false;
    }

    /**
     * 0 stands for missing or unreadable, so callers cannot tell it apart from a real version code
     * of 0.
     */
    public static int getVersionCode(final Context context, final String packageName) {
        int versionCode = 0;
        if (context != null && packageName != null && !packageName.isEmpty()) {
            try
            {
                final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                versionCode = packageInfo.versionCode;
            }
            catch (Exception ex) {}
        }
        return versionCode;
    }

    /**
     * Returns the version name, or null when the package is missing or its name is unset.
     */
    public static String getVersionName(final Context context, final String packageName) {
        String result = null;
        if (context != null && packageName != null && !packageName.isEmpty()) {
            try
            {
                final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                result = packageInfo.versionName;
            }
            catch (Exception ex) {}
        }
        return result;
    }

    /**
     * Upper-cases the first letter after each whitespace run and leaves all other characters as
     * they are. Leading digits do not count as the first letter, so 3com becomes 3Com, x86 abc
     * becomes X86 Abc, and HTC one becomes HTC One.
     */
    public static String toTitleCase(String text) {
        if (text != null && !text.isEmpty()) {
            final char[] chars = text.toCharArray();
            boolean found = false;
            StringBuilder sb = new StringBuilder();

            for(char c : chars) {
                if (!found && Character.isLetter(c)) {
                    sb.append(Character.toUpperCase(c));
                    found = true;
                }
                else {
                    if (Character.isWhitespace(c)) found = false;
                    sb.append(c);
                }
            }

            text = sb.toString();
        }
        return text;
    }

    /**
     * Native hex-digest routine; type picks the hash, and the Java wrappers above always pass 1.
     */
    public static native String nvHexHash(int type, final byte[] data);

    /**
     * Native check of the named package's signature, implemented in the library loaded by the
     * static initializer; collectDiagnostics calls it as its first gate.
     */
    public final native boolean nvIsAuthenticMySignature(final String packageName);

    /**
     * Native check that the named package's signature matches the supplied digest string;
     * collectDiagnostics uses it for the installer gate.
     */
    public final native boolean nvIsAuthenticSignature(final String packageName, final String authSignature);
}
