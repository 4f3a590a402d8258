/*
 * Reads optional app resources by name at runtime and falls back to a caller default. Each getter
 * asks Resources.getIdentifier for a resource of the given name and type in the app's own package.
 * An identifier of 0 means no such resource exists, so the default is returned.
 */
package com.pririvia.sdk.resources;

import android.content.Context;
import android.text.TextUtils;

public class RemoteConfig {
    
    public static String getString(String param, String defaultValue, Context context) {
        
        int stringIdentifier = context.getResources().getIdentifier(param, "string", context.getPackageName());
        if (stringIdentifier != 0) {
            String result = context.getResources().getString(stringIdentifier);
            // An empty string resource also yields the default, unlike integer and bool resources,
            // which are returned whatever their value.
            if (!TextUtils.isEmpty(result)) {
                return result;
            }
        }
        
        return defaultValue;
    }
    
    public static int getInt(String param, int defaultValue, Context context) {
        
        int numberIdentifier = context.getResources().getIdentifier(param, "integer", context.getPackageName());
        if (numberIdentifier != 0) {
            return context.getResources().getInteger(numberIdentifier);
        }
        
        return defaultValue;
    }

    public static boolean getBoolean(String param, boolean defaultValue, Context context) {
        
        int booleanIdentifier = context.getResources().getIdentifier(param, "bool", context.getPackageName());
        if (booleanIdentifier != 0) {
            return context.getResources().getBoolean(booleanIdentifier);
        }
        
        return defaultValue;
    }

}
