/*
 * Adapts SearchModel.setQuery into a callback that takes the query string.
 */
package com.fendedex.backup.search

class SetQueryFunction(private val model: SearchModel) : (String) -> Unit {
    override fun invoke(query: String) = model.setQuery(query)
}
