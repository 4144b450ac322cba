/*
 * Builds a credential from a token with type code 9, then stores three scope JSON strings as named
 * info entries through the inherited addInfo.
 */
package com.zoho.wms.common.pex.credentials;

public class OAUTHToken extends PEXCredentials{

    public OAUTHToken(String token) {
        super(token, 9);
    }

    public void setOprscope(String json){
        addInfo("oprscope", json);
    }

    public void setUserscope(String json){
        addInfo("userscope", json);
    }

    public void setOrgscope(String json){
        addInfo("orgscope", json);
    }
}
