/*
 * Declares a process-wide singleton with an init method that takes a Context.
 */
package com.zentaro.jlb.app.manager

import android.content.Context

object VideoManager {

    fun init(context: Context) {
    }


}
