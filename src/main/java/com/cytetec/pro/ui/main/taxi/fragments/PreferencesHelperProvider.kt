package com.cytetec.pro.ui.main.taxi.fragments

import android.content.ComponentCallbacks
import com.cytetec.pro.data.PreferencesHelper
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope

/**
 * Resolves a PreferencesHelper from the Koin registry reachable through the given component, using
 * the stored name, scope and parameters on each call.
 */
internal class PreferencesHelperProvider(
    private val callbacks: ComponentCallbacks,
    private val name: String,
    private val scope: Scope,
    private val parameters: ParameterDefinition
): () -> PreferencesHelper {

    override fun invoke(): PreferencesHelper = callbacks.getKoin().instanceRegistry
            .resolve<PreferencesHelper>(InstanceRequest(name, PreferencesHelper::class, scope, parameters))
}
