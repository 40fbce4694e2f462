/*
 * Runs FitPlanApi.upload against a FitNovaServer made for each test. The tests check the returned
 * counts, that a re-sync replaces items, and that a token the server never issued is refused.
 */
package nl.ralbetra.fitnova

import nl.ralbetra.fitnova.stubs.FitNovaServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FitPlanApiTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own server. baseUrl reads the
     * property on every access, so uploads reach that server.
     */
    private val server = FitNovaServer().also { System.setProperty("fitnova.baseUrl", it.baseUrl) }

    @After
    fun stop() = server.close()

    private fun payload(vararg ids: String) = JSONObject()
        .put("source", "health_connect")
        .put("activities", JSONArray())
        .put("metrics", JSONArray(ids.map { JSONObject().put("external_id", it).put("type", "steps").put("value", 10) }))

    @Test
    fun uploadStoresThePayloadAndReturnsItsCounts() {
        val token = server.issueDeviceToken()
        val answer = FitPlanApi.upload(token, payload("a", "b"))
        assertEquals(0, answer.getInt("activities"))
        assertEquals(2, answer.getInt("metrics"))
        // A second sync of the same items replaces them.
        FitPlanApi.upload(token, payload("b", "c"))
        // Items are kept per source and external_id, so "b" is overwritten rather than duplicated.
        assertEquals(setOf("a", "b", "c"), server.metrics.getValue("health_connect").keys)
    }

    @Test
    fun uploadWithAnUnknownTokenThrows() {
        // The non-2xx answer makes upload raise IllegalStateException through error(), and the
        // server keeps nothing.
        assertThrows(IllegalStateException::class.java) { FitPlanApi.upload("not-issued", payload("a")) }
        assertEquals(emptyMap<String, Any>(), server.metrics)
    }
}
