/*
 * Static helpers for the app: string lookups by a built resource name, locale-specific string
 * loading, share, clipboard and e-mail intents, device and screen descriptions, font choice per
 * language, and search text normalization. Resource lookups fall back to the name or code they
 * were given when no resource exists. Language codes are the upper-case constants below; lookups
 * upper-case the code before building the resource name, and isLangRTL compares without regard to
 * case. normalizeWord replaces accented vowels, drops apostrophes, folds each character through
 * toAutoUnicode and lower-cases the result.
 */
package com.zenlario.risaleinur;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.zenlario.risaleinur.activity.LocaleAppCompatActivity;
import com.zenlario.risaleinur.service.BooksService;

import java.util.Locale;

public final class Utils {

    public static final String LANG_EN = "EN";
    public static final String LANG_TR = "TR";
    public static final String LANG_AR = "AR";
    public static final String LANG_OTHER = "OTHER";
    public static final String LANG_UZ = "UZ";
    public static final String LANG_FR = "FR";
    public static final String LANG_CKB = "CKB";
    public static final String LANG_ES = "ES";
    public static final String LANG_ID = "ID";
    public static final String LANG_RU = "RU";
    public static final String LANG_DE = "DE";
    public static final String LANG_JA = "JA";
    public static final String LANG_KO = "KO";
    public static final String LANG_CN = "CN";
    public static final String LANG_FA = "FA";
    public static final String LANG_SV = "SV";
    public static final String LANG_UR = "UR";
    public static final String LANG_MS = "MS";
    public static final String LANG_KK = "KK";
    public static final String LANG_NL = "NL";
    public static final String LANG_NY = "NY";

    /**
     * getIdentifier yields 0 for an unknown name and getString(0) then throws NotFoundException,
     * so a missing resource returns the name itself, e.g. "originalbookname_42" when that string
     * is absent.
     */
    static String getStringFromResName(String name, Context context) {
        String str;

        try {
            str = context.getResources().getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
        } catch (Resources.NotFoundException e) {
            str = name;
        }

        return str;
    }

    /*
     * Original Book Title by book id.
     * */
    public static String getOriginalBookName(String bookId) {
        return getStringFromResName("originalbookname_" + bookId, App.getContext());
    }

    /*
     * Localized Book Title by book id, use this function to get book titles that is used when displaying the book to the user.
     * If BooksService is not available, it returns the original book name.
     * */
    public static String getLocalizedBookName(String bookId) {
        // BooksService maps the book id to a common id, and that id's name resource is used; when
        // the service has no instance, the original title is used instead.
        if (BooksService.getInstance() != null) {
            final String commonBookId = BooksService.getInstance().getCommonBookIdByBookId(bookId);
            return getStringFromResName("commonbookname_" + commonBookId, App.getContext());
        } else {
            return getOriginalBookName(bookId);
        }

    }

    /*
     * get localized language name
     * This function returns name of a language based on current locale.
     * If particular language name is not found, it returns the language code.
     * */
    public static String getLangName(String langCode) {
        return getLangName(langCode, App.getContext());
    }

    /**
     * Example: "tr" looks up langname_TR; if that string is missing, "tr" is returned as given,
     * not upper-cased.
     */
    public static String getLangName(String langCode, Context context) {
        String langName;

        try {
            langName = context.getResources().getString(context.getResources().getIdentifier("langname_" + langCode.toUpperCase(), "string", context.getPackageName()));
        } catch (Resources.NotFoundException e) {
            langName = langCode;
        }

        return langName;
    }

    /*
     * get original language name
     * This function returns name of a language in original language.
     * If particular language name is not found, it returns the language code.
     * */
    public static String getOriginalLangName(String langCode) {
        return getOriginalLangName(langCode, App.getContext());
    }

