/*
 * Keeps the app running as a foreground service behind an ongoing, silent notification whose text
 * shows the user's login and VIP state from PrefsStore. Callers start and stop it through
 * Companion. Both onCreate and onStartCommand create the low-importance channel and then call
 * startForeground with a notification from buildGuardNotification. The volatile sForegroundStarted
 * flag is shared between Companion and the service instance. It lets later starts use plain
 * startService once the service is already in the foreground. If entering the foreground fails,
 * the same notification is still posted under NOTIF_ID.
 */
package com.daltetix.qipao.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.daltetix.qipao.R;
import com.daltetix.qipao.model.VipEntitlement;
import com.daltetix.qipao.storage.PrefsStore;
import com.daltetix.qipao.ui.MainActivity;

import java.util.ArrayList;

/**
 * 静默的后台守护前台服务，维持一条常驻通知。
 */
@SuppressWarnings("deprecation")
public final class QipaoForegroundService extends Service {

  private static final String CHANNEL_ID = "mz_qipao_guard_v1";
  private static final int NOTIF_ID = 3088;

  @NonNull
  public static final Companion Companion = new Companion();

  /**
   * True only after a startForeground call succeeded, and cleared by stopGuard and onDestroy;
   * volatile because Companion may read it from a different thread than the service writes it.
   */
  private static volatile boolean sForegroundStarted = false;

  public static final class Companion {
    private Companion() {}

    public final void startGuard(@NonNull Context context) {
      try {
        Context app = context.getApplicationContext();
        Intent intent = new Intent(app, QipaoForegroundService.class);
        // startForegroundService obliges the service to call startForeground soon after, so it is
        // used only while the service is not yet known to be foreground; any failure to start is
        // swallowed.
        if (sForegroundStarted) {
          app.startService(intent);
        } else {
          app.startForegroundService(intent);
        }
      } catch (Throwable ignored) {
      }
    }

    public final void stopGuard(@NonNull Context context) {
      // Cleared before stopping so the next startGuard goes through startForegroundService again.
      sForegroundStarted = false;
      try {
        context.getApplicationContext().stopService(
          new Intent(context.getApplicationContext(), QipaoForegroundService.class)
        );
      } catch (Throwable ignored) {
      }
    }
  }

  /** Static forms of the Companion calls, for Kotlin callers (QipaoForegroundService.startGuard(ctx)). */
  public static void startGuard(@NonNull Context context) {
    Companion.startGuard(context);
  }

  public static void stopGuard(@NonNull Context context) {
    Companion.stopGuard(context);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Start-only service: binding is not supported.
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    ensureSilentChannel();
    promoteToForeground();
  }

  @Override
  public void onDestroy() {
    sForegroundStarted = false;
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    ensureSilentChannel();
    promoteToForeground();
    // START_STICKY asks the system to recreate the service after it is killed, which runs onCreate
    // and promoteToForeground again.
    return START_STICKY;
  }

  /**
   * Re-creating a channel with an existing id does not reset user settings, so calling this on
   * every start is harmless; IMPORTANCE_LOW plus no sound, vibration or badge keeps the channel
   * quiet.
   */
  private void ensureSilentChannel() {
    NotificationManager nm = getSystemService(NotificationManager.class);
    if (nm == null) return;
    NotificationChannel created = new NotificationChannel(
      CHANNEL_ID,
      "示例翻译助手 V1.0 · 实时同传守护",
      NotificationManager.IMPORTANCE_LOW
    );
    created.setDescription("保持海外聊天软件内悬浮舱与打字自动秒译稳定响应");
    created.setShowBadge(false);
    created.enableVibration(false);
    created.setSound(null, null);
    nm.createNotificationChannel(created);
  }

