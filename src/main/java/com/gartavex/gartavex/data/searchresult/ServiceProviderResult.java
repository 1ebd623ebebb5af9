/*
 * Service provider search result using CommonResult parsing, with FULL_SIZE as its default size
 * when none is given.
 */
package com.gartavex.gartavex.data.searchresult;

import org.json.JSONObject;

public class ServiceProviderResult extends CommonResult {
    public ServiceProviderResult(JSONObject o){
        super(Type.SERVICE_PROVIDER, o);
    }

    protected Size getDefaultSize(){
        return Size.FULL_SIZE;
    }
}
