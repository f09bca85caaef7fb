/*
 * Plants a Timber debug tree when androidx.startup runs this initializer, and returns a marker
 * object with an empty dependency list.
 */
package com.elnomex.heartlai.initializer

import android.content.Context

import androidx.startup.Initializer

import timber.log.Timber

class TimberInitializer : Initializer<TimberInitializer.Dependency> {

    object Dependency

    override fun create(context: Context): Dependency {
        Timber.plant(Timber.DebugTree())
        return Dependency
    }

    override fun dependencies(): List<Class<out Initializer<*>?>> = mutableListOf()
}
