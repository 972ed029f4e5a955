/*
 * Records a level-up event with code "lu" for a session, carrying the level, optional resource
 * maps of balance, spent, earned and bought amounts, and an optional list of in-progress items.
 * json writes the fixed fields itself, passes each map with its key to addToJson, and adds
 * inProgress as a JSON array only when it has items. toString prints each non-empty map with one
 * entry per line. equals and hashCode cover the seven constructor properties and skip timestamp.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONArray
import org.json.JSONObject

internal data class LevelUp(
    val level: Int,
    val sessionId: Long,
    val balance: Map<String, Long>? = null,
    var spent: Map<String, Long>? = null,
    var earned: Map<String, Long>? = null,
    var bought: Map<String, Long>? = null,
    val inProgress: List<String>? = null,
) : IEncodable {

    override val code: String = "lu"
    /**
     * Taken at construction and left out of equality, so copy() gets a new time while still
     * comparing equal to the original.
     */
    val timestamp: Long = System.currentTimeMillis()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LevelUp) return false

        if (level != other.level) return false
        if (sessionId != other.sessionId) return false
        // Maps and the list compare by content, so two events built from separate but equal maps
        // are equal; spent, earned and bought are var, so replacing them after the event is stored
        // in a hash-based collection changes its hash.
        if (balance != other.balance) return false
        if (spent != other.spent) return false
        if (earned != other.earned) return false
        if (bought != other.bought) return false
        if (inProgress != other.inProgress) return false

        return true
    }

    override val json: String get() {
        return JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("level", level)
            addToJson("balance", balance, this)
            addToJson("spent", spent, this)
            addToJson("earned", earned, this)
            addToJson("bought", bought, this)
            accumulate("sessionId", sessionId)
            // A null or empty list writes no inProgress key at all; otherwise each item is put
            // into the array in list order. The local json here shadows the json property.
            if (!inProgress.isNullOrEmpty()) {
                val json = JSONArray()
                for (item in inProgress) {
                    json.put(item)
                }
                accumulate("inProgress", json)
            }
        }.toString()
    }

    override fun hashCode(): Int {
        var result = level.hashCode()
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + (balance?.hashCode() ?: 0)
        result = 31 * result + (spent?.hashCode() ?: 0)
        result = 31 * result + (earned?.hashCode() ?: 0)
        result = 31 * result + (bought?.hashCode() ?: 0)
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        val stringBuffer = StringBuffer()
        stringBuffer.append("\n\t code: $code\n")
        stringBuffer.append("\t timestamp: $timestamp\n")
        stringBuffer.append("\t level: $level\n")
        stringBuffer.append("\t sessionId: $sessionId\n")
        // balance is a val, so the isNullOrEmpty contract smart-casts it and forEach needs no ?.;
        // the var maps below keep ?. because they cannot be smart-cast. For example, an entry
        // gold=5 prints as a line with "resource: gold amount: 5".
        if (!balance.isNullOrEmpty()) {
            stringBuffer.append("\t balance: \n")
            balance.forEach {
                stringBuffer.append("\t\tresource: ${it.key} amount: ${it.value} \n")
            }
        }
        if (!spent.isNullOrEmpty()) {
            stringBuffer.append("\t spent: \n")
            spent?.forEach {
                stringBuffer.append("\t\tresource: ${it.key} amount: ${it.value} \n")
            }
        }
        if (!earned.isNullOrEmpty()) {
            stringBuffer.append("\t earned: \n")
            earned?.forEach {
                stringBuffer.append("\t\tresource: ${it.key} amount: ${it.value} \n")
            }
        }
        if (!bought.isNullOrEmpty()) {
            stringBuffer.append("\t bought: \n")
            bought?.forEach {
                stringBuffer.append("\t\tresource: ${it.key} amount: ${it.value} \n")
            }
        }
        // Unlike the maps, the list is printed on one line with its own toString, for example [a,
        // b].
        if (!inProgress.isNullOrEmpty())
            stringBuffer.append("\t inProgress: $inProgress\n")

        return stringBuffer.toString()
    }
}