    /**
     * Same lookup and fallback as getLangName, with the originallangname_ prefix.
     */
    public static String getOriginalLangName(String langCode, Context context) {
        String langName;

        try {
            langName = context.getResources().getString(context.getResources().getIdentifier("originallangname_" + langCode.toUpperCase(), "string", context.getPackageName()));
        } catch (Resources.NotFoundException e) {
            langName = langCode;
        }

        return langName;
    }

    /**
     * Loads one string resource as it reads in requestedLocale, and leaves the rest of the app in
     * its own locale afterwards.
     */
    public static String getLocaleStringResource(Locale requestedLocale, int resourceId, Context context) {
        String result;

        // From API 17 a copied Configuration builds a separate context, so the shared Resources
        // are never changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration config = new Configuration(context.getResources().getConfiguration());
            config.setLocale(requestedLocale);
            result = context.createConfigurationContext(config).getText(resourceId).toString();
        } else {
            // Before API 17 the shared Resources configuration is switched for the lookup and
            // switched back right after; without the restore the whole app would stay in the
            // requested locale.
            Resources resources = context.getResources();
            Configuration conf = resources.getConfiguration();
            Locale savedLocale = conf.locale;
            conf.locale = requestedLocale;
            resources.updateConfiguration(conf, null);

            result = resources.getString(resourceId);

            // restore
            conf.locale = savedLocale;
            resources.updateConfiguration(conf, null);
        }

