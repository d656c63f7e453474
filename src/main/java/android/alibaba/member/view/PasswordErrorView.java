/*
 * Shows two password rule rows, one for length and one for format, each with a text and a status
 * icon, tied to an EditText through setEditText. Text changes re-run the checks. Focus changes
 * decide how failures look. While the field is focused, failures are drawn in the normal grey. On
 * blur, an invalid password shows red rows, while a valid one hides this view. isInNormalStatus
 * caches which rows already show the grey state so setNormal can skip redrawing. Every failed
 * check is also reported through UserTrackAdapter.
 */
package android.alibaba.member.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.galnetra.android.app.R;
import com.ali.user.mobile.log.UserTrackAdapter;

import java.util.Properties;
import java.util.regex.Pattern;

import unnamed.ColorHelper;

public class PasswordErrorView extends LinearLayout implements View.OnFocusChangeListener {

    private static final String TAG = "PasswordErrorView";

    EditText mEditText;
    TextView mTextViewLength;
    TextView mTextViewFormat;
    private ImageView mImgViewLength;
    private ImageView mImgViewFormat;

    /**
     * Any 6 to 20 characters. For example, "abc12" (5 characters) fails and "abc123" passes.
     */
    Pattern REG_PASSWORD_LENGTH = Pattern.compile("^.{6,20}$");
    /**
     * The whole string must consist of printable ASCII from '!' to '~', so spaces fail. It also
     * must not be only digits, only letters, or only characters from the listed symbol set. For
     * example, "123456" and "abcdef" fail, while "abc123" passes.
     */
    Pattern REG_PASSWORD_FORMAT = Pattern.compile("^(?![0-9]+$)(?![a-zA-Z]+$)(?![`~!@#$%^&*()_\\-+=\\[{\\]};:',<.>/?|\\\"]+$)[!-~]*$");

    /**
     * Starts true and is switched by focus: off while focused, on after blur.
     */
    private boolean mHighlightError = true;

