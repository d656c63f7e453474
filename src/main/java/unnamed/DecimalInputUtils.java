/*
 * Edit rules for decimal number entry: cut digits past a set number of decimal places, reduce a
 * leading zero followed by a digit to the zero alone, clear text that is only a space, a zero or a
 * dot, and drop a second decimal point. The String-returning methods give back the corrected text,
 * while the EditText versions write it into the view and move the cursor to the end.
 */
package unnamed;

import android.text.Editable;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalInputUtils {

    /** Decimal input limit.
     * eg : Set the maximum number of decimal places to two, if the CharSequence is 23.323,
     * and the maximum number of decimal places after the filter is 23.32, return
     */
    public static CharSequence filterDecimal(CharSequence source,  int num) {
        //for the end of the decimal point
        if (source.toString().contains(".")) {
            // Digits after the dot are the length minus one minus the dot's index. "1.5678" with
            // num 2 has 4, so it is cut to subSequence(0, 1 + 2 + 1), giving "1.56".
            if (source.length() - 1 - source.toString().indexOf(".") > num) {
                source = source.subSequence(0,
                        source.toString().indexOf(".") + num + 1);
            }
        }


        //如果第一个字符输入0，再输入数字，只保留0
        if (source.toString().startsWith("0")
                && source.toString().trim().length() > 1) {
            // This check runs after truncation: "05" becomes "0", "0.5" keeps its dot, and "0"
            // alone is too short to change.
            if(!source.toString().substring(1, 2).equals(".")) {
                source = source.subSequence(0, 1);
            }
        }
        return source;
    }


    public static void applyDecimalLimit(CharSequence source, EditText editText, int decimalNum) {
        //for the end of the decimal point
        if(source.toString().contains(".")) {
            // Same arithmetic as filterDecimal. setText runs only when something is cut, and the
            // leading-zero rule below then reads the already cut text.
            if(source.length() - 1 -  source.toString().indexOf(".") > decimalNum){
                source = source.subSequence(0,
                        source.toString().indexOf(".") + decimalNum + 1);
                editText.setText(source);
                editText.setSelection(editText.getText().toString().length());
            }
        }

        // cannot input 09, it can be 0.9.
        if(source.toString().startsWith("0")
                && source.toString().trim().length() > 1){
            if(!source.toString().substring(1, 2).equals(".")) {
                source = source.subSequence(0, 1);
                editText.setText(source);
                editText.setSelection(editText.getText().toString().length());
            }
        }
    }


    /**
     * 输入仅为一个空格时清空
     */
    public static void clearBlankInput(Editable s) {
        String str = s.toString();
        // first limit a space
        if (str.length() == 1 && str.equals(" ")) {
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(str);
            if (m.matches()) {
                s.clear();
            }
        }
    }

    public static void clearZero(Editable s) {
        String str = s.toString();
        if (str.length() == 1 && str.equals("0")) {
            s.clear();
        }

    }

    public static void clearDot(Editable s) {
        String str = s.toString();
        if (s.toString().length() == 1 && str.equals(".")) {
            s.clear();
        }
    }

    public static String removeExtraDot(String rateAfterFilter) {
        // filter the second "." that user input
        if (rateAfterFilter.indexOf(".") > 0) {
            if (rateAfterFilter.indexOf(".", rateAfterFilter.indexOf(".") + 1) > 0) {
                return rateAfterFilter.substring(0, rateAfterFilter.length() - 1);
            }
        }

        return rateAfterFilter;
    }
    public static void removeExtraDotFromView(EditText editText) {

        // filter the second "." that user input
        String inputString = editText.getText().toString();
        if (inputString.indexOf(".") > 0) {
            if (inputString.indexOf(".", inputString.indexOf(".") + 1) > 0) {
                inputString = inputString.substring(0, inputString.length() - 1);
                editText.setText(inputString);
                editText.setSelection(editText.getText().toString().length());
            }
        }
    }

}
