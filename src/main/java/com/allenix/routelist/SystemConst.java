/*
 * Groups static string constants, mostly fully qualified names and key names, for other classes of
 * the app to reference.
 */
package com.allenix.routelist;

public class SystemConst {
    public static final String nameTypeOperation = "ru.m4bank.basempos.extapi.enums.type_operation_name";
    public static final String nameExchangeType = "ru.m4bank.basempos.extapi.enums.exchange_type";
    public static final String nameJson = "ru.m4bank.basempos.extapi.enums.json_object";
    public static final String packageName = "com.mosst.mpos";
    public static final String patchActivity = "ru.m4bank.basempos.splash.SplashActivity";
    public static final String preferenceName = "ru.m4bank.basempos.extapi.enums.preferences_name";
    /**
     * This one field is not final, so any code can reassign it, and every reader sees the new
     * value.
     */
    public static  String EXCHANGE_TYPE_PROVIDER = "Provider";
    public static final String resultData = "result_data";
}
