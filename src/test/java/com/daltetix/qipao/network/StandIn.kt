package com.daltetix.qipao.network

import QipaoStubServer
import android.app.Application
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.snapshots.Snapshot
import com.daltetix.qipao.storage.PrefsStore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The in-process stand-in server, with QipaoApiClient pointed at it, and a legitimate sign-up. */
object StandIn {
    val server: QipaoStubServer by lazy {
        QipaoStubServer.start(0).also { System.setProperty("qipao.api.origin", it.origin()) }
    }
    private var n = 0

    val ctx: Application get() = RuntimeEnvironment.getApplication()

    /** Consent given, e-mail code from the stand-in mailbox, registered on [phone] (its ANDROID_ID, a new one by default): logged in with the server's trial. */
    fun signUp(password: String = "secret1", phone: String = "%016x".format(System.nanoTime())): String = runBlocking {
        server
        PrefsStore.setPrivacyConsent(true)
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, phone) // the device hash comes from it, computed anew
        ctx.getSharedPreferences("mz_qipao_prefs_v1", 0).edit().remove("device_trial_sha256").commit()
        val email = "user${++n}.${System.nanoTime()}@qipao.test"
        QipaoApiClient.sendEmailOtp(email, "register").getOrThrow()
        QipaoApiClient.registerWithEmail(ctx, email, server.lastMailCode(email), password).getOrThrow()
        email
    }

    fun wrong(code: String) = "%06d".format((code.toInt() + 1) % 1_000_000)
}

/**
 * Waits while the IO threads talk to the stand-in: main-looper time moves in 50 ms steps, with
 * Compose's state writes announced (see Screen.idle).
 */
fun waitFor(what: String, cond: () -> Boolean) {
    repeat(400) {
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (cond()) return
        Thread.sleep(10)
    }
    fail("timed out: $what")
}