    // 监听输入变化
    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // needHighlightError only matters for empty text. For non-empty text, setError still
            // runs and consults mHighlightError.
            verifyText(s, false);
        }
    };

    /**
     * Maps a row TextView id to whether that row is in the grey normal state. Missing ids read as
     * false, so the first setNormal always draws.
     */
    private SparseBooleanArray isInNormalStatus = new SparseBooleanArray(2);

    public PasswordErrorView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public PasswordErrorView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PasswordErrorView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @TargetApi(21)
    public PasswordErrorView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void setError(TextView tv, ImageView imgView) {
        // With highlighting off, a failed rule is drawn as normal grey instead of red.
        if (!mHighlightError) {
            setNormal(tv, imgView);
            return;
        }
        // Clears the cache so a later setNormal redraws this row instead of skipping it.
        isInNormalStatus.put(tv.getId(), false);
        int color = R.color.color_standard_F2_1;
        tv.setTextColor(ContextCompat.getColor(getContext(), color));
        Drawable errIconDrawable = getResources().getDrawable(R.drawable.pwd_error_dot);
        // SRC_IN tints the dot icon with the error color.
        errIconDrawable.setColorFilter(ContextCompat.getColor(getContext(), color), PorterDuff.Mode.SRC_IN);
        imgView.setImageDrawable(errIconDrawable);
    }

    private void setNormal(TextView tv, ImageView imgView) {
        // Returns early when the row is already grey, avoiding a repeated drawable load on every
        // keystroke.
        if (isInNormalStatus.get(tv.getId())) {
            return;
        }
        int color = R.color.color_standard_N2_2;
        tv.setTextColor(ColorHelper.adapt(ContextCompat.getColor(getContext(), color)));
        Drawable errIconDraw = getResources().getDrawable(R.drawable.pwd_error_dot);
        errIconDraw.setColorFilter(ColorHelper.adapt(ContextCompat.getColor(getContext(), color)), PorterDuff.Mode.SRC_IN);
        imgView.setImageDrawable(errIconDraw);
        isInNormalStatus.put(tv.getId(), true);
    }

    private void setValid(TextView tv, ImageView imgView) {
        Drawable errIconDraw = getResources().getDrawable(R.drawable.pwd_error_success);
        tv.setTextColor(ColorHelper.adapt(ContextCompat.getColor(getContext(), R.color.color_standard_N2_2)));
        imgView.setImageDrawable(errIconDraw);
        // The check icon is not the grey state, so the cache is cleared. A later setNormal then
        // replaces it with the grey dot.
        isInNormalStatus.put(tv.getId(), false);
    }

    public void initViews() {
        // Attaches the layout to this view; the findViewById calls below depend on that. Every
        // constructor calls this method.
        inflate(getContext(), R.layout.layout_view_password_error, this);

        mTextViewLength = (TextView) findViewById(R.id.id_tv_item_pe_1);
        mImgViewLength = (ImageView) findViewById(R.id.id_tv_item_pe_1_img);
        mTextViewFormat = (TextView) findViewById(R.id.id_tv_item_pe_2);
        mImgViewFormat = (ImageView) findViewById(R.id.id_tv_item_pe_2_img);
    }

    private OnFocusChangeListener mOnFocusChangeListener;
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        mOnFocusChangeListener = l;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (mOnFocusChangeListener != null) {
            mOnFocusChangeListener.onFocusChange(v, hasFocus);
        }

        // Focus turns highlighting off; losing focus turns it back on before the blur checks
        // below.
        if (hasFocus) {
            setHighlightError(false);
        } else {
            setHighlightError(true);
        }

        if (hasFocus) {
            // On focus, the rows are shown with any failures drawn in grey.
            verifyText(mEditText.getText(), false);
            setVisibility(VISIBLE);
            return;
        }

        // On blur, a password passing both rules hides the rule rows entirely.
        if (REG_PASSWORD_LENGTH.matcher(mEditText.getText()).matches() && REG_PASSWORD_FORMAT.matcher(mEditText.getText()).matches()) {
            setVisibility(GONE);
            return;
        }

        // On blur, an invalid password shows red rows. For empty text, the true flag marks both
        // rows red and reports EmptyPassword.
        verifyText(mEditText.getText(), true);

        setVisibility(VISIBLE);
    }

    public void setEditText(@NonNull EditText editText) {
        // Only the first EditText is attached; later calls are ignored. onFocusChange reads
        // mEditText, but it is only registered here, after mEditText is set.
        if (mEditText == null) {
            mEditText = editText;
            mEditText.addTextChangedListener(mTextWatcher);
            mEditText.setOnFocusChangeListener(this);
        }
    }

    public void setHighlightError(boolean highlight) {
        mHighlightError = highlight;
    }

    /**
     * Returns true only when both rules pass; empty text always returns false. Each failing rule
     * sends its own event, even while highlighting is off. For example, typing "abc" reports both
     * the length and the format failure on that change.
     */
    public boolean verifyText(CharSequence s, boolean needHighlightError) {
        if (s.length() == 0) {
            if (needHighlightError) {
                setError(mTextViewLength, mImgViewLength);
                setError(mTextViewFormat, mImgViewFormat);
                utFormError("EmptyPassword", false);
            } else {
                setNormal(mTextViewLength, mImgViewLength);
                setNormal(mTextViewFormat, mImgViewFormat);
            }
            return false;
        }

        boolean result = true;
        if (REG_PASSWORD_LENGTH.matcher(s).matches()) {
            setValid(mTextViewLength, mImgViewLength);
        } else {
            setError(mTextViewLength, mImgViewLength);
            utFormError("InvalidPassword6to20", false);
            result = false;
        }

        if (REG_PASSWORD_FORMAT.matcher(s).matches()) {
            setValid(mTextViewFormat, mImgViewFormat);
        } else {
            setError(mTextViewFormat, mImgViewFormat);
            utFormError("InvalidPasswordLettersNumbersSymbols", false);
            result = false;
        }

        return result;
    }

    public void utFormError(String result, boolean isSubmitForm) {
        Properties properties = new Properties();
        // The properties are filled only for a non-empty result. The calls shown here always pass
        // false for isSubmitForm.
        if (!TextUtils.isEmpty(result)) {
            properties.setProperty("result", result);
            properties.setProperty("isSubmitForm", String.valueOf(isSubmitForm));
        }

        UserTrackAdapter.sendUT(
                "ICBU_Page_Reg", "Check_Info_Fail", "", properties
        );
    }

}
