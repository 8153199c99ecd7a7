/*
 * Checks and opens the Android settings the app relies on: overlay drawing, its own accessibility
 * service, battery-optimization exemption and manufacturer auto-start screens. Each open method
 * starts a settings activity and, if that start throws, falls back to openAppDetailsSettings,
 * which swallows its own failure, so no caller sees an exception. Accessibility status is read
 * first from the secure settings string and then from the AccessibilityManager list. The hint and
 * auto-start methods lower-case Build.MANUFACTURER and test it against vendor names in a fixed
 * order.
 */
package com.daltetix.qipao.rom;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import com.daltetix.qipao.service.QipaoAccessibilityService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class RomPermissionHelper {
   /**
    * Created in the static block; the class keeps no state, so one instance serves every caller.
    */
   public static final RomPermissionHelper INSTANCE;

   private RomPermissionHelper() {
   }

   public static boolean hasOverlayPermission(Context context) {
      return Settings.canDrawOverlays(context);
   }

   public final void openOverlayPermissionSettings(Context context) {
      // The package URI points the overlay screen at this app's own entry instead of the full
      // list.
      String packageUri = "package:" + context.getPackageName();
      Intent intent = (new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse(packageUri))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Object result;
      try {
         context.startActivity(intent);
         result = Unit.INSTANCE;
      } catch (Throwable e) {
         // The catch stores the throwable in a Result.Failure, and that result decides below whether the app
         // details page is opened instead.
         result = ResultKt.createFailure(e);
      }

      if (result instanceof Result.Failure) {
         this.openAppDetailsSettings(context);
      }

   }

   public static boolean isAccessibilityServiceEnabled(Context context) {
      ComponentName componentName = new ComponentName(context, QipaoAccessibilityService.class);
      String enabledServices = Settings.Secure.getString(context.getContentResolver(), "enabled_accessibility_services");
      // The setting is absent when no service is enabled, so it becomes an empty string that the
      // split below can still take.
      if (enabledServices == null) {
         enabledServices = "";
      }

      // Both flattened forms are tried because an entry may use either. With package p and class
      // p.service.QipaoAccessibilityService, the full form is
      // p/p.service.QipaoAccessibilityService and the short form is
      // p/.service.QipaoAccessibilityService.
      String fullName = componentName.flattenToString();
      String shortName = componentName.flattenToShortString();
      // The enabled services are stored as one string separated by colons, so each piece is one
      // component name.
      List entries = StringsKt.split(enabledServices, new char[]{':'}, false, 0);
      if (!entries.isEmpty()) {
         Iterator entryIterator = entries.iterator();

         while(entryIterator.hasNext()) {
            String entry = (String)entryIterator.next();
            if (StringsKt.equals(entry, fullName, true) || StringsKt.equals(entry, shortName, true)) {
               return true;
            }
         }
      }

      // Fall back to the AccessibilityManager's list of enabled services.
      Object systemService = context.getSystemService("accessibility");
      Object managerObject = systemService;
      // Anything that is not an AccessibilityManager is treated as having no enabled services.
      if (!(systemService instanceof AccessibilityManager)) {
         managerObject = null;
      }

      AccessibilityManager manager = (AccessibilityManager)managerObject;
      List enabledList;
      if (manager != null) {
         enabledList = manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
      } else {
         enabledList = null;
      }

      if (enabledList == null) {
         enabledList = CollectionsKt.emptyList();
      }

      if (!enabledList.isEmpty()) {
         Iterator infoIterator = enabledList.iterator();

         while(true) {
            ServiceInfo serviceInfo;
            String packageName;
            // Skips entries whose resolve info is missing or whose package or class differs from
            // this app's service; the first entry that matches both returns true.
            do {
               if (!infoIterator.hasNext()) {
                  return false;
               }

               AccessibilityServiceInfo info = (AccessibilityServiceInfo)infoIterator.next();
               packageName = null;
               ResolveInfo resolveInfo = info.getResolveInfo();
               if (resolveInfo != null) {
                  serviceInfo = resolveInfo.serviceInfo;
               } else {
                  serviceInfo = null;
               }

               if (serviceInfo != null) {
                  packageName = serviceInfo.packageName;
               }
            } while(!Intrinsics.areEqual(packageName, context.getPackageName()) || !Intrinsics.areEqual(serviceInfo.name, QipaoAccessibilityService.class.getName()));

            return true;
         }
      } else {
         // With no enabled services there is nothing to match.
         return false;
      }
   }

   public final void openAccessibilitySettings(Context context) {
      Intent intent = (new Intent("android.settings.ACCESSIBILITY_SETTINGS")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Object result;
      try {
         context.startActivity(intent);
         result = Unit.INSTANCE;
      } catch (Throwable e) {
         result = ResultKt.createFailure(e);
      }

      if (result instanceof Result.Failure) {
         this.openAppDetailsSettings(context);
      }

   }

   public final String getRomAccessibilityGuideHint() {
      String manufacturer = Build.MANUFACTURER;
      // Locale.ROOT keeps the lower-casing independent of the device language, so vendor matching
      // gives the same result everywhere.
      manufacturer = manufacturer.toLowerCase(Locale.ROOT);
      // Vendors are tested in a fixed order: Xiaomi/Redmi, then Huawei/Honor, then
      // OPPO/OnePlus/realme, then vivo/iQOO; any other manufacturer gets the generic hint.
      if (!StringsKt.contains(manufacturer, "xiaomi", false) && !StringsKt.contains(manufacturer, "redmi", false)) {
         return !StringsKt.contains(manufacturer, "huawei", false) && !StringsKt.contains(manufacturer, "honor", false) ? (!StringsKt.contains(manufacturer, "oppo", false) && !StringsKt.contains(manufacturer, "oneplus", false) && !StringsKt.contains(manufacturer, "realme", false) ? (!StringsKt.contains(manufacturer, "vivo", false) && !StringsKt.contains(manufacturer, "iqoo", false) ? "开启指引：进入系统无障碍设置 ➔ 已安装/已下载的服务 ➔ 找到【星桥译】并开启" : "vivo/iQOO指引：进入快捷与辅助/无障碍 ➔ 已下载的服务 ➔ 开启【星桥译】") : "OPPO/一加指引：进入无障碍 ➔ 点【已下载的应用】➔ 开启【星桥译】") : "华为/荣耀指引：进入无障碍 ➔ 在已安装的服务中找到【星桥译】➔ 开启开关";
      } else {
         return "小米/红米指引：点上方按钮进入无障碍 ➔ 点顶部【已下载的应用】➔ 点【星桥译】➔ 打开开关即可";
      }
   }

   public final boolean isIgnoringBatteryOptimizations(Context context) {
      Object systemService = context.getSystemService("power");
      PowerManager manager = null;
      if (systemService instanceof PowerManager) {
         manager = (PowerManager)systemService;
      }

      // Without a PowerManager this reports true, so callers treat the app as already exempt and
      // do not prompt.
      return manager == null ? true : manager.isIgnoringBatteryOptimizations(context.getPackageName());
   }

   public final void requestIgnoreBatteryOptimizations(Context context) {
      // Opens the system list of optimization settings, not a request aimed at this package, so
      // the user must find the app there.
      Intent intent = (new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Object result;
      try {
         context.startActivity(intent);
         result = Unit.INSTANCE;
      } catch (Throwable e) {
         result = ResultKt.createFailure(e);
      }

      if (result instanceof Result.Failure) {
         this.openAppDetailsSettings(context);
      }

   }

   public final void openRomAutoStartSettings(Context context) {
      String manufacturer = Build.MANUFACTURER;
      String lowerManufacturer = manufacturer.toLowerCase(Locale.ROOT);
      // Xiaomi-family devices get two candidates, the other named vendors one, and unknown vendors
      // none, so for them the loop is skipped and the app details page opens directly.
      List<Intent> intents = new ArrayList<>();
      Intent intent;
      if (!StringsKt.contains(lowerManufacturer, "xiaomi", false) && !StringsKt.contains(lowerManufacturer, "redmi", false) && !StringsKt.contains(lowerManufacturer, "poco", false)) {
         if (!StringsKt.contains(lowerManufacturer, "huawei", false) && !StringsKt.contains(lowerManufacturer, "honor", false)) {
            if (!StringsKt.contains(lowerManufacturer, "oppo", false) && !StringsKt.contains(lowerManufacturer, "realme", false) && !StringsKt.contains(lowerManufacturer, "oneplus", false)) {
               if (StringsKt.contains(lowerManufacturer, "vivo", false) || StringsKt.contains(lowerManufacturer, "iqoo", false)) {
                  intent = new Intent();
                  intent.setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"));
                  intents.add(intent);
               }
            } else {
               intent = new Intent();
               intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
               intents.add(intent);
            }
         } else {
            intent = new Intent();
            intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
            intents.add(intent);
         }
      } else {
         intent = new Intent();
         intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
         intents.add(intent);
         // A second Xiaomi candidate reached by action, tried only if the explicit component above
         // fails to start.
         Intent autoStartIntent = new Intent("miui.intent.action.OP_AUTO_START").addCategory("android.intent.category.DEFAULT");
         intents.add(autoStartIntent);
      }

      // Try each candidate screen until one opens; otherwise show the app details page.
      Iterator<Intent> intentIterator = intents.iterator();

      while(intentIterator.hasNext()) {
         intent = intentIterator.next();
         // The flag is added to each candidate here rather than when it is built.
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         Object result;
         try {
            context.startActivity(intent);
            result = Unit.INSTANCE;
         } catch (Throwable e) {
            result = ResultKt.createFailure(e);
         }

         // A failed start moves on to the next candidate; the first start that succeeds ends the
         // method.
         if (result instanceof Result.Failure) {
            continue;
         }

         return;
      }

      // Reached only when every candidate threw or the list was empty.
      this.openAppDetailsSettings(context);
   }

   public final void openAppDetailsSettings(Context context) {
      String packageUri = "package:" + context.getPackageName();
      // This is the last fallback for every open method in this class.
      Intent intent = (new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse(packageUri))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try {
         context.startActivity(intent);
      } catch (Throwable e) {
         // Nothing else to fall back to.
      }
   }

   static {
      INSTANCE = new RomPermissionHelper();
   }
}
