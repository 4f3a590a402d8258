/*
 * Maps a map-pin type code to a PinIcon. A PinIcon turns into a Google Maps BitmapDescriptor,
 * either from a drawable resource or as a default marker tinted by hue.
 */
package com.velsavan.bestdriver.v3.model;

import com.velsavan.bestdriver.R;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public class PinIconFactory {

    /**
     * -100 and -101 give the start and end pins, and 1 to 3 give the accel, brake and turn pins;
     * any other code gets a default marker with hue 330.
     */
    public static PinIcon createPin(int type) {
        PinIcon pinIcon;
        switch (type) {
            case -100:
                pinIcon = new PinIcon(R.drawable.map_pin_start);
                break;
            case -101:
                pinIcon = new PinIcon(R.drawable.map_pin_end);
                break;
            case 1:
                pinIcon = new PinIcon(R.drawable.map_pin_accel);
                break;
            case 2:
                pinIcon = new PinIcon(R.drawable.map_pin_brake);
                break;
            case 3:
                pinIcon = new PinIcon(R.drawable.map_pin_turn);
                break;
            default:
                pinIcon = new PinIcon(330.0f);
        }
        return pinIcon;
    }

    public static class PinIcon {
        
        private float hue;
        /**
         * -1 marks a hue-based icon, so toDescriptor uses the drawable only when a resource id was
         * set.
         */
        private int resourceId = -1;

        public PinIcon(float hue) {
            this.hue = hue;
        }

        public PinIcon(int resourceId) {
            this.resourceId = resourceId;
        }

        public BitmapDescriptor toDescriptor() {
            return resourceId < 0 ? BitmapDescriptorFactory.defaultMarker(hue) :
                BitmapDescriptorFactory.fromResource(resourceId);
        }
    }
}
