/*
 * Plugs into ConfigStore: deserializeConfig parses the stored config string into TripRecordEntry,
 * whose constructor gives the data field a default ConfigData.
 */
package com.pririvia.sdk;

import com.pririvia.app.config.ConfigData;
import com.pririvia.app.config.ConfigResponse2;

public class TripRecordCache extends com.pririvia.app.config.ConfigStore<ConfigData> {

    @Override
    protected ConfigResponse2<ConfigData> deserializeConfig(String configStr) {
        return JsonUtils.fromJson(configStr, TripRecordEntry.class);
    }

    public static class TripRecordEntry extends ConfigResponse2<ConfigData> {

        public TripRecordEntry() {
            data = new ConfigData();
        }
    }
}
