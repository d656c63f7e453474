package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.galnetra.android.app.R;

import java.util.regex.Pattern;

/**
 * The app register form's field checks. Each answers null when the value passes, else the failure's
 * tracking name and the tip shown under the field. Names are sent in Latin letters (the form
 * transliterates them first), so other scripts fail.
 */
public final class RegisterFormValidator {

    private static final Pattern LATIN_NAME = Pattern.compile("^[A-Za-z][A-Za-z .'\\-]*$");
    private static final int MAX_NAME = 64;

    private RegisterFormValidator() {
    }

    public static Pair<String, String> verifyFirstName(Context context, String name) {
        return verifyName(context, "first_name", name, R.string.reg_first_name_empty);
    }

    public static Pair<String, String> verifyLastName(Context context, String name) {
        return verifyName(context, "last_name", name, R.string.reg_last_name_empty);
    }

    /** 6 to 20 characters without spaces, with letters and digits or symbols both present. */
    public static Pair<String, String> verifyPassword(Context context, String password) {
        if (TextUtils.isEmpty(password)) {
            return new Pair<>("password_empty", context.getString(R.string.reg_password_empty));
        }
        if (password.length() < 6 || password.length() > 20) {
            return new Pair<>("password_length", context.getString(R.string.reg_password_length));
        }
        boolean letter = false;
        boolean other = false;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (Character.isWhitespace(c)) {
                return new Pair<>("password_simple", context.getString(R.string.reg_password_simple));
            }
            if (Character.isLetter(c)) {
                letter = true;
            } else {
                other = true;
            }
        }
        if (!letter || !other) {
            return new Pair<>("password_simple", context.getString(R.string.reg_password_simple));
        }
        return null;
    }

    private static Pair<String, String> verifyName(Context context, String field, String name, int emptyTip) {
        if (TextUtils.isEmpty(name)) {
            return new Pair<>(field + "_empty", context.getString(emptyTip));
        }
        if (name.length() > MAX_NAME) {
            return new Pair<>(field + "_length", context.getString(R.string.reg_name_too_long));
        }
        if (!LATIN_NAME.matcher(name).matches()) {
            return new Pair<>(field + "_latin", context.getString(R.string.reg_name_latin_only));
        }
        return null;
    }
}
