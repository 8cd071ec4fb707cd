package ru.syritix.app

import ru.syritix.app.data.PublicationsPage

/**
 * Always loads the same first page; no paging state is kept here.
 */
internal class PublicationsPageLoader(private val viewModel: MainViewModel) {
    // First page, 20 items; remaining parameters keep their defaults
    suspend fun load(): PublicationsPage = viewModel.publicationsApi.list(1, 20)
}
