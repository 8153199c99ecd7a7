package com.daltetix.qipao.network

import QipaoStubServer
import android.app.Application
import com.daltetix.qipao.storage.PrefsStore
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/** The in-process stand-in server, with QipaoApiClient pointed at it, and a legitimate sign-up. */
object StandIn {
    val server: QipaoStubServer by lazy {
        QipaoStubServer.start(0).also { System.setProperty("qipao.api.origin", it.origin()) }
    }
    private var n = 0

    val ctx: Application get() = RuntimeEnvironment.getApplication()

    /** Consent given, e-mail code from the stand-in mailbox, registered: logged in with the server's trial. */
    fun signUp(password: String = "secret1"): String = runBlocking {
        server
        PrefsStore.setPrivacyConsent(true)
        val email = "user${++n}.${System.nanoTime()}@qipao.test"
        QipaoApiClient.sendEmailOtp(email, "register").getOrThrow()
        QipaoApiClient.registerWithEmail(ctx, email, server.lastMailCode(email), password).getOrThrow()
        email
    }

    fun wrong(code: String) = "%06d".format((code.toInt() + 1) % 1_000_000)
}
