package com.oblenex.currencyeyes;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import unnamed.LocalBroadcaster;
import unnamed.NotificationManagerService;
import unnamed.LocaleHelper;
import unnamed.TtsCallback;

public class TtsService extends Service implements
    TextToSpeech.OnInitListener
{
    // Status codes
    public static final int TTS_STATUS_CREATED           = 0;
    /**
     * These numbers travel as the STATUS extra of ACTION_STATUS broadcasts, so receivers depend on
     * the values. The IS_ codes answer ACTION_CHECK requests.
     */
    public static final int TTS_STATUS_DESTROYED         = 99;
    public static final int TTS_STATUS_INITIALIZING      = 1;
    public static final int TTS_STATUS_INITIALIZED       = 2;
    public static final int TTS_STATUS_VOICE_LOADED      = 3;
    public static final int TTS_STATUS_LOADED            = 4;
    public static final int TTS_STATUS_SILENCING         = 5;
    public static final int TTS_STATUS_SILENCED          = 6;
    public static final int TTS_STATUS_TTS_STOPPED       = 9;
    public static final int TTS_STATUS_IS_CREATED        = 11;
    public static final int TTS_STATUS_IS_LOADED         = 12;
    public static final int TTS_STATUS_IS_INITIALIZED    = 13;
    public static final int TTS_STATUS_IS_SPEAKING       = 15;
    public static final int TTS_STATUS_PREF_CHANGED      = 21;
    
    // Request code for checking the voice data
    public static final int REQUEST_CODE_CHECK_VOICE = 2002;
    
    // Params
    public static final String PREFERENCES = "TtsService.PREFERENCES";
    public static final String DRIVER      = "TtsService.DRIVER";
    public static final String VOICE       = "TtsService.VOICE";
    public static final String VOLUME      = "TtsService.VOLUME";
    public static final String RATE        = "TtsService.RATE";
    public static final String PITCH       = "TtsService.PITCH";
    public static final String STREAM      = "TtsService.STREAM";
    public static final String QUEUE       = "TtsService.QUEUE";
    public static final String IGNORE      = "TtsService.IGNORE";
    public static final String DRIVERS     = "TtsService.DRIVERS";
    public static final String VOICES      = "TtsService.VOICES";
    public static final String TEXT          = "TtsService.TEXT";
    public static final String UTTERANCE_ID  = "TtsService.UTTERANCE_ID";
    public static final String MSEC          = "TtsService.MSEC";
    public static final String STATUS        = "TtsService.STATUS";
    public static final String INFO          = "TtsService.INFO";
    public static final String IS_CREATED    = "TtsService.IS_CREATED";
    public static final String IS_LOADED     = "TtsService.IS_LOADED";
    public static final String IS_INITIALIZED = "TtsService.IS_INITIALIZED";
    public static final String IS_SPEAKING    = "TtsService.IS_SPEAKING";
    
    // Actions to or from the service
    public static final String ACTION_STATUS     = TtsService.class.getName() + ".action.STATUS";
    public static final String ACTION_PREFERENCES = TtsService.class.getName() + ".action.PREFERENCES";
    public static final String ACTION_CHECK      = TtsService.class.getName() + ".action.CHECK";
    public static final String ACTION_GET        = TtsService.class.getName() + ".action.GET";
    public static final String ACTION_DATA       = TtsService.class.getName() + ".action.DATA";
    public static final String ACTION_SPEAK      = TtsService.class.getName() + ".action.SPEAK";
    public static final String ACTION_SILENCE    = TtsService.class.getName() + ".action.SILENCE";
    public static final String ACTION_STOP       = TtsService.class.getName() + ".action.STOP";
    
    // Default preferences
    public static final String defaultDriver = null;
    /**
     * defaultDriver and defaultVoice are null, so every == or != comparison against them is a null
     * check. The string fields hold null or non-empty text only, so comparing by identity with
     * these constants is the same as comparing with null.
     */
    public static final String defaultVoice  = null;
    
    // TTS Specs
    public static final int DEFAULT_VOLUME = 100; // 100%
    public static final int DEFAULT_RATE   = 100; // 100%
    public static final int DEFAULT_PITCH  = 100; // 100%
    public static final int DEFAULT_QUEUE  = TextToSpeech.QUEUE_FLUSH;
    public static final boolean DEFAULT_IGNORE = false;
    
    /**
     * EngineEntry Parcelable class for lists
     */
    public static class EngineEntry implements Parcelable
    {
        /**
         * Entry's parcel creator
         */
        public static final Parcelable.Creator<EngineEntry> CREATOR = new Parcelable.Creator<EngineEntry>()
        {
                @Override
                public EngineEntry createFromParcel(Parcel in)
                {
                        // Convert the Parcel into an EngineEntry
                        return new EngineEntry(in);
                }
                
                @Override
                public EngineEntry[] newArray(int size)
                {
                        // Creator needs to know how to create the array
                        return new EngineEntry[size];
                }
        };
        
        /**
         * EngineEntry contents, here is what you can do (Parcelable)
         */
        @Override
        public int describeContents()
        {
                return 0;
        }
        
        /**
         * EngineEntry data, name and label
         */
        public String name  = null;
        public String label = null;

        /**
         * Parcel constructor for re-creating an EngineEntry from a parcel.
         * @param in Parcel created from EngineEntry.writeToParcel()
         */
        public EngineEntry(Parcel in)
        {
            // The read order must match writeToParcel(): name first, then label.
            name = in.readString();
            label = in.readString();
        }
        
        /**
         * Default constructor to create the class.
         * @param aName Entry name
         * @param aLabel Entry label
         */
        public EngineEntry(String aName, String aLabel)
        {
            name = aName;
            label = aLabel;
        }
        
        /**
         * Equals comparison of the name and the label.
         * @param obj Object to compare with
         * @return True if the two objects are equal, false otherwise
         */
        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (EngineEntry.class != obj.getClass())
                return false;
            EngineEntry other = (EngineEntry) obj;
            if (!this.name.equals(other.name))
                return false;
            if (!this.label.equals(other.label))
                return false;
            return true;
        }
        
        /**
         * For information about the entry as a string (Object)
         */
        @Override
        public String toString()
        {
            return "Name: " + name + ", Label: " + label;
        }

        /**
         * Create a parcel from the entry and send it on to the
         * Intent
         * @param dest Destination parcel used for the export
         * @param flags Additional flags for export if-needed
         */
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(name);
            dest.writeString(label);
        }
    }
    
    /**
     * TtsSettings Parcelable class to store 
     * Text-to-Speech settings
     */
    public static class TtsSettings implements Parcelable
    {
        /**
         * TTS settings parcel creator
         */
        public static final Parcelable.Creator<TtsSettings> CREATOR = new Parcelable.Creator<TtsSettings>()
        {
                @Override
                public TtsSettings createFromParcel(Parcel in)
                {
                        // Convert the Parcel into TtsSettings
                        return new TtsSettings(in);
                }
                
                @Override
                public TtsSettings[] newArray(int size)
                {
                        // Creator needs to know how to create the array
                        return new TtsSettings[size];
                }
        };
        
        /**
         * TtsSettings contents, here is what you can do (Parcelable)
         */
        @Override
        public int describeContents()
        {
                return 0;
        }
        
        /**
         * TTS settings: driver, voice, volume, rate, pitch and stream
         */
        public String driver = defaultDriver; // engine package
        /**
         * The voice is a delimiter-separated locale that parseLocale() reads, such as the output
         * of formatLocale().
         */
        public String voice  = defaultVoice; // in the form like "eng-usa"
        public int volume = -1; // percent of the physical volume
        public int rate   = -1; // percent of default rate
        public int pitch  = -1; // percent of default pitch
        /**
         * -1 leaves the stream key out of the speech parameters.
         */
        public int stream = -1; // audio stream type, -1 for the default
        /**
         * TtsSettings parent settings
         */
        public Context context = null;

        /**
         * Parcel constructor for re-creating TtsSettings from a parcel.
         * @param in Parcel created from TtsSettings.writeToParcel()
         */
        public TtsSettings(Parcel in)
        {
            // The reads must follow the order in writeToParcel(): driver, voice, rate, pitch,
            // volume, stream. Going through the setters clamps the numbers again and turns empty
            // strings into the default. Context is not parcelled, so it is null afterwards.
            setDriver(in.readString());
            setVoice(in.readString());
            setRate(in.readInt());
            setPitch(in.readInt());
            setVolume(in.readInt());
            stream = in.readInt();
        }
        
        /**
         * Default constructor for creating an unassigned TtsSettings
         */
        public TtsSettings(Context appcontext)
        {
            context = appcontext;
        }
        
        /**
         * Equal operator correctly compares the voice, driver and 
         * rate, requiring additional logic to handle correctly the
         * default values
         * @param obj Object to compare with
         * @return True if the two objects are equal, false otherwise
         */
        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (TtsSettings.class != obj.getClass())
                return false;
            TtsSettings other = (TtsSettings) obj;
            // Both using the default driver counts as equal
            if (driver == defaultDriver && other.driver == defaultDriver)
                return true;
            if (!matchesDriver(other.driver))
                return false;
            // A default voice only equals another default voice
            if (voice == defaultVoice && other.voice != defaultVoice)
                return false;
            if (voice != defaultVoice && other.voice == defaultVoice)
                return false;
            if (voice != defaultVoice && other.voice != defaultVoice && !voice.equals(other.voice))
                return false;
            // Return false on different values to get a true positive
            if (rate != other.rate)
                return false;
            if (pitch != other.pitch)
                return false;
            if (volume != other.volume)
                return false;
            if (stream != other.stream)
                return false;
            return true;
        }
        
        /**
         * Check whether the given driver matches this one.
         * @param dValue A driver value that defaults to null.
         * @return Returns true if there is a match with the passed
         * value.
         */
        public boolean matchesDriver(String dValue)
        {
            // The default driver only matches the default driver
            if (driver == defaultDriver && dValue != defaultDriver)
                return false;
            if (driver != defaultDriver && dValue == defaultDriver)
                return false;
            return driver == defaultDriver || dValue == defaultDriver || driver.equals(dValue);
        }

        /**
         * Return the driver or the system's.
         * @return String
         */
        public String getDriver()
        {
            // Use the systems default if no driver is set
            if (context != null && driver == defaultDriver)
                return Settings.Secure.getString(context.getContentResolver(), "tts_default_synth"); 
            return driver;
        }
        
        /**
         * Set the voice of the TtsSettings.
         * @param dValue A string value, where either the default
         * was set, or an empty string.
         * @return Return true for successful assignment.
         */
        public boolean setVoice(String dValue)
        {
            // An empty string becomes the default and null stays null. For example, "" becomes
            // null and "eng-USA" is kept.
            voice = (dValue == defaultVoice || !dValue.isEmpty()) ? dValue : defaultVoice;
            return true;
        }
        
        /**
         * Set the driver of the TtsSettings.
         * @param dValue A string value, where either the default
         * was set, or an empty string.
         * @return Return true for successful assignment.
         */
        public boolean setDriver(String dValue)
        {
            driver = (dValue == defaultDriver || !dValue.isEmpty()) ? dValue : defaultDriver;
            return true;
        }
        
        /**
         * Get the TtsSettings volume.
         */
        public int getVolume()
        {
            return (volume != -1 ? volume : DEFAULT_VOLUME);
        }
        
        /**
         * Set the TtsSettings volume.
         * @return Return true on successful call.
         */
        public boolean setVolume(int aValue)
        {
            // Values are clamped to 0..100 and any negative value becomes -1. getVolume() maps -1
            // back to 100.
            if (aValue > -1)
                volume = Math.min(aValue, 100);
            else
                volume = -1;
            return true;
        }
        
        /**
         * Set the TtsSettings rate.
         * @return Return true on successful call.
         */
        public boolean setRate(int aValue)
        {
            // Values are clamped to 0..300 and any negative value becomes -1, meaning the system
            // default. For example, 450 becomes 300 and -5 becomes -1. setPitch() follows the same
            // rule.
            if (aValue > -1)
                rate = Math.min(aValue, 300);
            else
                rate = -1;
            return true;
        }
        
        /**
         * Set the TtsSettings pitch.
         * @return Return true on successful call.
         */
        public boolean setPitch(int aValue)
        {
            if (aValue > -1)
                pitch = Math.min(aValue, 300);
            else
                pitch = -1;
            return true;
        }
        
        /**
         * Context is not copied, so the receiver keeps its own context. A copy taken from an
         * unparcelled object still resolves the system defaults through it.
         */
        public boolean copyFrom(TtsSettings other)
        {
            if (other == null)
                return false;
            driver = other.driver;
            voice  = other.voice;
            rate   = other.rate;
            pitch  = other.pitch;
            volume = other.volume;
            stream = other.stream;
            return true;
        }
        
        @Override
        public String toString()
        {
            return "Driver: " + driver + ", Voice: " + voice + 
                   ", Rate: " + rate + ", Pitch: " + pitch + 
                   ", Volume: " + volume + ", Stream: " + stream;
        }

        /**
         * Create a parcel from the settings and send it on to the
         * Intent
         * @param dest Destination parcel used for the export
         * @param flags Additional flags for export if-needed
         */
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // The write order here must match the read order in TtsSettings(Parcel).
            dest.writeString(driver);
            dest.writeString(voice);
            dest.writeInt(rate);
            dest.writeInt(pitch);
            dest.writeInt(volume);
            dest.writeInt(stream);
        }
    }
    
    /**
     * Static so the static broadcast helpers can reach a context. It refers to the service itself
     * once it has been created.
     */
    public static Context appContext;
    public TextToSpeech tts = null;
    public boolean foreground = false;
    public NotificationManagerService notifier;
    public HashMap<String, String> legacyParams; // Legacy params
    public Bundle paramsBundle; // Compatible params
    // Realtime settings
    public int queueMode = DEFAULT_QUEUE;
    public boolean ignoreSpeaking = DEFAULT_IGNORE;
    public boolean initialized = false;
    public boolean ready = false;
    public boolean silencing = false;
    public TtsSettings settings = null;
    /**
     * A Handler with no looper argument binds to the thread that constructs the service and runs
     * the delayed silence reports there.
     */
    public Handler handler;
    
    public TtsService()
    {
        // Disable tts at start
        tts = null;
        // Not yet in the foreground
        foreground = false;
        // No settings before creation
        settings = null;
        // Create a new parameter list
        legacyParams = new HashMap<String, String>();
        // Create a compatibility bundle
        paramsBundle = new Bundle();
        queueMode = DEFAULT_QUEUE;
        ignoreSpeaking = DEFAULT_IGNORE;
        initialized = false;
        ready = false;
        // Create a handler
        handler = new Handler();
        // Not busy
        silencing = false;
    }
    
    /**
     * This is a started service only. All control goes through intents to onStartCommand(), and
     * replies come back as local broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // We don't provide binding, so return null
        return null;
    }
    
    @Override
    public void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        appContext = this;
        settings = new TtsSettings(appContext);
        notifier = new NotificationManagerService(appContext);
        // On created, the service reports the created status
        sendStatus(TTS_STATUS_CREATED, "Success");
    }
    
    // The service is no longer used and is being destroyed
    @Override
    public void onDestroy()
    {
        if (foreground)
        {
            // Remove the service from the notification bar
            stopForeground(true);
            // This id must match the one passed to startForeground() in onStartCommand().
            notifier.manager.cancel(1);
            foreground = false;
        }
        // Shutdown any initialized engine before closing down
        shutdownEngine();
        sendStatus(TTS_STATUS_DESTROYED, "Success");
        super.onDestroy();
    }
    
    @Override
    public void onInit(int status)
    {
        // Update the status
        initialized = (status == TextToSpeech.SUCCESS);
        // Indicate the status to our main activity
        sendStatus(TTS_STATUS_INITIALIZED, initialized ? "Success" : "Unsuccess");
        // The voice must load before rate, pitch and the progress listener are applied. LOADED is
        // reported only when the voice was accepted, and it carries the listener result.
        if (initialized)
        {
            // Set the language if possible and listen for changes
            if (applyVoice())
            {
                applySpeechRate();
                applyPitch();
                int result = TextToSpeech.ERROR;
                if (tts != null)
                {
                    // Add the new progress listener
                    result = tts.setOnUtteranceProgressListener(new TtsCallback(this));
                }
                // Successful notification only if no errors were encountered
                sendStatus(TTS_STATUS_LOADED, (result == TextToSpeech.SUCCESS) ? "Success" : "Unsuccess");
            }
        }
        else 
        {
            // Otherwise the engine wasn't initialized, so ask the user for an installation
            Intent intent = new Intent();
            // The install screen is opened only when the engine failed to initialize.
            intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (appContext != null)
                appContext.startActivity(intent);
        }
    }
    
    /**
     * Called on every call to this service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // If nothing is sent to the service just ignore it
        if (intent == null)
            return START_NOT_STICKY;
        // Service initialization
        appContext = (appContext == null) ? this : appContext;
        if (settings == null)
            settings = new TtsSettings(appContext);
        // Create the notification manager if needed
        if (notifier == null)
            notifier = new NotificationManagerService(appContext);
        // Put the service into the foreground
        if (!foreground)
        {
            // Every start, not only the first, promotes the service to the foreground with
            // notification id 1, and onDestroy() cancels that same id.
            notifier.createNotification(); // Update the ready notification
            // Build the notification
            notifier.builder.setContentTitle(notifier.context.getString(R.string.notification_title));
            notifier.builder.setContentText(notifier.context.getString(R.string.about_copyright));
            startForeground(1, notifier.builder.build());
            foreground = true;
        }
        // Check how to proceed based on the passed action
        if (ACTION_PREFERENCES.equals(intent.getAction()))
        {
            // Create a temporary tts settings for later comparison
            TtsSettings oldSettings = new TtsSettings(appContext);
            oldSettings.copyFrom(settings);
            // Prepare the new value for comparison
            if (intent.hasExtra(PREFERENCES))
            {
                settings.copyFrom((TtsSettings) intent.getParcelableExtra(PREFERENCES));
                // A recreated engine returns here because its voice, rate and pitch are applied
                // later in onInit(), once the asynchronous start-up finishes. Otherwise
                // applyVoice() must succeed before rate and pitch are applied, and any failure
                // stops before volume and stream are set.
                if (initEngine(oldSettings.driver) || !applyVoice() || 
                    !applySpeechRate() || !applyPitch())
                {
                    return START_NOT_STICKY;
                }
                applyVolume();
                applyStreamType();
            }
            // IF DRIVER IS SPECIFIED THEN CHANGE ONLY THE DRIVER
            else if (intent.hasExtra(DRIVER))
            {
                settings.setDriver(intent.getStringExtra(DRIVER));
                // Initialize only the provided driver or just return
                initEngine(oldSettings.driver);
                return START_NOT_STICKY;
            }
            // ADJUST ONLY SPECIFIC ATTRIBUTES OF THE VOICE
            else if (intent.hasExtra(VOICE))
            {
                // Set the new voice into the driver
                settings.setVoice(intent.getStringExtra(VOICE));
                if (tts != null)
                    applyVoice();
                return START_NOT_STICKY;
            }
            else if (intent.hasExtra(RATE))
            {
                // Set the new TTS rate into the driver
                settings.setRate(intent.getIntExtra(RATE, -1));
                if (tts != null)
                    applySpeechRate();
                return START_NOT_STICKY;
            }
            else if (intent.hasExtra(PITCH))
            {
                // Set the new TTS Pitch into the driver
                settings.setPitch(intent.getIntExtra(PITCH, -1));
                if (tts != null)
                    applyPitch();
                return START_NOT_STICKY;
            }
            else if (intent.hasExtra(VOLUME))
            {
                // Set the new TTS volume into the driver (Always works)
                settings.setVolume(intent.getIntExtra(VOLUME, -1));
                applyVolume();
                return START_NOT_STICKY;
            }
            else if (intent.hasExtra(STREAM))
            {
                // Set the new TTS playback stream into the driver
                settings.stream = intent.getIntExtra(STREAM, -1);
                applyStreamType();
                return START_NOT_STICKY;
            }
            else if (intent.hasExtra(QUEUE))
            {
                int requestedQueue = intent.getIntExtra(QUEUE, DEFAULT_QUEUE);
                // Only QUEUE_FLUSH or QUEUE_ADD is stored. Any other value falls back to
                // DEFAULT_QUEUE.
                queueMode = (requestedQueue == TextToSpeech.QUEUE_FLUSH || requestedQueue == TextToSpeech.QUEUE_ADD) ? requestedQueue : DEFAULT_QUEUE;
                return START_NOT_STICKY;
            }
            else if (intent.hasExtra(IGNORE))
            {
                ignoreSpeaking = intent.getBooleanExtra(IGNORE, DEFAULT_IGNORE);
                return START_NOT_STICKY;
            }
        }
        // Report the requested service status
        else if (ACTION_CHECK.equals(intent.getAction()))
        {
            // Only the first flag that is true gets an answer, checked in this order: created,
            // loaded, initialized, speaking. On success the info field carries the settings string
            // instead of "Success".
            if (intent.getBooleanExtra(IS_CREATED, false))
            {
                // Return status on whether or not the engine was 
                // created
                boolean status = (tts != null);
                sendStatus(TTS_STATUS_IS_CREATED, status ? toString() : "Unsuccess");
            }
            else if (intent.getBooleanExtra(IS_LOADED, false))
            {
                // Return status on whether or not the service was 
                // successfully initialized, may be false.
                boolean status = (tts != null && initialized);
                sendStatus(TTS_STATUS_IS_LOADED, status ? toString() : "Unsuccess");
            }
            else if (intent.getBooleanExtra(IS_INITIALIZED, false))
            {
                // Return status on whether or not the service is 
                // ready to speak
                boolean status = isReady();
                sendStatus(TTS_STATUS_IS_INITIALIZED, status ? toString() : "Unsuccess");
            }
            else if (intent.getBooleanExtra(IS_SPEAKING, false))
            {
                // If the service is speaking or silencing, true status is returned, 
                // or false otherwise
                boolean status = (tts != null && (tts.isSpeaking() || silencing));
                sendStatus(TTS_STATUS_IS_SPEAKING, status ? "Success" : "Unsuccess");
            }
        }
        // Send the requested data
        else if (ACTION_GET.equals(intent.getAction()))
        {
            if (intent.getBooleanExtra(DRIVERS, false))
            {
                // An empty list is still broadcast, so the requester always gets a reply even
                // without an engine.
                ArrayList<EngineEntry> drivers = new ArrayList<EngineEntry>();
                // Compile the list of drivers if the tts engine is ready
                if (tts != null)
                {
                    for (TextToSpeech.EngineInfo driver : tts.getEngines())
                        drivers.add(new EngineEntry(driver.name, driver.label));
                }
                // Return the list of drivers to the settings panel
                broadcastList(DRIVERS, drivers);
            }
            else if (intent.getBooleanExtra(VOICES, false))
            {
                // getVoices() exists only from Lollipop on. Each entry holds the formatted locale
                // as its name and the engine's voice name as its label.
                ArrayList<EngineEntry> voices = new ArrayList<EngineEntry>();
                // Compile the list of voices if the tts engine is ready
                if (tts != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    for (Voice voice : tts.getVoices())
                        voices.add(new EngineEntry(formatLocale(voice.getLocale(), "-"), voice.getName()));
                }
                // Return the list to the user interface
                broadcastList(VOICES, voices);
            }
            else if (intent.getBooleanExtra(QUEUE, false))
            {
                if (appContext == null)
                    return START_NOT_STICKY;
                Intent response = new Intent(ACTION_DATA);
                response.putExtra(QUEUE, queueMode);
                LocalBroadcaster.getInstance(appContext).send(response);
            }
            else if (intent.getBooleanExtra(IGNORE, false))
            {
                // Do the same here as in the previous block
                if (appContext == null)
                    return START_NOT_STICKY;
                Intent response = new Intent(ACTION_DATA);
                response.putExtra(IGNORE, ignoreSpeaking);
                LocalBroadcaster.getInstance(appContext).send(response);
            }
        }
        // Speak the given text
        else if (ACTION_SPEAK.equals(intent.getAction()))
        {
            // Both extras must be present. The if with an empty body drops the request when the
            // service is not ready, the text or id is null, or the engine is speaking and
            // ignoreSpeaking is false. Only the else branch speaks.
            if (intent.hasExtra(TEXT) && intent.hasExtra(UTTERANCE_ID))
            {
                String text = intent.getStringExtra(TEXT);
                String utteranceId = intent.getStringExtra(UTTERANCE_ID);
                // A QUEUE extra on the request overrides the stored queue mode for this call only.
                int queueMode = intent.getIntExtra(QUEUE, this.queueMode);
                // Speak if text is available
                if (!isReady() || text == null || utteranceId == null || 
                    (!ignoreSpeaking && tts.isSpeaking()));
                else
                {
                    // Speak with the legacy method
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    {
                        // Before Lollipop the utterance id travels in the shared legacy map, next
                        // to the volume and stream keys set by applyVolume() and
                        // applyStreamType().
                        legacyParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
                        tts.speak(text, queueMode, legacyParams);
                    }
                    // With the advanced multimedia settings
                    else
                        tts.speak(text, queueMode, paramsBundle, utteranceId);
                }
            }
        }
        // Play silence for the given duration
        else if (ACTION_SILENCE.equals(intent.getAction()))
        {
            if (intent.hasExtra(MSEC) && intent.hasExtra(UTTERANCE_ID))
            {
                int duration = intent.getIntExtra(MSEC, 0);
                String utteranceId = intent.getStringExtra(UTTERANCE_ID);
                int queueMode = intent.getIntExtra(QUEUE, this.queueMode);
                // Only when ready and not already speaking
                if (!isReady() || duration < 1 || (!ignoreSpeaking && tts.isSpeaking()));
                else
                {
                    // Silence for the set amount of time
                    if (utteranceId == null)
                    {
                        // Silence with the legacy method
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                        {
                            legacyParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
                            tts.playSilence(duration, queueMode, legacyParams);
                        }
                        // Silence with the multimedia compatibility
                        else
                            tts.playSilentUtterance(duration, queueMode, String.valueOf(System.currentTimeMillis()));
                    }
                    // Silence through the handler, reporting the start and the end
                    else
                    {
                        // Modify the silencing boolean value
                        setSilencing(this, true);
                        sendStatus(TTS_STATUS_SILENCING, utteranceId);
                        // The silence is timed by the handler, not the engine, so SILENCING and
                        // SILENCED carry the caller's utterance id. While it runs, the silencing
                        // flag makes ACTION_CHECK report the service as speaking.
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                sendStatus(TTS_STATUS_SILENCED, utteranceId);
                                setSilencing(TtsService.this, false);
                            }
                        }, duration);
                    }
                }
            }
        }
        // Stop the current service operation
        else if (ACTION_STOP.equals(intent.getAction()))
            stopSpeaking();
        return START_NOT_STICKY;
    }
    
    /**
     * Initialize or change TTS engine
     * @param oldDriver Identifier code of the previously used TTS driver.
     * @return True if the engine was recreated, false otherwise.
     */
    public final boolean initEngine(String oldDriver)
    {
        // Create the engine if there is none
        if (tts == null)
        {
            boolean valid = false;
            String driver = settings.getDriver();
            // Check if the default is used
            if (appContext != null && driver != defaultDriver && !driver.isEmpty())
            {
                // Make sure we have the engine specified as driver in the settings
                try {
                    // A driver counts as valid only if its package is installed. Any lookup
                    // failure leaves valid false.
                    appContext.getPackageManager().getPackageInfo(driver, PackageManager.GET_META_DATA);
                    valid = true;
                }
                // Specified TTS engine not installed
                catch(Exception ex) {
                }
            }
            // Delete the wrong driver from the settings
            if (!valid)
            {
                // An unknown driver is dropped, and the engine is built with getDriver(), which
                // then falls back to the system default engine.
                settings.setDriver(defaultDriver);
                driver = "Unsuccess";
            }
            else
                driver = toString();
            // Only then try initializing the driver
            sendStatus(TTS_STATUS_INITIALIZING, driver);
            // Create the engine with the configured driver
            tts = new TextToSpeech(appContext, this, settings.getDriver());
            // The engine is not usable until onInit() reports success and applyVoice() sets ready.
            initialized = false;
            ready = false;
            silencing = false;
            // Engine was created
            return true;
        }
        // Recreate the engine when the driver changed
        else if (!settings.matchesDriver(oldDriver))
        {
            // A different driver needs a new TextToSpeech instance, because the engine package is
            // fixed when the instance is built.
            sendStatus(TTS_STATUS_PREF_CHANGED, toString());
            // Properly initialize a new engine with different driver
            shutdownEngine();
            // shutdownEngine() has nulled tts, so this call takes the creation branch and recurses
            // only once.
            return initEngine(oldDriver);
        }
        // The engine was not modified
        return false;
    }
    
    /**
     * Shuts down the TTS engine when done processing the data.
     */
    public final void shutdownEngine()
    {
        // Keep shutdown process conflict free
        stopSpeaking();
        // Then shut down what was stopped
        if (tts != null)
        {
            // stopSpeaking() runs first so any pending silence is cancelled and reported before
            // the engine goes away.
            tts.shutdown();
            tts = null;
            initialized = false;
            ready = false;
            sendStatus(TTS_STATUS_TTS_STOPPED, "Success");
        }
        else
            sendStatus(TTS_STATUS_TTS_STOPPED, "Unsuccess");
    }
    
    /**
     * Stop current TTS work completely.
     */
    public final void stopSpeaking()
    {
        // Stopping can only happen when the engine is ready
        if (!isReady())
            return;
        // Stop the tts to abort the current driver
        tts.stop();
        // Stop silencing in particular (if it was silencing)
        if (silencing)
        {
            // This removes every pending runnable on this handler, including the delayed SILENCED
            // report. That is why SILENCED is sent here, with a null id in place of the utterance
            // id.
            handler.removeCallbacksAndMessages(null);
            silencing = false;
            sendStatus(TTS_STATUS_SILENCED, null);
        }
    }
    
    /**
     * Notifies the activity on changes, the notification is done over a local
     * broadcast, where notifications are sent only to the 
     * current app and not to external ones.
     * @param status The status of the tts service.
     * @param info Additional information.
     */
    public final boolean sendStatus(int status, String info)
    {
        // appContext is static and is set in onCreate() or onStartCommand(). Before that, every
        // broadcast returns false and is not sent.
        if (appContext == null)
            return false;
        // Send the broadcast notification with the notification centre
        Intent intent = new Intent(ACTION_STATUS);
        intent.putExtra(STATUS, status);
        intent.putExtra(INFO, info);
        return LocalBroadcaster.getInstance(appContext).send(intent);
    }
    
    /**
     * Sends a status on behalf of the given service.
     */
    public static boolean notifyStatus(TtsService service, int status, String info)
    {
        return service.sendStatus(status, info);
    }
    
    /**
     * Sets the silencing flag of the given service.
     */
    public static boolean setSilencing(TtsService service, boolean silencing)
    {
        service.silencing = silencing;
        return silencing;
    }
    
    /**
     * Transmit data through a local broadcast that might interest the user
     * interface and which were requested by the user interface.
     * @param what Description of what is being transmitted
     * @param list The data that is being sent
     * @return True for broadcasting the list, false on error.
     */
    public static boolean broadcastList(String what, ArrayList<EngineEntry> list)
    {
        // Send only within the app
        if (appContext == null)
            return false;
        // The list travels as a Parcelable extra under the key given in what, either DRIVERS or
        // VOICES.
        Intent intent = new Intent(ACTION_DATA);
        intent.putParcelableArrayListExtra(what, list);
        return LocalBroadcaster.getInstance(appContext).send(intent);
    }
    
    public static boolean checkVoiceData(Activity caller, TtsSettings settings)
    {
        if (caller == null || settings == null)
            return false;
        // Ask the engine for its voice data
        Intent checkIntent = new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        // This targets only the configured engine. With the default driver and a context,
        // getDriver() gives the system default engine.
        checkIntent.setPackage(settings.getDriver());
        caller.startActivityForResult(checkIntent, REQUEST_CODE_CHECK_VOICE);
        return true;
    }
    
    /**
     * Slots for processing information returned from Android's TTS engine 
     * activity through the startActivityForResult() method that was called
     * using the checkVoiceData in the calling activity.
     * @param requestCode Request code of others, used for filtering.
     * @param resultCode Result code returned by the engine.
     * @param data Data returned by the engine.
     * @return True for successful broadcast of the voices.
     */
    public static boolean handleVoiceDataResult(int requestCode, int resultCode, Intent data)
    {
        // A list is broadcast even when the request code, result or data does not match, so the
        // receiver gets an empty list rather than nothing.
        ArrayList<EngineEntry> voices = new ArrayList<EngineEntry>();
        // If available languages and voices, they are returned here ...
        if (requestCode == REQUEST_CODE_CHECK_VOICE && resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS && data != null)
        {
            // Each entry keeps the engine's raw voice string as its name and uses the parsed
            // locale's display name as its label.
            for (String voice : data.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES))
            {
                Locale locale = parseLocale(voice, "-", Locale.getDefault());
                voices.add(new EngineEntry(voice, locale.getDisplayName()));
            }
        }
        // Broadcast the list of voices
        return broadcastList(VOICES, voices);
    }
    
    public static String formatLocale(Locale locale, String delimiter)
    {
        StringBuilder out = new StringBuilder();
        if (locale != null)
        {
            // This produces ISO 639-2 and ISO 3166 alpha-3 codes. For example, Locale("en", "US")
            // gives "eng-USA". The variant is added only when a country exists. A null locale
            // gives "".
            out.append(locale.getISO3Language());
            if (!locale.getCountry().isEmpty())
            {
                out.append(delimiter).append(locale.getISO3Country());
                if (!locale.getVariant().isEmpty())
                    out.append(delimiter).append(locale.getVariant());
            }
        }
        return out.toString();
    }
    
    public static Locale parseLocale(String localeString, String delimiter, Locale defaultLocale)
    {
        Locale out = defaultLocale;
        // A null or empty string returns defaultLocale unchanged, and the empty if-body skips
        // parsing.
        if (localeString == defaultVoice || localeString.isEmpty());
        else
        {
            // Split into language, country and variant
            String[] parts = localeString.split(Pattern.quote(delimiter), 3);
            // The split uses a limit of 3, so a variant may itself contain the delimiter.
            // Pattern.quote makes the delimiter literal rather than a regex. For example,
            // "eng-USA" becomes Locale("eng", "USA").
            if (parts.length == 1)
                out = new Locale(parts[0]);
            else if (parts.length == 2)
                out = new Locale(parts[0], parts[1]);
            else if (parts.length == 3)
                out = new Locale(parts[0], parts[1], parts[2]);
        }
        // The parsed locale, or defaultLocale
        return out;
    }
    
    @Override
    public String toString()
    {
        return settings != null ? settings.toString() : "Unknown";
    }
    
    /**
     * Settings modifier methods 
     */
    
    public final boolean isReady()
    {
        // Ready means an engine exists and its voice was accepted by applyVoice().
        return (tts != null && ready);
    }
    
    public final boolean applyVoice()
    {
        // Set the voice according to the user settings
        ready = false;
        if (tts != null)
        {
            // Process the popular locale value, here the locale is absolutely required
            String voiceStr = (settings.voice == defaultVoice) ? formatLocale(Locale.getDefault(), "-") : settings.voice;
            Locale voice = parseLocale(voiceStr, "-", Locale.getDefault());
            // Only results of LANG_AVAILABLE or higher (language, country or variant available)
            // count as success. The negative codes for missing data or an unsupported language
            // leave ready false, and isReady() then blocks speaking, silencing and stopping.
            if (tts.setLanguage(voice) >= TextToSpeech.LANG_AVAILABLE)
                ready = true;
        }
        // Clear the voice selection on failure
        String result;
        if (!ready)
        {
            // The voice goes back to the default on failure, so the next applyVoice() tries the
            // system locale instead of the same rejected voice.
            settings.setVoice(defaultVoice);
            result = "Unsuccess";
        }
        else
            result = "Success";
        sendStatus(TTS_STATUS_VOICE_LOADED, result);
        return ready;
    }
    
    public final boolean applySpeechRate()
    {
        sendStatus(TTS_STATUS_PREF_CHANGED, toString());
        // Fall back to the system default rate when none is set
        int rate = settings.rate;
        // -1 means no rate was set, so the system setting is read, and DEFAULT_RATE is used when
        // that setting is missing.
        if (tts != null && rate == -1 && settings.context != null)
            rate = Settings.Secure.getInt(settings.context.getContentResolver(), "tts_default_rate", DEFAULT_RATE);
        // The stored percent becomes the engine's multiplier, so 150 becomes 1.5F. Without an
        // engine the call returns false.
        return (tts != null && tts.setSpeechRate(rate / 100F) == TextToSpeech.SUCCESS);
    }
    
    public final boolean applyPitch()
    {
        sendStatus(TTS_STATUS_PREF_CHANGED, toString());
        // Fall back to the system default pitch when none is set
        int pitch = settings.pitch;
        if (tts != null && pitch == -1 && settings.context != null)
            pitch = Settings.Secure.getInt(settings.context.getContentResolver(), "tts_default_pitch", DEFAULT_PITCH);
        return (tts != null && tts.setPitch(pitch / 100F) == TextToSpeech.SUCCESS);
    }
    
    public final boolean applyVolume()
    {
        sendStatus(TTS_STATUS_PREF_CHANGED, toString());
        // Pass a reduced volume through the speech parameters
        int vol = settings.getVolume();
        // Only a reduced volume is passed on. For example, 40 puts "0.4" in the legacy map and
        // 0.4F in the bundle. At 100 the key is removed so the engine's own level applies. Both
        // containers are kept in step because speak() chooses one by API level.
        if (vol < DEFAULT_VOLUME)
        {
            legacyParams.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(((float) settings.getVolume()) / 100));
            paramsBundle.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, ((float) settings.getVolume()) / 100);
        }
        else
        {
            if (legacyParams.containsKey(TextToSpeech.Engine.KEY_PARAM_VOLUME))
                legacyParams.remove(TextToSpeech.Engine.KEY_PARAM_VOLUME);
            if (paramsBundle.containsKey(TextToSpeech.Engine.KEY_PARAM_VOLUME))
                paramsBundle.remove(TextToSpeech.Engine.KEY_PARAM_VOLUME);
        }
        return true;
    }
    
    public final boolean applyStreamType()
    {
        sendStatus(TTS_STATUS_PREF_CHANGED, toString());
        // Pass a set stream type through the speech parameters
        int stream = settings.stream;
        // -1 removes the stream key so the engine's default stream is used. Both containers are
        // updated, matching applyVolume().
        if (stream > -1)
        {
            legacyParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(stream));
            paramsBundle.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, settings.stream);
        }
        else
        {
            if (legacyParams.containsKey(TextToSpeech.Engine.KEY_PARAM_STREAM))
                legacyParams.remove(TextToSpeech.Engine.KEY_PARAM_STREAM);
            if (paramsBundle.containsKey(TextToSpeech.Engine.KEY_PARAM_STREAM))
                paramsBundle.remove(TextToSpeech.Engine.KEY_PARAM_STREAM);
        }
        return true;
    }
}
