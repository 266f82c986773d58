/*
 * Gathers device, screen, app and installation facts into string-keyed maps for reporting.
 * getDeviceInfo builds on getScreenInfo and isTablet, and getAppInfo builds on getAppName.
 * getInstallationId keeps one random id in its own preferences file, so it stays the same across
 * restarts. The object holds no state of its own, so its methods can be called in any order.
 */
package com.telrizo.sdk.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

object DeviceInfo {

    /**
     * Values are read from Build and the default Locale and TimeZone on each call, so a locale or
     * timezone change shows up on the next call.
     */
    fun getDeviceInfo(context: Context): Map<String, Any?> {
        return mapOf(
            "os" to "Android",
            "os_version" to Build.VERSION.RELEASE,
            "sdk_int" to Build.VERSION.SDK_INT,
            "manufacturer" to Build.MANUFACTURER,
            "model" to Build.MODEL,
            "brand" to Build.BRAND,
            "device" to Build.DEVICE,
            "screen" to getScreenInfo(context),
            "locale" to Locale.getDefault().toString(),
            "timezone" to TimeZone.getDefault().id,
            "is_tablet" to isTablet(context)
        )
    }

    fun getAppInfo(context: Context): Map<String, Any?> {
        return try {
            // API 33 and later take the flags object; older levels fall back to the int overload.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }

            // longVersionCode exists from API 28. Below that the int code is widened, so 42
            // becomes 42L.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }

            mapOf(
                "app_name" to getAppName(context),
                "package_name" to context.packageName,
                "version_name" to packageInfo.versionName,
                "version_code" to versionCode,
                "first_install_time" to packageInfo.firstInstallTime,
                "last_update_time" to packageInfo.lastUpdateTime
            )
        } catch (e: Exception) {
            // Any failure, such as the package not being found, leaves only the package name and
            // the exception message, which may be null.
            mapOf(
                "package_name" to context.packageName,
                "error" to e.message
            )
        }
    }

    fun getScreenInfo(context: Context): Map<String, Any?> {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayMetrics = DisplayMetrics()

        // Width and height are the default display's metrics in pixels.
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        return mapOf(
            "width" to displayMetrics.widthPixels,
            "height" to displayMetrics.heightPixels,
            "density" to displayMetrics.density,
            "density_dpi" to displayMetrics.densityDpi,
            "scaled_density" to displayMetrics.scaledDensity
        )
    }

    fun isTablet(context: Context): Boolean {
        val screenLayout = context.resources.configuration.screenLayout
        // Masking keeps only the size-class bits, so LARGE and XLARGE count as a tablet while
        // SMALL and NORMAL do not.
        val screenSize = screenLayout and android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK
        return screenSize >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    private fun getAppName(context: Context): String {
        return try {
            val applicationInfo = context.applicationInfo
            val stringId = applicationInfo.labelRes
            // A labelRes of 0 means there is no label resource, so the literal label is used, then
            // the package name.
            if (stringId == 0) {
                applicationInfo.nonLocalizedLabel?.toString() ?: context.packageName
            } else {
                context.getString(stringId)
            }
        } catch (e: Exception) {
            context.packageName
        }
    }

    fun getInstallationId(context: Context): String {
        val prefs = context.getSharedPreferences("telrizo_device", Context.MODE_PRIVATE)
        // Only the first call creates and stores a UUID; later calls read back the stored one.
        return prefs.getString("installation_id", null) ?: UUID.randomUUID().toString().also { id ->
            prefs.edit().putString("installation_id", id).apply()
        }
    }
}
