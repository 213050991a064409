// Stand-in for the host app's io.dcloud.uts runtime, which can't be had here: only what the module calls.
package io.dcloud.uts

import android.app.Activity
import org.json.JSONObject

object UTSAndroid {
    // The host sets the Activity that it hands to the module.
    var activity: Activity? = null

    fun getUniActivity(): Activity? = activity
}

class UTSArray<E> : ArrayList<E>() {
    fun push(vararg items: E): Number {
        addAll(items)
        return size
    }
}

fun _uO(vararg pairs: Pair<String, Any?>): Map<String, Any?> = linkedMapOf(*pairs)

object JSON {
    fun stringify(value: Map<String, Any?>): String = JSONObject(value).toString()
}

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
}

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.inc(): Number = if (this is Int) this + 1 else toDouble() + 1
