/*
 * Resolves a PreferencesHelper from Koin each time it is invoked, looking it up in the scope that
 * has the given scope's id.
 */
package com.cytetec.pro.ui.main.taxi.fragments

import android.content.ComponentCallbacks
import com.cytetec.pro.data.PreferencesHelper
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal class PreferencesHelperProvider(
    private val callbacks: ComponentCallbacks,
    private val name: String,
    private val scope: Scope,
    private val parameters: ParametersDefinition
): () -> PreferencesHelper {

    /**
     * An empty name means no qualifier; any other name becomes a named qualifier.
     */
    override fun invoke(): PreferencesHelper = callbacks.getKoin().getScope(scope.id)
            .get(PreferencesHelper::class, name.takeIf { it.isNotEmpty() }?.let { named(it) }, parameters)
}
