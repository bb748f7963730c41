/*
 * Serializable text source resolved against a Context when shown, either from a string resource id
 * or from a fixed string.
 */
package ru.jalnotro.sdk.presentation.entity

import android.content.Context

import java.io.Serializable

sealed interface StringProvider : Serializable {

    fun getString(context: Context): String

    /**
     * Stores only the id, so the text is looked up in the Context given at display time.
     */
    data class Res(
        val resId: Int,
    ) : StringProvider {
        override fun getString(context: Context): String = context.getString(resId)
    }

    data class Str(val string: String) : StringProvider {
        override fun getString(context: Context): String = string
    }

    companion object {
        private const val serialVersionUID = -1L
    }
}
