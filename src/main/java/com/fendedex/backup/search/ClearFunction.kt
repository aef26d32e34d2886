/*
 * Wraps SearchModel.clear as a callback with no arguments, for example for buttons.
 */
package com.fendedex.backup.search

class ClearFunction(private val model: SearchModel) : () -> Unit {
    override fun invoke() = model.clear()
}
