package unnamed;

import com.galnetra.work.session.AccioWorkServices;

/**
 * Hands a new app language (already in the VPS's code) to the Work services, which sync it to the
 * agent's cloud desktop and refresh the agent catalogs in it.
 */
public class LanguageSetter {

    public static void setLanguage(String vpsLanguage) {
        AccioWorkServices.INSTANCE.onAppLanguageChanged(vpsLanguage);
    }
}
