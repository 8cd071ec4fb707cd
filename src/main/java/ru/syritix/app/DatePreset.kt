/*
 * Declares three enum constants, ALL, WEEK and MONTH, with no other behaviour.
 */
package ru.syritix.app

enum class DatePreset {
    ALL, WEEK, MONTH
}
