package com.ixdedex.net.aedhelpertw.tool;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pulls the first formatted address out of a JSON response holding a 'results' array.
 */
public class AddressJSONParser {

    /**
     * Receives a JSONObject and returns a map holding the first formatted address
     */
    public HashMap parse(JSONObject jObject) {

        JSONArray jPlaces = null;
        try {
            /** Retrieves all the elements in the 'results' array */
            jPlaces = jObject.getJSONArray("results");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        /** Invoking getPlaces with the array of json object
         * where each json object represent a place
         */
        return getPlaces(jPlaces);
    }

    private HashMap getPlaces(JSONArray jPlaces){
        // If 'results' was missing, jPlaces is null and this call throws NullPointerException.
        int placesCount = jPlaces.length();
        HashMap place = new HashMap();

        /** Stops at the first place that has a formatted address */
        for(int i=0; i<placesCount;i++){
            try {
                JSONObject jPlace = (JSONObject)jPlaces.get(i);
                if (jPlace.isNull("formatted_address"))
                    continue;

                String val = jPlace.getString("formatted_address");
                place.put("formatted_address", val);
            }catch (JSONException e) {
                e.printStackTrace();
            }
            // The loop stops at the first entry whose address is not null, even if reading it
            // failed. The map stays empty when no entry has an address.
            break;
        }
        return place;
    }
}
