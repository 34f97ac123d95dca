/*
 * Maps each ViewMode ordinal to a switch index, LIST to 1 and GRID to 2. The array is sized from
 * the enum, so any unmapped mode stays 0.
 */
package unnamed;

public final class ViewModeMapping {
    public static final int[] $SwitchMap$unnamed$GridListSwitchableBrowserFragment$ViewMode =
            new int[GridListSwitchableBrowserFragment.ViewMode.values().length];

    static {
        $SwitchMap$unnamed$GridListSwitchableBrowserFragment$ViewMode[GridListSwitchableBrowserFragment.ViewMode.LIST.ordinal()] = 1;
        $SwitchMap$unnamed$GridListSwitchableBrowserFragment$ViewMode[GridListSwitchableBrowserFragment.ViewMode.GRID.ordinal()] = 2;
    }
}
