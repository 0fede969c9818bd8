/*
 * Facebook feature switch whose check returns false in every case.
 */
package com.milavio.logic

object FacebookLogic {

    fun isFacebookEnable(): Boolean = false
}
