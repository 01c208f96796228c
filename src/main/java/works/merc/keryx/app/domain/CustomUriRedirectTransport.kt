package works.merc.keryx.app.domain

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.withTimeoutOrNull

/**
 * custom URI scheme(예: `keryx://oauth2/callback`) 경로의 redirect transport.
 *
 * 콜백은 [callbackFlow] 로 전달된다. 이 transport 는 구독이 시작되면
 * launchBrowser 를 호출하고, 같은 state 를 가진 콜백 emission 이 올 때까지
 * 기다린다. 제한 시간 안에 오지 않으면 null 을 돌려준다.
 */
class CustomUriRedirectTransport(
    private val callbackFlow: MutableSharedFlow<OAuthCallbackParams>,
    val redirectUri: String = "keryx://oauth2/callback",
) : OAuthRedirectTransport {
    override suspend fun capture(
        state: String,
        timeoutMillis: Long,
        launchBrowser: suspend (redirectUri: String) -> Unit,
    ): OAuthCallbackParams? =
        withTimeoutOrNull(timeoutMillis) {
            // Launching inside onSubscription opens the browser only after the collector is
            // subscribed, so a callback emitted right away is not missed. Callbacks with another
            // state are skipped; on timeout this returns null.
            callbackFlow
                .onSubscription { launchBrowser(redirectUri) }
                .first { it.state == state }
        }
}
