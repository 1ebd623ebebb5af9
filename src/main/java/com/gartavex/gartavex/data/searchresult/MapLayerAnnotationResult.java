/*
 * Map layer annotation search result, listed under "Places", using CommonResult parsing with
 * QUARTER_SIZE as its default.
 */
package com.gartavex.gartavex.data.searchresult;

import org.json.JSONObject;

public class MapLayerAnnotationResult extends CommonResult {
    public MapLayerAnnotationResult(JSONObject o){
        super(Type.MAP_LAYER_ANNOTATION, o);
    }

    protected Size getDefaultSize(){
        return Size.QUARTER_SIZE;
    }
}
