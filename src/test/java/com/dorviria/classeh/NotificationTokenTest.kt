/*
 * Covers the notification checks MainActivity makes and the push-token step. When notifications
 * are off or a channel is blocked, a dialog appears whose buttons open the matching system
 * settings. A finished page starts retries for a token, and a completed token task sends a script
 * to the page. Started intents are read one at a time from the activity shadow, and idle() runs
 * posted work before each check.
 */
package com.dorviria.classeh

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import app.download.ActivityActions
import app.download.SessionTask
import com.google.android.gms.tasks.Tasks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NotificationTokenTest {
    @Test
    fun notificationsOffShowTheCheckWhoseButtonsOpenTheSettings() {
        // Notifications are turned off before the activity starts, so the dialog is shown at
        // start-up.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val activity = startMain()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val expected = mapOf(
            DialogInterface.BUTTON_POSITIVE to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            DialogInterface.BUTTON_NEGATIVE to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        )
        for ((button, action) in expected) {
            dialog.getButton(button).performClick()
            idle()
            // nextStartedActivity takes the intent off the queue, so each button is checked
            // against its own intent.
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(action, intent.action)
            assertTrue(intent.toUri(0), intent.toUri(0).contains(activity.packageName))
        }
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        assertFalse(dialog.isShowing)
        // The neutral button only closes the dialog and starts nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun blockedChannelOpensTheChannelSettings() {
        val activity = startMain()
        assertNull(ShadowDialog.getLatestDialog())
        val manager = activity.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("ch_messages", "Messages", NotificationManager.IMPORTANCE_NONE))
        // The channel created with IMPORTANCE_NONE must lead the dialog's positive button to that
        // channel's settings page.
        ActivityActions(activity, 0).invoke(null)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, intent.action)
        assertEquals("ch_messages", intent.getStringExtra(Settings.EXTRA_CHANNEL_ID))
    }

    @Test
    fun pageFinishTriesForTheTokenTenTimesThreeSecondsApart() {
        val activity = startMain()
        activity.web().webViewClient.onPageFinished(activity.findViewById(R.id.webView), "http://localhost:8080/")
        // Each try logs this line while no FirebaseApp exists, so counting the line counts the
        // tries.
        val tries = { ShadowLog.getLogsForTag("MainActivity").count { it.msg == "FirebaseApp is null, continuing without FCM" } }
        idle()
        assertEquals(1, tries())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        // Ten tries three seconds apart span 27 s (0, 3, …, 27), so 60 s of looper time shows that
        // the tries stop at ten.
        assertEquals(10, tries())
    }

    @Test
    fun aCompletedTokenTaskSendsTheTokenAndAFailedOneNothing() {
        val activity = startMain()
        // Start-up work runs first, so the null check below reflects only the failed task.
        idle()
        SessionTask(ActivityActions(activity, 4), 0).onComplete(Tasks.forException(Exception("no token")))
        idle()
        assertNull(activity.web().lastEvaluatedJavascript)
        SessionTask(ActivityActions(activity, 4), 0).onComplete(Tasks.forResult("token-123"))
        idle()
        val script = activity.web().lastEvaluatedJavascript
        assertTrue(script, script.contains("\"event\":\"v1.fcm_token\"") && script.contains("\"token\":\"token-123\""))
    }
}
