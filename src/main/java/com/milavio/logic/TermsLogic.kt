/*
 * Decides whether to show a new-terms popup: never after a fresh install, otherwise only while the
 * terms_version preference reads as its default -1.
 */
package com.milavio.logic

import android.content.Context
import com.milavio.utils.FilesUtils
import com.milavio.utils.isFreshInstall

object TermsLogic {

    fun isNeedNewTermsPopup(context: Context) : Boolean {
        if (context.isFreshInstall()){
            return false
        }
        return FilesUtils.getIntFromPreferences("terms_version", -1) == -1
    }

    fun acceptTerms() {
    }

}
