/*
 * Holds one contact action entry; only rank and isEnabled can change after construction.
 */
package ninja.sesame.app.edge.models

/**
 * Equality and hashCode include rank and isEnabled, so mutating them changes how instances
 * compare.
 */
data class ContactActionComponent(
        val pkg: String,
        val cmp: String,
        val mimeType: String,
        val actionCategory: String,
        val label: String,
        val iconUri: String?,
        var rank: Int,
        var isEnabled: Boolean
)
