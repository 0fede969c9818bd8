/*
 * Holds a call party's name, photo URI, number and number label.
 */
package com.milavio.dialer.models

data class CallContact(
    var name: String,
    var photoUri: String,
    var number: String,
    var numberLabel: String
)
