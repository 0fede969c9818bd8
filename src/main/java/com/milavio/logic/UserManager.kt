/*
 * Signs users in through Facebook or Google, exchanges the provider token for a server JWT over
 * Retrofit, and keeps the resulting User in the injected UserInteractor. Each login entry point
 * creates a MutableLiveData and a DataWrapper and hands both to loginWithSimpler. Its callback
 * either fills the wrapper and calls onLoginCompleted, or stores a throwable and signs the
 * provider out. getUser is the single read path: it first migrates a legacy SimplerUser from the
 * Paper book or from a file, and getToken, hasToken, isFacebookSession and isSocialUser all go
 * through it. Sign-out dispatches on registration type and ends in logOutCleanUp, which clears the
 * interactor and resets backup, group and upload state.
 */
package com.milavio.logic

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.bumptech.glide.Glide
import com.facebook.CallbackManager
import com.facebook.Profile
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.orhanobut.logger.Logger
import com.milavio.R
import com.milavio.application.SimplerApplication
import com.milavio.data.SimplerUser
import com.milavio.domain.features.user.UserInteractor
import com.milavio.domain.features.user.models.RegistrationType
import com.milavio.domain.features.user.models.User
import com.milavio.domain.features.user.models.getRegistrationTypeByValue
import com.milavio.events.LoginEvent
import com.milavio.interfaces.FacebookLoginListener
import com.milavio.logic.social.FacebookLoginHelper
import com.milavio.logic.social.GoogleLoginHelper
import com.milavio.model.DataWrapper
import com.milavio.model.common.DeviceModel
import com.milavio.model.remote.ApiController
import com.milavio.model.remote.RemoteUserApi
import com.milavio.model.requests.LoginRequest
import com.milavio.model.responds.LoginResponse
import com.milavio.utils.AnalyticsUtils
import com.milavio.utils.AppUtils
import com.milavio.utils.DeviceUtils
import com.milavio.utils.FilesUtils
import com.milavio.utils.RetrofitUtils

import io.paperdb.Paper

import java.util.HashMap
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * One shared instance is handed out by getInstance in the companion object; KoinComponent lets the
 * class resolve its UserInteractor with inject.
 */
class UserManager : KoinComponent {
    private val firstRequestCode = 1000
    private val secondRequestCode = 1001
    private val thirdRequestCode = 1002
    /**
     * These two fields are computed once, when the instance is created; loginWithSimpler reads
     * fresh local values of the same names instead.
     */
    private val countryCode: String = DeviceUtils.getCountryCode(SimplerApplication.getContext())
    private val language: String = Locale.getDefault().language

    /**
     * inject returns a Lazy, so the UserInteractor is looked up in Koin only on the first read of
     * interactor, not during construction.
     */
    private val interactorLazy = inject<UserInteractor>()

