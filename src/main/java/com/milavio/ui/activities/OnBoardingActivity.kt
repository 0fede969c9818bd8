/*
 * Runs the first-launch onboarding screen: a faded-in pager of feature slides and a get-started
 * button that leads through an optional default-dialer request, a permission explanation dialog
 * and the system permission prompt. The slide list is chosen once in onCreate from the
 * PackageLogic app flags and read by the pager adapter, which builds one BoardingFragment per
 * entry. Clicking get started goes to the default-dialer launcher (dialer builds only) or straight
 * to requestPermissions. The permission result then either moves on to the enrich onboarding or
 * the main screen, or shows a dialog pointing to app settings. The button stays unclickable until
 * the intro fade-in finishes.
 */
package com.milavio.ui.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager

import com.milavio.R
import com.milavio.domain.features.permissions.PermissionProvider
import com.milavio.features.onboarding_permissions.PermissionTexts
import com.milavio.logic.PackageLogic
import com.milavio.logic.RemoteConfigLogic
import com.milavio.ui.fragments.PermissionsDialogFragment
import com.milavio.utils.AnalyticsUtils
import com.milavio.utils.DialerUtils
import com.milavio.utils.OnboardingUtils
import com.milavio.utils.PermissionUtils
import com.milavio.utils.StringsUtils
import com.milavio.utils.ThemeUtils

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import me.relex.circleindicator.CircleIndicator

import org.koin.android.ext.android.get

import kotlin.LazyThreadSafetyMode

class OnBoardingActivity : BaseActivity() {

