/*
 * Maps a name string to one of four integer type codes, or to -1 when no rule matches.
 */
package com.zoho.wms.common.pex;

public class PEXTypes{
    public static final int TASK_ENGINE = 1;
    public static final int PROG_TASK_ENGINE = 2;
    public static final int REQUEST = 3;
    public static final int PROG_REQUEST = 4;

    public static final int UN_SUPPORTED = -1;

    public static int getCode(String pexAppName){
        int code;
        // Only "teg" must match exactly, while the other three match by prefix: "pteg2" yields 2
        // but "teg2" yields -1. The name must not be null.
        if (pexAppName.equals("teg")) {
            code = TASK_ENGINE;
        } else if(pexAppName.startsWith("pteg")){
            code = PROG_TASK_ENGINE;
        } else if(pexAppName.startsWith("req")){
            code = REQUEST;
        } else if(pexAppName.startsWith("preq")){
            code = PROG_REQUEST;
        } else {
            code = UN_SUPPORTED;
        }
        return code;
    }
}
