package android.alibaba.member.inquiry.gmail

import androidx.annotation.Keep

/**
 * Modelo de datos para almacenar tokens de autenticación de Gmail
 */
@Keep
data class GmailTokenModel(
    val emailAddress: String? = null,
    val idToken: String? = null,
    val authToken: String? = null,
    val userId: String? = null,
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val expiresAt: Long = 0L
) {
    /**
     * Verifica si hay un idToken, o un accessToken que no ha expirado
     */
    fun isValid(): Boolean {
        // An idToken alone makes the model valid whatever expiresAt says; expiry only gates the
        // accessToken.
        return !idToken.isNullOrEmpty() || (!accessToken.isNullOrEmpty() && !isExpired())
    }
    
    /**
     * Verifica si el token ha expirado (con margen de 5 minutos)
     */
    fun isExpired(): Boolean {
        // The default expiresAt of 0 counts as expired.
        if (expiresAt == 0L) return true
        val currentTime = System.currentTimeMillis()
        val margin = 5 * 60 * 1000L // 5 minutos en millisegundos
        // With expiresAt at 1,000,000 ms, the token reads as expired from 700,000 ms on.
        return currentTime >= (expiresAt - margin)
    }
    
    /**
     * Verifica si el modelo tiene un email válido
     */
    fun hasValidEmail(): Boolean {
        return !emailAddress.isNullOrEmpty()
    }
    
    companion object {
        /**
         * Crea un modelo vacío
         */
        fun empty(): GmailTokenModel {
            return GmailTokenModel()
        }
    }
}
