/*
 * Bound mutable property reference to a presenter's order property. get and set cast the stored
 * receiver to MainProviderPresenter, then read or write order. set also casts the value to Order,
 * so a value of any other type fails.
 */
package com.cytetec.pro.ui.main.provider

import com.cytetec.pro.data.model.Order
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class MainProviderPresenterOrderReference(presenter: MainProviderPresenter) : MutablePropertyReference0(presenter) {

    override fun get(): Any {
        return (receiver as MainProviderPresenter).order
    }

    override fun set(value: Any?) {
        (receiver as MainProviderPresenter).order = value as Order
    }

    override val name: String
        get() {
            return "order"
        }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(MainProviderPresenter::class.java)
    }

    override fun getSignature(): String {
        // JVM name and descriptor of the order getter.
        return "getOrder()Lcom/cytetec/pro/data/model/Order;"
    }
}
