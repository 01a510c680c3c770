/*
 * Backend stand-in (not the real backend): plain, deterministic stand-ins for speech and
 * handwriting recognition, computed from the uploaded file. Speech: the expected text is turned
 * into phonemes, the recording (16-bit PCM WAV) is cut into as many equal stretches, and a phoneme
 * counts as said when its stretch is loud enough; the score is the share said. Handwriting: the
 * drawing (PNG) is recognised when its ink covers a plausible share of the canvas. The last score
 * for each text is kept per account, so answers can be checked against it.
 */
package stubs.backend

import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import kotlin.math.sqrt

internal class Recognition {
    /** The last pronunciation score of each text, per account. */
    private val spoken = HashMap<Account, HashMap<String, Float>>()

    fun routes() = listOf(
        Route("POST", "pronunciation/predict", true, ::pronunciation),
        Route("POST", "writing/predict", true) { call ->
            val text = call.query("text") ?: throw Refusal(400, "Missing text")
            val drawing = call.parts["file"] ?: throw Refusal(400, "Missing file")
            val image = runCatching { ImageIO.read(ByteArrayInputStream(drawing.bytes)) }.getOrNull()
                ?: throw Refusal(400, "The drawing is no image")
            var ink = 0
            for (y in 0 until image.height) for (x in 0 until image.width) {
                val argb = image.getRGB(x, y)
                val light = ((argb shr 16 and 0xff) + (argb shr 8 and 0xff) + (argb and 0xff)) / 3
                if (argb ushr 24 > 127 && light < 128) ink++
            }
            val share = ink.toDouble() / (image.width * image.height)
            mapOf("correct" to (text.isNotBlank() && share in MIN_INK..MAX_INK))
        }
    )

    /** The last score this account got for the text, or null if it never said it. */
    fun score(account: Account, text: String): Float? = spoken[account]?.get(text)

    private fun pronunciation(call: Call): Any {
        val text = call.query("text") ?: throw Refusal(400, "Missing text")
        val recording = call.parts["file"] ?: throw Refusal(400, "Missing file")
        val actual = phonemes(text)
        if (actual.isEmpty()) throw Refusal(400, "Nothing to pronounce")
        val heard = heard(recording.bytes, actual.size) ?: throw Refusal(400, "The recording is no 16-bit PCM WAV")
        val predicted = actual.mapIndexed { i, phoneme -> if (heard[i]) phoneme else GAP }
        val said = heard.count { it }
        val score = said * 100f / actual.size
        spoken.getOrPut(call.user()) { HashMap() }[text] = score
        return mapOf(
            "predicted" to predicted.filter { it != GAP }.joinToString(" "),
            "actual" to actual.joinToString(" "),
            "topPrediction" to mapOf("text" to if (score >= PASS) text else "", "distance" to actual.size - said),
            "alignment" to mapOf("actual" to actual.joinToString(" "), "predicted" to predicted.joinToString(" ")),
            "score" to score,
            "status" to if (said > 0) 1 else 0
        )
    }

    companion object {
        const val GAP = "_"
        const val PASS = 67f
        private const val MIN_INK = 0.005
        private const val MAX_INK = 0.4
        /** Loudness (RMS of full scale) from which a stretch of the recording counts as speech. */
        private const val SPEECH = 0.02

        private val LETTERS = mapOf(
            'ا' to "aa", 'آ' to "aa", 'ى' to "aa", 'أ' to "'", 'إ' to "'", 'ء' to "'", 'ئ' to "'", 'ؤ' to "'",
            'ب' to "b", 'ت' to "t", 'ث' to "th", 'ج' to "j", 'ح' to "H", 'خ' to "kh", 'د' to "d", 'ذ' to "dh",
            'ر' to "r", 'ز' to "z", 'س' to "s", 'ش' to "sh", 'ص' to "S", 'ض' to "D", 'ط' to "T", 'ظ' to "Z",
            'ع' to "3", 'غ' to "gh", 'ف' to "f", 'ق' to "q", 'ك' to "k", 'ل' to "l", 'م' to "m", 'ن' to "n",
            'ه' to "h", 'ة' to "a", 'و' to "w", 'ي' to "y",
            '\u064E' to "a", '\u064F' to "u", '\u0650' to "i", '\u064B' to "an", '\u064C' to "un", '\u064D' to "in"
        )
        private const val SHADDA = '\u0651'

        /** The phonemes of a text: Arabic letters and short vowels by sound, other letters as they are. */
        fun phonemes(text: String): List<String> {
            val result = ArrayList<String>()
            for (c in text) {
                when {
                    c == SHADDA -> result.lastOrNull()?.let { result += it } // a doubled consonant
                    c in LETTERS -> result += LETTERS.getValue(c)
                    c.isLetterOrDigit() -> result += c.lowercase()
                }
            }
            return result
        }

        /**
         * Whether each of n equal stretches of a 16-bit PCM WAV recording is loud enough to be
         * speech; null when the bytes are no such recording.
         */
        fun heard(wav: ByteArray, n: Int): List<Boolean>? {
            val samples = samples(wav) ?: return null
            return (0 until n).map { i ->
                val from = samples.size * i / n
                val to = samples.size * (i + 1) / n
                if (to <= from) false
                else sqrt((from until to).sumOf { samples[it].toDouble() * samples[it] } / (to - from)) / 32768.0 >= SPEECH
            }
        }

        /** The first channel's samples of a 16-bit PCM WAV file. */
        private fun samples(wav: ByteArray): ShortArray? {
            if (wav.size < 12 || String(wav, 0, 4, Charsets.US_ASCII) != "RIFF" || String(wav, 8, 4, Charsets.US_ASCII) != "WAVE") return null
            val buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
            var at = 12
            var channels = 0
            while (at + 8 <= wav.size) {
                val id = String(wav, at, 4, Charsets.US_ASCII)
                val size = buffer.getInt(at + 4)
                val body = at + 8
                when (id) {
                    "fmt " -> {
                        if (buffer.getShort(body).toInt() != 1 || buffer.getShort(body + 14).toInt() != 16) return null
                        channels = buffer.getShort(body + 2).toInt()
                    }
                    "data" -> {
                        if (channels <= 0) return null
                        // A recorder that was cut short may leave the size unset: then the data runs to the end.
                        val end = if (size <= 0 || body + size > wav.size) wav.size else body + size
                        val frames = (end - body) / (2 * channels)
                        return ShortArray(frames) { buffer.getShort(body + it * 2 * channels) }
                    }
                }
                if (size < 0) return null
                at = body + size + (size and 1)
            }
            return null
        }
    }
}
