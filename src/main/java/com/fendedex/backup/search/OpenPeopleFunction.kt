/*
 * Wraps SearchModel.openPeople as a callback with no arguments for the UI.
 */
package com.fendedex.backup.search

class OpenPeopleFunction(private val model: SearchModel) : () -> Unit {
    override fun invoke() = model.openPeople()
}
