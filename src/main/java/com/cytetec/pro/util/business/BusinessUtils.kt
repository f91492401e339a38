package com.cytetec.pro.util.business

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.core.os.ConfigurationCompat
import com.cytetec.pro.R
import com.cytetec.pro.data.model.shop.other.DeliveryType
import com.cytetec.pro.data.model.trip.TripPoint
import java.util.Currency
import java.util.Locale

object BusinessUtils {

    /**
     * The symbol of an ISO currency code in the app's locale, or the code itself when the locale
     * has no symbol for it.
     */
    fun getCurrencySymbol(context: Context, currency: String?): String {
        if (currency.isNullOrEmpty()) return ""
        val locale = ConfigurationCompat.getLocales(context.resources.configuration)[0] ?: Locale.getDefault()
        return try {
            Currency.getInstance(currency).getSymbol(locale)
        } catch (e: IllegalArgumentException) {
            currency
        }
    }

    fun getPaymentLabel(context: Context, paymentType: String?): String = context.getString(
        when (paymentType) {
            "CASH" -> R.string.payment_cash
            "CARD" -> R.string.payment_card
            "CORP_BALANCE" -> R.string.payment_corp_balance
            "PERSONAL_ACCOUNT" -> R.string.payment_personal_account
            else -> R.string.payment_undefined
        }
    )

    /**
     * A plain dot whose colour tells the payment kinds apart (no payment art is shipped).
     */
    fun getPaymentIcon(context: Context, paymentType: String?): Drawable? {
        val size = (context.resources.displayMetrics.density * 24).toInt()
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setSize(size, size)
            setColor(
                when (paymentType) {
                    "CASH" -> Color.rgb(67, 160, 71)
                    "CARD" -> Color.rgb(30, 136, 229)
                    "CORP_BALANCE" -> Color.rgb(142, 36, 170)
                    "PERSONAL_ACCOUNT" -> Color.rgb(251, 140, 0)
                    else -> Color.GRAY
                }
            )
        }
    }

    /**
     * The point's label when it has one, otherwise "street house" after the city.
     */
    fun parseAddress(context: Context, point: TripPoint): CharSequence {
        if (!point.label.isNullOrBlank()) return point.label!!
        val streetLine = listOfNotNull(point.street, point.house).filter { it.isNotBlank() }.joinToString(" ")
        val text = listOfNotNull(point.city, streetLine).filter { it.isNotBlank() }.joinToString(", ")
        return text.ifEmpty { context.getString(R.string.address_not_specified) }
    }

    fun getDeliveryTypeString(type: DeliveryType): String? = type.value
}
