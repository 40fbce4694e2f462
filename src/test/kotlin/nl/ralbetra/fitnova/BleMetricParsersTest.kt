/*
 * Checks BleMetricParsers against hand-built byte arrays for each characteristic, covering value
 * width, optional fields, reserved values and input that is too short.
 */
package nl.ralbetra.fitnova

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BleMetricParsersTest {
    /**
     * Each Int is cut to its low byte, so values such as 0xCF and 180 fit even though Byte is
     * signed.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun heartRateReadsTheValueWidthSkipsEnergyAndConvertsRrIntervals() {
        assertEquals(BleMetricParsers.HeartRate(72, emptyList()), BleMetricParsers.heartRate(bytes(0x00, 72)))
        // Flag bit 0 makes the value 16-bit. The bytes 0x2C, 0x01 read little-endian give 0x012C =
        // 300.
        assertEquals(300, BleMetricParsers.heartRate(bytes(0x01, 0x2C, 0x01)).bpm)
        // Energy expended (0x1234) comes before one RR interval of 512/1024 s.
        assertEquals(BleMetricParsers.HeartRate(180, listOf(500.0)), BleMetricParsers.heartRate(bytes(0x18, 180, 0x34, 0x12, 0x00, 0x02)))
        // The wide flag with only two bytes leaves no room for a 16-bit value, so bpm is null.
        assertNull(BleMetricParsers.heartRate(bytes(0x01, 0x2C)).bpm)
    }

    @Test
    fun rmssdNeedsTwoIntervals() {
        assertNull(BleMetricParsers.rmssd(listOf(800.0)))
        // The differences 10 and -20 square to 100 and 400, whose mean is 250.
        assertEquals(Math.sqrt(250.0), BleMetricParsers.rmssd(listOf(1000.0, 1010.0, 990.0))!!, 1e-9)
    }

    @Test
    fun pulseOxAndTemperatureDecodeMedicalFloats() {
        // SFLOAT 975 × 10^-1 after the flags byte.
        assertEquals(97.5, BleMetricParsers.pulseOx(bytes(0x00, 0xCF, 0xF3))!!, 1e-9)
        // A mantissa of 0x7FF is the reserved NaN value, so no reading is returned.
        assertNull(BleMetricParsers.pulseOx(bytes(0x00, 0xFF, 0x07)))
        // Two bytes are one short of the flags byte plus an SFLOAT.
        assertNull(BleMetricParsers.pulseOx(bytes(0x00, 0xCF)))
        // FLOAT 3650 × 10^-2 °C, and 986 × 10^-1 °F.
        assertEquals(36.5, BleMetricParsers.temperatureC(bytes(0x00, 0x42, 0x0E, 0x00, 0xFE))!!, 1e-9)
        // Flag bit 0 marks Fahrenheit: 986 × 10^-1 = 98.6 °F, and (98.6 − 32) × 5/9 = 37.0 °C.
        assertEquals(37.0, BleMetricParsers.temperatureC(bytes(0x01, 0xDA, 0x03, 0x00, 0xFF))!!, 1e-9)
        // A mantissa of 0x7FFFFF is the reserved NaN value.
        assertNull(BleMetricParsers.temperatureC(bytes(0x00, 0xFF, 0xFF, 0x7F, 0x00)))
        // Four bytes cannot hold the flags byte plus a 32-bit FLOAT.
        assertNull(BleMetricParsers.temperatureC(bytes(0x00, 0x42, 0x0E, 0x00)))
    }
}
