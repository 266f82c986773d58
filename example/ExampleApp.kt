package com.telrizo.sdk.example

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import com.telrizo.sdk.core.Telrizo
import com.telrizo.sdk.core.TelrizoConfig
import com.telrizo.sdk.core.TelrizoInitProvider
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The example app's one screen: a button, a checkbox and a text field, built in code. */
class CheckoutActivity : Activity() {
    lateinit var pay: Button
    lateinit var giftWrap: CheckBox
    lateinit var note: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pay = Button(this).apply { text = "Pay"; contentDescription = "Pay now" }
        giftWrap = CheckBox(this).apply { text = "Gift wrap" }
        note = EditText(this).apply { hint = "Note" }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(pay)
            addView(giftWrap)
            addView(note)
        })
    }
}

/**
 * A small app's use of the SDK, run in Robolectric (the host) against the backend at the
 * telrizo.endpoint system property (default http://localhost:8787, where stubs/collector.py listens).
 * Run: mvn -B test -Dtest=ExampleApp -Dtelrizo.endpoint=http://localhost:8787
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    @Test
    fun run() {
        // The host step Robolectric skips: Android creates the SDK's manifest provider at start.
        Robolectric.setupContentProvider(TelrizoInitProvider::class.java)

        // What the app's Application.onCreate does.
        Telrizo.initialize(
            TelrizoConfig.Builder("example-project")
                .apiEndpoint(System.getProperty("telrizo.endpoint", "http://localhost:8787"))
                .build()
        )

        // Open the screen and use it.
        val screen = Robolectric.buildActivity(CheckoutActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val activity = screen.get()
        activity.note.requestFocus()
        activity.giftWrap.performClick()
        activity.pay.performClick()

        Telrizo.identify("user-42", mapOf("plan" to "pro"))
        Telrizo.track("checkout_completed", mapOf("amount" to 19.99, "currency" to "EUR"))
        Telrizo.screen("Receipt", mapOf("items" to 3))
        Telrizo.trackError(IllegalStateException("Payment provider timeout"), mapOf("step" to "pay"))

        // One of the app's own HTTP calls, to a server on this machine that is not the backend.
        val shop = MockWebServer().apply { enqueue(MockResponse().setBody("{\"stock\":7}")); start() }
        val client = OkHttpClient.Builder().addInterceptor(Telrizo.getNetworkInterceptor()!!).build()
        client.newCall(Request.Builder().url(shop.url("/stock")).build()).execute().close()
        shop.shutdown()

        // Close the screen, then send what is queued.
        screen.pause().stop().destroy()
        repeat(3) {
            Thread.sleep(1000)
            Telrizo.flush()
        }
        Thread.sleep(1000)
        println("user id: ${Telrizo.getUserId()}")
        println("session id: ${Telrizo.getSessionId()}")
    }
}
