/*
 * Holds the answer to getClientBalance, with nested classes that follow the JSON nesting. Amounts
 * stay text. Top-level parts and amounts default to null, the bonus-system id and active default
 * to "" and false, and cards defaults to an empty list.
 */
package com.cytetec.pro.data.network.response

class ClientBalancesResult(
    val currency: Currency? = null,
    val personalBalance: PersonalBalance? = null,
    val personalBonus: PersonalBonus? = null,
    val clientBalancesBonusSystem: BonusSystem? = null,
    val cards: List<String> = emptyList()
) {
    class Currency(val code: String? = null)
    class PersonalBalance(val value: String? = null, val creditLimit: String? = null)
    class PersonalBonus(val value: String? = null)
    class BonusSystem(val id: String = "", val active: Boolean = false)
}
