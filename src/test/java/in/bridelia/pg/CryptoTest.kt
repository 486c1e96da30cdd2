package `in`.bridelia.pg

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Expected digests were computed with `openssl dgst -sha256 -hmac secret`. */
@RunWith(RobolectricTestRunner::class)
class CryptoTest {

    @Test
    fun checksumSignsPipeJoinedFields() {
        assertEquals(
            "c0141de70c9d04d492dfe330f0f5c708979e2c6aa0ec7a95ad63e3d02256a9d6",
            Crypto.generateChecksum("C1", "T9", 100, "INR", "1700000000", "secret")
        )
    }

    @Test
    fun returnUrlSignatureCoversSortedParameters() {
        val unsigned = "https://shop.example/cb?merchantTxnId=T9&brideliaTxnId=BTX1&status=SUCCESS" +
            "&amount=100&currency=INR&timestamp=1700000000"
        val signed = "$unsigned&checksum=c42fafefefec3e59a37dcf79660475a6cbb5aa7cea19cbc7091b9eaca2a2a03e"
        assertTrue(Crypto.verifyReturnUrl(signed, "secret"))
        assertFalse(Crypto.verifyReturnUrl(unsigned, "secret"))
    }
}
