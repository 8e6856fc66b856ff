package com.zaltenex.bpassociate;

/**
 * App-wide settings: the backend's base URL and the district list of the sign-up and CAF forms.
 */
public final class AppConfig {
    private AppConfig() {}

    /**
     * Every API path is resolved against this URL. By default it points at the backend stand-in
     * (stubs/ApiServer.java) on this machine; set it to the real backend's address to use that.
     */
    public static String API_BASE_URL = "http://127.0.0.1:8765/";

    public static final String[] ASSAM_DISTRICTS = {
            "Bajali", "Baksa", "Barpeta", "Biswanath", "Bongaigaon", "Cachar", "Charaideo", "Chirang",
            "Darrang", "Dhemaji", "Dhubri", "Dibrugarh", "Dima Hasao", "Goalpara", "Golaghat", "Hailakandi",
            "Hojai", "Jorhat", "Kamrup", "Kamrup Metropolitan", "Karbi Anglong", "Karimganj", "Kokrajhar",
            "Lakhimpur", "Majuli", "Morigaon", "Nagaon", "Nalbari", "Sivasagar", "Sonitpur",
            "South Salmara-Mankachar", "Tamulpur", "Tinsukia", "Udalguri", "West Karbi Anglong"};
}
