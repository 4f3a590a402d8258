/*
 * Captures the generic type ConfigResponse2<ConfigData> so Gson can deserialize the stored config
 * with its nested data.
 */
package com.pririvia.app.config;

class ConfigTypeToken extends com.google.gson.reflect.TypeToken<ConfigResponse2<ConfigData>> {
    final ConfigStore owner;

    ConfigTypeToken(ConfigStore configstore) {
        super();
        owner = configstore;
    }
}
