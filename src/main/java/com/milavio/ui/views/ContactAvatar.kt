package com.milavio.ui.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey
import com.milavio.R
import com.milavio.domain.features.user.models.User
import com.milavio.logic.ContactsLogic
import com.milavio.logic.SettingsLogic
import com.milavio.utils.ThemeUtils
import com.milavio.utils.UiUtils

/**
 * A custom view that encapsulates avatar display, including showing a contact photo
 * or a colored background with initials/letter.
 */
class ContactAvatar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    // View references
    private lateinit var photoImageView: ImageView
    private lateinit var backgroundImageView: ImageView
    private lateinit var nameText: TextView
    private lateinit var personImageView: ImageView

    init {
        // Inflate our custom layout into this FrameLayout
        LayoutInflater.from(context).inflate(R.layout.contact_avatar_layout, this, true)
        initViews()
    }

    /**
     * Initialize all subviews.
     */
    private fun initViews() {
        photoImageView = findViewById<ImageView>(R.id.contact_photo_image_view)!!
        backgroundImageView = findViewById<ImageView>(R.id.background_image_view)!!
        nameText = findViewById<TextView>(R.id.name_text_view)!!
        personImageView = findViewById<ImageView>(R.id.person_image_view)!!
    }

    /**
     * Builds at most two uppercase characters. Examples: "john smith" gives "JS", "Mary Ann Lee"
     * gives "ML" (first and last parts only), "42" gives "#", "3 kings" gives "3K" (a non-letter
     * first initial is kept when there are several parts), and " john" gives "#J".
     */
    private fun computeInitials(name: String?): String {
        if (name.isNullOrEmpty()) return "#"  // fallback symbol for null/empty name

        // Split by whitespace and drop trailing empty segments
        val parts = name.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }
        if (parts.isEmpty()) {
            return "#"  // handles rare case where name consists only of spaces
        }

        val first = parts[0]
        val firstChar = if (first.isNotEmpty()) first[0] else '#'

        return when (parts.size) {
            1 -> {
                // Only one part
                if (firstChar.isLetter()) {
                    firstChar.toString().uppercase()
                } else "#"  // if it's not a letter (digit, symbol, etc.)
            }
            else -> {
                // 2 or more parts
                val last = parts.last()
                val lastChar = if (last.isNotEmpty()) last[0] else '#'
                // A non-letter second initial falls back to '#'
                val second = if (lastChar.isLetter()) lastChar else '#'
                "${firstChar}${second}".uppercase()
            }
        }
    }

    /**
     * Internal helper to load an avatar from URI (Glide) or fallback to initials if no URI exists.
     *
     * @param name        The contact's name to show initials if no photo is found.
     * @param contactId   The contact ID used to look up the photo URI.
     * @param highRes     Load high-resolution (true) or thumbnail (false).
     * @param placeHolder Whether to show a placeholder while the photo loads.
     */
    private fun loadAvatar(name: String?, contactId: Long, highRes: Boolean, placeHolder: Boolean) {
        // By default, show the photo view; hide the fallback views
        photoImageView.visibility = VISIBLE
        backgroundImageView.visibility = GONE
        nameText.visibility = GONE
        personImageView.visibility = GONE

        // Attempt to load contact photo from system
        val imageUri = UiUtils.getContactPhotoUri(context, contactId, highRes)
        if (imageUri != null) {
            // The photo version is part of Glide's cache key, so a changed photo behind the same
            // URI is fetched again rather than served from cache.
            val photoVersion = ContactsLogic.getInstance().getPhotoVersion(contactId)
            val options = RequestOptions()
                .signature(ObjectKey(photoVersion))
                .centerCrop()
                .circleCrop()

            // Apply placeholder if requested
            if (placeHolder) {
                options.placeholder(ThemeUtils.getContactAvatarPlaceHolder())
            }

            // Load the contact photo from URI into photoImageView
            Glide.with(this)
                .load(imageUri)
                .apply(options)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(photoImageView)
        } else {
            // No photo found -> show initials
            showFirstLetter(name, contactId)
        }
    }

    fun setExtremeLargeLetter() {
        // Sizes are in sp, so the letter scales with the user's font-size setting. This only
        // changes the text size and does not choose which views are visible.
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48f)
    }

    /**
     * Immediately show a pre-computed initials string.
     */
    fun setInitialsManually(initials: String) {
        nameText.text = initials
    }

    fun setLargeLetter() {
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
    }

    /**
     * Load an avatar from a URL, falling back to initials if loading fails.
     */
    fun showAvatarByUrl(imageUrlStr: String, fallbackName: String?) {
        photoImageView.visibility = VISIBLE
        backgroundImageView.visibility = GONE
        nameText.visibility = GONE
        personImageView.visibility = GONE

        val options = RequestOptions()
            .placeholder(ThemeUtils.getContactAvatarPlaceHolder())
            .centerCrop()
            .circleCrop()

        val listener = object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?, model: Any?, target: Target<Drawable>,
                isFirstResource: Boolean
            ): Boolean {
                // Returning true stops Glide from putting an error drawable into photoImageView.
                // The initials view replaces the photo instead, colored for id 0.
                showFirstLetter(fallbackName ?: "#", 0)
                return true
            }

            override fun onResourceReady(
                resource: Drawable, model: Any, target: Target<Drawable>?,
                dataSource: DataSource, isFirstResource: Boolean
            ): Boolean {
                // Returning false lets Glide set the loaded drawable and run the cross-fade as
                // usual.
                return false
            }
        }

        Glide.with(this)
            .load(imageUrlStr)
            .apply(options)
            .listener(listener)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(photoImageView)
    }

    /**
     * Show an avatar from a bitmap image.
     */
    @Deprecated("Do not use user's getAvatar()")
    fun showBitmapOnUI(bitmap: Bitmap) {
        photoImageView.visibility = VISIBLE
        backgroundImageView.visibility = GONE
        nameText.visibility = GONE
        personImageView.visibility = GONE

        photoImageView.setImageBitmap(bitmap)
    }

    fun showContactAvatar(name: String?, image: Bitmap?) {
        if (image != null) {
            // Display image
            photoImageView.visibility = VISIBLE
            backgroundImageView.visibility = GONE
            nameText.visibility = GONE
            personImageView.visibility = GONE

            val options = RequestOptions()
                .centerCrop()
                .circleCrop()
                .placeholder(ThemeUtils.getContactAvatarPlaceHolder())

            Glide.with(this)
                .load(image)
                .apply(options)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(photoImageView)
        } else {
            // Display first letter
            showFirstLetter(name, -1)
        }
    }

    /**
     * Similar to showContactAvatar, but without a placeholder fallback.
     */
    fun showContactAvatarNoPlaceHolder(name: String?, contactId: Long, highRes: Boolean) {
        loadAvatar(name, contactId, highRes, false)
    }

    fun showFirstLetter(name: String?, id: Long) {
        backgroundImageView.visibility = VISIBLE
        photoImageView.visibility = GONE
        nameText.visibility = VISIBLE
        personImageView.visibility = GONE

        val computedLetter = computeInitials(name)
        nameText.text = computedLetter
        val color: Int = UiUtils.getContactAvatarColor(id)
        backgroundImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    /**
     * Show the colored background with either the name text or, for a missing
     * contact or name, the person icon.
     */
    fun showFirstLetterOnUI(name: String?, contactId: Long) {
        backgroundImageView.visibility = VISIBLE
        photoImageView.visibility = GONE
        // This method never sets nameText.text, so when the text is shown it keeps whatever was
        // set earlier, for example by setInitialsManually.
        if (contactId == -1L
            || name.isNullOrEmpty()
        ) {
            nameText.visibility = GONE
            personImageView.visibility = VISIBLE
        } else {
            nameText.visibility = VISIBLE
            personImageView.visibility = GONE
        }

        val primaryColor = SettingsLogic.getPrimaryColor()
        // Only positive ids get a per-contact color. Zero and -1 fall back to the primary color.
        val color: Int = if (contactId > 0) {
            UiUtils.getContactAvatarColor(contactId)
        } else {
            primaryColor
        }
        backgroundImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    /**
     * Show the user's profile image from its URL, or the initials of the full name.
     */
    @Deprecated("user's getAvatar deprecated")
    fun showProfileAvatar(user: User) {
        val imageUrl = user.imageUrl
        if (imageUrl.isNullOrEmpty()) {
            // A null or empty URL skips Glide entirely and shows the initials colored for id 0.
            showFirstLetter(user.fullName, 0)
        } else {
            // Load the user's avatar from URL with a fallback to first letter
            showAvatarByUrl(imageUrl, user.fullName)
        }
    }

    /**
     * Load avatar from a contact's photo URI if any, or display the initials fallback.
     */
    fun showContactAvatar(name: String?, contactId: Long, highRes: Boolean) {
        loadAvatar(name, contactId, highRes, true)
    }
}
