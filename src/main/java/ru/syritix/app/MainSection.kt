/*
 * Four fixed sections whose ordinals follow declaration order, starting with NEWS.
 */
package ru.syritix.app

enum class MainSection {
    NEWS,
    PUBLICATIONS,
    OFFERS,
    PROFILE,
}
