/*
 * Static helpers shared across the app: locale string conversion, lenient integer parsing,
 * reflective clearing of a framework resource cache, top-centred toasts, whole-file and asset byte
 * I/O, and a family of senders. Each sender builds an Intent aimed at TtsService, sets an action
 * and extras, and starts that service without waiting for it. A sender returns false only for a
 * null context and true otherwise. The reflection helper keeps its looked-up class and field in
 * static fields, each paired with a LookedUp flag, so a lookup is attempted once per process, and
 * a failed lookup is never retried.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.oblenex.currencyeyes.TtsService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.regex.Pattern;

public class AppUtils {

    /**
     * Used only by clearUnthemedCache: a null value whose LookedUp flag is already set means the
     * lookup failed, and the step that needs it is skipped from then on.
     */
    public static Class themedResourceCacheClass;
    public static Field unthemedEntriesField;
    public static boolean themedResourceCacheClassLookedUp;
    public static boolean unthemedEntriesFieldLookedUp;
    public static Field legacyField;
    public static boolean legacyFieldLookedUp;

    public static Field secondField;
    public static boolean secondFieldLookedUp;

    /**
     * Splits rawData into language, country and variant; null or empty rawData, or four or more
     * parts, falls back to a locale built from languageCode alone. For example "en-US" gives en
     * and US, "sr-RS-#Latn" gives sr and RS, and "de-DE-x" gives de, DE and x.
     */
    public static Locale parseLocale(String rawData, String languageCode) {
        Locale locale = new Locale(languageCode);
        if (rawData != null && !rawData.isEmpty()) {
            // Pattern.quote makes the hyphen a literal separator, and limit -1 keeps empty
            // trailing parts, so "en-" yields two tokens and a locale whose country is empty.
            String[] tokens = rawData.split(Pattern.quote("-"), -1);
            if (tokens.length == 1) {
                locale = new Locale(tokens[0]);
            } else if (tokens.length == 2
                    || tokens.length == 3 && tokens[2].startsWith("#")) {
                // A third part starting with "#" is dropped.
                locale = new Locale(tokens[0], tokens[1]);
            } else if (tokens.length == 3) {
                locale = new Locale(tokens[0], tokens[1], tokens[2]);
            }
        }
        return locale;
    }

    /**
     * Writes language, then "-country" only if a country is set, then "-variant" only if both
     * country and variant are set, so a variant without a country is dropped. A null locale gives
     * the empty string.
     */
    public static String formatLocale(Locale locale) {
        StringBuilder sb = new StringBuilder();
        if (locale != null) {
            sb.append(locale.getLanguage());
            if (!locale.getCountry().isEmpty()) {
                sb.append("-");
                sb.append(locale.getCountry());
                if (!locale.getVariant().isEmpty()) {
                    sb.append("-");
                    sb.append(locale.getVariant());
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns defaultValue for null, empty or non-numeric text, and for numbers outside int range,
     * which Integer.parseInt also rejects; "42" gives 42 and "4x" gives defaultValue.
     */
    public static int parseIntOrDefault(String rawData, int defaultValue) {
        try {
            return rawData != null && !rawData.isEmpty() ? Integer.parseInt(rawData) : defaultValue;
        } catch (NumberFormatException ignored) {
        }
        return defaultValue;
    }

    /**
     * Reads the mUnthemedEntries field of the given ThemedResourceCache by reflection and clears
     * that LongSparseArray in place. If the class or the field cannot be found, the flags are
     * still set, so this and every later call do nothing.
     */
    public static void clearUnthemedCache(Object cache) {
        if (!themedResourceCacheClassLookedUp) {
            try {
                themedResourceCacheClass = Class.forName("android.content.res.ThemedResourceCache");
            } catch (ClassNotFoundException ignored) {
            }
            themedResourceCacheClassLookedUp = true;
        }
        if (themedResourceCacheClass != null) {
            if (!unthemedEntriesFieldLookedUp) {
                try {
                    unthemedEntriesField = themedResourceCacheClass.getDeclaredField("mUnthemedEntries");
                    // setAccessible lets Field.get read the value regardless of its declared
                    // access; the field is prepared once and reused.
                    unthemedEntriesField.setAccessible(true);
                } catch (final NoSuchFieldException ignored) {
                }
                unthemedEntriesFieldLookedUp = true;
            }
            if (unthemedEntriesField != null) {
                LongSparseArray unthemedEntriesArray = null;
                try {
                    // An IllegalAccessException leaves the array null and the call does nothing;
                    // cache must be an instance of the looked-up class, otherwise get throws an
                    // unchecked exception that is not caught here.
                    unthemedEntriesArray = (LongSparseArray) unthemedEntriesField.get(cache);
                } catch (IllegalAccessException ignored) {
                }
                if (unthemedEntriesArray != null) {
                    unthemedEntriesArray.clear();
                }
            }
        }
    }

    /**
     * Asks TtsService to stop. This delivery path is shared by every sender below.
     */
    @TargetApi(26)
    public static boolean stopSpeaking(Context context) {
        if (null == context) {
            return false;
        }
        final Intent intent = new Intent(context, TtsService.class);
        intent.setAction(TtsService.ACTION_STOP);
        // From API 26, apps in the background may not start services with startService, so
        // startForegroundService is used; the started service must then call startForeground
        // within a short time.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        return true;
    }

    /**
     * Unlike the senders, this does not check context for null; getString is called on it
     * directly, so a null context throws.
     */
    public static boolean showToastResource(final Context context, final int resourceId) {
        return showToast(context, context.getString(resourceId));
    }

    /**
     * Carries the whole settings object under the "TtsService.PREFERENCES" key with
     * ACTION_PREFERENCES.
     */
    @TargetApi(26)
    public static boolean sendPreferences(Context context, TtsService.TtsSettings ttsSettings) {
        if (null == context) {
            return false;
        }
        final Intent intent = new Intent(context, TtsService.class);
        intent.setAction(TtsService.ACTION_PREFERENCES);
        intent.putExtra("TtsService.PREFERENCES", ttsSettings);
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        return true;
    }

    @TargetApi(26)
    public static boolean sendIntExtra(Context context, String name, int value) {
        if (null == context) {
            return false;
        }
        final Intent intent = new Intent(context, TtsService.class);
        intent.setAction(TtsService.ACTION_PREFERENCES);
        intent.putExtra(name, value);
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        return true;
    }

    @TargetApi(26)
    public static boolean sendStringExtra(Context context, String name, String value) {
        if (null == context) {
            return false;
        }
        final Intent intent = new Intent(context, TtsService.class);
        intent.setAction(TtsService.ACTION_PREFERENCES);
        intent.putExtra(name, value);
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        return true;
    }

    @TargetApi(26)
    public static boolean sendBooleanExtra(Context context, String name) {
        if (null == context) {
            return false;
        }
        final Intent intent = new Intent(context, TtsService.class);
        intent.setAction(TtsService.ACTION_CHECK);
        intent.putExtra(name, true);
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        return true;
    }

    @TargetApi(26)
    public static boolean speakText(Context context, String text, String utteranceId, int queue) {
        if (null == context) {
            return false;
        }
        final Intent intent = new Intent(context, TtsService.class);
        intent.setAction(TtsService.ACTION_SPEAK);
        intent.putExtra("TtsService.TEXT", text);
        intent.putExtra("TtsService.UTTERANCE_ID", utteranceId);
        // The queue extra is added only for QUEUE_FLUSH or QUEUE_ADD; any other value, such as -1,
        // leaves it out of the intent.
        if (queue == TextToSpeech.QUEUE_FLUSH || queue == TextToSpeech.QUEUE_ADD) {
            intent.putExtra("TtsService.QUEUE", queue);
        }
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        return true;
    }


    /**
     * Shows a short toast pinned to the top centre of the screen instead of the default position,
     * and always returns true.
     */
    public static boolean showToast(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
        return true;
    }

    /**
     * Replaces the contents of file with data in a single write. Returns false for null arguments
     * or for any IOException, including one from close, after a second close attempt. An empty
     * array leaves a zero-length file and returns true.
     */
    public static boolean writeBytes(File file, byte[] data) {
        if (null == file || null == data) {
            return false;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(data);
            fos.close();
            return true;
        } catch (IOException ignored) {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored1) {
                }
            }
        }
        return false;
    }

    /**
     * Every HTTP method except GET and HEAD counts as carrying a body. The comparison is
     * case-sensitive, so "get" counts as having one, and a null method throws.
     */
    public static boolean isMethodWithBody(String method) {
        return !method.equals("GET") && !method.equals("HEAD");
    }

    /**
     * Reads a whole asset into memory in 4096-byte chunks. Returns null for a null context, a null
     * or empty name, or any exception such as a missing asset. An empty asset gives a zero-length
     * array, not null.
     */
    public static byte[] readAssetBytes(Context context, String fileName) {
        if (null == context || null == fileName || fileName.isEmpty()) {
            return null;
        }
        InputStream inputStream = null;
        ByteArrayOutputStream output = null;
        try {
            byte[] buffer = new byte[4096];
            int n = 0;
            output = new ByteArrayOutputStream();
            final AssetManager assetManager = context.getAssets();
            inputStream = assetManager.open(fileName);
            while ((n = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
            inputStream.close();
            // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
            // collected bytes afterwards.
            output.close();
            return output.toByteArray();
        } catch (Exception e) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Uses the same chunked read as readAssetBytes, but for a file. A missing file returns null
     * before anything is opened, and a directory or unreadable file fails inside the try and also
     * returns null.
     */
    public static byte[] readFileBytes(File file) {
        if (null == file || !file.exists()) {
            return null;
        }
        BufferedInputStream bis = null;
        ByteArrayOutputStream baos = null;
        try {
            byte[] buffer = new byte[4096];
            int n = 0;
            baos = new ByteArrayOutputStream();
            bis = new BufferedInputStream(new FileInputStream(file));
            while ((n = bis.read(buffer)) != -1) {
                baos.write(buffer, 0, n);
            }
            bis.close();
            baos.close();
            return baos.toByteArray();
        } catch (Exception e) {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception ignored) {
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }
}
