/*
 * Runs a per-object operation over targetObjects. For each object it reads the property given by
 * propertyId through objectManager. It then picks an apply method from the property's runtime type
 * (Integer, Float or String) and the second sink's type code, and stores a fresh BooleanSink back
 * into that property. Each apply method receives that sink to fill in. calculate returns 2 when
 * there are no targets and 1 otherwise.
 */
package unnamed;

import java.util.Iterator;
import java.util.Objects;

public class EqualityExecutor extends BaseExecutor
{
    public static final String TAG = "ComEqExecutor_TMTEST";

    @Override
    public int calculate(BooleanSink booleanBundle, BooleanSink booleanBundle2)
    {
        // With no targets, nothing is read or written, and the result is 2 rather than the 1 of a
        // completed pass.
        if (this.targetObjects.size() <= 0)
        {
            return 2;
        }

        Iterator iter = targetObjects.iterator();
        while (iter.hasNext())
        {
            Object tmpObj = iter.next();
            Object fieldValue = objectManager.getProperty(tmpObj, propertyId);
            // Objects whose property is null are skipped, and setProperty is not called for them.
            if (null == fieldValue)
            {
                Objects.toString(fieldValue);
                continue;
            }

            // A new sink is made for each object, so a result from one object never carries into
            // the next.
            BooleanSink result = new BooleanSink();
            if (fieldValue instanceof Integer)
            {
                // Type codes as used here and by the matching getters: 1 reads an int, 2 a float,
                // 3 a string. Any other code calls no apply method.
                int rightValueType = booleanBundle2.type;
                switch (rightValueType)
                {
                    case 1:
                    {
                        this.applyIntInt(result, (int) fieldValue, booleanBundle2.getInt());
                        break;
                    }
                    case 3:
                    {
                        this.applyIntString(result, (int) fieldValue, booleanBundle2.getString());
                        break;
                    }
                    case 2:
                    {
                        this.applyIntFloat(result, (int) fieldValue, booleanBundle2.getFloat());
                        break;
                    }
                    default:
                    {
                        // Nothing to do
                    }
                }
            }
            else if (fieldValue instanceof Float)
            {
                int rightValueType = booleanBundle2.type;
                switch (rightValueType)
                {
                    case 1:
                    {
                        this.applyFloatInt(result, (float) fieldValue, booleanBundle2.getInt());
                        break;
                    }
                    case 2:
                    {
                        this.applyFloatFloat(result, (float) fieldValue, booleanBundle2.getFloat());
                        break;
                    }
                    case 3:
                    {
                        this.applyFloatString(result, (float) fieldValue, booleanBundle2.getString());
                        break;
                    }
                    default:
                    {
                        // Nothing to do
                    }
                }
            }
            else if (fieldValue instanceof String)
            {
                int rightValueType = booleanBundle2.type;
                switch (rightValueType)
                {
                    case 1:
                    {
                        this.applyStringInt(result, (String) fieldValue, booleanBundle2.getInt());
                        break;
                    }
                    case 2:
                    {
                        this.applyStringFloat(result, (String) fieldValue, booleanBundle2.getFloat());
                        break;
                    }
                    case 3:
                    {
                        this.applyStringString(result, (String) fieldValue, booleanBundle2.getString());
                        break;
                    }
                    default:
                    {
                        // Nothing to do
                    }
                }
            }
            else
            {
                Objects.toString(fieldValue);
            }
            // Runs for every non-null property, including unmatched types and type codes, so such
            // an object still gets a new sink that no apply method has filled.
            objectManager.setProperty(tmpObj, propertyId, result);
        }

        return 1;
    }

    /**
     * Called for an Integer property against an int right operand. Whatever it sets on the sink is
     * what calculate stores on the object.
     */
    public void applyIntInt(BooleanSink booleanBundle, int leftV, int rightV)
    {

    }

    public void applyIntFloat(BooleanSink booleanBundle, int leftV, float rightV)
    {

    }

    public void applyIntString(BooleanSink booleanBundle, int leftV, String rightV)
    {

    }


    /**
     * Float-property counterparts of the three methods above, chosen by the same type codes.
     */
    public void applyFloatInt(BooleanSink booleanBundle, float leftV, int rightV)
    {

    }

    public void applyFloatFloat(BooleanSink booleanBundle, float leftV, float rightV)
    {

    }

    public void applyFloatString(BooleanSink booleanBundle, float leftV, String rightV)
    {

    }

    /**
     * String-property counterparts, chosen the same way.
     */
    public void applyStringInt(BooleanSink booleanBundle, String leftV, int rightV)
    {

    }

    public void applyStringFloat(BooleanSink booleanBundle, String leftV, float rightV)
    {

    }

    public void applyStringString(BooleanSink booleanBundle, String leftV, String rightV)
    {

    }
}
