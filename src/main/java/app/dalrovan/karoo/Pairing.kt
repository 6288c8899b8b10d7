package app.dalrovan.karoo

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom

/**
 * Generates and stores this head unit's `device_code`, keeps the paired flag,
 * and builds the URLs the pairing and download flow uses.
 */
object Pairing {
    // Digits and capitals without the look-alikes 0, 1, I, L and O.
    private const val ALPHABET = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"
    val BASE_URL: String = System.getProperty("dalrovan.base_url") ?: "https://pairhost.example"

    private fun prefs(context: Context) =
        context.getSharedPreferences("dalrovan", Context.MODE_PRIVATE)

    fun deviceCode(context: Context): String {
        val p = prefs(context)
        // Later calls always return the stored code, so a new one is drawn only while none is
        // saved.
        p.getString("device_code", null)?.let { return it }
        val rng = SecureRandom()
        val code = buildString {
            // 31 symbols, six picks: 31^6 = 887,503,681 possible codes.
            repeat(6) { append(ALPHABET[rng.nextInt(ALPHABET.length)]) }
        }
        // apply() writes asynchronously, so the code is returned before it is on disk.
        p.edit().putString("device_code", code).apply()
        return code
    }

    fun isPaired(context: Context): Boolean =
        prefs(context).getBoolean("paired", false)

    fun setPaired(context: Context, paired: Boolean) {
        prefs(context).edit().putBoolean("paired", paired).apply()
    }

    fun pairPageUrl(code: String) = "$BASE_URL/pair/$code"

    fun confirmUrl(code: String) = "$BASE_URL/pair/$code/confirm"

    fun unpairUrl(code: String) = "$BASE_URL/pair/$code/unpair"

    fun backgroundUrl(code: String) = "$BASE_URL/cards/$code/bg.webp"

    fun cardUrl(code: String, n: Int) = "$BASE_URL/cards/$code/img$n.webp"
}
