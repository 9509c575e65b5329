// Stand-in for Google's account picker, a sign-in service that isn't rebuilt here: it hands out an
// unsigned Google ID token for the device's Google account, whose email the system property
// google.account names. With the property unset the device has no Google account.
package com.google.accountpicker

import android.util.Base64
import org.json.JSONObject

object GoogleAccountPicker {
    fun pickIdToken(): String? {
        val email = System.getProperty("google.account")?.takeIf { it.isNotBlank() } ?: return null
        val claims = JSONObject().put("email", email).put("name", email.substringBefore("@"))
        val flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        return listOf("{\"alg\":\"none\"}", claims.toString()).joinToString(".", postfix = ".") {
            Base64.encodeToString(it.toByteArray(), flags)
        }
    }
}
