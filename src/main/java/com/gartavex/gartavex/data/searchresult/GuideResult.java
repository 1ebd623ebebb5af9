/*
 * Guide search result using CommonResult parsing, with FULL_SIZE as its default size.
 */
package com.gartavex.gartavex.data.searchresult;

import org.json.JSONObject;

public class GuideResult extends CommonResult {
    public GuideResult(JSONObject o){
        super(Type.GUIDE, o);
    }

    protected Size getDefaultSize(){
        return Size.FULL_SIZE;
    }
}