  /**
   * The status line is picked from PrefsStore: not logged in; active trial; active paid plan
   * labelled by getPlanLabel; otherwise expired. For example, an active trial with 12 days left
   * gives "30天免费试用中（剩 12 天）" after the fixed title prefix.
   */
  private Notification buildGuardNotification() {
    Intent open = new Intent(this, MainActivity.class);
    open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions; request code 0
    // with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
    PendingIntent pi = PendingIntent.getActivity(
      this,
      0,
      open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    PrefsStore store = PrefsStore.INSTANCE;
    String statusLine;
    if (!store.isLoggedIn()) {
      statusLine = "请先登录激活 30 天免费试用";
    } else {
      VipEntitlement vip = store.getVipEntitlement();
      if (vip.isTrial() && vip.isVipActive()) {
        statusLine = "30天免费试用中（剩 " + vip.getDaysRemaining() + " 天）";
      } else if (vip.isVipActive()) {
        statusLine = vip.getPlanLabel() + "（剩 " + vip.getDaysRemaining() + " 天）";
      } else {
        statusLine = "试用期已满 · 点击升级会员";
      }
    }

    // A blank Notification whose default fields seed the builder calls below; only when, icon,
    // audioStreamType and the ongoing flag are set on it.
    android.app.Notification n = new android.app.Notification();
    n.when = System.currentTimeMillis();
    n.audioStreamType = Notification.STREAM_DEFAULT;
    n.icon = R.drawable.ic_stat_bubble;

    // 标题与正文超过 5120 个字符时截断
    String titleSource = "示例翻译助手 V1.0 · " + statusLine;
    CharSequence title = titleSource.length() > 5120 ? titleSource.subSequence(0, 5120) : titleSource;
    String textSource = "输入框打中文停顿 0.9s 自动秒译 · 点「译」瞬时定格全屏中文";
    CharSequence text = textSource.length() > 5120 ? textSource.subSequence(0, 5120) : textSource;
    n.flags = n.flags | Notification.FLAG_ONGOING_EVENT;

    ArrayList<Notification.Action> actionsVisible = new ArrayList<>();
    ArrayList<Notification.Action> actionsInvisible = new ArrayList<>();
    ArrayList<Object> persons = new ArrayList<>();

    ArrayList<String> people = new ArrayList<>();
    Bundle extras = new Bundle();

    // PRIORITY_LOW below matches the channel importance for pre-channel
    // behaviour.
    Notification.Builder b = new Notification.Builder(this, CHANNEL_ID);
    b.setWhen(n.when)
      .setSmallIcon(n.icon, n.iconLevel)
      .setContent(n.contentView)
      .setTicker(n.tickerText, null)
      .setVibrate(n.vibrate)
      .setLights(n.ledARGB, n.ledOnMS, n.ledOffMS)
      .setOngoing((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
      .setOnlyAlertOnce((n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
      .setAutoCancel((n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
      .setDefaults(n.defaults)
      .setContentTitle(title)
      .setContentText(text)
      .setContentInfo(null)
      .setContentIntent(pi)
      .setDeleteIntent(n.deleteIntent)
      .setFullScreenIntent(null, (n.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
      .setNumber(0)
      .setProgress(0, 0, false);

    b.setLargeIcon((android.graphics.drawable.Icon) null);
    b.setSubText(null)
      .setUsesChronometer(false)
      .setPriority(Notification.PRIORITY_LOW);

    // 未添加任何操作，此分支不会执行
    if (!actionsVisible.isEmpty()) {
      return null;
    }
    b.setShowWhen(true);
    b.setLocalOnly(false);
    b.setGroup(null);
    b.setSortKey(null);
    b.setGroupSummary(false);
    b.setCategory(null);
    b.setColor(0);
    b.setVisibility(0);
    b.setPublicVersion(null);
    b.setSound(n.sound, n.audioAttributes);
    for (String person : people) b.addPerson(person);

    // 不可见操作写入车载扩展；列表为空时不设置 extras
    Bundle carBundle;
    if (actionsInvisible.size() > 0) {
      carBundle = new Bundle();
      Bundle carExtensions = carBundle.getBundle("android.car.EXTENSIONS");
      if (carExtensions == null) {
        carExtensions = new Bundle();
      }
      Bundle carExtensionsCopy = new Bundle(carExtensions);
      Bundle inv = new Bundle();
      if (actionsInvisible.size() > 0) {
        if (actionsInvisible.get(0) == null) {
          throw new NullPointerException();
        }
        return null;
      }
      carExtensions.putBundle("invisible_actions", inv);
      carExtensionsCopy.putBundle("invisible_actions", inv);
      carBundle.putBundle("android.car.EXTENSIONS", carExtensions);
      extras.putBundle("android.car.EXTENSIONS", carExtensionsCopy);
    } else {
      carBundle = null;
    }
    // With no invisible actions carBundle stays null, so no extras are set.
    b.setExtras(carBundle);

    b.setRemoteInputHistory((CharSequence[]) null);
    b.setBadgeIconType(0);
    b.setSettingsText(null);
    b.setShortcutId(null);
    b.setTimeoutAfter(0L);
    b.setGroupAlertBehavior(0);

    // CHANNEL_ID is a non-empty constant, so this always runs and strips sound, lights and
    // vibration from the builder.
    if (!TextUtils.isEmpty(CHANNEL_ID)) {
      b.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
    }

    // 未添加任何联系人，此分支不会执行
    if (!persons.isEmpty()) {
      return null;
    }
    b.setAllowSystemGeneratedContextualActions(true);
    b.setBubbleMetadata(null);
    b.setVibrate(null);
    b.setSound(null);
    // The compound assignment also clears those bits on n itself, not only on the builder.
    b.setDefaults(n.defaults &= ~(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
    if (TextUtils.isEmpty(null)) {
      // Putting the notification in group "silent" with GROUP_ALERT_SUMMARY means only a group
      // summary may alert, so this non-summary notification stays quiet when it is updated.
      b.setGroup("silent");
    }
    b.setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);

    return b.build();
  }

  @SuppressWarnings("MissingPermission")
  private void promoteToForeground() {
    android.app.Notification notification = buildGuardNotification();
    boolean started;
    try {
      // From API 34 a foreground service type must be passed to startForeground;
      // FOREGROUND_SERVICE_TYPE_SPECIAL_USE is used there.
      if (Build.VERSION.SDK_INT >= 34) {
        startForeground(
          NOTIF_ID,
          notification,
          android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        );
      } else {
        startForeground(NOTIF_ID, notification);
      }
      // Set only after startForeground returned without throwing.
      sForegroundStarted = true;
      started = true;
    } catch (Throwable t) {
      started = false;
    }
    // 无法进入前台时，退而只发出通知
    if (!started) {
      NotificationManager nm = getSystemService(NotificationManager.class);
      if (nm != null) {
        try {
          nm.notify(NOTIF_ID, notification);
        } catch (Throwable ignored) {
        }
      }
    }
  }
}
