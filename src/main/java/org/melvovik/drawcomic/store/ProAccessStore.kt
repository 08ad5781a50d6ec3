/*
 * Tracks whether a pro upgrade is unlocked by asking a payments server, caches the answer in
 * private shared preferences and exposes it as Compose state for the UI. Every HTTP call goes
 * through request on the IO dispatcher, carrying a per-install random bearer token. Status replies
 * pass through applyStatus, which updates the unlocked flag, the saved recovery code and the user
 * message. refresh, purchase and restorePurchases launch on a main-thread scope, refresh skips
 * while a purchase or restore is running, and dispose cancels that scope for good.
 */
package org.melvovik.drawcomic.store

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.melvovik.drawcomic.R
import org.melvovik.drawcomic.model.remoteHostOverride
import org.json.JSONObject

class ProAccessStore(context: Context, private val productId: String) {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences("stripe_pro", Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Two random UUIDs with dashes stripped give a 64-character hex token. commit writes
     * synchronously, so the token is stored before any request can send it.
     */
    private val token = preferences.getString("token", null) ?: run {
        val uuid = UUID.randomUUID().toString() + UUID.randomUUID().toString()
        val value = uuid.replace("-", "")
        preferences.edit().putString("token", value).commit()
        value
    }
    /**
     * Only read and written on the main thread, because the scope uses Dispatchers.Main, so a
     * plain flag is enough to stop overlapping refreshes.
     */
    private var refreshing = false

    /**
     * Starts from the cached values, so the last known unlock state and price show before the
     * network answers.
     */
    var isProUnlocked by mutableStateOf(preferences.getBoolean("unlocked", false))
        private set
    var displayPrice by mutableStateOf(preferences.getString("price", null))
        private set
    var isLoadingProduct by mutableStateOf(false)
        private set
    var isPurchasing by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)

    fun start() = refresh()
    fun onForeground() = refresh()

    fun refresh() {
        if (refreshing || isPurchasing) return
        refreshing = true
        // The loading indicator only appears when no price is cached yet.
        isLoadingProduct = displayPrice == null
        scope.launch {
            try {
                // A null body makes this a GET. If the product call throws, the status call is
                // skipped for this pass.
                val product = request("product", null)
                displayPrice = product.getString("displayPrice")
                preferences.edit().putString("price", displayPrice).apply()
                applyStatus(request("status", JSONObject()))
            } catch (_: Exception) {
                // A failed refresh stays silent when a cached price exists.
                if (displayPrice == null) message = appContext.getString(R.string.iap_product_not_found)
            } finally {
                refreshing = false
                isLoadingProduct = false
            }
        }
    }

    fun purchase(activity: Activity) {
        if (isPurchasing || isProUnlocked) return
        isPurchasing = true
        message = null
        scope.launch {
            try {
                val locale = Locale.getDefault().toLanguageTag()
                val response = request("checkout", JSONObject().put("locale", locale))
                // The server may report the product as already owned, in which case no browser is
                // opened.
                if (response.optBoolean("unlocked")) {
                    applyStatus(response)
                } else {
                    val url = Uri.parse(response.getString("checkoutUrl"))
                    // Only open Stripe-hosted checkout pages over HTTPS.
                    require(url.scheme == "https" && url.host == "checkout.stripe.com")
                    // If no activity can handle the URL, or the require above fails, the exception
                    // lands in the catch and shows the network error.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, url))
                    message = appContext.getString(R.string.stripe_return_to_app)
                }
            } catch (_: Exception) {
                message = appContext.getString(R.string.stripe_network_error)
            } finally {
                // Cleared once the browser is launched, not when payment finishes. The unlock is
                // picked up by a later refresh such as onForeground.
                isPurchasing = false
            }
        }
    }

    fun restorePurchases(activity: Activity? = null) {
        // With the default null activity the call does nothing.
        if (activity == null || activity.isFinishing) return
        val input = EditText(activity).apply {
            hint = "TD1.…"
            isSingleLine = false
            setText(preferences.getString("recoveryCode", ""))
            setSelectAllOnFocus(true)
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.iap_restore)
            .setMessage(R.string.stripe_restore_instructions)
            .setView(input)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.iap_restore, null)
            .create()
        // The positive button's handler is replaced after showing. This lets an invalid code keep
        // the dialog open instead of the builder dismissing it automatically.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val code = input.text.toString().trim()
                // Only the prefix is checked locally; the server decides whether the code is real.
                if (!code.startsWith("TD1.")) {
                    input.error = appContext.getString(R.string.stripe_invalid_code)
                    return@setOnClickListener
                }
                dialog.dismiss()
                // Set before launching so refresh and purchase stay blocked until the restore
                // completes.
                isPurchasing = true
                scope.launch {
                    try {
                        applyStatus(request("restore", JSONObject().put("recoveryCode", code)))
                        // Overwrites any success or pending message that applyStatus just set.
                        message = appContext.getString(
                            if (isProUnlocked) R.string.iap_restore_success else R.string.stripe_invalid_code
                        )
                    } catch (_: Exception) {
                        message = appContext.getString(R.string.stripe_restore_failed)
                    } finally {
                        isPurchasing = false
                    }
                }
            }
        }
        dialog.show()
    }

    private fun applyStatus(result: JSONObject) {
        // Replies without an unlocked field, such as a product response, leave all state
        // unchanged.
        if (!result.has("unlocked")) return
        val previous = isProUnlocked
        isProUnlocked = result.getBoolean("unlocked")
        preferences.edit().putBoolean("unlocked", isProUnlocked).apply()
        // A blank or missing recovery code never erases a previously saved one.
        result.optString("recoveryCode").takeIf(String::isNotBlank)?.let {
            preferences.edit().putString("recoveryCode", it).apply()
        }
        // The success message only appears on a locked-to-unlocked transition, not on every
        // refresh.
        if (isProUnlocked && !previous) {
            message = appContext.getString(R.string.iap_purchase_success)
        }
        if (!isProUnlocked && result.optString("status") == "pending") {
            message = appContext.getString(R.string.iap_purchase_pending)
        }
    }

    private suspend fun request(path: String, body: JSONObject?): JSONObject = withContext(Dispatchers.IO) {
        val connection = URL("${remoteHostOverride() ?: "https://app.example"}/api/payments/$path").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $token")
            // Only calls with a body become POSTs; refresh sends an empty object so status is a
            // POST.
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Any non-2xx status throws IllegalStateException, which each caller's catch turns
            // into a message.
            if (connection.responseCode !in 200..299) error("Check failed.")
            connection.inputStream.bufferedReader().use { JSONObject(it.readText()) }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Cancels in-flight requests. Later calls launch into a cancelled scope and their coroutines
     * do not run.
     */
    fun dispose() {
        scope.cancel()
    }
}
