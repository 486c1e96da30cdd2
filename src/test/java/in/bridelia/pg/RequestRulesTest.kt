package `in`.bridelia.pg

import `in`.bridelia.pg.exceptions.ApiException
import `in`.bridelia.pg.exceptions.BrideLiaException
import `in`.bridelia.pg.models.RequestOptions
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestRulesTest {

    private val server = MockWebServer()
    private val client by lazy { clientFor(server.url("/").toString()) }

    private fun clientFor(baseUrl: String) =
        BrideLiaClient(BrideLiaConfig("key_1", "M1", "C1", "secret", baseUrl = baseUrl))

    private fun respond(code: Int, body: String, times: Int = 1) =
        repeat(times) { server.enqueue(MockResponse().setResponseCode(code).setBody(body)) }

    @After
    fun stop() = server.shutdown()

    @Test
    fun sendsAuthAndTracingHeaders() = runBlocking {
        respond(200, """{"ok":true}""")
        client.request("POST", "payments", mapOf("a" to 1), null, RequestOptions(idempotencyKey = "idem-1"))
        val recorded = server.takeRequest()
        assertEquals("/payments", recorded.path)
        assertEquals("key_1", recorded.getHeader("X-Api-Key"))
        assertEquals("M1", recorded.getHeader("X-Merchant-Id"))
        assertEquals("bridelia-android/1.2.1", recorded.getHeader("User-Agent"))
        assertEquals("idem-1", recorded.getHeader("Idempotency-Key"))
        assertNotNull(recorded.getHeader("X-Request-Id"))
        assertEquals("""{"a":1}""", recorded.body.readUtf8())
    }

    @Test
    fun retriesSafeMethodsAndKeyedPostsOnly() = runBlocking {
        respond(503, "{}", times = 3)
        val get = assertThrows(ApiException::class.java) { runBlocking { client.request("GET", "/x", null, null, null) } }
        assertEquals(503, get.statusCode)
        val ids = (1..3).map { server.takeRequest().getHeader("X-Request-Id") }.toSet()
        assertEquals(1, ids.size)

        respond(503, "{}")
        assertThrows(ApiException::class.java) { runBlocking { client.request("POST", "/x", null, null, null) } }
        respond(503, "{}")
        respond(200, "{}")
        client.request("POST", "/x", null, null, RequestOptions(idempotencyKey = "k"))
        respond(404, "{}")
        assertThrows(ApiException::class.java) { runBlocking { client.request("GET", "/x", null, null, null) } }
        assertEquals(3 + 1 + 2 + 1, server.requestCount)
    }

    @Test
    fun failuresBecomeApiOrNetworkErrors() = runBlocking {
        respond(200, """{"success":false,"error":{"code":"DECLINED","message":"Card declined"},"traceId":"t1"}""")
        val declined = assertThrows(ApiException::class.java) { runBlocking { client.request("POST", "/x", null, null, null) } }
        assertEquals(listOf("Card declined", "DECLINED", "t1"), listOf(declined.message, declined.code, declined.traceId))

        respond(400, """{"error":"invalid_request","message":"Amount too low","errorCode":"AMOUNT_TOO_LOW"}""")
        val plain = assertThrows(ApiException::class.java) { runBlocking { client.request("POST", "/x", null, null, null) } }
        assertEquals(listOf("Amount too low", "AMOUNT_TOO_LOW"), listOf(plain.message, plain.code))

        respond(200, "<html>gateway down</html>")
        val invalid = assertThrows(ApiException::class.java) { runBlocking { client.request("POST", "/x", null, null, null) } }
        assertEquals("INVALID_RESPONSE", invalid.code)

        val closed = MockWebServer().apply { start(); shutdown() }
        val refused = assertThrows(BrideLiaException::class.java) {
            runBlocking { clientFor(closed.url("/").toString()).request("POST", "/x", null, null, null) }
        }
        assertEquals("NETWORK_ERROR", refused.code)
    }
}
