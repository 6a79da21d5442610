package com.samsung.android.knox.enrollment.auth;

import com.samsung.android.knox.enrollment.Model.Token.Token;

import java.util.List;

/**
 * Result of an authentication token check.
 */
public class AuthResult {

    private Token token;
    private String countryCode;
    private String login;
    private String kgProfileId;
    private String services;
    private int errorCode;
    private List<String> serverUrls;

    /**
     * Every argument is stored as given; nulls are accepted, though isValid then needs a non-null
     * token.
     */
    public AuthResult(Token token, List<String> serverUrls, String countryCode, String login, String kgProfileId, String services, int errorCode) {
        this.token = token;
        this.serverUrls = serverUrls;
        this.countryCode = countryCode;
        this.login = login;
        this.kgProfileId = kgProfileId;
        this.services = services;
        this.errorCode = errorCode;
    }

    /**
     * Get the server URLs found at sign-in.
     * @return the KME, KC and KG server URLs, in that order
     */
    public List<String> getServerUrls() {
        return serverUrls;
    }

    /**
     * Check if KDA has successfully authenticated the users credentials
     * @return true if the users credentials have been validated
     */
    public boolean isValid() {
        // Throws if the result was built with a null token.
        return token.getActive();
    }

    public Token getToken() {
        return token;
    }

    /**
     * Get the countryCode in the response
     * @return the countryCode
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Get the kgProfileId
     * @return the kgProfileId
     */
    public String getKgProfileId(){
        return kgProfileId;
    }

    /**
     * Get the services
     */
    public String getServices(){
        return services;
    }

    /**
     * Get the user login ID
     */
    public String getLogin(){
        return login;
    }

    /**
     * Get error code
     */
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        // The token and server URLs are left out of this text.
        StringBuilder stringBuilder=new StringBuilder();

        stringBuilder.append("Login= "+login+"\n");
        stringBuilder.append("Country code = "+ this.getCountryCode()+"\n");
        stringBuilder.append("KGProfileID = "+kgProfileId);
        stringBuilder.append("Services = "+services + " Error Code = " + errorCode);

        return stringBuilder.toString();
    }
}
