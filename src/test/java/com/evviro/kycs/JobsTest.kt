/*
 * Robolectric tests that drive ShareReceiverActivity with text and file share intents and check
 * its texts, buttons, toasts and finishing, plus MainActivity's start URL and ApiClient's result
 * mapping. Each share seeds the cookie store for the site, starts the activity and then settles
 * until background work has posted back. File shares go through an in-test content provider whose
 * type and size depend on the path.
 */
package com.evviro.kycs

import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.evviro.kycs.ApiClient.UploadResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.Robolectric.buildContentProvider
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val site = "https://coupon-site.example"
    private val session = "session=kycs-session"

    // "big" reports 9 MiB, "pdf" is a PDF, others are images; reads are off the main thread.
    class Files : FileProvider() {
        /**
         * Only /pdf is reported as a PDF; a, b and big all count as PNG images.
         */
        override fun getType(uri: Uri) = if (uri.path == "/pdf") "application/pdf" else "image/png"
        /**
         * A one-row cursor with only _size: big gives 9 shl 20 = 9,437,184 bytes, and every other
         * path gives 1 byte.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("_size")).apply { addRow(arrayOf(if (uri.path == "/big") 9 shl 20 else 1)) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // Fails on any thread with a looper, such as the main thread, so the activity must
            // read files elsewhere; every path opens the same file read-only.
            check(Looper.myLooper() == null)
            return ParcelFileDescriptor.open(File("stubs/hosts"), ParcelFileDescriptor.MODE_READ_ONLY)
        }
    }

    private fun share(intent: Intent, cookie: String? = session): ShareReceiverActivity {
        cookie?.let { CookieManager.getInstance().setCookie(site, it) }
        return buildActivity(ShareReceiverActivity::class.java, intent).setup().get().settle()
    }

    // Waits for what a background thread posts.
    private fun ShareReceiverActivity.settle() = apply {
        // Polls at most 500 times at 20 ms each, about 10 s, idling the main looper so posted
        // results run; once the activity finishes or shows its action button, the remaining rounds
        // do nothing.
        repeat(500) {
            if (!isFinishing && !view(R.id.action_button).isShown) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
    }

    private fun text() = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Pizza")

    private fun files(vararg names: String): Intent {
        buildContentProvider(Files::class.java).create(ProviderInfo().apply { authority = "f"; grantUriPermissions = true })
        val uris = names.mapTo(ArrayList()) { Uri.parse("content://f/$it") }
        return Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
    }

    private fun ShareReceiverActivity.view(id: Int) = requireViewById<TextView>(id)

    /**
     * Compares the formatted resource string with the view's text, e.g. share_confirm_detail_image
     * formatted with 2.
     */
    private fun ShareReceiverActivity.shows(viewId: Int, id: Int, vararg args: Any) =
        assertEquals(getString(id, *args), view(viewId).text.toString())

    private fun ShareReceiverActivity.toasted(id: Int, vararg args: Any) {
        assertEquals(getString(id, *args), getTextOfLatestToast())
        assertTrue(isFinishing)
    }

    @Test
    fun textShareIsConfirmedAndCancelled() = with(share(text())) {
        shows(R.id.status_text, R.string.share_confirm_title)
        shows(R.id.detail_text, R.string.share_confirm_detail_text)
        assertTrue(view(R.id.action_button).isShown && view(R.id.cancel_button).isShown)
        view(R.id.cancel_button).performClick()
        toasted(R.string.share_cancelled)
    }

    @Test
    fun filesAreCountedAndOversizedOnesDropped() {
        // Sharing a, b and pdf is expected to show the image text with 2, while a lone 9 MiB file
        // is expected to be dropped, leaving the none toast.
        share(files("a", "b", "pdf")).shows(R.id.detail_text, R.string.share_confirm_detail_image, 2)
        share(files("big")).toasted(R.string.share_success_none)
    }

    private fun upload(cookie: String) =
        share(text(), cookie).apply { view(R.id.action_button).performClick() }.settle()

    @Test
    fun uploadReportsTheCouponOrAsksToLogIn() {
        upload(session).toasted(R.string.share_success_one, "Pizza")
        // A cookie the site rejects is expected to switch the screen to the login prompt and keep
        // it open.
        with(upload("session=expired")) {
            shows(R.id.status_text, R.string.share_needs_login)
            assertTrue(!isFinishing)
        }
    }

    @Test
    fun withoutSessionLoginOpensMainActivity() = with(share(text(), cookie = null)) {
        shows(R.id.status_text, R.string.share_needs_login)
        view(R.id.action_button).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(this).nextStartedActivity.component!!.className)
        assertTrue(isFinishing)
    }

    @Test
    fun mainScreenLoadsTheCouponSite() {
        val activity = buildActivity(MainActivity::class.java).setup().get()
        assertEquals(site, shadowOf(shadowOf(activity).contentView as WebView).lastLoadedUrl)
    }

    @Test
    fun apiClientMapsTheSiteAnswers() {
        // Sends one single-byte file named f with the given MIME type to the site or to another
        // base URL.
        fun upload(text: String, type: String = "image/png", to: String = site) =
            ApiClient.uploadShare(to, session, text, listOf(SharedFile("f", type, byteArrayOf(1))))
        assertEquals(UploadResult.Success(2, listOf("Pizza", "f")), upload("Pizza"))
        assertEquals(UploadResult.Error("unsupported file type: application/zip"), upload("", "application/zip"))
        // Nothing is expected to answer at this address, so the connection fails and maps to
        // network.
        assertEquals(UploadResult.Error("network"), upload("x", to = "https://127.0.0.1:9"))
    }
}
