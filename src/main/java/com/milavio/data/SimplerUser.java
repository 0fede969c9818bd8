/*
 * Holds a user's profile, token and auth code, fills device-derived fields at construction, and
 * serializes itself by hand. The constructor stores the given name, email, registration type and
 * username, then reads phone number, country and language from the device. writeObject and
 * readObject handle the fields in one fixed order with a version number first, and the avatar
 * bitmap travels as raw JPEG bytes. The two methods must stay in step, because every field is read
 * back by position.
 */
package com.milavio.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.TelephonyManager;

import com.milavio.logic.PackageLogic;
import com.milavio.utils.PermissionUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;

public class SimplerUser implements Serializable {

    /**
     * Must stay fixed for previously written objects to deserialize; changing it makes them
     * unreadable.
     */
    static final long serialVersionUID = -3568078018284425803L;

    /**
     * Version of the serialized layout; version 2 adds the image URL at the end of the stream.
     */
    private int _version = 2;
    private int _registrationType;
    private String _token;
    private String _username;
    private String _authCode;
    private Bitmap _avatar;
    private String _email;
    private String _fullName;
    private String _firstName;
    private String _lastName;
    private String _gender;
    private String _birthDate;
    private String _language;
    private String _country;
    private String _phoneNumber;
    private String _imageUrl;

    public SimplerUser(Context context, String name, String email,
                       int regType, String username) {
        // Delegates, reusing regType for the registration code argument.
        this(context, name, email, regType, username, regType);
    }

    @SuppressLint("MissingPermission")
    public SimplerUser(Context context, String fullName, String email, int regType, String username, int regCode) {

        _fullName = fullName;
        _email = email;
        _registrationType = regType;
        _username = username;

        // The phone number is read only when PackageLogic reports a dialer or contacts app and
        // phone permissions are granted. Otherwise it is the empty string, not null.
        boolean canAccessPhoneState = false;

        if(PackageLogic.getInstance().isDialerApp() || PackageLogic.getInstance().isContactsApp()) {
            canAccessPhoneState = true;
        }

        // The TelephonyManager is still needed for the country even when the phone number is
        // skipped.
        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if(canAccessPhoneState && PermissionUtils.hasPhonePermissions(context)) {
            _phoneNumber = tManager.getLine1Number();
        }
        else {
            _phoneNumber = "";
        }

        // Country comes from the SIM and falls back to the network when the SIM gives null or
        // empty; a result of "us" is stored as "US".
        _country = tManager.getSimCountryIso();

        if(_country == null || _country.isEmpty()) {
            _country = tManager.getNetworkCountryIso();
        }

        if(_country != null) {
            _country = _country.toUpperCase();
        }

        // The language is uppercased the same way, so "en" becomes "EN".
        _language = Locale.getDefault().getLanguage();

        if(_language != null) {
            _language = _language.toUpperCase();
        }
    }

    /**
     * Reads fields in exactly the order writeObject writes them; moving one read shifts every
     * later field.
     */
    private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
        _version = is.readInt();
        _registrationType = is.readInt();
        _token = (String) is.readObject();
        _username = (String) is.readObject();
        _authCode = (String) is.readObject();

        // The avatar has no length prefix: bytes are read one at a time until read() returns -1,
        // and an empty run leaves the avatar null.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i;

        while ((i = is.read()) != -1)
            baos.write(i);

        byte[] b = baos.toByteArray();
        if (b.length > 0)
            _avatar = BitmapFactory.decodeByteArray(b, 0, b.length);
        else
            _avatar = null;

        _email = (String) is.readObject();
        _fullName = (String) is.readObject();
        _firstName = (String) is.readObject();
        _lastName = (String) is.readObject();
        _gender = (String) is.readObject();
        _birthDate = (String) is.readObject();
        _language = (String) is.readObject();
        _country = (String) is.readObject();
        _phoneNumber = (String) is.readObject();

        // Streams written before version 2 end after the phone number, so the image URL is read
        // only for version 2 or later.
        if(_version < 2) {
            _imageUrl = null;
        }
        else {
            _imageUrl = (String) is.readObject();
        }
    }

    private void writeObject(ObjectOutputStream os) throws IOException {

        // Always writes version 2 whatever _version holds, so a user read from an older stream is
        // saved in the current layout.
        os.writeInt(2);
        os.writeInt(_registrationType);
        os.writeObject(_token);
        os.writeObject(_username);
        os.writeObject(_authCode);

        // Compresses the avatar to JPEG at quality 100. With no avatar, zero bytes are written,
        // which readObject takes as no avatar.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if(_avatar != null)
            _avatar.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        byte[] b = baos.toByteArray();
        os.write(b, 0, b.length);

        os.writeObject(_email);
        os.writeObject(_fullName);
        os.writeObject(_firstName);
        os.writeObject(_lastName);
        os.writeObject(_gender);
        os.writeObject(_birthDate);
        os.writeObject(_language);
        os.writeObject(_country);
        os.writeObject(_phoneNumber);
        // The image URL goes last, matching the version check in readObject.
        os.writeObject(_imageUrl);
    }

    public String getAuthCode() {
        return _authCode;
    }

    @Deprecated
    public Bitmap getAvatar() {
        return _avatar;
    }

    /**
     * The "image" value sent with the user info: 1 when there is an avatar to upload, 0 when
     * there is none (2, keep the server's image, is the caller's choice, never the user's).
     */
    public int getAvatarType() {
        return _avatar != null ? 1 : 0;
    }

    public String getBirthDate() {
        return _birthDate;
    }

    public String getCountry() {
        return _country;
    }

    public String getEmail() {
        return _email;
    }

    public String getFirstName() {
        return _firstName;
    }

    public String getFullName() {
        return _fullName;
    }

    public String getGender() {
        return _gender;
    }

    public String getImageUrl() {
        return _imageUrl;
    }

    public String getLanguage() {
        return _language;
    }

    public String getLastName() {
        return _lastName;
    }

    public String getPhoneNumber() {
        return _phoneNumber;
    }

    public int getRegistrationType() {
        return _registrationType;
    }

    public String getToken() {
        return _token;
    }

    public String getUsername() {
        return _username;
    }

    public void setAuthCode(String authCode) {
        this._authCode = authCode;
    }

    @Deprecated
    public void setAvatar(Bitmap avatar) {
        this._avatar = avatar;
    }

    public void setBirthDate(String birthDate) {
        this._birthDate = birthDate;
    }

    public void setCountry(String country) {
        this._country = country;
    }

    public void setEmail(String email) {
        this._email = email;
    }

    public void setFirstName(String firstName) {
        this._firstName = firstName;
    }

    public void setFullName(String fullName) {
        this._fullName = fullName;
    }

    public void setGender(String gender) {
        this._gender = gender;
    }

    public void setImageUrl(String imageUrl) {
        this._imageUrl = imageUrl;
    }

    public void setLanguage(String language) {
        this._language = language;
    }

    public void setLastName(String lastName) {
        this._lastName = lastName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this._phoneNumber = phoneNumber;
    }

    public void setRegistrationType(int registrationType) {
        this._registrationType = registrationType;
    }

    public void setToken(String token) {
        this._token = token;
    }

    public void setUsername(String username) {
        this._username = username;
    }
}
