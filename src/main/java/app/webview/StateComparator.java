package app.webview;

import java.util.Comparator;

public final class StateComparator implements Comparator {
    public final MessageHeader state;

    public StateComparator(final MessageHeader state) {
        this.state = state;
    }

    @Override
    public final int compare(final Object o, final Object o2) {
        // The default index sorts first, the cancel index last, all other indices in between.
        final long value = ((Number)o).intValue();
        final MessageHeader state = this.state;
        // If the default and the cancel index are the same, the default rank wins.
        final int stateRank = value == state.defaultIndex ? 0 : value == state.cancelIndex ? 2 : 1;
        final long value2 = ((Number)o2).intValue();
        int stateRank2 = 1;
        if (value2 == state.defaultIndex) {
            stateRank2 = 0;
        } else if (value2 == state.cancelIndex) {
            stateRank2 = 2;
        }
        if (stateRank == stateRank2) {
            // Ids of equal rank compare as equal, so a stable sort keeps their original order.
            return 0;
        }
        return Integer.compare(stateRank, stateRank2);
    }
}
