package com.pririvia.io.storage;

import java.util.Comparator;

/**
 * Orders devices by how often they were seen, highest count first.
 */
class CountComparator implements Comparator<BasicBtDeviceInfo> {
    final BtStatisticCollector collector;

    CountComparator(BtStatisticCollector collector) {
        this.collector = collector;
    }

    @Override
    public int compare(BasicBtDeviceInfo lhs, BasicBtDeviceInfo rhs) {
        return rhs.getCount() < lhs.getCount() ? -1 : (rhs.getCount() == lhs.getCount() ? 0 : 1);
    }
}
