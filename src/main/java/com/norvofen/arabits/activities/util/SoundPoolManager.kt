/*
 * Plays one audio file through a newly built SoundPool each time createSoundPool is called. On
 * Lollipop and later the pool is built with AudioAttributes, and on older versions with the older
 * constructor. The loaded sample id is kept in mSoundPoolMap under SOUNDPOOLSND_MENU_BTN. A
 * load-complete listener plays that sample at the current music stream volume.
 */
package com.norvofen.arabits.activities.util

import android.annotation.TargetApi
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.util.SparseArray

class SoundPoolManager(private val mContext: Context?) {

    private var mSoundManager: SoundPoolManager? = null
    private var mSoundPool: SoundPool? = null
    private var mSoundPoolMap: SparseArray<Int?>? = null
    private var mAudioManager: AudioManager? = null
    /**
     * This is the key under which the single loaded sample id is stored; it defaults to 0.
     */
    var SOUNDPOOLSND_MENU_BTN = 0

    private fun getInstance(context: Context): SoundPoolManager? {
        if (mSoundManager == null) {
            mSoundManager = SoundPoolManager(context)
        }

        return mSoundManager
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Suppress("DEPRECATION")
    protected fun createNewSoundPool() {
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        mSoundPool = SoundPool.Builder()
            .setAudioAttributes(attributes)
            .build()
    }

    @Suppress("DEPRECATION")
    protected fun createOldSoundPool() {
        // Allows at most 5 simultaneous streams on the music stream.
        mSoundPool = SoundPool(5, AudioManager.STREAM_MUSIC, 0)
    }

    /**
     * Each call releases the previous pool, creates a new one and loads userAudio, which plays
     * once loading completes. It requires a non-null context and throws otherwise.
     */
    fun createSoundPool(userAudio: String) {
        if (mContext != null) getInstance(mContext)

        // The previous pool is released before it is replaced.
        mSoundPool?.release()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            createNewSoundPool()
        } else {
            createOldSoundPool()
        }

        mSoundPoolMap = SparseArray<Int?>()
        mSoundPoolMap!!.put(SOUNDPOOLSND_MENU_BTN, mSoundPool!!.load(userAudio, 1))

        mAudioManager = mContext!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The volume is read once here, so a volume change during loading is not picked up.
        val streamVolume = mAudioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)

        // Plays with priority 1, no loop (0) and normal rate (1f); the sample id is read back from
        // the map, not from sampleId.
        mSoundPool?.setOnLoadCompleteListener { soundPool, sampleId, status ->
            mSoundPool!!.play(
                mSoundPoolMap!!.get(SOUNDPOOLSND_MENU_BTN)!!,
                streamVolume.toFloat(),
                streamVolume.toFloat(),
                1,
                0,
                1f
            )
        }

    }

}
