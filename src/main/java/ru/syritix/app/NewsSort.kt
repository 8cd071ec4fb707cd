/*
 * Names two news orderings, each holding its own apiValue string.
 */
package ru.syritix.app

enum class NewsSort(val apiValue: String) {
    DISCOVERED("discovered"),
    PUBLISHED("published"),
}
