/*
 * Supplies a list adapter that shows at most one enrichment banner row, composed inside an
 * inflated ComposeView. The row count, item and id all come from the same check of the
 * interactor's banner flag and the remote config flag, so calling notifyDataSetChanged after
 * either turns false removes the row. A tap on the banner sends logged-out users to login, goes
 * straight to enrichment for users who already accepted the opt-in, and otherwise opens the opt-in
 * dialog. Accepting in the dialog records consent, schedules a backup and starts enrichment.
 * Closing the banner dismisses it and asks the host to refresh its red dot.
 */
package com.milavio.ui.adapters

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import com.milavio.R
import com.milavio.domain.features.analytics.AnalyticsRepository
import com.milavio.domain.features.backups.BackupsInteractor
import com.milavio.domain.features.enrich.EnrichInteractor
import com.milavio.domain.features.settings.SettingsInteractor
import com.milavio.domain.features.shared.LoginCommander
import com.milavio.domain.features.shared.WebViewCommander
import com.milavio.domain.features.user.UserInteractor
import com.milavio.enrichment.description.common.AppTheme
import com.milavio.enrichment.description.widgets.LushaOptInDialog
import com.milavio.logic.RemoteConfigLogic
import com.milavio.ui.fragments.home.ContactsListFragment
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Only enrichInteractor is passed in; the other dependencies are resolved lazily through Koin on
 * first use.
 */
class EnrichBannerAdapter(
    private val enrichInteractor: EnrichInteractor
) : BaseAdapter(), KoinComponent {

    private val settingsInteractor: SettingsInteractor by inject()

    private val analyticsRepository: AnalyticsRepository by inject()

    private val backupsInteractor: BackupsInteractor by inject()

    private val userInteractor: UserInteractor by inject()

    private val webViewCommander: WebViewCommander by inject()

    private val loginCommander: LoginCommander by inject()

    private var clickListener: OnEnrichClick? = null
    private var redDotListener: ContactsListFragment.InvalidateRedDot? = null

    private fun setShowDialog(dialogVisibleState: MutableState<Boolean>, value: Boolean) {
        dialogVisibleState.value = value
    }

    private fun isShowDialog(dialogVisibleState: MutableState<Boolean>): Boolean {
        return dialogVisibleState.value
    }

    override fun getCount(): Int {
        // Yields 1 only when both flags are true; for example, a banner the interactor still wants
        // but remote config disables gives 0 rows, so getView is never called.
        return if (enrichInteractor.isShowBanner() && RemoteConfigLogic.getInstance().isEnrichEnabled()) {
            1
        } else {
            0
        }
    }

    override fun getItem(position: Int): Any {
        // Mirrors the getCount check and ignores position, so the item is simply 1 or 0.
        return if (enrichInteractor.isShowBanner() && RemoteConfigLogic.getInstance().isEnrichEnabled()) {
            1
        } else {
            0
        }
    }

    override fun getItemId(position: Int): Long {
        // Same check again, so the single row's id is 1.
        return if (enrichInteractor.isShowBanner() && RemoteConfigLogic.getInstance().isEnrichEnabled()) {
            1
        } else {
            0
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // convertView is ignored and a fresh view is inflated on every call; the layout root must
        // be a ComposeView or this cast throws.
        val composeView = LayoutInflater.from(parent.context).inflate(R.layout.list_item_enrich, parent, false) as ComposeView
        composeView.setContent {
            AppTheme(settingsInteractor = settingsInteractor) {
                // The remembered flag survives recomposition of this ComposeView only, so a view
                // newly built by getView starts with the dialog hidden.
                val dialogVisibleState = remember { mutableStateOf(false) }

                if (isShowDialog(dialogVisibleState)) {
                    // Accept hides the dialog, records the opt-in, schedules a backup and
                    // permanently dismisses the banner before starting enrichment, so the closing
                    // notifyDataSetChanged sees a count of 0.
                    LushaOptInDialog(
                        onDismissRequest = {
                            setShowDialog(dialogVisibleState, false)
                        },
                        onAcceptClick = {
                            setShowDialog(dialogVisibleState, false)
                            analyticsRepository.sendEvent("lusha_tos_in_app_accept")
                            userInteractor.setLushaOptIn(1)
                            backupsInteractor.scheduleSilentBackup()
                            enrichInteractor.permanentlyDismissBanner()
                            clickListener?.startEnrichActivity()
                            notifyDataSetChanged()
                        },
                        onDeclineClick = {
                            setShowDialog(dialogVisibleState, false)
                        },
                        onLinkClick = {
                            webViewCommander.openLink("https://www.lusha.com/legal/privacy_notice", "Privacy Notice")
                        }
                    )
                }

                EnrichBanner(
                    onClick = {
                        if (!userInteractor.isLogin()) {
                            loginCommander.startLogin()
                            // Returns from the click lambda only, skipping the opt-in check until
                            // the user is logged in.
                            return@EnrichBanner
                        }

                        if (userInteractor.isAcceptLushaOptIn()) {
                            // The banner is dismissed before notifying so that getCount already
                            // reports 0 when the list refreshes.
                            enrichInteractor.permanentlyDismissBanner()
                            clickListener?.startEnrichActivity()
                            notifyDataSetChanged()
                        } else {
                            // Setting the remembered state recomposes this content, which shows
                            // the dialog above.
                            setShowDialog(dialogVisibleState, true)
                        }
                    },
                    onClose = {
                        enrichInteractor.dismissBanner()
                        redDotListener?.invalidate()
                        notifyDataSetChanged()
                    }
                )
            }
        }
        composeView.setOnTouchListener { v, event -> consumeTouch(v, event) }
        return composeView
    }

    /**
     * With this set to false the list never treats the banner row as a clickable or selectable
     * item, so actions come only from the composed callbacks.
     */
    override fun isEnabled(position: Int): Boolean = false

    // Swallows every touch on the row so only the composed content reacts.
    private fun consumeTouch(v: View, event: MotionEvent): Boolean = true

    interface OnEnrichClick {
        fun startEnrichActivity()
    }

    /**
     * Holds a single listener and replaces any earlier one; until this is called, the
     * start-enrichment callback is skipped.
     */
    fun setListener(listener: OnEnrichClick) {
        this.clickListener = listener
    }

    /**
     * Also a single replaceable listener; until it is set, closing the banner still dismisses it
     * but refreshes no red dot.
     */
    fun setRedDotListener(listener: ContactsListFragment.InvalidateRedDot) {
        this.redDotListener = listener
    }
}
