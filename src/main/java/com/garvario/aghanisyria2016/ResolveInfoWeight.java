/*
 * Pairs a resolved activity with a weight. Sorting puts larger weights first, and equality and
 * hashing look only at the weight.
 */
package com.garvario.aghanisyria2016;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

public final class ResolveInfoWeight
implements Comparable
{
    public final ResolveInfo resolveInfo;
    public float weight;
    final IntentChooserModel parent;

    public ResolveInfoWeight(IntentChooserModel parent, ResolveInfo resolveInfo)
    {
        this.parent = parent;
        this.resolveInfo = resolveInfo;
    }

    @Override
    public final int compareTo(Object other)
    {
        // This subtracts this object's bits from the other's. With this at 1.0 and the other at
        // 2.0 the result is positive, so 1.0 sorts after 2.0.
        return Float.floatToIntBits(((ResolveInfoWeight) other).weight) - Float.floatToIntBits(this.weight);
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (obj == null)
        {
            return false;
        }

        if (getClass() != obj.getClass())
        {
            return false;
        }

        ResolveInfoWeight other = (ResolveInfoWeight) obj;

        // Two items with the same weight are equal even if their ResolveInfo differs.
        if (Float.floatToIntBits(weight) != Float.floatToIntBits(other.weight))
        {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode()
    {
        return 31 + Float.floatToIntBits(weight);
    }

    @Override
    public final String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("resolveInfo:").append(resolveInfo.toString());
        // BigDecimal prints the float's exact binary value; for example, 0.1f shows as
        // 0.100000001490116119384765625.
        sb.append("; weight:").append(new BigDecimal(weight));
        sb.append("]");
        return sb.toString();
    }
}
