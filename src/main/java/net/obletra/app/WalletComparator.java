/*
 * Orders wallet items newest first: a larger stamp sorts earlier, and equal stamps compare as 0.
 */
package net.obletra.app;

import java.util.Comparator;

public class WalletComparator implements Comparator<SIMPUser.WalletItem>
{
    public int compare(SIMPUser.WalletItem left, SIMPUser.WalletItem right) {
        if (left.stamp > right.stamp)
            return -1;
        if (right.stamp > left.stamp)
            return 1;
        return 0;
    }
}
