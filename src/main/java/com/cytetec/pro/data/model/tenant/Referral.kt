/*
 * One referral offer, answered by the referral list and activation requests.
 */
package com.cytetec.pro.data.model.tenant

class Referral(
    var referralId: String = "",
    var text: String = "",
    var title: String = "",
    var content: String = "",
    var isActive: Boolean = false,
    var code: String = ""
)
