/*
 * Holds one app's name, package, system flag, version data and icon string as open, mutable
 * properties; the init block assigns every constructor argument, so each is set before its first
 * read.
 */
package uts.sdk.modules.getapp

import kotlin.properties.Delegates

// 应用信息类定义
open class AppInfo(
    appName: String,
    packageName: String,
    isSystemApp: Boolean,
    versionName: String,
    versionCode: Number,
    longVersionCode: Number,
    appIcon: String
) {
    open lateinit var appName: String
    open lateinit var packageName: String
    /**
     * Kotlin forbids lateinit on Boolean, so this delegate plays that role and throws if read
     * before init assigns it.
     */
    open var isSystemApp: Boolean by Delegates.notNull()
    open lateinit var versionName: String
    open lateinit var versionCode: Number
    open lateinit var longVersionCode: Number
    open lateinit var appIcon: String

    init {
        this.appName = appName
        this.packageName = packageName
        this.isSystemApp = isSystemApp
        this.versionName = versionName
        this.versionCode = versionCode
        this.longVersionCode = longVersionCode
        this.appIcon = appIcon
    }
}
