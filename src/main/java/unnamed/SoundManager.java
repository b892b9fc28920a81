/*
 * Wraps Android audio output in one object: a SoundPool for short effects keyed by raw resource
 * id, a MediaPlayer that steps through a playlist of tracks, and a vibrator handle. The
 * constructor picks a stream type and, on API 21 and later, a matching AudioAttributes usage and
 * content type. It then calls release and initAudio, which build only the objects that playerMode
 * allows. Effects go through loadSound into soundIds, and the pool's load callback sets loaded and
 * calls the Listener once the highest mapped sample is done. playNext chooses and prepares tracks,
 * and the completion callback calls it again when autoPlay is set or trackIndex is negative.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Vibrator;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Random;

public class SoundManager
{
    /**
     * Stored in the listener field and called from the SoundPool load callback, right after loaded
     * is set to true.
     */
    public static interface Listener
    {
        // Every sound registered in the pool has finished loading.
        void onSoundsLoaded();
    }

    /**
     * One playlist entry, played from a file path or a raw resource id; path is used when both are
     * set, and an entry with a null path and resId 0 is skipped by playNext. owner is always the
     * enclosing manager.
     */
    private class Track
    {
        public SoundManager owner = SoundManager.this;
        public String path = null;
        public int resId = 0;
    }

    //音源类型:
    public static int defaultStreamType = AudioManager.STREAM_MUSIC;
    /**
     * Read only by the autoPlay initializer, so a change affects managers built afterwards, not
     * existing ones.
     */
    public static boolean defaultAutoPlay = false;
    public static boolean defaultLoop = false;
    //有效的音源类型
    public static final int validStreamTypes[] = {0, 1, 2, 3, 4, 5};

    /**
     * Must be non-null before initAudio runs, since initAudio calls getSystemService on it without
     * a check; loadSound and playNext also read resources through it.
     */
    public Context context = null;
    public boolean enabled = true; //第一道开关，默认为启用
    public int streamType = defaultStreamType;
    /**
     * contentType and usage keep their UNKNOWN values below API 21, where they are never read.
     */
    public int contentType = AudioAttributes.CONTENT_TYPE_UNKNOWN;
    public int usage = AudioAttributes.USAGE_UNKNOWN;

    //模式：0 同时使用MediaPlayer与SoundPool，1 仅使用MediaPlayer，2 仅使用SoundPool
    public int playerMode = 0;

    public Listener listener = null;

    //音效
    public SoundPool soundPool = null;
    //资源Id到SoundPool声音Id的映射
    public SparseIntArray soundIds = new SparseIntArray();
    /**
     * Gates playSound; setSoundEnabled also builds or frees the pool to match.
     */
    public boolean soundEnabled = true;
    // Whether every sound registered in the current pool has finished loading.
    public boolean loaded = false;
    /**
     * -1 means full volume; any other value is read as a percent, so 50 gives 0.5f on both
     * channels.
     */
    public int soundVolume = -1;

    //媒体播放器功能
    public MediaPlayer mediaPlayer = null;
    /**
     * Read by playNext through trackIndex; an empty list makes playNext do nothing.
     */
    public ArrayList<Track> tracks = new ArrayList<Track>();
    public boolean playlistEnabled = true;
    /**
     * Same scale as soundVolume: -1 is 1.0f, 25 is 0.25f.
     */
    public int musicVolume = -1;
    public boolean shuffle = false;
    public boolean autoPlay = defaultAutoPlay;
    //播放到末尾后是否从头开始
    public boolean loop = defaultLoop;
    /**
     * Set false on create, release and in the completion callback, and true only in onPrepared via
     * setPrepared. playNext loads a new track only while it is false.
     */
    public boolean prepared = false;
    /**
     * -1 means no track chosen; playNext turns any out-of-range value into -1 before advancing, so
     * plain order starts at 0.
     */
    public int trackIndex = -1;

    //震动
    public Vibrator vibrator = null;
    public boolean hasVibrator = false;

    
    /**
     * 创建时会启动所有必要功能
     */
    public SoundManager(Context ctx, boolean enabled, int stream, int mode)
    {
        this.context = ctx;

        this.enabled = enabled;

        // Only stream values 0 to 5, the length of validStreamTypes, are kept; anything else
        // falls back to defaultStreamType.
        if(stream >= 0 && stream < validStreamTypes.length)
        {
            this.streamType = stream;
        }
        else
        {
            this.streamType = defaultStreamType;
        }

        // AudioAttributes exist only from API 21, so older devices keep the UNKNOWN values and use
        // streamType directly.
        if(Build.VERSION.SDK_INT >= 21)
        {
            //根据音源类型选择对应的AudioAttributes
            switch(this.streamType)
            {
            case AudioManager.STREAM_VOICE_CALL:
                this.contentType = AudioAttributes.CONTENT_TYPE_SPEECH;
                this.usage = AudioAttributes.USAGE_VOICE_COMMUNICATION;
                break;
            case AudioManager.STREAM_SYSTEM:
                this.contentType = AudioAttributes.CONTENT_TYPE_SONIFICATION;
                this.usage = AudioAttributes.USAGE_ASSISTANCE_SONIFICATION;
                break;
            case AudioManager.STREAM_RING:
                this.contentType = AudioAttributes.CONTENT_TYPE_MUSIC;
                this.usage = AudioAttributes.USAGE_NOTIFICATION_RINGTONE;
                break;
            case AudioManager.STREAM_MUSIC:
                this.contentType = AudioAttributes.CONTENT_TYPE_MUSIC;
                this.usage = AudioAttributes.USAGE_MEDIA;
                break;
            case AudioManager.STREAM_ALARM:
                this.contentType = AudioAttributes.CONTENT_TYPE_MUSIC;
                this.usage = AudioAttributes.USAGE_ALARM;
                break;
            case AudioManager.STREAM_NOTIFICATION:
                this.contentType = AudioAttributes.CONTENT_TYPE_SONIFICATION;
                this.usage = AudioAttributes.USAGE_NOTIFICATION;
                break;
            default:
                this.contentType = AudioAttributes.CONTENT_TYPE_MUSIC;
                this.usage = AudioAttributes.USAGE_MEDIA;
            }
        }

        // playerMode is set before the first initAudio, so only the chosen mode's objects are
        // made and release frees them all. Both create methods return early when their object
        // exists, so the second call adds nothing.
        this.playerMode = mode;
        boolean isPlaying = mediaPlayer != null && prepared && mediaPlayer.isPlaying();
        this.release();
        this.initAudio();
        if(isPlaying)
        {
            this.playNext();
        }
        this.initAudio();
    }

    /**
     * Frees the objects of the current playerMode and the vibrator; if playerMode changed since
     * initAudio, objects of the other mode are left alone.
     */
    public void release()
    {
        if(playerMode == 0 || playerMode == 1)
        {
            if(mediaPlayer != null)
            {
                // pause and stop run only while playing; release runs in every case.
                if(mediaPlayer.isPlaying())
                {
                    mediaPlayer.pause();
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                // Cleared with the player so playNext cannot take the resume branch on a freed
                // player.
                prepared = false;
                mediaPlayer = null;
            }
        }
        if(playerMode == 0 || playerMode == 2)
        {
            this.releaseSoundPool();
        }
        // cancel is called only when the service was found and reports vibrator hardware.
        if(hasVibrator)
        {
            vibrator.cancel();
        }
        vibrator = null;
        hasVibrator = false;
    }


    /**
     * sound is the resource id given to loadSound, not the pool's sample id; it is mapped through
     * soundIds. Plays at priority 1, with no repeat and normal rate 1.0.
     */
    public void playSound(int sound)
    {
        if(enabled && soundEnabled)
        {
            if(soundIds.indexOfKey(sound) != -1)
            {
                int soundId = soundIds.get(sound);
                // Only a positive sample id on a live pool is played, so calls after
                // releaseSoundPool are ignored.
                if(soundId > 0 && soundPool != null)
                {
                    float volume = (soundVolume == -1) ? 1.0f : soundVolume * 1.0f / 100.0f;
                    soundPool.play(soundId, volume, volume, 1, 0, 1.0f);
                }
            }
        }
    }

    /**
     * Resumes a prepared, paused player; otherwise advances trackIndex and prepares that track.
     * Example with three tracks and trackIndex 2: plain order gives 3, which with loop off fails
     * the range check below and loads nothing; with loop on it wraps to 0.
     */
    public void playNext()
    {
        if(enabled && playlistEnabled)
        {
            if(!tracks.isEmpty())
            {
                //已准备但未在播放时继续播放，否则切换到下一首
                if(mediaPlayer != null && prepared && !mediaPlayer.isPlaying())
                {
                    mediaPlayer.start();
                }
                else
                {
                    if(trackIndex < 0 || trackIndex >= tracks.size())
                    {
                        trackIndex = -1;
                    }
                    int nextTrack = 0;
                    if(shuffle && tracks.size() > 1)
                    {
                        // Draws until the result differs from the current index, so the same track
                        // never plays twice in a row; with trackIndex -1 the first draw is kept.
                        // The size check above keeps this loop from spinning on a single track.
                        Random random = new Random();
                        do
                        {
                            nextTrack = random.nextInt(tracks.size());
                        }
                        while(nextTrack == trackIndex);
                        trackIndex = nextTrack;
                    }
                    else
                    {
                        trackIndex++;
                        if(trackIndex >= tracks.size() && loop)
                        {
                            trackIndex = 0;
                        }
                    }
                    nextTrack = trackIndex;
                    // The !prepared test means that when the player is prepared and playing, only
                    // trackIndex moves and no new track loads.
                    if(enabled && playlistEnabled && !prepared && nextTrack >= 0 && nextTrack < tracks.size())
                    {
                        Track track = tracks.get(nextTrack);
                        boolean invalid = (track.path == null && track.resId == 0);
                        if(!invalid)
                        {
                            if(mediaPlayer == null)
                            {
                                // A new player also starts with prepared false, which the later
                                // onPrepared sets.
                                createMediaPlayer();
                            }
                            else
                            {
                                // A completed or stopped player takes a new source only after a reset.
                                mediaPlayer.reset();
                            }
                            boolean done = false;
                            try
                            {
                                if(track.path != null)
                                {
                                    // owner is the enclosing manager, so this is the same player
                                    // created or reset above.
                                    if(getMediaPlayer(track.owner) != null)
                                    {
                                        getMediaPlayer(track.owner).setDataSource(track.path);
                                        // prepare is synchronous and throws on a bad source, which
                                        // the catch turns into done false.
                                        getMediaPlayer(track.owner).prepare();
                                        done = true;
                                    }
                                }
                                else
                                {
                                    // Only positive resource ids are opened; a track with a
                                    // negative resId and no path loads nothing.
                                    if(track.resId > 0 && getMediaPlayer(track.owner) != null)
                                    {
                                        AssetFileDescriptor afd = getContext(track.owner).getResources().openRawResourceFd(track.resId);
                                        if(afd != null)
                                        {
                                            // Raw resources sit inside the package file, so the
                                            // offset and length from the descriptor are passed.
                                            // The descriptor is closed after prepare, or when it fails.
                                            try
                                            {
                                                getMediaPlayer(track.owner).setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                                                getMediaPlayer(track.owner).prepare();
                                            }
                                            finally
                                            {
                                                afd.close();
                                            }
                                            done = true;
                                        }
                                    }
                                }
                            }
                            catch(Exception error)
                            {
                                done = false;
                            }
                            if(done)
                            {
                                trackIndex = nextTrack;
                                if(mediaPlayer != null)
                                {
                                    float volume = (musicVolume == -1) ? 1.0f : musicVolume * 1.0f / 100.0f;
                                    mediaPlayer.setVolume(volume, volume);
                                }
                                // Starting happens in onPrepared, which also marks the player
                                // prepared so later playNext calls resume rather than reload.
                                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                                {
                                    public void onPrepared(MediaPlayer player)
                                    {
                                        setPrepared(SoundManager.this, true);
                                        player.start();
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * 包装函数
     */
    public static SoundManager.Listener getListener(SoundManager manager)
    {
        return manager.listener;
    }

    /**
     * Returns the value it stored, so callers can use the call inline.
     */
    public static boolean setPrepared(SoundManager manager, boolean ready)
    {
        manager.prepared = ready;
        return ready;
    }

    public static SparseIntArray getSoundIds(SoundManager manager)
    {
        return manager.soundIds;
    }

    public static MediaPlayer getMediaPlayer(SoundManager manager)
    {
        return manager.mediaPlayer;
    }

    public static boolean isAutoPlay(SoundManager manager)
    {
        return manager.autoPlay;
    }

    public static int getTrackIndex(SoundManager manager)
    {
        return manager.trackIndex;
    }

    public static Context getContext(SoundManager manager)
    {
        return manager.context;
    }
    
    /**
     * src must be a raw resource id of at least 1, and the pool must exist; calls made while the
     * pool is null are dropped. Each call loads the sample again and maps src to the newest sample
     * id.
     */
    public void loadSound(int src)
    {
        if(soundPool != null)
        {
            if(src >= 1)
            {
                int soundId = soundPool.load(context, src, 1);
                if(soundIds.indexOfKey(src) == -1)
                {
                    soundIds.put(src, soundId);
                }
                else
                {
                    soundIds.append(src, soundId);
                }
            }
        }
    }

    public void attachToActivity(HostActivity activity)
    {
        if(activity != null)
        {
            // A null activity is ignored; otherwise the activity gets streamType for its volume
            // control stream.
            activity.setVolumeControlStream(streamType);
        }
    }

    /**
     * Re-enabling builds a new pool, and createSoundPool reloads every id still kept in soundIds.
     */
    public void setSoundEnabled(boolean enable)
    {
        this.soundEnabled = enable;
        if(soundEnabled)
        {
            this.createSoundPool();
        }
        else
        {
            this.releaseSoundPool();
        }
    }

    /**
     * soundIds is kept so a later createSoundPool can reload the same effects; loaded keeps its
     * value until that pool sets it false.
     */
    public final void releaseSoundPool()
    {
        if(soundPool != null)
        {
            for(int i = 0; i < soundIds.size(); i++)
            {
                soundPool.stop(soundIds.valueAt(i));
            }
            soundPool.release();
            soundPool.setOnLoadCompleteListener(null);
            soundPool = null;
        }
    }

    /**
     * The vibrator is looked up on each call and hasVibrator is true only when the service exists
     * and reports hardware.
     */
    public final void initAudio()
    {
        if(playerMode == 0 || playerMode == 1)
        {
            this.createMediaPlayer();
        }
        if(playerMode == 0 || playerMode == 2)
        {
            this.createSoundPool();
        }
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        hasVibrator = (vibrator != null) && vibrator.hasVibrator();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void createMediaPlayer()
    {
        if(mediaPlayer != null)
        {
            return;
        }
        prepared = false;
        mediaPlayer = new MediaPlayer();
        // Below Lollipop the player uses the stream type; from Lollipop on it uses the usage and
        // content type chosen in the constructor.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            mediaPlayer.setAudioStreamType(streamType);
        }
        else
        {
            AudioAttributes attrs = new AudioAttributes.Builder().setUsage(usage).setContentType(contentType).build();
            mediaPlayer.setAudioAttributes(attrs);
            mediaPlayer.setAudioSessionId(0);
        }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            public void onCompletion(MediaPlayer player)
            {
                // Playback continues when no track was chosen or autoPlay is set; otherwise
                // prepared stays true, so the next playNext takes the resume branch and calls
                // start on the same player.
                if(!tracks.isEmpty() && getTrackIndex(SoundManager.this) < 0)
                {
                    setPrepared(SoundManager.this, false);
                    playNext();
                }
                else if(!tracks.isEmpty() && isAutoPlay(SoundManager.this))
                {
                    setPrepared(SoundManager.this, false);
                    playNext();
                }
            }
        });
    }

    /**
     * Returns early when a pool exists, so repeated calls keep the current pool and its sample
     * ids. Both branches allow 10 streams at once.
     */
    @TargetApi(21)
    public final void createSoundPool()
    {
        if(soundPool != null)
        {
            return;
        }
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            soundPool = new SoundPool(10, streamType, 0);
        }
        else
        {
            AudioAttributes attrs = new AudioAttributes.Builder().setUsage(usage).setContentType(contentType).build();
            soundPool = new SoundPool.Builder().setAudioAttributes(attrs).setMaxStreams(10).build();
        }
        // Stays false until the callback sees the highest mapped sample id finish.
        loaded = false;
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
        {
            public void onLoadComplete(SoundPool pool, int sampleId, int status)
            {
                // The pool numbers its samples in load order and loads them in that order, so
                // the highest id mapped in soundIds is the last of the registered sounds.
                SparseIntArray ids = getSoundIds(SoundManager.this);
                int lastId = 0;
                for(int i = 0; i < ids.size(); i++)
                {
                    lastId = Math.max(lastId, ids.valueAt(i));
                }
                if(sampleId == lastId)
                {
                    loaded = true;
                    if(getListener(SoundManager.this) != null)
                    {
                        getListener(SoundManager.this).onSoundsLoaded();
                    }
                }
            }
        });
        //重新加载已登记的音效
        for(int i = 0; i < soundIds.size(); i++)
        {
            // Each key is already in soundIds, so loadSound only replaces its value and the loop's
            // size stays fixed while it runs.
            loadSound(soundIds.keyAt(i));
        }
    }
}
