package com.milavio.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.milavio.application.SimplerApplication;
import com.milavio.logic.SettingsLogic;

import java.io.InputStream;

/**
 * Toasts, button styling, contact photos and placeholders, avatar and checkbox colours.
 */
public class UiUtils {

    // Android L palette used by the MIX contact colour
    private static final int[] PALETTE = {0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD, 0xFF7986CB,
            0xFF64B5F6, 0xFF4FC3F7, 0xFF4DD0E1, 0xFF4DB6AC, 0xFF81C784, 0xFFAED581, 0xFFFF8A65,
            0xFFA1887F, 0xFF90A4AE};
    private static final int GRAY = 0xFF9E9E9E;

    private static SettingsLogic.ContactColorEnum contactColor;
    private static ColorStateList checkboxColors;
    private static boolean checkboxLight;

    public static void makeToast(String message) {
        Toast.makeText(SimplerApplication.getContext(), message, Toast.LENGTH_SHORT).show();
    }

    public static void keepScreenOn(Activity activity, boolean on) {
        if (activity == null) return;
        if (on) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void styleEnabledButton(Button button, int color) {
        ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(color));
        button.setTextColor(Color.WHITE);
    }

    /** The same colour at 40% alpha, with faded text. */
    public static void styleDisabledButton(Button button, int color) {
        ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf((color & 0x00FFFFFF) | 0x66000000));
        button.setTextColor(0x99FFFFFF);
    }

    /** Darkens the colour as the status bar does: HSV value times 0.8. */
    public static int getPrimaryDarkColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /** Re-reads the contact colour setting. */
    public static void initContactColor() {
        contactColor = SettingsLogic.getInstance().getContactColorEnum();
    }

    public static int getContactAvatarColor(long contactId) {
        if (contactColor == null) initContactColor();
        switch (contactColor) {
            case MIX: return PALETTE[(int) (Math.abs(contactId) % PALETTE.length)];
            case THEME_COLOR: return SettingsLogic.getPrimaryColor();
            default: return GRAY;
        }
    }

    /** Rebuilds the checkbox colours: checked is the primary colour, unchecked the theme's icon colour. */
    public static void initCheckboxColorStateList() {
        checkboxLight = ThemeUtils.isCurrentThemeLight();
        int unchecked = ContextCompat.getColor(SimplerApplication.getContext(), ThemeUtils.getSideMenuIconsColorResId());
        checkboxColors = new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{SettingsLogic.getPrimaryColor(), unchecked});
    }

    public static ColorStateList getCheckboxColorStateList(Context context) {
        if (checkboxColors == null || checkboxLight != ThemeUtils.isCurrentThemeLight()) initCheckboxColorStateList();
        return checkboxColors;
    }

    /** The contact's photo uri, or null when it has none. */
    public static Uri getContactPhotoUri(Context context, long contactId, boolean highRes) {
        String column = highRes ? ContactsContract.Contacts.PHOTO_URI : ContactsContract.Contacts.PHOTO_THUMBNAIL_URI;
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        try (Cursor c = context.getContentResolver().query(contactUri, new String[]{column}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) return Uri.parse(c.getString(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Loads the contact's photo cut to a circle, or shows the theme placeholder. */
    public static void loadContactRoundImageAsync(Context context, long contactId, ImageView imageView) {
        int placeHolder = ThemeUtils.getContactAvatarPlaceHolder();
        Uri uri = contactId > 0 ? getContactPhotoUri(context, contactId, false) : null;
        if (uri == null) {
            Glide.with(context).clear(imageView);
            imageView.setImageResource(placeHolder);
            return;
        }
        Glide.with(context).load(uri)
                .apply(new RequestOptions().circleCrop().placeholder(placeHolder).error(placeHolder))
                .into(imageView);
    }

    /** The contact's full-size photo, or null. */
    public static Bitmap getContactSquarePhotoBitmapUiThread(long contactId, ContentResolver cr) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(cr, contactUri, true)) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap getContactRoundPhotoBitmapUiThread(long contactId, ContentResolver cr) {
        return roundBitmap(getContactSquarePhotoBitmapUiThread(contactId, cr));
    }

    public static int getContactRoundPlaceHolder(long contactId) {
        return ThemeUtils.getContactAvatarPlaceHolder();
    }

    public static int getContactSquarePlaceHolder(long contactId) {
        return ThemeUtils.getContactAvatarPlaceHolder();
    }

    /** Cuts the centre square of the bitmap to a circle; null stays null. */
    public static Bitmap roundBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawOval(new RectF(0, 0, size, size), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2, top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return out;
    }

    /** Scales the bitmap to fill width x height and crops the overflow evenly. */
    public static Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        float scale = Math.max((float) newWidth / source.getWidth(), (float) newHeight / source.getHeight());
        float w = scale * source.getWidth(), h = scale * source.getHeight();
        float left = (newWidth - w) / 2, top = (newHeight - h) / 2;
        Bitmap out = Bitmap.createBitmap(newWidth, newHeight, source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(source, null, new RectF(left, top, left + w, top + h), new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /** A primary-colour circle with the filter icon in white on top. */
    public static Drawable createFilterImage(Context context, int imageId) {
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(SettingsLogic.getPrimaryColor());
        Drawable icon = ContextCompat.getDrawable(context, imageId).mutate();
        icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{circle, icon});
        int inset = icon.getIntrinsicWidth() / 4;
        layers.setLayerInset(1, inset, inset, inset, inset);
        return layers;
    }
}
