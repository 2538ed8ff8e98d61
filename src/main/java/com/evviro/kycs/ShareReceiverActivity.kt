/*
 * Receives text and files shared from other apps, asks the user to confirm, and uploads them to a
 * server using the WebView session cookie. onCreate checks the cookie first, then reads the shared
 * files on a background thread and posts back to the UI thread to either finish or show the
 * confirmation. The confirm button calls startUpload, whose background upload result is passed to
 * handleResult. The fields sessionCookie, sharedText and sharedFiles are set in onCreate and read
 * later by the confirmation and upload steps, so those steps depend on onCreate having set them.
 * Every outcome except the login prompt ends with a toast and finishes the activity.
 */
package com.evviro.kycs

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.webkit.CookieManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat
import com.evviro.kycs.databinding.ActivityShareBinding
import java.io.ByteArrayOutputStream

class ShareReceiverActivity : AppCompatActivity() {

    companion object {
        /**
         * Per-file cap of 8 MiB (8,388,608 bytes); a larger file is dropped from the share instead
         * of failing the whole share.
         */
        private const val MAX_SHARE_FILE_BYTES = 8 * 1024 * 1024
    }

    private lateinit var binding: ActivityShareBinding
    /**
     * Stays null unless onCreate finds a cookie; startUpload returns without uploading if it is
     * still null.
     */
    private var sessionCookie: String? = null
    private var sharedText: String = ""
    private var sharedFiles: List<SharedFile> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityShareBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A blank or missing cookie is treated as no logged-in session, so the screen stops at the
        // login prompt without reading the intent.
        sessionCookie = CookieManager.getInstance().getCookie("https://coupon-site.example")
        if (sessionCookie.isNullOrBlank()) {
            showNeedsLogin()
            return
        }

