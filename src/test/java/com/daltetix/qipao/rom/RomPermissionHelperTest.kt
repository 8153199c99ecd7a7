/*
 * Checks RomPermissionHelper against Robolectric's shadows. The permission checks must follow
 * ShadowSettings and the secure list of enabled accessibility services. The open* methods must
 * start the matching settings screen and fall back to the app's details page when the system
 * cannot resolve the overlay screen. Each screen is made resolvable by registering a ResolveInfo
 * on the shadow package manager. Activity checking is switched on, so only a resolvable intent can
 * be started.
 */
package com.daltetix.qipao.rom

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import com.daltetix.qipao.service.QipaoAccessibilityService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class RomPermissionHelperTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun checksAnswerFromTheSystemSettings() {
        ShadowSettings.setCanDrawOverlays(false)
        assertFalse(RomPermissionHelper.hasOverlayPermission(app))
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(RomPermissionHelper.hasOverlayPermission(app))

        // No service is listed yet. After that, a colon-separated list that holds another service
        // and this one, both in short flattened form, must count as enabled.
        assertFalse(RomPermissionHelper.isAccessibilityServiceEnabled(app))
        val ours = ComponentName(app, QipaoAccessibilityService::class.java).flattenToShortString()
        Settings.Secure.putString(app.contentResolver, "enabled_accessibility_services", "com.other/.Svc:$ours")
        assertTrue(RomPermissionHelper.isAccessibilityServiceEnabled(app))
    }

    /** The settings screens are opened when the system resolves them, else the app's details page. */
    @Test fun settingsIntentsResolve() {
        // Marks an action as resolvable. Every action except the accessibility settings carries
        // this package's package: URI, which is the form the helper is expected to send.
        fun resolvable(action: String) = shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(action, Uri.parse("package:${app.packageName}").takeIf { action != Settings.ACTION_ACCESSIBILITY_SETTINGS }),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = action } })
        // With checkActivities on, starting an unresolvable intent throws, so each recorded start
        // shows that the helper picked a resolvable screen.
        shadowOf(app).checkActivities(true)
        listOf(Settings.ACTION_ACCESSIBILITY_SETTINGS, Settings.ACTION_APPLICATION_DETAILS_SETTINGS).forEach(::resolvable)

        RomPermissionHelper.INSTANCE.openAccessibilitySettings(app)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // The overlay action is not registered yet, so the helper must fall back to the details
        // page for this package.
        RomPermissionHelper.INSTANCE.openOverlayPermissionSettings(app)
        val details = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:${app.packageName}", details.dataString)

        // Once the overlay action resolves, the overlay screen itself is started.
        resolvable(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        RomPermissionHelper.INSTANCE.openOverlayPermissionSettings(app)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
    }
}
