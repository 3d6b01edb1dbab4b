/*
 * One grid card read from a JSON object.
 */
package de.zenlavia.skyjo.core

import org.json.JSONObject

data class Slot(val id: Int, val value: Int?, val up: Boolean, val gone: Boolean) {
    companion object {
        /**
         * Absent fields fall back to 0 or false, while a missing or JSON-null "val" becomes null.
         */
        fun from(o: JSONObject) = Slot(
            id = o.optInt("id"),
            value = if (o.has("val") && !o.isNull("val")) o.getInt("val") else null,
            up = o.optBoolean("up"),
            gone = o.optBoolean("gone")
        )
    }
}
