/*
 * Checks the IPC and analytics entities. Each Parcelable must come back equal after a trip through
 * a Parcel, including null fields and a large BigDecimal, and must not claim file descriptors
 * inside a Bundle. A PayResult parcel written by hand shows how a null first field is read.
 * StringProvider and PaymentSuccess are checked for the values they expose.
 */
package ru.jalnotro

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.renrinex.android.asdk.core.R
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.jalnotro.auth.ipc.entity.AuthData
import ru.jalnotro.auth.ipc.entity.AuthResult
import ru.jalnotro.pay.ipc.entity.PayResult
import ru.jalnotro.sdk.analytics.PaymentSuccess
import ru.jalnotro.sdk.model.Cost
import ru.jalnotro.sdk.presentation.entity.StringProvider

@RunWith(RobolectricTestRunner::class)
class JalnotroEntitiesTest {
    /**
     * writeParcelable stores the class name, so reading finds the CREATOR through the given class
     * loader. The position must be rewound to 0 before reading, and the parcel is recycled
     * afterwards.
     */
    private fun <T : Parcelable> back(v: T): T? {
        val p = Parcel.obtain()
        p.writeParcelable(v, 0)
        p.setDataPosition(0)
        return p.readParcelable<T>(v.javaClass.classLoader).also { p.recycle() }
    }

    @Test
    fun parcelRoundTrips() {
        for (v in listOf(
            AuthResult(AuthData("tok"), 0, "ok"),
            AuthResult(null, 7, null),
            PayResult("o1", "s1", null, 2),
            Cost(123456789.01f, BigDecimal("123456789.01"), "₽"),
        )) {
            assertEquals(v, back(v))
            // an Intent whose extras claim file descriptors is refused by startActivity/setResult
            assertFalse(Bundle().apply { putParcelable("v", v) }.hasFileDescriptors())
        }

        val p = Parcel.obtain()
        // Fields are written by hand in read order with the first string null. PayResult reads
        // that null back as "", while the third field stays null.
        p.writeString(null); p.writeString("s1"); p.writeString(null); p.writeInt(3)
        p.setDataPosition(0)
        assertEquals(PayResult("", "s1", null, 3), PayResult.CREATOR.createFromParcel(p))
        p.recycle()
    }

    @Test
    fun stringProviderTexts() {
        val ctx = RuntimeEnvironment.getApplication()
        // Res resolves its string resource through the given context, and Str returns its text as
        // is.
        assertEquals("Choose how to pay", StringProvider.Res(R.string.channel_select_title).getString(ctx))
        assertEquals("plain", StringProvider.Str("plain").getString(ctx))
    }

    @Test
    fun paymentSuccessEvent() {
        val e = PaymentSuccess("sess", "prod", 4.99f)
        assertEquals("confirmed", e.category)
        assertEquals("uspeshnaya_pokupka", e.action)
        // price stays a Float in additionalData rather than being turned into a string.
        assertEquals(mapOf("session_id" to "sess", "product_id" to "prod", "price" to 4.99f), e.additionalData)
    }
}
