/*
 * Holds optional backend user fields, each null until set, and renders only the set ones as
 * tab-indented lines.
 */
package com.eltenix.analytics.internal.backend.repository

internal data class UserData(
    var created: Long? = null,
    var isNewUser: Boolean? = null,
    var firstVersion: String? = null,
    var payingCapacity: Long? = null,
    var paymentsCount: Long? = null,
    var paymentsSum: Double? = null,
    var sbsPaymentsCount: Long? = null,
    var sbsPaymentsSum: Double? = null,
    var sbsStatus: Long? = null,
    var channel: Long? = null,
    var campaign: Long? = null,
): BackendUserData() {

    override fun toString(): String {
        // Non-null fields are printed one per line in declaration order; the three sbs fields
        // print under label text that differs from their property names.
        val buffer = StringBuffer()
        // For example, created = 5 and channel = 2 with all else null gives "\tcreated:
        // 5\n\tchannel: 2\n".
        created?.let { buffer.append("\tcreated: $it\n") }
        isNewUser?.let { buffer.append("\tisNewUser: $it\n") }
        firstVersion?.let { buffer.append("\tfirstVersion: $it\n") }
        payingCapacity?.let { buffer.append("\tpayingCapacity: $it\n") }
        paymentsCount?.let { buffer.append("\tpaymentsCount: $it\n") }
        paymentsSum?.let { buffer.append("\tpaymentsSum: $it\n") }
        sbsPaymentsCount?.let { buffer.append("\tsubscriptionPaymentsCount: $it\n") }
        sbsPaymentsSum?.let { buffer.append("\tsubscriptionPaymentsSum: $it\n") }
        sbsStatus?.let { buffer.append("\tsubscriptionStatus: $it\n") }
        channel?.let { buffer.append("\tchannel: $it\n") }
        campaign?.let { buffer.append("\tcampaign: $it\n") }
        // When every field is null the buffer stays empty, so this fixed text is returned instead
        // of an empty string.
        if (buffer.isEmpty()) return "Empty failed"
        return buffer.toString()
    }
}
