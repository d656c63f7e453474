/*
 * After the base execute, reads one operand from the code stream and writes into a register. It
 * writes 1 when the operand is an empty string, an int 0 or a float 0.0, and 0 otherwise; for
 * example, an int 5 stores 0.
 */
package unnamed;

import android.text.TextUtils;

public class ModeCheckExecutor extends BaseModeExecutor
{
    public static final String TAG = "NotExecutor_TMTEST";

    @Override
    public int execute(Object o)
    {
        int superResult = super.execute(o);

        // Read left dataType
        byte leftDataType = this.codeReader.readByte();
        BooleanSink left = this.readOperand(leftDataType);

        // Type 0: the result register is read from the code
        if (leftDataType == 0)
        {
            // Only for type 0 does the code carry a register index; other types keep the current
            // resultRegister.
            this.resultRegister = this.codeReader.readByte();
        }
        BooleanSink right = this.registers.get(this.resultRegister);
        // A missing operand or register returns the base result. An unknown operand type returns
        // 2, and success returns 1.
        if (null == left || null == right)
        {
            return superResult;
        }

        switch (left.type)
        {
            case 3:
            {
                right.setInt(TextUtils.isEmpty(left.getString()) ? 1 : 0);
                break;
            }
            case 1:
            {
                int leftV = left.getInt();
                right.setInt(0 == leftV ? 1 : 0);
                break;
            }
            case 2:
            {
                float leftV = left.getFloat();
                right.setInt(0.0f == leftV ? 1 : 0);
                break;
            }
            default:
            {
                return 2;
            }
        }

        return 1;
    }
}
