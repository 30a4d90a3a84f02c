package com.purplebrain.adbuddiz.sdk.display;

import com.purplebrain.adbuddiz.sdk.model.AdInfo;

import java.util.Comparator;
import java.util.List;

/**
 * Orders ads by their place in the given list.
 */
class AdOrderComparator implements Comparator<AdInfo> {

    final List<AdInfo> order;

    AdOrderComparator(List<AdInfo> order) {
        this.order = order;
    }

    public int compare(AdInfo a, AdInfo b) {
        // indexOf uses AdInfo.equals. An ad not in the list gets -1 and sorts first. Each compare
        // scans the list.
        return Integer.compare(order.indexOf(a), order.indexOf(b));
    }
}
