// Stand-in for the omrecorder library, which no registry here serves: the members the app calls,
// recording 16-bit PCM from android.media.AudioRecord into a WAV file.
package omrecorder

import android.media.AudioFormat
import android.media.AudioRecord
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

interface AudioRecordConfig {
    val source: Int
    val format: Int
    val channel: Int
    val frequency: Int

    class Default(
        override val source: Int,
        override val format: Int,
        override val channel: Int,
        override val frequency: Int
    ) : AudioRecordConfig
}

interface PullableSource {
    val config: AudioRecordConfig
    val bufferSize: Int
    fun preparedToBePulled(): AudioRecord

    class Default(override val config: AudioRecordConfig) : PullableSource {
        override val bufferSize = AudioRecord.getMinBufferSize(config.frequency, config.channel, config.format)

        override fun preparedToBePulled() =
            AudioRecord(config.source, config.frequency, config.channel, config.format, bufferSize).apply { startRecording() }
    }
}

fun interface WriteAction {
    fun execute(data: ByteArray, length: Int, out: OutputStream)

    class Default : WriteAction {
        override fun execute(data: ByteArray, length: Int, out: OutputStream) = out.write(data, 0, length)
    }
}

/**
 * Only start and stop are offered; omrecorder's Recorder also has pauseRecording and
 * resumeRecording.
 */
interface Recorder {
    fun startRecording()
    fun stopRecording()

    fun interface OnSilenceListener {
        fun onSilence(silenceTime: Long)
    }
}

open class PullTransport(private val source: PullableSource, private val writeAction: WriteAction) {
    val config get() = source.config
    @Volatile
    private var pulling = false

    /** Pulls from the source into out until stop; returns the count of bytes written. */
    fun start(out: OutputStream): Long {
        val record = source.preparedToBePulled()
        val buffer = ByteArray(maxOf(source.bufferSize, 2))
        var written = 0L
        pulling = true
        try {
            while (pulling) {
                val read = record.read(buffer, 0, buffer.size)
                if (read > 0) {
                    onPulled(buffer, read)
                    writeAction.execute(buffer, read, out)
                    written += read
                }
            }
        } finally {
            record.stop()
            record.release()
        }
        return written
    }

    fun stop() {
        pulling = false
    }

    protected open fun onPulled(buffer: ByteArray, length: Int) {}

    class Default(source: PullableSource) : PullTransport(source, WriteAction.Default())

    /** Tells its listener how long the input has stayed below the noise level, once past silenceMillis. */
    class Noise(
        source: PullableSource,
        writeAction: WriteAction,
        private val listener: Recorder.OnSilenceListener,
        private val silenceMillis: Long
    ) : PullTransport(source, writeAction) {
        private var silentSince = 0L

        override fun onPulled(buffer: ByteArray, length: Int) {
            var loud = false
            for (i in 0 until length - 1 step 2) {
                val sample = (buffer[i].toInt() and 0xff) or (buffer[i + 1].toInt() shl 8)
                if (abs(sample.toShort().toInt()) > NOISE_LEVEL) loud = true
            }
            val now = System.currentTimeMillis()
            if (loud) silentSince = 0L
            else if (silentSince == 0L) silentSince = now
            else if (now - silentSince > silenceMillis) listener.onSilence(now - silentSince)
        }

        private companion object {
            const val NOISE_LEVEL = 2700
        }
    }
}

object OmRecorder {
    @JvmStatic
    fun wav(transport: PullTransport, file: File): Recorder = WavRecorder(transport, file)

    private class WavRecorder(private val transport: PullTransport, private val file: File) : Recorder {
        private var thread: Thread? = null
        private var length = 0L

        override fun startRecording() {
            thread = Thread {
                FileOutputStream(file).use { out ->
                    out.write(ByteArray(HEADER_SIZE))
                    length = transport.start(out)
                }
            }.apply { start() }
        }

        override fun stopRecording() {
            transport.stop()
            thread?.join()
            RandomAccessFile(file, "rw").use { it.write(header(length)) }
        }

        private fun header(dataLength: Long): ByteArray {
            val rate = transport.config.frequency
            val channels = if (transport.config.channel == AudioFormat.CHANNEL_IN_STEREO) 2 else 1
            val bits = if (transport.config.format == AudioFormat.ENCODING_PCM_8BIT) 8 else 16
            return ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN).apply {
                put("RIFF".toByteArray()); putInt((dataLength + HEADER_SIZE - 8).toInt()); put("WAVE".toByteArray())
                put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(channels.toShort()); putInt(rate)
                putInt(rate * channels * bits / 8); putShort((channels * bits / 8).toShort()); putShort(bits.toShort())
                put("data".toByteArray()); putInt(dataLength.toInt())
            }.array()
        }
    }

    private const val HEADER_SIZE = 44
}
