/*
 * Loads sources, stats and the filtered news page in sequence, all with the app access token, and
 * returns them as one triple.
 */
package ru.syritix.app

import ru.syritix.app.data.NewsPage
import ru.syritix.app.data.NewsStats
import ru.syritix.app.data.SourceItem

internal class LoadAllResultLoader(private val viewModel: MainViewModel) {
    /**
     * The calls run one after another, so a failure in any of them leaves no partial result;
     * dateRange() is evaluated twice.
     */
    suspend fun load(): Triple<List<SourceItem>, NewsStats, NewsPage> =
        Triple(
            viewModel.api.sources(viewModel.appAccessToken),
            viewModel.api.stats(viewModel.appAccessToken),
            viewModel.api.news(viewModel.appAccessToken, viewModel.newsMode.apiValue, viewModel.newsSort.apiValue, viewModel.searchQuery, viewModel.selectedSourceIds, viewModel.dateRange().first, viewModel.dateRange().second),
        )
}
