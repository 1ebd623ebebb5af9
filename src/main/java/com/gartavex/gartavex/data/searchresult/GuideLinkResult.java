/*
 * Guide-link search result using CommonResult parsing, typed GUIDE, with FULL_SIZE as its default
 * size.
 */
package com.gartavex.gartavex.data.searchresult;

import org.json.JSONObject;

public class GuideLinkResult extends CommonResult {
    public GuideLinkResult(JSONObject o){
        super(Type.GUIDE, o);
    }

    protected Size getDefaultSize(){
        return Size.FULL_SIZE;
    }
}
