/*
 * Error type whose static factories each pick a c_2 category and build the argument list passed up
 * to f_2; getDomain reports every such error as GMA. Factories taking a d3.a_2 put its c() and d()
 * values first among the arguments. Several factories repeat the description as the last argument.
 */
package com.unity3d.scar.adapter.common;

public class b_2 extends f_2 {

    public b_2(c_2 errorCategory, Object... errorArguments) {
        super(errorCategory, null, errorArguments);
    }

    public b_2(c_2 errorCategory, String description, Object... errorArguments) {
        super(errorCategory, description, errorArguments);
    }

    public static b_2 b(String message) {
        return new b_2(c_2.SCAR_UNSUPPORTED, message);
    }

    public static b_2 a(d3.a_2 adRequestInfo) {
        String description = String.format("Cannot show ad that is not loaded for placement %s",
                adRequestInfo.c());

        // The description is built once and used both as the description and as the third
        // argument. For example, placement p1 gives "Cannot show ad that is not loaded for
        // placement p1".
        return new b_2(c_2.AD_NOT_LOADED_ERROR, description, adRequestInfo.c(), adRequestInfo.d(), description);
    }

    public static b_2 c(d3.a_2 adRequestInfo, String adapterErrorMessage) {
        return new b_2(c_2.INTERNAL_LOAD_ERROR, adapterErrorMessage, adRequestInfo.c(), adRequestInfo.d(), adapterErrorMessage);
    }

    public static b_2 d(d3.a_2 adRequestInfo, String adapterErrorMessage) {
        return new b_2(c_2.INTERNAL_SHOW_ERROR, adapterErrorMessage, adRequestInfo.c(), adRequestInfo.d(), adapterErrorMessage);
    }

    public static b_2 e(String message) {
        return new b_2(c_2.INTERNAL_SIGNALS_ERROR, message, message);
    }

    public static b_2 f(String placementId, String adSourceId, String errorMessage) {
        return new b_2(c_2.NO_AD_ERROR, errorMessage, placementId, adSourceId, errorMessage);
    }

    @Override
    public String getDomain() {
        return "GMA";
    }
}
