/*
 * Declares an empty singleton object with no members and no behavior.
 */
package com.milavio.utils

object TimeFormatter {
}
