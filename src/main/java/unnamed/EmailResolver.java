package unnamed;

import android.text.TextUtils;

/** The email a login answer names: the plain one, else the protected (masked) form as given. */
public class EmailResolver {

    public static String resolve(String emailEncrypt, String email) {
        return !TextUtils.isEmpty(email) ? email : emailEncrypt;
    }
}