    // Exchanges the legacy user's token for a new login on the server
    private fun convertToNewUser(context: Context, oldUser: SimplerUser): LiveData<DataWrapper<LoginResponse>> {
        val liveData = MutableLiveData<DataWrapper<LoginResponse>>()
        val dataWrapper = DataWrapper<LoginResponse>()
        val api = ApiController.createService(RemoteUserApi::class.java)


        val getNewUserCall = api.convertAuthentication(oldUser.token)

        getNewUserCall.enqueue(object : Callback<LoginResponse> {
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                // Both failure paths of the conversion store the legacy token under the "fcmToken"
                // preference, then sign out the provider given by the legacy registration type
                // before emitting the throwable.
                FilesUtils.saveToPreferences("fcmToken", oldUser.token)
                signOutByRegistrationType(getRegistrationTypeByValue(oldUser.registrationType))
                dataWrapper.throwable = t
                liveData.value = dataWrapper

            }

            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                // Success needs an HTTP success code and a non-empty jwt; a success response with
                // a null body gives a null jwt through the safe call and lands in the else branch.
                if (response.isSuccessful && !response.body()?.jwt.isNullOrEmpty()) {
                    dataWrapper.data = response.body()
                    var newUser = dataWrapper.data
                    // Runs only when the legacy user has no image: the Google last-signed-in photo
                    // wins over the Facebook 80x80 profile picture, and with neither available
                    // imageUrl stays null.
                    if (oldUser.imageUrl == null) {
                        val account = GoogleSignIn.getLastSignedInAccount(context)
                        val facebookProfile = Profile.getCurrentProfile()
                        if (account != null && account.photoUrl != null) {
                            oldUser.imageUrl = account.photoUrl.toString()
                        } else if (facebookProfile != null && facebookProfile.getProfilePictureUri(80, 80) != null) {
                            oldUser.imageUrl = facebookProfile.getProfilePictureUri(80, 80).toString()
                        }
                    }
                    // The User built here still carries the legacy token; onLoginCompleted
                    // overwrites it with the server jwt before saving.
                    val user = User(
                        registrationType = getRegistrationTypeByValue(oldUser.registrationType),
                        token = oldUser.token,
                        optionalIdentifier = oldUser.username,
                        displayName = oldUser.fullName,
                        email = oldUser.email,
                        firstName = oldUser.firstName,
                        lastName = oldUser.lastName,
                        imageUrl = oldUser.imageUrl
                    )
                    onLoginCompleted(user, newUser, context)
                    // Retrofit on Android runs enqueue callbacks on the main thread, which is what
                    // makes setting LiveData.value here allowed.
                    liveData.value = dataWrapper
                } else {
                    FilesUtils.saveToPreferences("fcmToken", oldUser.token)
                    signOutByRegistrationType(getRegistrationTypeByValue(oldUser.registrationType))
                    val errorTitle = RetrofitUtils.handleErrorResponse(response)
                    dataWrapper.throwable = Throwable(errorTitle)
                    liveData.value = dataWrapper
                }
            }
        })
        return liveData
    }

    private val interactor: UserInteractor
        get() = interactorLazy.value

    /**
     * Runs after every provider sign-out. The interactor is cleared first, so LoginEvent(false)
     * observers already see no user. Group deletion and upload counter reset run later on a
     * background thread, without being waited for.
     */
    private fun logOutCleanUp() {
        interactor.logout()
        EventBus.getDefault().post(LoginEvent(false))
        BackupLogic.getInstance().cancelSilentBackupJob(SimplerApplication.getContext())
        BackupLogic.getInstance().resetCounters()
        @SuppressLint("StaticFieldLeak")
        val task = object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void?): Void? {
                GroupsLogic.getInstance().deleteAllGroupsFromMap()
                UploadLogic.getInstance().resetServerCounters()
                return null
            }
        }
        task.execute()
    }

    private fun loginWithSimpler(context: Context, liveData: MutableLiveData<DataWrapper<LoginResponse>>,
                                 dataWrapper: DataWrapper<LoginResponse>, user: User) {
        // Device and app details are read fresh on every call and packed with the provider token
        // into the LoginRequest.
        val deviceId = DeviceUtils.getDeviceUniqueID(context)
        val deviceManufacturer = DeviceUtils.getDeviceManufacturer()
        val deviceModel = DeviceUtils.getDeviceModel()
        val osVersion = DeviceUtils.getOsVersion()
        val appVersion = AppUtils.getVersionName(context)
        val countryCode = DeviceUtils.getCountryCode(context)
        val language = Locale.getDefault().language
        val applicationId = PackageLogic.getApplicationId()
        Logger.d("user's Token present : ${!user.token.isNullOrEmpty()}")
        val api = ApiController.createService(RemoteUserApi::class.java)

        val loginRequest = LoginRequest(user.registrationType.value, appVersion, osVersion,
                user.token, applicationId, countryCode, language,
                DeviceModel("Android", deviceId, deviceManufacturer, deviceModel))

        val headers: MutableMap<String, String> = HashMap()
        headers["ClientAppKey"] = "ANDROID_TESTS"
        // getToken goes through getUser, so building the headers can itself trigger the legacy
        // migration. The bearer header is added only when a stored user already has a non-empty
        // token.
        val token = getToken()
        if (!token.isNullOrEmpty()) {
            headers["Authorization"] = "bearer ${getToken()}"
        }
        val loginCall = api.login(headers = headers, loginRequest = loginRequest)

        loginCall.enqueue(object : Callback<LoginResponse> {
            // A transport failure is reported to analytics with result code -1 and the throwable
            // message, and no transaction id.
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                signOutByRegistrationType(user.registrationType)
                dataWrapper.throwable = t
                AnalyticsUtils.loginError(context, -1, t.message, user.registrationType.value, null)
                liveData.value = dataWrapper
            }

            override fun onResponse(call: Call<LoginResponse>?, response: Response<LoginResponse>?) {
                if (response != null && response.isSuccessful && !response.body()?.jwt.isNullOrEmpty()) {
                    dataWrapper.data = response.body()
                    var newUser = dataWrapper.data
                    onLoginCompleted(user, newUser, context)
                    liveData.value = dataWrapper
                } else {
                    // Any non-success outcome signs out the provider, so the user is never left
                    // half logged in after a rejected server login.
                    signOutByRegistrationType(user.registrationType)
                    val errorTitle = RetrofitUtils.handleErrorResponse(response)
                    dataWrapper.throwable = Throwable(errorTitle)
                    // Example: a 401 with no parsable body gives resultCode -1 and a null
                    // errorMessage. The transaction-id header is still read from the response if
                    // present.
                    val resultCode = response?.body()?.resultCode ?: -1
                    val errorMessage = response?.body()?.errorMessage
                    val registrationType = user.registrationType.value
                    val transactionId = response?.headers()?.get("transaction-id")
                    AnalyticsUtils.loginError(context, resultCode, errorMessage, registrationType, transactionId)

                    liveData.value = dataWrapper
                }
            }

        })
    }

    fun getGoogleSignInClient(context: Context): GoogleSignInClient {
        return GoogleLoginHelper().getGoogleSignInClient(context)
    }

    /**
     * Returns null when no user is stored.
     */
    fun getToken(): String? {
        return getUser()?.token
    }

    /**
     * Lookup order: Paper key "simplerUser", then the legacy file, then the interactor. The first
     * two paths copy the user into the interactor, so a later call normally ends at the
     * interactor.
     */
    fun getUser(): User? {
        var simplerUser: SimplerUser? = null
        var user: User? = null
        // Reading as Any? with a safe cast means a stored value of another type is treated as
        // absent instead of throwing.
        var registeredUser = Paper.book().read<Any?>("simplerUser")
        if (registeredUser != null) {
            simplerUser = registeredUser as? SimplerUser
        }
        if (simplerUser == null) {
            // Migrates a legacy user stored in a file
            val userFromFile = FilesUtils.loadSimplerUserFromFile() as? SimplerUser
            if (userFromFile != null) {
                simplerUser = userFromFile
                val context = SimplerApplication.getContext()
                // The conversion runs asynchronously. Its outcome reaches the app through
                // onLoginCompleted or a provider sign-out, not through this method's return value.
                convertToNewUser(context, simplerUser)

                val loginUser = User(
                        2,
                        registrationType = getRegistrationTypeByValue(simplerUser.registrationType),
                        token = simplerUser.token,
                        optionalIdentifier = simplerUser.username,
                        displayName = simplerUser.fullName,
                        email = simplerUser.email,
                        firstName = simplerUser.firstName,
                        lastName = simplerUser.lastName,
                        imageUrl = simplerUser.imageUrl
                )
                // The migrated user is saved before the file copy is cleared. Execution then
                // continues into the block below, which builds and stores the same user again.
                saveUser(loginUser)
                FilesUtils.saveSimplerUser(null)
            }
        }
        if (simplerUser != null) {
            user = User(
                    2,
                    registrationType = getRegistrationTypeByValue(simplerUser.registrationType),
                    token = simplerUser.token,
                    optionalIdentifier = simplerUser.username,
                    displayName = simplerUser.fullName,
                    email = simplerUser.email,
                    firstName = simplerUser.firstName,
                    lastName = simplerUser.lastName,
                    imageUrl = simplerUser.imageUrl
            )
            // Deleting the Paper entry after copying it to the interactor keeps the Paper branch
            // from running again on later calls.
            interactor.setUser(user)
            Paper.book().delete("simplerUser")
            return user
        }
        return interactor.getUser()
    }


    /**
     * A stored user whose token is empty counts as having no token.
     */
    fun hasToken(): Boolean {
        val token = getUser()?.token
        return !token.isNullOrEmpty()
    }

    fun isFacebookSession(): Boolean {
        return getUser()?.registrationType == RegistrationType.FACEBOOK
    }

    /**
     * Calls getUser up to twice, and each call reads storage again.
     */
    fun isSocialUser(): Boolean {
        if (getUser()?.registrationType == RegistrationType.FACEBOOK ||
                getUser()?.registrationType == RegistrationType.GOOGLE) {
            return true
        }
        return false
    }

    /**
     * The returned LiveData receives exactly one value. Cancel and error set it right away, and
     * success sets it later from the server login callback.
     */
    fun loginWithFacebook(context: Context, activity: Activity, callbackManager: CallbackManager): LiveData<DataWrapper<LoginResponse>> {

        val facebookLoginHelper = FacebookLoginHelper()
        val liveData = MutableLiveData<DataWrapper<LoginResponse>>()
        val dataWrapper = DataWrapper<LoginResponse>()
        facebookLoginHelper.login(context, activity, callbackManager, object : FacebookLoginListener {
            override fun onCancel() {
                // A cancelled Facebook dialog is reported with the same generic error text as
                // other failures.
                dataWrapper.throwable = Throwable(context.getString(R.string.Something_went_wrong))
                liveData.value = dataWrapper
            }

            override fun onError(message: String) {
                dataWrapper.throwable = Throwable(message)
                liveData.value = dataWrapper
            }

            override fun onSuccess(user: User) {
                loginWithSimpler(context, liveData, dataWrapper, user)
            }
        })
        return liveData
    }

    /**
     * When the helper cannot build a user from the ID token, the error value is set at once and no
     * network call is made.
     */
    fun loginWithGoogle(context: Context, googleIDToken: String): LiveData<DataWrapper<LoginResponse>> {
        val googleLoginHelper = GoogleLoginHelper()
        val liveData = MutableLiveData<DataWrapper<LoginResponse>>()
        val dataWrapper = DataWrapper<LoginResponse>()
        val googleLoginUser = googleLoginHelper.createUser(context, googleIDToken)
        if (googleLoginUser == null) {
            dataWrapper.setThrowable(Throwable(context.getString(R.string.Something_went_wrong)))
            liveData.value = dataWrapper
            return liveData
        }
        val user = User(
                registrationType = getRegistrationTypeByValue(googleLoginUser.registrationType),
                token = googleLoginUser.token,
                optionalIdentifier = googleLoginUser.username,
                displayName = googleLoginUser.fullName,
                email = googleLoginUser.email,
                firstName = googleLoginUser.firstName,
                lastName = googleLoginUser.lastName,
                imageUrl = googleLoginUser.imageUrl)
        // The same LiveData and wrapper are passed on, so the server result becomes this call's
        // single emitted value.
        loginWithSimpler(context, liveData, dataWrapper, user)
        return liveData
    }

    /**
     * Both callers in this class check the jwt first, so from them only the first branch runs. The
     * toast is posted to the main looper so it can be shown from any thread.
     */
    fun onLoginCompleted(user: User, loginResponse: LoginResponse, context: Context) {
        if (!loginResponse.jwt.isNullOrEmpty())
            onLoginCompleted(user, loginResponse.jwt, loginResponse.isDataExist, context)
        else Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, "Login failed: ${loginResponse.errorMessage}", Toast.LENGTH_SHORT).show()
        }
    }


    fun saveUser(user: User) {
        interactor.setUser(user)
    }


    fun signOut() {
        getUser()?.let {
            signOutByRegistrationType(it.registrationType)
        }
    }

    /**
     * Google cleanup runs in the sign-out callback, after the provider finishes. Facebook signs
     * out, then cleans up directly. Anonymous users get only the cleanup. Any other type falls
     * through with nothing done.
     */
    fun signOutByRegistrationType(regType: RegistrationType) {
        when (regType) {
            RegistrationType.GOOGLE -> {
                GoogleLoginHelper().signOut { logOutCleanUp() }
            }
            RegistrationType.FACEBOOK -> {
                FacebookLoginHelper().signOut()
                logOutCleanUp()
            }
            RegistrationType.ANONYMOUS -> {
                logOutCleanUp()
            }
            else -> {}
        }
    }


    @SuppressLint("CheckResult")
    fun onLoginCompleted(user: User, jwt: String, isDataExist: Boolean, context: Context) {
        Logger.e("UserManager onLoginCompleted")
        user.token = jwt;
        saveUser(user)
        EventBus.getDefault().post(LoginEvent(true))
        // The silent backup job is scheduled with true when the server reports that no data exists
        // for this user.
        BackupLogic.getInstance().scheduleSilentBackupJob(context, !isDataExist)
        CallerIdLogic.getInstance().refreshCallerIdEnabled()

        // Glide preload only warms the image cache for the profile picture; nothing is displayed.
        if (user.imageUrl != null) {
            Glide.with(SimplerApplication.getContext())
                    .load(user.imageUrl)
                    .preload()
        }

        FilesUtils.saveToPreferences("scoreSent", true)
    }


    /**
     * Same flow as the ID-token overload, except that the helper builds the user from a
     * GoogleSignInAccount.
     */
    fun loginWithGoogle(context: Context, account: GoogleSignInAccount): LiveData<DataWrapper<LoginResponse>> {
        val googleLoginHelper = GoogleLoginHelper()
        val liveData = MutableLiveData<DataWrapper<LoginResponse>>()
        val dataWrapper = DataWrapper<LoginResponse>()
        val googleLoginUser = googleLoginHelper.createUser(context, account)
        if (googleLoginUser == null) {
            dataWrapper.setThrowable(Throwable(context.getString(R.string.Something_went_wrong)))
            liveData.value = dataWrapper
            return liveData
        }
        val user = User(
                registrationType = getRegistrationTypeByValue(googleLoginUser.registrationType),
                token = googleLoginUser.token,
                optionalIdentifier = googleLoginUser.username,
                displayName = googleLoginUser.fullName,
                email = googleLoginUser.email,
                firstName = googleLoginUser.firstName,
                lastName = googleLoginUser.lastName,
                imageUrl = googleLoginUser.imageUrl)
        loginWithSimpler(context, liveData, dataWrapper, user)
        return liveData
    }

    companion object {
        private var instance: UserManager? = null

        /**
         * The instance is created on the first call and reused after that.
         */
        fun getInstance(): UserManager {
            if (instance == null) {
                instance = UserManager()
            }
            return instance!!
        }
    }
}
