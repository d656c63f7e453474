package unnamed

import com.microsoft.identity.common.java.exception.ClientException
import com.microsoft.identity.common.java.net.UrlConnectionHttpClient
import com.microsoft.identity.common.java.providers.oauth2.OAuth2StrategyParameters

/**
 * Factory which instantiates an instance of [NativeAuthStrategy]
 */
class NativeAuthStrategyFactory {
    companion object {

        /**
         * Generate an Auth Strategy given some strategy parameters
         * @param config The [NativeAuthConfig] object
         * @param strategyParameters The OAuth2 Strategy parameters
         * @return [NativeAuthStrategy] instance with required params
         */
        @Throws(ClientException::class)
        fun createStrategy(
            config: NativeAuthConfig,
            strategyParameters: OAuth2StrategyParameters
        ): NativeAuthStrategy {
            // All three clients share the default HTTP client instance, but each gets its own
            // NativeAuthOAuth2Configuration and NativeAuthResponseHandler built from the same
            // config.
            val client = SignUpApiClient(
                UrlConnectionHttpClient.getDefaultInstance(),
                NativeAuthOAuth2Configuration(config),
                NativeAuthResponseHandler()
            )
            val sisClient = SignInApiClient(
                UrlConnectionHttpClient.getDefaultInstance(),
                NativeAuthOAuth2Configuration(config),
                NativeAuthResponseHandler()
            )
            val resetPasswordApiClient = ResetPasswordApiClient(
                UrlConnectionHttpClient.getDefaultInstance(),
                NativeAuthOAuth2Configuration(config),
                NativeAuthResponseHandler()
            )
            // The clients are passed by position: sign-up, then sign-in, then reset-password.
            return NativeAuthStrategy(
                strategyParameters,
                config,
                client,
                sisClient,
                resetPasswordApiClient
            )
        }
    }
}
