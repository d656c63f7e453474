package android.alibaba.support.hybird;

/**
 * The hybrid page shown as a pop-up (URL flag wx_popup=true): the common hybrid page, kept apart so
 * the manifest can give it a dialog theme.
 */
public class DialogHybridActivity extends CommonHybridActivity {
}
