package com.telrizo.sdk.tracking

import android.content.Context
import android.content.SharedPreferences
import com.telrizo.sdk.utils.Logger
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.random.Random

class UserManager(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    private var userId: String = ""
    private var isAnonymous: Boolean = true
    // Read by event creation on coroutine threads while the app writes it, so every use holds
    // the lock.
    private var traits: MutableMap<String, Any?> = mutableMapOf()

    companion object {
        private const val TAG = "UserManager"
        private const val PREFS_NAME = "telrizo_user"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_IS_ANONYMOUS = "is_anonymous"
        private const val KEY_TRAITS = "traits"
        private const val ANONYMOUS_PREFIX = "anon_"
    }

    init {
        loadUserData()
    }

    /**
     * Format is "anon_" plus 10 random characters, an underscore and the epoch milliseconds, so
     * the prefix marks the ID as anonymous.
     */
    private fun generateAnonymousUserId(): String {
        val randomPart = generateRandomString(10)
        val timestamp = System.currentTimeMillis()
        return "$ANONYMOUS_PREFIX${randomPart}_$timestamp"
    }

    private fun generateRandomString(length: Int): String {
        val chars = "abcdefghijklmnopqrstuvwxyz0123456789"
        // Draws from 36 symbols per position, so 10 positions give 36^10 possible strings before
        // the timestamp is added.
        return (1..length)
            .map { chars[Random.nextInt(chars.length)] }
            .joinToString("")
    }

    private fun loadUserData() {
        val storedUserId = prefs.getString(KEY_USER_ID, null)
        // A missing flag defaults to true, matching the generated ID below.
        isAnonymous = prefs.getBoolean(KEY_IS_ANONYMOUS, true)

        userId = if (storedUserId != null) {
            storedUserId
        } else {
            // First launch only: the new ID is stored at once so later launches load the same ID
            // instead of creating another.
            val newId = generateAnonymousUserId()
            prefs.edit()
                .putString(KEY_USER_ID, newId)
                .putBoolean(KEY_IS_ANONYMOUS, true)
                .apply()
            Logger.d(TAG, "Generated new anonymous userId: $newId")
            newId
        }

        val traitsJson = prefs.getString(KEY_TRAITS, null)
        if (traitsJson != null) {
            try {
                val type = object : TypeToken<MutableMap<String, Any>>() {}.type
                // Gson maps JSON numbers to Double when the target is Any, so a stored 42 comes
                // back as 42.0. A stored "null" yields null, hence the empty-map fallback.
                traits = gson.fromJson(traitsJson, type) ?: mutableMapOf()
            } catch (e: Exception) {
                Logger.w(TAG, "Failed to load traits", e)
                traits = mutableMapOf()
            }
        }

        Logger.d(TAG, "Loaded user data - userId: $userId, isAnonymous: $isAnonymous")
    }

    /**
     * Identify a user with their unique identifier and optional traits
     *
     * @param newUserId Unique identifier for the user (e.g., database ID, email, etc.)
     * @param newTraits Optional traits about the user (name, email, etc.)
     */
    @Synchronized
    fun identify(newUserId: String, newTraits: Map<String, Any?> = emptyMap()) {
        userId = newUserId
        isAnonymous = false
        // Traits are merged rather than replaced: traits gathered while anonymous stay, and
        // matching keys take the new value.
        traits.putAll(newTraits)

        prefs.edit()
            .putString(KEY_USER_ID, newUserId)
            .putBoolean(KEY_IS_ANONYMOUS, false)
            .putString(KEY_TRAITS, gson.toJson(traits))
            .apply()

        Logger.d(TAG, "User identified: $newUserId with ${traits.size} traits")
    }

    /**
     * Update user traits
     *
     * @param newTraits Traits to update or add
     */
    @Synchronized
    fun updateTraits(newTraits: Map<String, Any?>) {
        traits.putAll(newTraits)
        prefs.edit()
            .putString(KEY_TRAITS, gson.toJson(traits))
            .apply()
        Logger.d(TAG, "Traits updated: ${newTraits.keys}")
    }

    /**
     * Get current user traits
     */
    @Synchronized
    fun getTraits(): Map<String, Any?> = traits.toMap()

    /**
     * Get a specific trait value
     */
    @Synchronized
    fun getTrait(key: String): Any? = traits[key]

    /**
     * Reset user to anonymous state
     */
    @Synchronized
    fun reset() {
        userId = generateAnonymousUserId()
        isAnonymous = true
        // The in-memory map and the stored key are both cleared so that a later load starts with
        // no traits.
        traits.clear()

        prefs.edit()
            .putString(KEY_USER_ID, userId)
            .putBoolean(KEY_IS_ANONYMOUS, true)
            .remove(KEY_TRAITS)
            .apply()

        Logger.d(TAG, "User reset - new anonymous userId: $userId")
    }

    /**
     * Get current userId (may be anonymous or identified)
     * Always returns non-null since anonymous ID is generated if needed
     */
    fun getUserId(): String = userId

    /**
     * Check if current user is anonymous (not identified)
     */
    fun isAnonymous(): Boolean = isAnonymous

    /**
     * Check if current user has been identified
     */
    fun isIdentified(): Boolean = !isAnonymous

    /**
     * Get effective userId for tracking (same as getUserId)
     */
    fun getEffectiveUserId(): String = userId

    @Synchronized
    fun getUserContext(): Map<String, Any> {
        // "isIdentified" is always present, while "userTraits" appears only when at least one
        // trait exists.
        val context = mutableMapOf<String, Any>(
            "isIdentified" to !isAnonymous
        )

        if (traits.isNotEmpty()) {
            // A copy is returned, so callers cannot change the internal map through it.
            context["userTraits"] = traits.toMap()
        }

        return context
    }
}
