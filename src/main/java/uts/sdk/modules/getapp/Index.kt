/*
 * Queries the Android package manager through the current uni activity for launcher apps,
 * per-package version data and icons. getInstalledApps returns AppInfo entries with only the name
 * and package filled. getAppInfo returns version and system-flag data as a JSON string. getAppIcon
 * renders the icon to a base64 PNG and keeps it in the shared iconCache. The ByJs functions
 * forward unchanged to these three.
 */
package uts.sdk.modules.getapp

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.util.Base64

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc

import java.io.ByteArrayOutputStream

// 图标缓存Map
val iconCache = HashMap<String, String>()

// 应用图标尺寸（像素）
val iconSize: Int = 96

/**
 * 获取设备上安装的所有应用信息
 */
fun getInstalledApps(): UTSArray<AppInfo> {
    // 使用UTSAndroid.getUniActivity()获取UniActivity实例
    val activity = UTSAndroid.getUniActivity()!!
    val packageManager = activity.packageManager
    // Only activities that answer a MAIN intent with the LAUNCHER category are listed, so packages
    // without a launcher entry never appear in the result.
    val intent = Intent(Intent.ACTION_MAIN)
    intent.addCategory(Intent.CATEGORY_LAUNCHER)
    
    val resolveInfos: List<ResolveInfo>
    // From API 33 the flags go in a ResolveInfoFlags object, while older releases take the plain
    // int overload; the same split recurs in the other lookups below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0))
    } else {
        resolveInfos = packageManager.queryIntentActivities(intent, 0)
    }
    val appInfos = UTSArray<AppInfo>()
    
    val maxApps: Number = 999   // 最大应用数量限制
    val processedApps = HashSet<String>()
    
    var i: Number = 0
    // The counter rises for skipped entries too, so at most 999 resolve entries are scanned and
    // the result can never exceed 999 apps.
    while (i < resolveInfos.size && i < maxApps) {
        val resolveInfo = resolveInfos[i.toInt()]
        
        val activityInfo = resolveInfo.activityInfo
        if (activityInfo == null) {
            i++
            continue
        }
        // A null package name falls back to "unknown", so several such entries would collapse into
        // one under that key.
        val packageName = activityInfo.packageName ?: "unknown"
        
        // 跳过已处理的应用
        if (processedApps.contains(packageName)) {
            i++
            continue
        }
        // A package with several launcher activities yields only the first one met; each later
        // activity of that package hits the set check above.
        processedApps.add(packageName)
        
        // 获取应用名称
        val label = resolveInfo.loadLabel(packageManager)
        val appName = if (label != null) label.toString() else "Unknown App"
        
        // 创建应用信息对象并添加到结果集合
        appInfos.push(AppInfo(
            appName,
            packageName,
            false,  // 简化处理，不获取系统应用标志
            "",
            0,
            0,
            ""      // 不获取图标
        ))
        i++
    }
    
    return appInfos
}

/**
 * 根据包名获取单个应用信息
 */
fun getAppInfo(packageName: String): String {
    // 使用UTSAndroid.getUniActivity()获取UniActivity实例
    val activity = UTSAndroid.getUniActivity()!!
    val packageManager = activity.packageManager
    
    // These defaults are what the JSON carries when the lookup throws, for example for a package
    // that is not installed: empty versionName, zero codes and false.
    var versionName = ""
    var versionCode: Number = 0
    var longVersionCode: Number = 0
    var isSystemApp = false
    
    try {
        val packageInfo: PackageInfo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            packageInfo = packageManager.getPackageInfo(packageName, 0)
        }
        
        if (packageInfo.versionName != null) {
            versionName = packageInfo.versionName!!
        }
        
        longVersionCode = packageInfo.longVersionCode
        // toInt keeps only the low 32 bits, so versionCode equals longVersionCode only while the
        // value fits in an Int.
        versionCode = longVersionCode.toInt()
        
        val applicationInfo = packageInfo.applicationInfo
        // True when the FLAG_SYSTEM bit is set in the flags; a missing applicationInfo counts as
        // not a system app.
        isSystemApp = applicationInfo != null && (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
    } catch (e: Throwable) {
        // 如果无法获取包信息，返回默认值
        console.log("获取包信息失败: " + packageName + " - " + e)
        isSystemApp = false
    }
    
    // 将结果转换为JSON字符串
    val resultObj = _uO(
        "versionName" to versionName,
        "versionCode" to versionCode,
        "longVersionCode" to longVersionCode,
        "isSystemApp" to isSystemApp
    )
    
    // The object carries four keys: versionName, versionCode, longVersionCode and isSystemApp.
    return JSON.stringify(resultObj)
}

/**
 * 获取应用图标
 */
fun getAppIcon(packageName: String): String {
    // 检查缓存中是否已有该图标
    if (iconCache.containsKey(packageName)) {
        val cachedIcon = iconCache.get(packageName)
        // Only successful encodings are ever written to the cache, so a failed package is looked
        // up and drawn again on every call.
        if (cachedIcon != null) return cachedIcon
    }
    
    // 使用UTSAndroid.getUniActivity()获取UniActivity实例
    val activity = UTSAndroid.getUniActivity()!!
    val packageManager = activity.packageManager
    
    var result = ""
    try {
        val applicationInfo: ApplicationInfo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(0))
        } else {
            applicationInfo = packageManager.getApplicationInfo(packageName, 0)
        }
        
        val icon = applicationInfo.loadIcon(packageManager)
        // The drawable is scaled into a fixed 96 by 96 ARGB bitmap whatever its own size, so every
        // returned icon has the same dimensions.
        val bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        icon.setBounds(0, 0, iconSize, iconSize)
        icon.draw(canvas)
        
        val outputStream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect; NO_WRAP keeps the base64
        // text on one line.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        val byteArray = outputStream.toByteArray()
        val base64Str = Base64.encodeToString(byteArray, Base64.NO_WRAP)
        
        // 保存结果
        result = base64Str
        
        // 回收 Bitmap 释放内存
        bitmap.recycle()
        
        // 写入缓存
        iconCache.set(packageName, base64Str)
    } catch (e: Throwable) {
        // 返回空字符串表示图标获取失败
        console.log("获取图标失败: " + packageName + " - " + e)
    }
    
    // Both a missing package and a drawing or encoding error end here with an empty string, so
    // callers cannot tell the two apart.
    return result
}

/**
 * 获取已安装应用列表 - 供JS直接调用版本（无参数）
 * getInstalledAppsByJs
 */
fun getInstalledAppsByJs(): UTSArray<AppInfo> {
    return getInstalledApps()
}

/**
 * 根据包名获取应用信息 - 供JS直接调用版本
 */
fun getAppInfoByJs(packageName: String): String {
    return getAppInfo(packageName)
}

/**
 * 获取应用图标 - 供JS直接调用版本
 * getAppIconByJs
 */
fun getAppIconByJs(packageName: String): String {
    return getAppIcon(packageName)
}
