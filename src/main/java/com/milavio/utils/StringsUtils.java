/*
 * Static string helpers for a contacts and dialer app: phone and e-mail lookup keys, fuzzy name
 * matching, localized call-log, backup and event date text, clickable legal-page links,
 * search-result highlighting and hex digests. The class is abstract and has no fields; every
 * method is static. Several date helpers read the shared application context and the app's chosen
 * locale from SettingsLogic. Name similarity is built in layers: display names are split into
 * parts, parts are compared by edit distance, and a greedy pass pairs the parts of two names. The
 * highlighting helpers at the end take a search index and a hit whose user data is a contact, and
 * all of them go through one private highlight call that returns null when nothing matched.
 */
package com.milavio.utils;

import com.algolia.search.HighlightResult;
import com.algolia.search.Hit;
import com.algolia.search.Index;
import com.milavio.data.contact.AlgoContact;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.milavio.R;
import com.milavio.application.SimplerApplication;
import com.milavio.logic.SettingsLogic;
import com.milavio.ui.activities.WebActivity;
import com.milavio.vcards.Phone;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public abstract class StringsUtils {

    /**
     * Each element becomes its String.valueOf text, so a null element becomes the string "null"
     * rather than a null entry.
     */
    public static String[] convertToStringArray(ArrayList<?> arrayList) {
        String[] strings = new String[arrayList.size()];
        for (int i = 0; i < arrayList.size(); i++)
            strings[i] = String.valueOf(arrayList.get(i));
        return strings;
    }

    /**
     * Keeps digits, '#', '*', '+', ',' and ';' and drops everything else, so "+1 (555) 010-2000"
     * becomes "+15550102000". Null gives an empty string rather than null.
     */
    public static String normalizePhoneNumber(String number) {
        if (number == null) return "";
        // Do not remove '+' character
        return number.replaceAll("[^\\d#*+,;]", "");
    }

    public static String getPhoneNumberMapKey(String number) {
        // The key is normally the number's last nine dial characters; see the two-argument form
        // for how they are picked.
        String result = getPhoneNumberMapKey(number, 9);
        if (result != null) return result;
        result = getPhoneNumberMapKey(number, 8);
        return result;
    }

    /**
     * Strips everything but digits, '#' and '*', so the '+' goes too, unlike normalizePhoneNumber.
     * It then keeps only the trailing digitsCount characters, so numbers that differ only in a
     * leading prefix share a key. With 9: "+1 (555) 123-4567" becomes "15551234567" and then
     * "551234567". Shorter results are returned whole, and null gives null.
     */
    public static String getPhoneNumberMapKey(String number, int digitsCount) {
        if (number == null) return null;
        number = number.replaceAll("[^\\d#*]", "");
        if (number.length() > digitsCount) {
            number = number.substring(number.length() - digitsCount);
        }
        return number;
    }

    /**
     * Only plain spaces are removed before the emptiness test, so text made of tabs or newlines
     * still counts as non-empty.
     */
    public static boolean isEditTextEmpty(EditText text) {
        return text.getText().toString().replace(" ", "").isEmpty();
    }

    /**
     * Lowercases with the default locale, so addresses that differ only in case map to one key.
     * Null or empty gives null.
     */
    public static String getEmailAddressMapKey(String email) {
        if (email == null || email.isEmpty()) return null;
        return email.toLowerCase(Locale.getDefault());
    }

    /**
     * True only when every space-separated keyword occurs somewhere in name, ignoring case and
     * order; "ann sm" matches "Smith, Anna". Consecutive spaces yield empty keywords, which match
     * anything.
     */
    public static boolean isContains(String name, String keyWords) {
        String[] list = keyWords.split(" ");
        for (String aList : list) {
            if (!name.toLowerCase().contains(aList.toLowerCase()))
                return false;
        }
        return true;
    }

    /**
     * Case-insensitive and true as soon as any one substring occurs in str; an empty list gives
     * false.
     */
    public static boolean isStringContainsSubs(String str, List<String> subStrings) {
        for (String s : subStrings) if (str.toLowerCase().contains(s.toLowerCase())) return true;
        return false;
    }

    /**
     * Unlike isStringContainsSubs, this comparison is case-sensitive. A null string or a null or
     * empty list throws IllegalArgumentException instead of returning false.
     */
    public static boolean isStringContains(String str, ArrayList<String> data) {
        if (str == null || data == null || data.isEmpty()) {
            throw new IllegalArgumentException("data is null or empty");
        }

        for (String tmp : data) {
            if (str.contains(tmp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whitespace-only strings count as empty, because the test runs on the trimmed text.
     */
    public static boolean isNullOrEmpty(String str) {
        if (str == null) return true;
        str = str.trim();
        return str.isEmpty();
    }

    /**
     * Accepts any text Long.parseLong accepts, including a leading sign. Null, blanks, decimals
     * and values beyond the long range all give false.
     */
    public static boolean isNumber(String number) {
        try {
            Long.parseLong(number);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Marks the terms-of-use and privacy-policy labels inside text as clickable links and puts the
     * result into textView. Each label is found case-insensitively; a label missing from text
     * simply gets no span.
     */
    public static void setPrivacyPolicySpan(final Context context, TextView textView, String text, final boolean useWhiteText) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(text);

        // Set link spans
        setSubtextSpan(stringBuilder, text, context.getString(R.string.Terms_of_use), new ClickableSpan() {
            @Override
            public void onClick(View view) {
                onTermsOfServiceClick(context);
            }

            // Underlines the link and, when useWhiteText is set, paints it white over the link
            // colour that the superclass call applies.
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                if (useWhiteText) {
                    ds.setColor(0xffffffff);
                }
            }
        });

        // The second label opens the privacy policy and is styled the same way.
        setSubtextSpan(stringBuilder, text, context.getString(R.string.privacy_policy), new ClickableSpan() {
            @Override
            public void onClick(View view) {
                onPrivacyPolicyClick(context);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                if (useWhiteText) {
                    ds.setColor(0xffffffff);
                }
            }
        });

        // Set text in TextView
        textView.setText(stringBuilder);
        // Without LinkMovementMethod the TextView would not route touches to the ClickableSpans,
        // so the links would render but never fire.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // ClickableSpan takes its colour from the paint's link colour, so this sets the colour of
        // both links unless useWhiteText overrides it.
        textView.setLinkTextColor(SettingsLogic.getPrimaryColor());
        // A transparent highlight hides the coloured background that a TextView otherwise shows
        // while a link is pressed.
        textView.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Builds the same two links as setPrivacyPolicySpan but returns them for the caller to
     * display. The caller's TextView must still enable a link movement method for clicks to fire,
     * and its link colour applies when useWhiteText is false.
     */
    public static Spanned getPrivacyPolicySpan(final Context context, String text, final boolean useWhiteText) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(text);

        // Set link spans
        setSubtextSpan(stringBuilder, text, context.getString(R.string.Terms_of_use), new ClickableSpan() {
            @Override
            public void onClick(View view) {
                onTermsOfServiceClick(context);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                if (useWhiteText) {
                    ds.setColor(0xffffffff);
                }
            }
        });

        setSubtextSpan(stringBuilder, text, context.getString(R.string.privacy_policy), new ClickableSpan() {
            @Override
            public void onClick(View view) {
                onPrivacyPolicyClick(context);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                if (useWhiteText) {
                    ds.setColor(0xffffffff);
                }
            }
        });

        return stringBuilder;
    }

    /**
     * Lowercases both strings to find the first occurrence of subText, then spans that range of
     * stringBuilder. The position comes from the lowercased copy but is applied to the builder's
     * original text, so the two must have the same length. Only the first occurrence is linked.
     */
    public static void setSubtextSpan(SpannableStringBuilder stringBuilder, String fullText, String subText, ClickableSpan spanText) {
        fullText = fullText.toLowerCase();
        subText = subText.toLowerCase();
        int i = fullText.indexOf(subText);
        if (i > -1) {
            stringBuilder.setSpan(spanText, i, i + subText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Opens the in-app web screen with the terms page address and the localized title as extras.
     * The intent is built on the application context but started with the given one.
     */
    public static void onTermsOfServiceClick(Context context) {
        Intent intent = new Intent(SimplerApplication.getContext(), WebActivity.class);
        intent.putExtra(WebActivity.URL_KEY, "https://www.vendor.example/terms-of-use");
        intent.putExtra(WebActivity.TITLE_KEY, context.getString(R.string.Terms_of_use));
        context.startActivity(intent);
    }

    public static void onPrivacyPolicyClick(Context context) {
        Intent intent = new Intent(SimplerApplication.getContext(), WebActivity.class);
        intent.putExtra(WebActivity.URL_KEY, "https://www.vendor.example/privacy-policy");
        intent.putExtra(WebActivity.TITLE_KEY, context.getString(R.string.privacy_policy));
        context.startActivity(intent);
    }

    /**
     * Same pattern for the identity-verification page, with its title taken from resources.
     */
    public static void onIdentityVerificationClick(Context context) {
        Intent intent = new Intent(SimplerApplication.getContext(), WebActivity.class);
        intent.putExtra(WebActivity.URL_KEY, "https://www.vendor.example/identity-verification");
        intent.putExtra(WebActivity.TITLE_KEY, context.getString(R.string.identity_verification));
        context.startActivity(intent);
    }

    /**
     * Unlike the other pages, the title here is the fixed text "CCPA" rather than a string
     * resource.
     */
    public static void onCCPAClick(Context context) {
        Intent intent = new Intent(SimplerApplication.getContext(), WebActivity.class);
        intent.putExtra(WebActivity.URL_KEY, "https://www.vendor.example/ccpa");
        intent.putExtra(WebActivity.TITLE_KEY, "CCPA");
        context.startActivity(intent);
    }

    /**
     * Lowercases the whole string with the default locale, then uppercases only the first
     * character, so "mARY ann" becomes "Mary ann". The string must have at least one character.
     */
    public static String capitalizeString(String str) {
        str = str.toLowerCase(Locale.getDefault());
        char[] arr = str.toCharArray();
        arr[0] = Character.toUpperCase(arr[0]);
        return new String(arr);
    }

    /**
     * Quotes are deleted before splitting, so "O'Neil" stays one part, "ONeil". The separators are
     * dashes, dots, whitespace runs, commas, brackets, braces, parentheses, colons, semicolons and
     * @ # % + $ = / \. Empty pieces between adjacent separators are dropped, so "Smith, John
     * (Work)" yields Smith, John and Work.
     */
    public static ArrayList<String> splitDisplayName(String displayName) {
        ArrayList<String> result = new ArrayList<>();
        displayName = displayName.replaceAll("'|\"", "");
        String[] data = displayName.split("-|\\.|\\s+|,|\\[|\\]|\\{|\\}|\\(|\\)|:|;|@|#|%|\\+|\\$|=|/|\\\\");
        for (String str : data) {
            if (!str.isEmpty()) result.add(str);
        }
        return result;
    }

    /**
     * Case-insensitive edit distance (insertions, deletions and substitutions) computed in a
     * single row. After each outer pass, costs[j] holds the distance from the first i characters
     * of str1 to the first j of str2. "kitten" against "sitting" gives 3.
     */
    public static int getLevenshteinDistance(String str1, String str2) {
        str1 = str1.toLowerCase(Locale.getDefault());
        str2 = str2.toLowerCase(Locale.getDefault());

        int[] costs = new int[str2.length() + 1];
        for (int i = 0; i < costs.length; i++)
            costs[i] = i;
        for (int i = 1; i <= str1.length(); i++) {
            costs[0] = i;
            // nw carries the diagonal value, the previous row's costs[j - 1], which costs[j - 1]
            // no longer holds once it is overwritten in this row.
            int nw = i - 1;
            for (int j = 1; j <= str2.length(); j++) {
                // Takes the smaller of a neighbour plus one (insert or delete) and the diagonal,
                // which costs nothing extra when the two characters match.
                int cj = Math.min(1 + Math.min(costs[j], costs[j - 1]), str1.charAt(i - 1) == str2.charAt(j - 1) ? nw : nw + 1);
                nw = costs[j];
                costs[j] = cj;
            }
        }
        return costs[str2.length()];
    }

    /**
     * Names count as similar when they have the same number of parts and differ by exactly one
     * edit overall. Otherwise both need at least two parts, and every part of the shorter must
     * pair with a distinct part of the longer. Identical names fail the first test, so two
     * identical one-part names give false.
     */
    public static boolean checkSimilarity(String name1, String name2) {
        ArrayList<String> nameParts1 = splitDisplayName(name1);
        ArrayList<String> nameParts2 = splitDisplayName(name2);
        if (nameParts1 == null || nameParts2 == null) return false;
        int partsAmount1 = nameParts1.size();
        int partsAmount2 = nameParts2.size();

        if (partsAmount1 == partsAmount2 && getLevenshteinDistance(name1, name2) == 1) return true;
        if (partsAmount1 < 2 || partsAmount2 < 2) return false;

        if (partsAmount1 < partsAmount2) {
            return matchNameParts(nameParts1, nameParts2);
        } else {
            return matchNameParts(nameParts2, nameParts1);
        }
    }


    /**
     * Greedy pairing: each short part takes the first unused long part that equals it or, while no
     * edit has been spent, lies within one edit. Only one edit is allowed across all pairs.
     * Example: short Jon, Smith against long John, A, Smith. Jon pairs with John at one edit;
     * Smith skips John, fails A because the edit is spent, and pairs with Smith, giving true.
     */
    private static boolean matchNameParts(ArrayList<String> shortNameParts, ArrayList<String> longNameParts) {
        // Holds both sides of every pair by text. A long part equal to any paired word is skipped.
        // A short part whose text is already in the set skips every candidate and so ends the
        // match with false.
        HashSet<String> set = new HashSet<>();
        int diff = 0;
        for (String shortName : shortNameParts) {
            boolean isAdded = false;
            for (String longName : longNameParts) {
                if (set.contains(longName)) continue;
                if (set.contains(shortName)) continue;
                if (shortName.equals(longName)) {
                    set.add(shortName);
                    set.add(longName);
                    isAdded = true;
                } else if (diff < 1) {
                    // Allow at most one character difference in total
                    int newDiff = diff + getLevenshteinDistance(shortName, longName);
                    if (newDiff <= 1) {
                        set.add(shortName);
                        set.add(longName);
                        isAdded = true;
                        diff = newDiff;
                    }
                }
                if (isAdded) break;
            }
            // One unpaired part of the shorter name is enough to reject the whole match.
            if (!isAdded) return false;
        }
        return true;
    }

    public static String getCallLogDateString(long date) {
        // Time of day only, using the shared application context.
        return getCallLogDateString(SimplerApplication.getContext(), date);
    }

    /** The day-bucket date of getCallLogDateString, led by the call count when above 1: "(3) Yesterday". */
    public static String getCallLogDateString(long date, int callsCount, Context context) {
        String text = getCallLogDateString(context, date, SettingsLogic.getInstance().getLocalization());
        return callsCount > 1 ? "(" + callsCount + ") " + text : text;
    }

    public static String getCallLogDurationString(long duration) {
        // Uses the shared application context for the unit labels.
        return getCallLogDurationString(SimplerApplication.getContext(), duration);
    }

    public static String getCallLogDateString(Context context, long date) {
        // Uses 24-hour form or an AM/PM marker to follow the device setting, formatted in the
        // app's chosen locale.
        String format = DateFormat.is24HourFormat(context) ? "HH:mm" : "hh:mm aa";
        return new SimpleDateFormat(format, SettingsLogic.getInstance().getLocalization()).format(date);
    }

    /**
     * Counts whole calendar days between the call and today in the default time zone. The same day
     * shows the device's time format, one day back shows Yesterday, two to six days back show the
     * weekday name, and anything older a short date. Weekday and date use the system locale.
     */
    public static String getCallLogDateString(Context context, long date, Locale locale) {
        LocalDate today = LocalDate.now();
        LocalDate logDate = new LocalDate(date);
        // Days.daysBetween counts calendar dates, so a call at 23:50 viewed at 00:10 is already
        // one day back.
        long daysBetween = Days.daysBetween(logDate, today).getDays();

        if (daysBetween == 0) {
            return android.text.format.DateFormat.getTimeFormat(context).format(date);
        } else if (daysBetween == 1) {
            return context.getString(R.string.Yesterday);
        } else if (daysBetween < 7) {
            Locale defaultLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
            return new DateTime(date).dayOfWeek().getAsText(defaultLocale);
        } else {
            java.text.DateFormat df = java.text.DateFormat.getDateInstance(
                    java.text.DateFormat.SHORT,
                    Resources.getSystem().getConfiguration().getLocales().get(0)
            );
            return df.format(date);
        }
    }

    /**
     * duration is in seconds. 3725 splits into 1 hour, 2 minutes and 5 seconds and reads "1 Hour 2
     * Mins 5 Secs" with the localized labels.
     */
    public static String getCallLogDurationString(Context context, long duration) {
        long hours = duration / 3600;
        long minutes = (duration % 3600) / 60;
        long seconds = duration % 60;

        StringBuilder builder = new StringBuilder();
        // Singular label for exactly one, plural otherwise; zero hours prints nothing.
        if (hours == 1) {
            builder.append(hours);
            builder.append(" ");
            builder.append(context.getString(R.string.Hour));
            builder.append(" ");
        } else if (hours > 0) {
            builder.append(hours);
            builder.append(" ");
            builder.append(context.getString(R.string.Hours));
            builder.append(" ");
        }

        if (minutes == 1) {
            builder.append(minutes);
            builder.append(" ");
            builder.append(context.getString(R.string.Min));
            builder.append(" ");
        } else if (hours > 0 || minutes > 0) {
            builder.append(minutes);
            builder.append(" ");
            builder.append(context.getString(R.string.Mins));
            builder.append(" ");
        }

        // Seconds always appear, so zero seconds gives "0 Secs".
        if (seconds == 1) {
            builder.append(seconds);
            builder.append(" ");
            builder.append(context.getString(R.string.Sec));
        } else {
            builder.append(seconds);
            builder.append(" ");
            builder.append(context.getString(R.string.Secs));
        }

        return builder.toString();
    }

    /**
     * fileSize is in bytes and is first cut down to whole kilobytes, dropping the remainder. Below
     * one megabyte the kilobyte count is shown with a floor of 1, so 500 bytes gives "1 KB".
     * Larger sizes show megabytes with up to two decimals: 1,600,000 bytes becomes 1562 KB and
     * then "1.53 MB".
     */
    public static String getFileSizeString(long fileSize) {
        fileSize = fileSize / 1024;
        double result = fileSize / 1024.0;
        DecimalFormat formatter = new DecimalFormat("#.##");
        if (result < 1) {
            if (fileSize < 1) fileSize = 1;
            return formatter.format(fileSize) + " KB";
        } else {
            return formatter.format(result) + " MB";
        }
    }

    /**
     * Parses an RFC 1123 style stamp with English day and month names; the zone written in the
     * text decides the instant. Any failure, including null input, gives -1.
     */
    public static long getMillisFromServerDate(String date) {
        java.text.DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getDefault());
        try {
            Date d = format.parse(date);
            return d.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Uses the same pattern as getMillisFromServerDate, but a string that fails to parse yields
     * the current time instead of a marker value.
     */
    public static Date getDateFromServerString(String startDateString) {
        java.text.DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getDefault());
        try {
            Date startDate = format.parse(startDateString);
            return startDate;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return new Date(System.currentTimeMillis());
    }

    public static String createBackupDateStringForServer(long date) {
        java.text.DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // Always formatted in GMT, whatever the device zone.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    /**
     * Links only spanText inside fullText, and the link opens the privacy policy. Matching,
     * colouring and touch handling work as in the four-argument form.
     */
    public static void setPrivacyPolicySpan(Context context, TextView textView, String spanText, String fullText, final boolean useWhiteText) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(fullText);

        // Set link spans
        setSubtextSpan(stringBuilder, fullText, spanText, new ClickableSpan() {
            @Override
            public void onClick(View view) {
                onPrivacyPolicyClick(context);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                if (useWhiteText) {
                    ds.setColor(0xffffffff);
                }
            }
        });
        // Set text in TextView
        textView.setText(stringBuilder);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setLinkTextColor(SettingsLogic.getPrimaryColor());
        textView.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Empty strings count as missing. Both present gives "company, title", so "Bakery" and
     * "Manager" give "Bakery, Manager". Only one present gives that one alone; neither gives null.
     */
    public static String createOrganizationString(String company, String title) {
        if (company != null && company.isEmpty()) company = null;
        if (title != null && title.isEmpty()) title = null;

        if (title != null) {
            if (company == null) return title;
            else return company + ", " + title;
        } else return company;
    }

    /**
     * srcStr is a ';'-separated list and targetStr holds space-separated search words. The first
     * segment that contains every word, ignoring case, becomes the text; if none does, the text is
     * empty.
     */
    public static Spannable createHighlightedText(int highlightColor, String srcStr, String targetStr) {
        String[] data = srcStr.split(";");
        String[] searchStr = targetStr.split(" ");
        String tmpStr = "";
        for (String str : data) {
            boolean isContainsAll = true;
            for (String search : searchStr) {
                if (str.toLowerCase().contains(search.toLowerCase())) continue;
                isContainsAll = false;
                break;
            }
            if (isContainsAll) {
                tmpStr = str;
                break;
            }
        }

        Log.d("Simmpler", "FullText: " + srcStr + " \t\t\t\t text: " + tmpStr);

        Spannable spanText = new SpannableString(tmpStr);
        int startIndex = 0;
        // Words are looked for left to right, each starting from the end of the previous hit, so
        // they are marked in the order typed. After a miss startIndex is -1, which indexOf treats
        // as 0, so the next word is searched from the beginning.
        for (String str : searchStr) {
            startIndex = tmpStr.toLowerCase().indexOf(str.toLowerCase(), startIndex);

            if (startIndex >= 0) {
                int count = str.length();
                int endIndex = startIndex + count;
                if (endIndex >= srcStr.length()) endIndex = srcStr.length();
                spanText.setSpan(new ForegroundColorSpan(highlightColor), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (endIndex > startIndex) startIndex = endIndex;
            }
        }
        return spanText;
    }

    /**
     * Span positions are found in fullText but placed on srcStr, so the two must line up character
     * for character. Only fullText is lowercased; the search words are compared as given.
     */
    public static Spannable createHighlightedT9Text(int highlightColor, String srcStr, String fullText, String targetString) {
        String[] searchStr = targetString.split(" ");
        Spannable spanText = new SpannableString(srcStr);
        int startIndex = 0;
        for (String str : searchStr) {
            startIndex = fullText.toLowerCase().indexOf(str, startIndex);

            if (startIndex >= 0) {
                int count = str.length();
                int endIndex = startIndex + count;
                spanText.setSpan(new ForegroundColorSpan(highlightColor), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (endIndex > startIndex) startIndex = endIndex;
            }
        }

        return spanText;
    }

    /**
     * Today and Yesterday get their own labels; older dates put the day count into the days-ago
     * resource string, so five days back passes 5.
     */
    public static String getLastBackupDateString(Context context, long date) {
        LocalDate today = LocalDate.now();
        LocalDate logDate = new LocalDate(date);
        long daysBetween = Days.daysBetween(logDate, today).getDays();

        if (daysBetween == 0) return context.getString(R.string.Today);
        if (daysBetween == 1) return context.getString(R.string.Yesterday);

        @SuppressLint("StringFormatMatches")
        String daysAgo = String.format(context.getString(R.string.S_days_ago), daysBetween);
        return daysAgo;
    }

    public static String getBackupFileDateString(long date) {
        // Dots and an underscore stand in for slashes and colons, which keeps the result usable
        // inside a file name.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy_HH.mm", SettingsLogic.getInstance().getLocalization());
        return sdf.format(date);
    }

    /**
     * Shows the full month name, two-digit day and four-digit year, then a comma and the short
     * time. Both parts use the system locale rather than the app's chosen one.
     */
    public static String getFullDateString(long date) {
        Locale defaultLocale = Resources.getSystem().getConfiguration().getLocales().get(0);

        java.text.DateFormat dateFormat = new SimpleDateFormat("MMMM dd yyyy", defaultLocale);
        String dateStr = dateFormat.format(date);

        java.text.DateFormat timeFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT, defaultLocale);
        String timeStr = timeFormat.format(date);

        String format = "%s, %s";
        return String.format(format, dateStr, timeStr);
    }

    /**
     * Reads a year-first dash date and prints the month name and day in English. The year is added
     * only from 1900 on; a year below 1900 is left out. Text that does not fit is tried as a
     * year-less "--MM-dd" value, and if that also fails the input comes back unchanged.
     */
    public static String getEventString(String dateString) {
        java.text.DateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        java.text.DateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.ENGLISH);
        try {
            Date date = sourceFormat.parse(dateString);
            int year = Integer.valueOf(yearFormat.format(date));
            if (year < 1900) {
                SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd", Locale.ENGLISH);
                return sdf.format(date);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH);
                return sdf.format(date);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        sourceFormat = new SimpleDateFormat("--MM-dd", Locale.ENGLISH);
        java.text.DateFormat destinationFormat = new SimpleDateFormat("MMMM dd", Locale.ENGLISH);
        try {
            Date date = sourceFormat.parse(dateString);
            return destinationFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateString;
    }

    /**
     * Returns up to two letters: the first character of each of the first two whitespace-separated
     * words, uppercased. "ada  king lovelace" gives "AK", and null or blank input gives "".
     */
    public static String getNameInitials(String contactName) {
        String initials = "";
        if (contactName != null && !contactName.trim().isEmpty()) {
            String[] nameParts = contactName.trim().split("\\s+");
            initials = String.valueOf(nameParts[0].charAt(0));
            if (nameParts.length > 1) initials += String.valueOf(nameParts[1].charAt(0));
        }
        return initials.toUpperCase();
    }

    public static String getAppBrowserUri(Context context) {
        // The web address of this app's Google Play page, keyed by its own package name.
        return "http://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    public static String getGooglePlayAppUri(String packageName) {
        // A market: scheme link, which hands the package to the store app rather than a browser.
        return "market://details?id=" + packageName;
    }

    /**
     * Lowercase hex of the SHA-256 digest, 64 characters, with bytes taken in the platform default
     * charset. Any exception, including one from a null value, gives null.
     */
    public static String toSha256(String value) {
        try {
            MessageDigest digest = null;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            digest.reset();
            return bytesToHex(digest.digest(value.getBytes()));
        } catch (Exception e) {
            return null;
        }
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b & 0xFF widens the signed byte without sign extension, so byte -1 prints as "ff"
            // and every byte gives exactly two digits.
            result.append(String.format("%02x", b & 0xFF));
        }
        return result.toString();
    }

    /**
     * Compares dot-separated versions part by part. Equal leading parts are skipped, the first
     * differing pair is compared as integers, and if one list runs out first the longer list is
     * greater. "1.10" against "1.9" gives 1 and "1.2" against "1.2.0" gives -1; null or blank
     * counts as having no parts. A differing part that is not a number throws
     * NumberFormatException.
     */
    public static Integer versionCompare(String str1, String str2) {
        String[] vals1 = new String[0];
        String[] vals2 = new String[0];
        if (!StringsUtils.isNullOrEmpty(str1)) vals1 = str1.split("\\.");
        if (!StringsUtils.isNullOrEmpty(str2)) vals2 = str2.split("\\.");

        int i = 0;
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
            i++;
        }

        if (i < vals1.length && i < vals2.length) {
            int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
            return Integer.signum(diff);
        }

        return Integer.signum(vals1.length - vals2.length);
    }

    /**
     * Lowercase hex of the MD5 digest, 32 characters, with bytes taken in the platform default
     * charset. Returns null when the algorithm is unavailable.
     */
    public static String toMD5(String s) {
        MessageDigest digest = null;
        try {
            digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < messageDigest.length; i++) {
                hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            Logger.d("StringsUtils md5: " + e.getMessage());
        }
        return null;
    }

    /**
     * Joins each phone's toString with ", " by appending the separator every time and then cutting
     * the last two characters; an empty list gives "".
     */
    public static String getPhonesAsString(ArrayList<Phone> phones) {
        StringBuilder builder = new StringBuilder();
        for (Phone phone : phones) {
            builder.append(phone.toString()).append(", ");
        }
        return builder.length() < 2 ? builder.toString() : builder.substring(0, builder.length() - 2);
    }


    /**
     * The contact's name with the words that the dialer search matched highlighted, or null when the
     * name did not match.
     */
    public static String getHighlightedDisplayName(Index index, Hit hit) {
        // hit.userData must be an AlgoContact, or the cast throws ClassCastException.
        return highlight(index, hit, ((AlgoContact) hit.userData).getDisplayName());
    }

    /** The first of the contact's numbers that the search matched, highlighted; null if none did. */
    public static String getHighlightedPhone(Index index, Hit hit) {
        // The phones are tried in list order.
        return highlightFirst(index, hit, ((AlgoContact) hit.userData).getPhones());
    }

    /**
     * The contact's name with the letters highlighted whose T9 digits the search matched, or null. A
     * T9 name has one digit for each character of the name, so the marks go round the same places.
     */
    public static String getHighlightedT9(Index index, Hit hit) {
        AlgoContact contact = (AlgoContact) hit.userData;
        String t9 = highlight(index, hit, contact.getT9Name());
        String name = contact.getDisplayName();
        if (t9 == null || name == null) {
            return null;
        }
        // Walks the highlighted T9 string. A run from '<' to the next '>' is copied as markup, and
        // every other character is replaced by the next character of the name. For a name Kate
        // whose digits 5283 come back with 52 wrapped in a tag pair, the output wraps Ka and
        // leaves te. Name characters left over at the end are appended unchanged.
        StringBuilder out = new StringBuilder();
        int j = 0;
        for (int i = 0; i < t9.length(); i++) {
            // A '<' with no later '>' is not treated as a tag and is replaced like any digit.
            int tagEnd = t9.charAt(i) == '<' ? t9.indexOf('>', i) : -1;
            if (tagEnd != -1) {
                out.append(t9, i, tagEnd + 1);
                i = tagEnd;
            } else if (j < name.length()) {
                out.append(name.charAt(j++));
            }
        }
        return out.append(name.substring(j)).toString();
    }

    /** The first of job title, e-mails and addresses that the search matched, highlighted; or null. */
    public static String getHighlightedSubtitle(Index index, Hit hit) {
        AlgoContact contact = (AlgoContact) hit.userData;
        // Sources are tried in fixed order: job title first, then each e-mail, then each address.
        String text = highlight(index, hit, contact.getJobTitle());
        if (text == null) {
            text = highlightFirst(index, hit, contact.getEmails());
        }
        return text != null ? text : highlightFirst(index, hit, contact.getAddresses());
    }

    /**
     * Returns the first text in list order that the search matched; null or empty entries are
     * turned away by highlight.
     */
    private static String highlightFirst(Index index, Hit hit, List<String> texts) {
        for (String text : texts) {
            String highlighted = highlight(index, hit, text);
            if (highlighted != null) {
                return highlighted;
            }
        }
        return null;
    }

    private static String highlight(Index index, Hit hit, String text) {
        // Null or empty text skips the index call. A null result or a NO_MATCH level also gives
        // null, so callers can treat null as no match.
        if (text == null || text.isEmpty()) {
            return null;
        }
        HighlightResult result = index.highlight(text, hit);
        return result == null || result.level == HighlightResult.Level.NO_MATCH ? null : result.highlightedText;
    }
}