    private lateinit var viewPager: ViewPager
    private lateinit var indicator: CircleIndicator
    private lateinit var headlineLayout: LinearLayout
    private lateinit var termsTextView: TextView
    private lateinit var getStartedButton: Button
    private lateinit var getStartedDescription: TextView
    private lateinit var getStartedContainer: LinearLayout
    private val tag = "OnBoardingActivity"
    /**
     * Resolved from the Koin scope on first use, which happens in requestPermissions, so onCreate
     * never touches it; SYNCHRONIZED makes concurrent first reads share one instance.
     */
    private val permissionProvider: Lazy<PermissionProvider> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        get<PermissionProvider>()
    }

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started. The callback ignores the result, so permissions are requested whether
     * or not the user made the app the default dialer.
     */
    private val defaultDialerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        requestPermissions()
    }

    /**
     * An empty result map leaves allGranted true. With {READ_CONTACTS=true, CALL_PHONE=false}, one
     * denial flips it to false, so the settings dialog is shown instead of moving on.
     */
    private val permissionsLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissionsMap ->
        var allGranted = true
        for (isGranted in permissionsMap.values) {
            if (!isGranted) {
                allGranted = false
            }
        }

        if (allGranted) {
            onPermissionsGranted()
        } else {
            showAppSettingsDialog()
        }
    }

    /**
     * Stays null until onCreate fills it; the pager adapter treats null as zero pages.
     */
    private var itemTypes: ArrayList<Int>? = null

    /**
     * Slide type ids stored in each BoardingFragment's arguments and matched in its when block;
     * they must stay distinct.
     */
    companion object {
        const val ITEM_TYPE_DUPLICATES = 0
        const val ITEM_TYPE_BACKUP = 1
        const val ITEM_TYPE_CALLER_ID = 2
        const val ITEM_TYPE_CALLER_ID_SPAM = 3
        const val ITEM_TYPE_CALLER_ID_CALL_LOG = 4
        const val ITEM_TYPE_BACKUP_APP_BACKUP = 5
        const val ITEM_TYPE_BACKUP_APP_MERGE = 6
        const val ITEM_TYPE_BACKUP_APP_CLEANUP = 7

        /**
         * Non-dialer builds go straight to permissions. A dialer that is already default, or whose
         * set-default intent could not be launched (requestDefaultDialer returned false), also
         * falls through to requestPermissions. Otherwise the default-dialer launcher's callback
         * continues the flow.
         */
        private fun onGetStartedClick(activity: OnBoardingActivity, view: View) {
            if (!PackageLogic.getInstance().isDialerApp()) {
                activity.requestPermissions()
                return
            }

            if (!DialerUtils.isDefaultDialer(activity, activity.packageName)) {
                if (activity.requestDefaultDialer()) {
                    return
                }
            }

            activity.requestPermissions()
        }

        private fun startIntroAnimations(activity: OnBoardingActivity) {
            activity.animateIntroViews()
        }

        private fun openAppSettings(activity: OnBoardingActivity, dialog: DialogInterface, which: Int) {
            PermissionUtils.startAppSettingsActivity(activity)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boarding)
        setActivityColors()

        window.statusBarColor =  ContextCompat.getColor(this, R.color.color_primary)

        viewPager = findViewById(R.id.viewpager)!!
        indicator = findViewById(R.id.indicator)!!
        headlineLayout = findViewById(R.id.headline_layout)!!
        termsTextView = findViewById(R.id.terms_textView)!!
        getStartedButton = findViewById(R.id.button)!!
        getStartedDescription = findViewById(R.id.get_started_description)!!
        getStartedContainer = findViewById(R.id.get_started_container)!!

        // Initially, set the alpha of views to 0
        viewPager.alpha = 0f
        indicator.alpha = 0f
        headlineLayout.alpha = 0f
        termsTextView.alpha = 0f
        getStartedContainer.alpha = 0f

        getStartedDescription.setTextColor(ContextCompat.getColor(this, ThemeUtils.getSubtitleColor()))
        OnboardingUtils.setPrivacyPolicySpan(getStartedDescription, this)

        StringsUtils.setPrivacyPolicySpan(
            this,
            termsTextView,
            getString(com.milavio.R.string.by_clicking_get_started_you_agree_to_our_terms_of_use_and_privacy_policy),
            true,
        )

        // The headline appears only for backup or merge builds, the same condition
        // animateIntroViews uses to fade it in.
        if (!PackageLogic.getInstance().isBackupApp() && !PackageLogic.getInstance().isMergeApp()) {
            headlineLayout.visibility = View.GONE
        } else {
            headlineLayout.visibility = View.VISIBLE
            findViewById<TextView>(R.id.welcome_text_view)!!.text = String.format(getString(com.milavio.R.string.Welcome_to_s), "")
            findViewById<TextView>(R.id.app_name_text_view)!!.text = PackageLogic.getInstance().getAppName(this)
        }

        // Must be set before the adapter is attached, because getCount reads it as soon as the
        // pager is bound.
        itemTypes = resolveItemTypes()

        viewPager.adapter = SectionsPagerAdapter(supportFragmentManager)
        indicator.setViewPager(viewPager)

        getStartedButton.setOnClickListener {
            onGetStartedClick(this, it)
        }

        // Set after setOnClickListener, which makes the view clickable again; in the other order
        // the button would be live before the intro finishes.
        getStartedButton.isClickable = false
        // The fade-in starts 700 ms after onCreate and is posted on the main looper.
        Handler(mainLooper).postDelayed({ startIntroAnimations(this) }, 700)

        AnalyticsUtils.onboardingStarted(this)
    }

    /**
     * Returns true only when an intent was obtained and launched, meaning the launcher callback
     * will continue the flow. A null intent or any thrown exception returns false so the caller
     * can request permissions directly.
     */
    private fun requestDefaultDialer(): Boolean {
        try {
            val intent = DialerUtils.getSetDefaultDialerIntent(this, packageName)
            if (intent != null) {
                defaultDialerLauncher.launch(intent)
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Waits 300 ms in the lifecycle scope, so the coroutine is cancelled if the activity is
     * destroyed first. The remote enrich flag decides between the enrich onboarding and the main
     * app screen.
     */
    private fun onPermissionsGranted() {
        lifecycleScope.launch {
            delay(300)
            if (RemoteConfigLogic.getInstance().isEnrichEnabled()) {
                finish()
                val intent = Intent(this@OnBoardingActivity, EnrichOnboardingActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.activity_slide_from_right, R.anim.activity_slide_to_left)
            } else {
                finish()
                navigateToMainApp()
            }
        }
    }

    /**
     * Builds the explanation sections in display order: contacts always comes first, phone calls
     * only in dialer builds, and social accounts always comes last. A dialer build therefore shows
     * three sections and other builds show two.
     */
    private fun showPopupForPermissions(permissions: Array<String>) {
        val permissionTexts = PermissionTexts(this)
        val accounts = permissionTexts.getSocialPermissionText()

        val sections = arrayOf(
            PermissionsDialogFragment.DialogSection("Contacts", permissionTexts.getContactsPermissionText(), R.drawable.baseline_contacts_24)
        ).toMutableList()

        if (PackageLogic.getInstance().isDialerApp()) {
            sections.add(PermissionsDialogFragment.DialogSection("Phone calls", permissionTexts.getPhoneCallsPermissionText(), R.drawable.phone_in_talk))
        }

        sections.add(PermissionsDialogFragment.DialogSection("Social and primary accounts", accounts, R.drawable.zs_request_list_account_icon))

        val dialog = PermissionsDialogFragment(sections)

        // The listener is attached after show; this works because it is needed only when the user
        // taps accept.
        dialog.show(supportFragmentManager, null)
        dialog.setListener(object : PermissionsDialogFragment.OnAcceptClickListener {
            override fun onAcceptClick() {
                dialog.dismiss()
                // The 300 ms pause after dismissing lets the dialog close before the system
                // permission prompt appears.
                lifecycleScope.launch {
                    delay(300)
                    permissionsLauncher.launch(permissions)
                }
            }
        })
    }

    /**
     * The permission set depends on the build: dialer permissions for dialer builds, otherwise the
     * backup and merge set. An empty set needs no prompt and goes straight to the granted path.
     */
    private fun requestPermissions() {
        val permissions = if (PackageLogic.getInstance().isDialerApp()) {
            permissionProvider.value.getDialerPermissions().toTypedArray()
        } else {
            permissionProvider.value.getBackupMergePermission().toTypedArray()
        }
        if (permissions.isEmpty()) {
            onPermissionsGranted()
            return
        }

        showPopupForPermissions(permissions)
    }

    /**
     * Each flag is checked on its own, so every matching flag starts its activity. Dialer and
     * contacts builds both open ContactsAppActivity.
     */
    private fun navigateToMainApp() {
        val packageLogic = PackageLogic.getInstance()
        if (packageLogic.isDialerApp()) {
            openActivity(ContactsAppActivity::class.java)
        }

        if (packageLogic.isContactsApp()) {
            openActivity(ContactsAppActivity::class.java)
        }

        if (packageLogic.isBackupApp()) {
            openActivity(BackupAppActivity::class.java)
        }

        if(packageLogic.isMergeApp()) {
            openActivity(MergeAppActivity::class.java)
        }
    }

    /**
     * Clears the first-run flag before starting the target, so later launches see the app as
     * already set up.
     */
    private fun openActivity(activityClass: Class<*>) {
        if (PackageLogic.getInstance().isFirstRun()) {
            PackageLogic.getInstance().setFirstRun(false)
        }
        val intent = Intent(this, activityClass)
        startActivity(intent)
        overridePendingTransition(R.anim.activity_slide_from_right, R.anim.activity_slide_to_left)
    }

    /**
     * The message is formatted with the app name and the permission name. The only button opens
     * the app's system settings and does not finish the activity.
     */
    private fun showAppSettingsDialog() {
        val txt = String.format(getString(R.string.Sadly_s_wont_work_without_access_to_your_s), PackageLogic.getInstance().getAppName(this), PermissionUtils.getAppPermissionName(this))
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.Permission_needed))
            .setMessage(txt)
            .setPositiveButton(getString(R.string.Lets_do_this)) { dialog, which -> openAppSettings(this, dialog, which) }
            .create().show()
    }

    /**
     * All fades last 900 ms. The terms text and button container start 800 ms in and end near 1700
     * ms, which is about 2400 ms after onCreate. The terms text stops at 0.75 alpha rather than
     * full opacity.
     */
    private fun animateIntroViews() {
        // Animate alpha from 0 to 1
        if (PackageLogic.getInstance().isBackupApp() || PackageLogic.getInstance().isMergeApp()) {
            headlineLayout.animate().alpha(1f).setDuration(900).start()
        }
        viewPager.animate().alpha(1f).setDuration(900).start()
        indicator.animate().alpha(1f).setDuration(900).start()
        // Shared by both late animations, so the button becomes clickable when the first of them
        // ends; the second call only repeats it.
        val listener = object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                // Enable the button after the last animation completes
                getStartedButton.isClickable = true
            }
        }

        termsTextView.animate().alpha(0.75f).setStartDelay(900-100).setDuration(900).setListener(listener)
        getStartedContainer.animate().alpha(1f).setStartDelay(900-100).setDuration(900).setListener(listener)
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is resumed and the
     * neighbouring pages stay started.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getCount(): Int {
            return itemTypes?.size ?: 0
        }

        override fun getItem(position: Int): Fragment {
            // The null fallback to 0 is never reached in practice, because getCount reports no
            // pages while itemTypes is null.
            val itemType = itemTypes?.get(position) ?: 0
            return BoardingFragment.newInstance(itemType)
        }
    }

    /**
     * Contacts builds show five slides: the three caller-id slides, then duplicates and backup.
     */
    private fun contactsItemTypes(): ArrayList<Int> {
        val itemTypes = ArrayList<Int>()
        itemTypes.add(ITEM_TYPE_CALLER_ID)
        itemTypes.add(ITEM_TYPE_CALLER_ID_SPAM)
        itemTypes.add(ITEM_TYPE_CALLER_ID_CALL_LOG)
        itemTypes.add(ITEM_TYPE_DUPLICATES)
        itemTypes.add(ITEM_TYPE_BACKUP)
        return itemTypes
    }

    private fun dialerItemTypes(): ArrayList<Int> {
        val itemTypes = ArrayList<Int>()
        itemTypes.add(ITEM_TYPE_CALLER_ID)
        itemTypes.add(ITEM_TYPE_CALLER_ID_SPAM)
        itemTypes.add(ITEM_TYPE_CALLER_ID_CALL_LOG)
        return itemTypes
    }

    private fun backupItemTypes(): ArrayList<Int> {
        val itemTypes = ArrayList<Int>()
        itemTypes.add(ITEM_TYPE_BACKUP_APP_BACKUP)
        itemTypes.add(ITEM_TYPE_BACKUP_APP_MERGE)
        itemTypes.add(ITEM_TYPE_BACKUP_APP_CLEANUP)
        return itemTypes
    }

    /**
     * Same three slides as the backup list, but with merge moved to the front.
     */
    private fun mergeItemTypes(): ArrayList<Int> {
        val itemTypes = ArrayList<Int>()
        itemTypes.add(ITEM_TYPE_BACKUP_APP_MERGE)
        itemTypes.add(ITEM_TYPE_BACKUP_APP_BACKUP)
        itemTypes.add(ITEM_TYPE_BACKUP_APP_CLEANUP)
        return itemTypes
    }

    /**
     * Checks the flags in order, so the first one that is true wins. A build with both the merge
     * and backup flags gets the merge ordering. With no flag set the list is empty and the pager
     * shows nothing.
     */
    private fun resolveItemTypes(): ArrayList<Int> {
        return if (PackageLogic.getInstance().isContactsApp()) {
            contactsItemTypes()
        } else if (PackageLogic.getInstance().isDialerApp()) {
            dialerItemTypes()
        } else if (PackageLogic.getInstance().isMergeApp()) {
            mergeItemTypes()
        } else if (PackageLogic.getInstance().isBackupApp()) {
            backupItemTypes()
        } else {
            ArrayList()
        }
    }

    /**
     * Shows one onboarding slide whose content comes entirely from the ARG_ITEM_TYPE argument set
     * by newInstance.
     */
    class BoardingFragment : Fragment() {

        /**
         * Backup and merge builds use their own slide layout. Both layouts must contain the image,
         * title and subtitle ids that onViewCreated looks up.
         */
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return if (!PackageLogic.getInstance().isBackupApp() && !PackageLogic.getInstance().isMergeApp()) {
                inflater.inflate(R.layout.fragment_boarding, container, false)
            } else {
                inflater.inflate(R.layout.fragment_boarding_backup_app, container, false)
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            // A missing argument or a non-Int value gives null. Null and unknown ids match no
            // branch and keep the generic defaults set below.
            val itemType = arguments?.get(ARG_ITEM_TYPE) as? Int

            val iconImageView = view.findViewById<ImageView>(R.id.image)!!
            val titleTextView = view.findViewById<TextView>(R.id.title)!!
            val subtitleTextView = view.findViewById<TextView>(R.id.subtitle)!!

            var title = R.string.Simpler
            var subtitle = R.string.Your_phone_just_got_Simpler
            var image = R.drawable.contact_photo_outline

            when (itemType) {
                ITEM_TYPE_DUPLICATES -> {
                    image = R.drawable.boarding_merge
                    title = R.string.Duplicates
                    subtitle = R.string.Merge_all_duplicates_in_one_tap
                }

                ITEM_TYPE_BACKUP_APP_BACKUP -> {
                    image = R.drawable.tutorial_backup
                    title = R.string.Backup
                    subtitle = R.string.Backup_all_address_book_to_keep_your_contacts_in_a_safe_place
                }

                ITEM_TYPE_BACKUP_APP_MERGE -> {
                    image = R.drawable.tutorial_duplicates
                    title = R.string.Merge
                    // The same merge slide uses a different subtitle in merge builds than in
                    // backup builds.
                    subtitle = if (PackageLogic.getInstance().isMergeApp()) R.string.Merge_all_duplicates_in_one_tap else R.string.Merge_duplicate_contacts
                }

                ITEM_TYPE_BACKUP_APP_CLEANUP -> {
                    image = R.drawable.tutorial_cleanup
                    title = R.string.Cleanup
                    subtitle = R.string.Simply_remove__unnecessary_contacts
                }

                ITEM_TYPE_BACKUP -> {
                    image = R.drawable.boarding_backup
                    title = R.string.Backups
                    subtitle = R.string.Never_lose_your_contacts_again
                }

                ITEM_TYPE_CALLER_ID -> {
                    image = R.drawable.boarding_caller_id
                    title = com.milavio.R.string.identify_unknown_callers
                    subtitle = com.milavio.R.string.know_who_calls_you_in_real_time
                }

                ITEM_TYPE_CALLER_ID_SPAM -> {
                    image = R.drawable.boarding_spam
                    title = com.milavio.R.string.Detect_spam_calls
                    subtitle = com.milavio.R.string.Dont_waste_your_time_on_unwanted_calls
                }

                ITEM_TYPE_CALLER_ID_CALL_LOG -> {
                    image = R.drawable.boarding_call_log
                    title = com.milavio.R.string.Smarter_call_history
                    subtitle = com.milavio.R.string.See_who_recently_called_you
                }
            }

            titleTextView.setText(title)
            subtitleTextView.setText(subtitle)
            iconImageView.setImageResource(image)

        }

        companion object Factory {

            const val ARG_ITEM_TYPE = "item_type"

            /**
             * The type goes into the arguments bundle rather than a constructor, so it is kept
             * when the system recreates the fragment.
             */
            fun newInstance(itemType: Int): BoardingFragment {
                val fragment = BoardingFragment()
                val args = Bundle()
                args.putInt(ARG_ITEM_TYPE, itemType)
                fragment.arguments = args
                return fragment
            }
        }
    }
}
