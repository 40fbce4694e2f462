package nl.ralbetra.fitnova

import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Decoders for the standard Bluetooth GATT measurement characteristics that NativeBleBridge
 * subscribes to. All fields are little-endian.
 */
object BleMetricParsers {
    data class HeartRate(val bpm: Int?, val rrMs: List<Double>)

    /** Heart Rate Measurement (0x2A37). */
    fun heartRate(bytes: ByteArray): HeartRate {
        if (bytes.isEmpty()) return HeartRate(null, emptyList())
        val flags = u8(bytes, 0)
        val wide = flags and 0x01 != 0
        var offset = if (wide) 3 else 2
        val bpm = when {
            wide && bytes.size >= 3 -> u16(bytes, 1)
            !wide && bytes.size >= 2 -> u8(bytes, 1)
            else -> null
        }
        // Energy expended (2 bytes) sits between the value and the RR intervals.
        if (flags and 0x08 != 0) offset += 2
        val rr = mutableListOf<Double>()
        if (flags and 0x10 != 0) {
            while (offset + 1 < bytes.size) {
                rr.add(u16(bytes, offset) * 1000.0 / 1024.0)
                offset += 2
            }
        }
        return HeartRate(bpm, rr)
    }

    /** Root mean square of successive RR differences, in ms. */
    fun rmssd(intervals: List<Double>): Double? {
        if (intervals.size < 2) return null
        val squares = intervals.zipWithNext { a, b -> (b - a).pow(2) }
        return sqrt(squares.average())
    }

    /** PLX Spot-Check (0x2A5E) and Continuous (0x2A5F) Measurement: SpO2 in %. */
    fun pulseOx(bytes: ByteArray): Double? = if (bytes.size < 3) null else sfloat(u16(bytes, 1))

    /** Temperature Measurement (0x2A1C) in °C. */
    fun temperatureC(bytes: ByteArray): Double? {
        if (bytes.size < 5) return null
        val raw = (bytes[1].toInt() and 0xff) or ((bytes[2].toInt() and 0xff) shl 8) or
            ((bytes[3].toInt() and 0xff) shl 16) or (bytes[4].toInt() shl 24)
        val mantissa = (raw shl 8) shr 8
        // 0x7FFFFF NaN, 0x800000 NRes, 0x7FFFFE +INF, 0x800001 reserved, 0x800002 -INF.
        if (mantissa in listOf(0x7FFFFF, -0x800000, 0x7FFFFE, -0x7FFFFF, -0x7FFFFE)) return null
        val value = mantissa * 10.0.pow(raw shr 24)
        return if (u8(bytes, 0) and 0x01 != 0) (value - 32.0) * 5.0 / 9.0 else value
    }

    /** IEEE-11073 16-bit SFLOAT: 4-bit exponent and 12-bit mantissa, both signed. */
    private fun sfloat(raw: Int): Double? {
        val mantissa = ((raw and 0x0fff) shl 20) shr 20
        // 0x07FF NaN, 0x0800 NRes, 0x07FE +INF, 0x0801 reserved, 0x0802 -INF.
        if (mantissa in listOf(0x07FF, -0x0800, 0x07FE, -0x07FF, -0x07FE)) return null
        val exponent = ((raw shr 12) shl 28) shr 28
        return mantissa * 10.0.pow(exponent)
    }

    private fun u8(b: ByteArray, i: Int) = b[i].toInt() and 0xff
    private fun u16(b: ByteArray, i: Int) = u8(b, i) or (u8(b, i + 1) shl 8)
}
