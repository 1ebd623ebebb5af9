/*
 * Map layer search result using CommonResult parsing, with HALF_SIZE as its default size.
 */
package com.gartavex.gartavex.data.searchresult;

import org.json.JSONObject;

public class MapLayerResult extends CommonResult {
    public MapLayerResult(JSONObject o){
        super(Type.MAP_LAYER, o);
    }

    protected Size getDefaultSize(){
        return Size.HALF_SIZE;
    }
}