        sharedText = intent.getStringExtra(Intent.EXTRA_TEXT) ?: ""
        // Reading content URIs can be slow, so it runs off the main thread; the UI only uses the
        // result after runOnUiThread posts back.
        Thread {
            sharedFiles = extractSharedFiles(intent)
            runOnUiThread {
                // A share whose files were all rejected or unreadable and that has no text ends
                // here with the same message as an upload that created nothing.
                if (sharedText.isBlank() && sharedFiles.isEmpty()) {
                    finishWithMessage(getString(R.string.share_success_none))
                    return@runOnUiThread
                }

                showConfirmation()
            }
        }.start()
    }

    private fun showConfirmation() {
        binding.progressSpinner.visibility = View.GONE
        binding.statusText.text = getString(R.string.share_confirm_title)
        binding.detailText.text = describeShareContent()
        binding.detailText.visibility = View.VISIBLE
        binding.actionButton.text = getString(R.string.share_confirm_button)
        binding.actionButton.visibility = View.VISIBLE
        // The upload starts only after the user confirms here.
        binding.actionButton.setOnClickListener { startUpload() }
        binding.cancelButton.visibility = View.VISIBLE
        binding.cancelButton.setOnClickListener {
            finishWithMessage(getString(R.string.share_cancelled))
        }
    }

    private fun describeShareContent(): String {
        // Images take precedence: two images plus a PDF are described as two images; the text
        // description is used when no file is an image or PDF.
        val imageCount = sharedFiles.count { it.mimeType.startsWith("image/") }
        val pdfCount = sharedFiles.count { it.mimeType == "application/pdf" }
        return when {
            imageCount > 0 -> getString(R.string.share_confirm_detail_image, imageCount)
            pdfCount > 0 -> getString(R.string.share_confirm_detail_pdf)
            else -> getString(R.string.share_confirm_detail_text)
        }
    }

    private fun startUpload() {
        // The buttons are hidden before the upload starts so they cannot be tapped again while it
        // runs.
        binding.detailText.visibility = View.GONE
        binding.actionButton.visibility = View.GONE
        binding.cancelButton.visibility = View.GONE
        binding.progressSpinner.visibility = View.VISIBLE
        binding.statusText.text = getString(R.string.share_uploading)

        val cookie = sessionCookie ?: return
        Thread {
            val result = ApiClient.uploadShare(
                baseUrl = "https://coupon-site.example",
                cookie = cookie,
                text = sharedText,
                files = sharedFiles,
            )
            runOnUiThread { handleResult(result) }
        }.start()
    }

    private fun extractSharedFiles(intent: Intent): List<SharedFile> {
        val uris = mutableListOf<Uri>()
        // Any other action leaves the list empty, so only the text is shared.
        when (intent.action) {
            Intent.ACTION_SEND -> {
                val uri = IntentCompat.getParcelableExtra(
                    intent,
                    Intent.EXTRA_STREAM,
                    Uri::class.java,
                )
                if (uri != null) uris.add(uri)
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                val list = IntentCompat.getParcelableArrayListExtra(
                    intent,
                    Intent.EXTRA_STREAM,
                    Uri::class.java,
                )
                if (list != null) uris.addAll(list)
            }
        }
        // Files that fail to read or exceed the cap are dropped, and the remaining files keep
        // their order.
        return uris.mapNotNull { readSharedFile(it) }
    }

    private fun readSharedFile(uri: Uri): SharedFile? {
        val size = querySize(uri)
        // An unknown size (null) does not reject the file; the byte count after reading decides
        // instead.
        if (size != null && size > MAX_SHARE_FILE_BYTES) {
            return null
        }
        return try {
            val bytes = contentResolver.openInputStream(uri)?.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                // With full 8192-byte reads, a 10 MB file stops at 8,396,800 bytes after 1025
                // reads and is rejected below, while a file of exactly 8,388,608 bytes gets -1 on
                // the next read and is kept.
                while (out.size() <= MAX_SHARE_FILE_BYTES) {
                    // A -1 from read means end of stream and breaks the loop; a zero-length read
                    // writes nothing and the loop continues.
                    out.write(buffer, 0, input.read(buffer).takeIf { it >= 0 } ?: break)
                }
                out.toByteArray()
            } ?: return null
            // Repeated on the actual bytes because the reported size may be missing or inaccurate;
            // reading stops just past the limit.
            if (bytes.size > MAX_SHARE_FILE_BYTES) {
                return null
            }
            // A provider that reports no type gets the generic binary type.
            val mimeType = contentResolver.getType(uri) ?: "application/octet-stream"
            SharedFile(
                filename = queryDisplayName(uri) ?: "shared-file",
                mimeType = mimeType,
                bytes = bytes,
            )
        } catch (_: Exception) {
            // An exception while reading drops only this file.
            null
        }
    }

    private fun querySize(uri: Uri): Long? {
        return try {
            contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(OpenableColumns.SIZE)
                // A provider may omit the size column or leave it null; both cases return null,
                // meaning the size is unknown.
                if (index >= 0 && cursor.moveToFirst() && !cursor.isNull(index)) {
                    cursor.getLong(index)
                } else {
                    null
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun queryDisplayName(uri: Uri): String? {
        return try {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    // A missing column or an empty cursor returns null, and readSharedFile then
                    // uses its default filename.
                    if (index >= 0 && cursor.moveToFirst()) {
                        cursor.getString(index)
                    } else {
                        null
                    }
                }
        } catch (_: Exception) {
            null
        }
    }

    private fun handleResult(result: ApiClient.UploadResult) {
        // An auth error is checked before any message is built, so the user sees the login prompt
        // instead of a toast.
        if (result is ApiClient.UploadResult.Error && result.message == "auth") {
            showNeedsLogin()
            return
        }

        val message = when (result) {
            is ApiClient.UploadResult.Success -> when {
                // A zero or negative count shows the nothing-created message.
                result.couponsCreated <= 0 -> getString(R.string.share_success_none)
                // The title is named only when exactly one coupon came back with titles; one
                // coupon without titles falls through to the count message.
                result.couponsCreated == 1 && result.titles.isNotEmpty() ->
                    getString(R.string.share_success_one, result.titles.first())
                else -> getString(R.string.share_success_many, result.couponsCreated)
            }
            is ApiClient.UploadResult.Error ->
                if (result.message == "network") {
                    getString(R.string.share_error_network)
                } else {
                    // Any other error text is shown inside the generic error message.
                    getString(R.string.share_error, result.message)
                }
        }

        finishWithMessage(message)
    }

    private fun showNeedsLogin() {
        binding.progressSpinner.visibility = View.GONE
        binding.statusText.text = getString(R.string.share_needs_login)
        binding.actionButton.text = getString(R.string.share_login_button)
        binding.actionButton.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        binding.actionButton.visibility = View.VISIBLE
    }

    /**
     * Every path except the login prompt finishes through here.
     */
    private fun finishWithMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        finish()
    }
}
