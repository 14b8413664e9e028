/*
 * Holds the account session and the stored settings for the screens. Server answers for login,
 * registration, verification and appeals are reduced to a single authState, while profile,
 * announcement and location data sit in their own flows. Every token-bearing call goes through
 * PttManager.dmApiCall, which refreshes an expired token once. Password, registration and
 * device-code logins all pass through onLoggedIn, which saves the session and reloads the profile
 * and announcements. Settings are StateFlows over store.flow and are written back with setSetting.
 */
package id.landefen.free.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import id.landefen.free.net.AnnouncementItem
import id.landefen.free.net.ApiResult
import id.landefen.free.net.DeviceCodeApi
import id.landefen.free.net.DeviceCodeChallenge
import id.landefen.free.net.DeviceCodePreview
import id.landefen.free.net.LinkedPocDevice
import id.landefen.free.net.LocationProvinceOption
import id.landefen.free.net.LoginResult
import id.landefen.free.net.RakomApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import org.json.JSONObject

class AuthViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * This runs before the store property below, because Kotlin runs initializers in declaration
     * order. PttManager.store is lateinit, so reading it before init would throw.
     */
    init { PttManager.init(app) }
    private val store = PttManager.store

    val authState = MutableStateFlow<AuthState>(AuthState.Idle)
    /**
     * Only a saved refresh token counts as a session. Without one, loggedInUser starts null even
     * if a name is saved.
     */
    val loggedInUser = MutableStateFlow(store.getSavedName().takeIf { store.getRefreshToken() != null })
    val isVerified = MutableStateFlow(store.get(UserDataStore.IS_VERIFIED, false))
    val userProfile = MutableStateFlow<UserProfile?>(null)
    val locationRequired = MutableStateFlow(false)
    val publicAnnouncements = MutableStateFlow<List<AnnouncementItem>>(emptyList())
    val customIdStatus = MutableStateFlow(CustomIdStatus())
    val profileActionState = MutableStateFlow(ProfileActionState())
    val locationProvinces = MutableStateFlow<List<LocationProvinceOption>>(emptyList())
    val locationPrivacy = MutableStateFlow(LocationPrivacy())
    val locationPrivacyBusy = MutableStateFlow(false)
    val locationPrivacyError = MutableStateFlow<String?>(null)
    /** The e-mail of the last login that was refused as unverified, for the resend button. */
    var pendingEmail = ""

    /**
     * The flow starts eagerly in viewModelScope and is seeded with the value currently stored.
     * That way .value is correct from the first read, before store.flow emits.
     */
    private fun <T> setting(key: String, default: T): StateFlow<T> =
        store.flow(key, default).stateIn(viewModelScope, SharingStarted.Eagerly, store.get(key, default))
    fun setSetting(key: String, value: Any) = store.put(key, value)

    val keepScreenOn = setting("keep_screen_on", false)
    val keepScreenOnWhileTalking = setting("keep_screen_on_while_talking", false)
    val autoStartRadio = setting("auto_start_radio", false)
    val lcdColor = setting("lcd_color", "cyan")
    val bodyTheme = setting("body_theme", "original")
    val dmNotificationsEnabled = setting("dm_notifications", false)
    val hwPttEnabled = setting("hw_ptt_enabled", false)
    val voxEnabled = setting("vox_enabled", false)
    val pttIntroEnabled = setting("ptt_intro_enabled", true)
    val connectToneEnabled = setting("connect_tone_enabled", true)
    val micGain = setting("mic_gain", 1.0f)
    val startToneVolume = setting("start_tone_volume", 0.6f)
    val meEndToneVolume = setting("me_end_tone_volume", 0.6f)
    val remoteEndToneVolume = setting("remote_end_tone_volume", 0.6f)

    fun resetState() { authState.value = AuthState.Idle }

    /**
     * This runs after every flow above exists, so a restored session can load the profile and
     * announcements straight away.
     */
    init {
        if (loggedInUser.value != null) { syncUserProfile(); loadPublicAnnouncements() }
    }

    /**
     * Saves the session and clears the radio's auth-expired flag. It then sets the flows from the
     * login answer and starts the profile and announcement reloads. The returned name is read back
     * from the store after saving.
     */
    private fun onLoggedIn(login: LoginResult): String {
        store.saveSession(login)
        PttManager._authExpired.value = false
        val name = store.getSavedName()
        isVerified.value = login.isVerified
        locationRequired.value = login.needsLocation
        loggedInUser.value = name
        syncUserProfile()
        loadPublicAnnouncements()
        return name
    }

    /** Looks the e-mail up before the password step; true when an account has it. */
    suspend fun checkEmail(email: String): Boolean {
        authState.value = AuthState.CheckingEmail
        val raw = RakomApi.postJson("$BASE/api/auth/check-email", JSONObject().put("email", email.trim()))
        // For the return value, a failure, an error status or a missing exists field all count as
        // false. The state still tells them apart: a successful answer without exists gives
        // EmailNotFound, and anything else gives Error.
        val exists = raw is RakomApi.RawResponse.Body && raw.isSuccess && raw.json?.optBoolean("exists") == true
        authState.value = when {
            // This Success carries the marker __email_found__ instead of a user name, so observers
            // must tell it apart from a real login.
            exists -> AuthState.Success("__email_found__")
            raw is RakomApi.RawResponse.Body && raw.isSuccess -> AuthState.EmailNotFound
            else -> AuthState.Error(errorText(raw))
        }
        return exists
    }

    /**
     * Returns the launched Job. The outcome arrives only through authState, starting with Loading.
     */
    fun login(email: String, password: String) = viewModelScope.launch {
        authState.value = AuthState.Loading
        val raw = RakomApi.postJson("$BASE/api/auth/login", JSONObject().put("email", email.trim()).put("password", password))
        authState.value = loginOutcome(raw, email.trim(), registered = false)
    }

    fun register(name: String, email: String, password: String) = viewModelScope.launch {
        authState.value = AuthState.Loading
        val raw = RakomApi.postJson(
            "$BASE/api/auth/register",
            JSONObject().put("name", name.trim()).put("email", email.trim()).put("password", password),
        )
        authState.value = loginOutcome(raw, email.trim(), registered = true)
    }

    /**
     * A successful body with JSON logs in first, so NeedsLocation and Registered also leave a
     * saved session. needs_location wins over registered: a registration answer with
     * needs_location true gives NeedsLocation. Otherwise, the code field picks the state. A
     * Failure has no JSON, so it falls through to Error, as does an unknown code.
     */
    private fun loginOutcome(raw: RakomApi.RawResponse, email: String, registered: Boolean): AuthState {
        val json = (raw as? RakomApi.RawResponse.Body)?.json
        if (raw is RakomApi.RawResponse.Body && raw.isSuccess && json != null) {
            val name = onLoggedIn(RakomApi.loginResult(json))
            return when {
                json.optBoolean("needs_location") -> AuthState.NeedsLocation(name)
                registered -> AuthState.Registered
                else -> AuthState.Success(name)
            }
        }
        // Only EMAIL_NOT_VERIFIED sets pendingEmail, which resendVerification uses by default. For
        // a blocked account, appeal_status defaults to none.
        return when (json?.optString("code")) {
            "EMAIL_NOT_VERIFIED" -> { pendingEmail = email; AuthState.Unverified }
            "ACCOUNT_BLOCKED" -> AuthState.Blocked(email, errorText(raw), json.optString("appeal_status", "none"))
            "EMAIL_NOT_FOUND" -> AuthState.EmailNotFound
            else -> AuthState.Error(errorText(raw))
        }
    }

    /**
     * A Failure carries its own message. A body's message comes from RakomApi.extractError, which
     * is given the JSON and the status code.
     */
    private fun errorText(raw: RakomApi.RawResponse) = when (raw) {
        is RakomApi.RawResponse.Failure -> raw.message
        is RakomApi.RawResponse.Body -> RakomApi.extractError(raw.json, raw.code)
    }

    /**
     * The default is read at call time, so it is whatever pendingEmail holds at that moment.
     */
    fun resendVerification(email: String = pendingEmail) = viewModelScope.launch {
        val raw = RakomApi.postJson("$BASE/api/auth/resend-verification", JSONObject().put("email", email))
        authState.value = if (raw is RakomApi.RawResponse.Body && raw.isSuccess) AuthState.VerificationSent(email) else AuthState.Error(errorText(raw))
    }

    fun sendAppeal(email: String, message: String) = viewModelScope.launch {
        val raw = RakomApi.postJson("$BASE/api/auth/appeal", JSONObject().put("email", email).put("message", message))
        authState.value = if (raw is RakomApi.RawResponse.Body && raw.isSuccess) AuthState.AppealSent else AuthState.Error(errorText(raw))
    }

    /**
     * The profile is read first and the custom ID status second. A failed profile read changes
     * nothing. A failed status read leaves customIdStatus as it was.
     */
    fun syncUserProfile() = viewModelScope.launch {
        val result = PttManager.dmApiCall { RakomApi.profile(it) }
        if (result is ApiResult.Success) {
            val json = result.data
            // A JSON null becomes an empty path, since org.json's optString would return the text
            // null.
            val avatar = if (json.isNull("avatar_path")) "" else json.optString("avatar_path")
            (PttManager.dmApiCall { RakomApi.customIdStatus(it) } as? ApiResult.Success)?.let { customIdStatus.value = it.data }
            // The session may have ended while the calls ran: a logged-out user keeps no profile.
            if (store.getRefreshToken() == null) return@launch
            userProfile.value = UserProfile(json.optString("name"), json.optString("email"), json.optString("bio"), avatar)
            isVerified.value = json.optBoolean("is_verified")
            // The flag is stored so that after a restart isVerified starts from the last known
            // value.
            store.put(UserDataStore.IS_VERIFIED, isVerified.value)
            locationRequired.value = json.optBoolean("needs_location")
        }
    }

    /** Busy while the call runs, then its message; the profile is read again either way. */
    private fun profileAction(done: String, call: suspend (String) -> ApiResult<Any>) = viewModelScope.launch {
        // A fresh state object is used here, so any earlier message is dropped when the call
        // starts.
        profileActionState.value = ProfileActionState(busy = true)
        profileActionState.value = when (val result = PttManager.dmApiCall(call)) {
            is ApiResult.Success -> ProfileActionState(message = done)
            is ApiResult.Error -> ProfileActionState(message = result.message, isError = true)
        }
        syncUserProfile()
    }

    /**
     * Each action sends only its own field, and on success it shows the fixed text given here.
     */
    fun updateName(name: String) = profileAction("Nama disimpan.") { RakomApi.updateProfile(it, JSONObject().put("name", name)) }
    fun updateBio(bio: String) = profileAction("Bio disimpan.") { RakomApi.updateProfile(it, JSONObject().put("bio", bio)) }
    fun setCustomId(code: String) = profileAction("ID khusus disimpan.") { RakomApi.setCustomId(it, code) }
    fun deleteProfilePhoto() = profileAction("Foto dihapus.") { RakomApi.deleteAvatar(it) }

    /**
     * Without a token, a failed read keeps the last list.
     */
    fun loadPublicAnnouncements() = viewModelScope.launch {
        (RakomApi.publicAnnouncements() as? ApiResult.Success)?.let { publicAnnouncements.value = it.data }
    }

    /**
     * The server logout is called only when an access token exists, and its result is not checked.
     * The local session is cleared either way.
     */
    fun logout() = viewModelScope.launch {
        store.getAccessToken()?.let { RakomApi.logout(it) }
        store.clearSession()
        // Channel history lives in the radio engine, so it is cleared there.
        PttManager.channelHistory.value = emptyList()
        userProfile.value = null
        isVerified.value = false
        locationRequired.value = false
        loggedInUser.value = null
    }

    /** Called when the session can no longer be refreshed. */
    fun dropSession() {
        // Only the shown user is cleared here. isVerified, locationRequired and the stored session
        // stay as they are, unlike in logout.
        userProfile.value = null
        loggedInUser.value = null
    }

    /**
     * Sends this device's ID, brand and model, with the platform name android, to open a
     * device-code login.
     */
    suspend fun createNumberLogin(): ApiResult<DeviceCodeChallenge> =
        DeviceCodeApi.create(DeviceInfoHelper.deviceInfo(getApplication()), "android")
    /**
     * Finishes a device-code login through the same onLoggedIn as a password login. Only
     * NeedsLocation or Success can result here.
     */
    fun completeNumberLogin(login: LoginResult) {
        val name = onLoggedIn(login)
        authState.value = if (login.needsLocation) AuthState.NeedsLocation(name) else AuthState.Success(name)
    }
    suspend fun inspectNumberCode(code: String) = PttManager.dmApiCall { DeviceCodeApi.inspect(it, code) }
    suspend fun approveNumberCode(preview: DeviceCodePreview) = PttManager.dmApiCall { DeviceCodeApi.approve(it, preview) }
    suspend fun approveNumberCode(preview: DeviceCodePreview, name: String) =
        PttManager.dmApiCall { DeviceCodeApi.approve(it, preview, name) }
    suspend fun linkedPocDevices(): ApiResult<List<LinkedPocDevice>> = PttManager.dmApiCall { DeviceCodeApi.linkedPocDevices(it) }
    suspend fun renameLinkedPocDevice(id: String, name: String) = PttManager.dmApiCall { DeviceCodeApi.renameLinkedPocDevice(it, id, name) }
    suspend fun revokeLinkedPocDevice(id: String) = PttManager.dmApiCall { DeviceCodeApi.revokeLinkedPocDevice(it, id) }

    /**
     * Clears only the message and keeps busy and isError, so an observer shows each message once.
     */
    fun consumeProfileActionMessage() { profileActionState.value = profileActionState.value.copy(message = null) }

    /** cityId names a city of another country; detected is what the device found, if it was used. */
    suspend fun updateRequiredLocation(country: String?, province: String?, city: String?, cityId: Int?, detected: LocationResult?): ApiResult<Unit> {
        // org.json's put removes a key when given null, so a null city_id or city is left out of
        // the payload rather than sent as null.
        val payload = JSONObject().put("country", country).put("province", province).put("city", city).put("city_id", cityId)
        // detected is nested under its own key only when the device found a place.
        detected?.let { payload.put("detected", JSONObject().put("country", it.country).put("province", it.province).put("city", it.city)) }
        return PttManager.dmApiCall { RakomApi.updateRequiredLocation(it, payload) }
    }

    /** Remembers the confirmed area on the device; a failing store never blocks the login. */
    fun saveManualLocationSafely(province: String?, city: String?) {
        // Any exception is swallowed. If the second put fails, the province stays saved without
        // the city.
        runCatching { store.put("manual_province", province); store.put("manual_city", city) }
    }
    fun confirmLocationSaved() { locationRequired.value = false }

    /** Fills locationPrivacy and locationProvinces for the location dialog. */
    fun loadLocationPrivacy() = viewModelScope.launch {
        // Only the error is reset. Each failed read keeps the previous value. The privacy read
        // uses the token, while the location options are read without one.
        locationPrivacyError.value = null
        (PttManager.dmApiCall { RakomApi.getLocationPrivacy(it) } as? ApiResult.Success)?.let { locationPrivacy.value = it.data }
        (RakomApi.getPublicLocationOptions() as? ApiResult.Success)?.let { locationProvinces.value = it.data }
    }

    /**
     * busy goes true, the save runs, and busy goes false on either result. The error is set only
     * on failure, and privacy is updated only on success.
     */
    fun saveLocationPrivacy(mode: String, province: String?, city: String?) = viewModelScope.launch {
        locationPrivacyError.value = null
        locationPrivacyBusy.value = true
        // The dialog closes on the end of a save it saw start, so it sees the start even when the answer comes at once.
        yield()
        val payload = JSONObject().put("mode", mode).put("province", province).put("city", city)
        when (val result = PttManager.dmApiCall { RakomApi.saveLocationPrivacy(it, payload) }) {
            is ApiResult.Success -> locationPrivacy.value = result.data
            is ApiResult.Error -> locationPrivacyError.value = result.message
        }
        locationPrivacyBusy.value = false
    }

    private companion object { const val BASE = "https://backend.example" }
}