        return result;
    }

    /**
     * Helper method to send an e-mail intent to let user send an e-mail with the device specs attached.
     *
     * @param activity is the Activity from which compose e-mail window will be open.
     */
    public static void sendMailIntent(Activity activity) {
        // The mailto selector limits the chooser to apps that handle e-mail, while the ACTION_SEND
        // intent carries the recipient, subject and body.
        Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
        selectorIntent.setData(Uri.parse("mailto:"));

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.istektavsiye_title));
        // The blank lines at the start leave room for the user's message above the device details.
        emailIntent.putExtra(Intent.EXTRA_TEXT,
                "\n\n\n\n\n\n\n\n\n\n\n\n\n"
                        + getDeviceSpecs());
        emailIntent.setSelector( selectorIntent );

        // When no app can handle the intent, nothing is opened, so startActivity is never called
        // without a handler.
        if (emailIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(Intent.createChooser(emailIntent, "Email"));
        }
    }

    /**
     * Result: a fixed app tag, then manufacturer, model, brand, product, Android release and SDK
     * level, separated by " / ", opened with "{" and closed with "}".
     */
    public static String getDeviceSpecs() {
        String device = " / " + Build.MANUFACTURER + " / ";
        device = device + Build.MODEL + " / ";
        device = device + Build.BRAND + " / ";
        device = device + Build.PRODUCT + " / ";
        device = device + "Android:" + Build.VERSION.RELEASE + " / ";
        device = device + "SDK " + Build.VERSION.SDK_INT + "}";

        return "{App_2.7.1_27101" + device;
    }

    public static Typeface getDefaultTypefaceForLangCode(Context ctx, String langCode) {
        // RTL codes get one of three fonts: one for CKB, one for UR, and one shared by AR and FA.
        // Every other code, null included, gets a fourth font.
        String fontFileName = isLangRTL(langCode) ? langCode.equalsIgnoreCase(Utils.LANG_CKB) ? "common/font/ScheherazadeNew-Regular.ttf" :
                langCode.equalsIgnoreCase(Utils.LANG_UR) ? "common/font/NotoNastaliqUrdu-Regular.ttf" :
                        "common/font/arabic_uthmantaha_7.ttf" : "common/font/fontsouven.ttf";
        return Typeface.createFromAsset(ctx.getAssets(), fontFileName);
    }

    public static boolean isLangRTL(String langCode) {
        if (langCode == null) return false;
        String upperLangCode = langCode.toUpperCase();
        // Only these four codes count as right-to-left; case is ignored, so "ar" counts too.
        return upperLangCode.equals(LANG_AR) || upperLangCode.equals(LANG_FA) || upperLangCode.equals(LANG_UR) || upperLangCode.equals(LANG_CKB);
    }

    /**
     * Returns the text after the first underscore: "12_TR" gives "TR" and "12_TR_X" gives "TR_X".
     * An id with no underscore is returned whole, since indexOf gives -1 and the substring starts
     * at 0.
     */
    public static String getLangCodeFromUniqueId(String uniqueBookId) {
        return uniqueBookId.substring(uniqueBookId.indexOf("_") + 1);
    }

    /**
     * Returns the text before the first underscore, "12" for "12_TR"; an id with no underscore
     * makes substring throw StringIndexOutOfBoundsException.
     */
    public static String getBookIdFromUniqueId(String uniqueBookId) {
        return uniqueBookId.substring(0, uniqueBookId.indexOf("_"));
    }

    public static void shareTextIntent(String text, Activity activity) {
        Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
        targetedShareIntent.setType("text/plain");
        targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.vecizeler));
        targetedShareIntent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser lets the user pick the receiving app each time.
        activity.startActivity(Intent.createChooser(targetedShareIntent, activity.getString(R.string.metinPaylas)));
    }

    public static void copyClipboard(String text, Activity activity) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The resource string serves only as the clip's label; the copied content is the given
        // text.
        ClipData clip = ClipData.newPlainText(activity.getString(R.string.vecizeler), text);
        clipboard.setPrimaryClip(clip);

        // Only activities of this class show a confirmation snackbar; any other activity copies
        // without feedback.
        if (activity instanceof LocaleAppCompatActivity) {
            ((LocaleAppCompatActivity) activity).showSnackbar(activity.getString(R.string.metinkopyalandi));
        }
    }

    public static boolean isSDCardPresent() {
        // A read-only mount reports a different state, so it counts as absent here.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static String getScreenSizeName(Context ctx) {
        // Masking keeps just the size bits of screenLayout and drops the other flags; any value
        // without a matching case, such as the undefined size, gives "undefined".
        int screenLayout = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screenLayout) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }

    /**
     * Passes an empty language, so lower-casing follows the device default locale.
     */
    public static String normalizeWord(String word) {
        return normalizeWord(word, "");
    }

    /**
     * Example: "Âyet'in" becomes "ayet'in", then "ayetin", and is then lower-cased.
     */
    public static String normalizeWord(String word, String lang) {
        // İngilizcede bu karakterler arranırken // " î & û "

        word = word.replace("î", "i")
                .replace("Î", "i")
                .replace("Û", "u")
                .replace("û", "u")
                .replace("â", "a")
                .replace("Â", "a");
        // Both the straight and the typographic apostrophe are dropped, so words that differ only
        // in these marks end up the same.
        word = word.replace("'", "").replace("’", "");

        String unicodeWord = "";
        // Each character passes through toAutoUnicode; any character it does not list comes back
        // unchanged.
        for (int i = 0; i < word.length(); i++) {
            unicodeWord += toAutoUnicode(word.charAt(i));
        }
        word = unicodeWord;

        // English uses fixed English rules. Other languages use the device default locale, so on a
        // Turkish-locale device "I" becomes dotless ı rather than i.
        if (lang.equals(Utils.LANG_EN)) {
            return word.toLowerCase(java.util.Locale.ENGLISH);
        } else {
            return word.toLowerCase();
        }
    }

    /**
     * Maps every listed code point to the single character of its group, so several forms of one
     * letter compare equal; every other character is returned as is. Every listed case sets s, so
     * its initial 0 is never returned.
     */
    private static char toAutoUnicode(final char f) {
        char s = 0;
        switch (f) {
// Normalize arabic character to general one

            case 0xfe81:
            case 0xfe82:
                s = 0x0622;
                break;
            case 0xfe83:
            case 0xfe84:
                s = 0x0623;
                break;
            case 0xfe85:
            case 0xfe86:
                s = 0x0624;
                break;
            case 0xfe87:
            case 0xfe88:
                s = 0x0625;
                break;
            case 0xfe89:
            case 0xfe8a:
            case 0xfe8b:
            case 0xfe8c:
                s = 0x0626;
                break;
            case 0xfe8d:
            case 0xfe8e:
                s = 0x0627;
                break;
            case 0xfe8f:
            case 0xfe90:
            case 0xfe91:
            case 0xfe92:
                s = 0x0628;
                break;
            case 0xfe93:
            case 0xfe94:
                s = 0x0629;
                break;
            case 0xfe95:
            case 0xfe96:
            case 0xfe97:
            case 0xfe98:
                s = 0x062a;
                break;
            case 0xfe99:
            case 0xfe9a:
            case 0xfe9b:
            case 0xfe9c:
                s = 0x062b;
                break;
            case 0xfe9d:
            case 0xfe9e:
            case 0xfe9f:
            case 0xfea0:
                s = 0x062c;
                break;
            case 0xfea1:
            case 0xfea2:
            case 0xfea3:
            case 0xfea4:
                s = 0x062d;
                break;
            case 0xfea5:
            case 0xfea6:
            case 0xfea7:
            case 0xfea8:
                s = 0x062e;
                break;
            case 0xfea9:
            case 0xfeaa:
                s = 0x062f;
                break;
            case 0xfeab:
            case 0xfeac:
                s = 0x0630;
                break;
            case 0xfead:
            case 0xfeae:
                s = 0x0631;
                break;
            case 0xfeaf:
            case 0xfeb0:
                s = 0x0632;
                break;
            case 0xfeb1:
            case 0xfeb2:
            case 0xfeb3:
            case 0xfeb4:
                s = 0x0633;
                break;
            case 0xfeb5:
            case 0xfeb6:
            case 0xfeb7:
            case 0xfeb8:
                s = 0x0634;
                break;
            case 0xfeb9:
            case 0xfeba:
            case 0xfebb:
            case 0xfebc:
                s = 0x0635;
                break;
            case 0xfebd:
            case 0xfebe:
            case 0xfebf:
            case 0xfec0:
                s = 0x0636;
                break;
            case 0xfec1:
            case 0xfec2:
            case 0xfec3:
            case 0xfec4:
                s = 0x0637;
                break;
            case 0xfec5:
            case 0xfec6:
            case 0xfec7:
            case 0xfec8:
                s = 0x0638;
                break;
            case 0xfec9:
            case 0xfeca:
            case 0xfecb:
            case 0xfecc:
                s = 0x0639;
                break;
            case 0xfecd:
            case 0xfece:
            case 0xfecf:
            case 0xfed0:
                s = 0x063a;
                break;
            case 0xfed1:
            case 0xfed2:
            case 0xfed3:
            case 0xfed4:
                s = 0x0641;
                break;
            case 0xfed5:
            case 0xfed6:
            case 0xfed7:
            case 0xfed8:
                s = 0x0642;
                break;
            case 0xfed9:
            case 0xfeda:
            case 0xfedb:
            case 0xfedc:
                s = 0x0643;
                break;
            case 0xfedd:
            case 0xfede:
            case 0xfedf:
            case 0xfee0:
                s = 0x0644;
                break;
            case 0xfee1:
            case 0xfee2:
            case 0xfee3:
            case 0xfee4:
                s = 0x0645;
                break;
            case 0xfee5:
            case 0xfee6:
            case 0xfee7:
            case 0xfee8:
                s = 0x0646;
                break;
            case 0xfee9:
            case 0xfeea:
            case 0xfeeb:
            case 0xfeec:
                s = 0x0647;
                break;
            case 0xfeed:
            case 0xfeee:
                s = 0x0648;
                break;
            case 0xfeef:
            case 0xfef0:
                s = 0x0649;
                break;
            case 0xfef1:
            case 0xfef2:
            case 0xfef3:
            case 0xfef4:
                s = 0x064a;
                break;
            default:
                return f;
        }
        return s;
    }
}
