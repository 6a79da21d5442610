/*
 * Carries an authentication token, either a plain value with source, type and validity or a JWT,
 * and can be sent between components as a Parcelable. The constructors that take a Context start a
 * TokenExpiryTimer whose alarm fires after the validity in seconds, or after 1800 seconds for a
 * JWT. deactivate closes that timer and clears the active flag. The parcel holds the fields but
 * not the timer, so a copy rebuilt from a parcel has no alarm.
 */
package com.samsung.android.knox.enrollment.Model.Token;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Calendar;

public class Token implements Parcelable {

    private String value;
    private String source;
    private String description;
    private String type;
    private int validity;
    private int dayOfMonth;
    protected Boolean active;
    private TokenExpiryTimer expiryTimer;
    private String jwt;

    public Token() {
        active = false;
        description = "";
        expiryTimer = null;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so the two must change
     * together.
     */
    private Token(Parcel in) {
        value = in.readString();
        source = in.readString();
        description = in.readString();
        type = in.readString();
        validity = in.readInt();
        dayOfMonth = in.readInt();
        active = in.createBooleanArray()[0];
        jwt = in.readString();
    }

    public Token(String jwt, Context ctx) {
        this.active = false;
        this.description = "";
        this.expiryTimer = null;
        this.jwt = jwt;
        // 1800 seconds gives JWT tokens a fixed 30-minute lifetime.
        int timeout = 1800;
        this.expiryTimer = new TokenExpiryTimer(timeout, ctx);
        // Only the byte length of the JWT is logged, not its content.
        Log.d("KDA:Token", "Created new AMS Token. " + jwt.getBytes().length);
    }

    public Token(String value, String source, int validity, String description, String type, Context ctx) {
        this.active = false;
        this.value = value;
        this.source = source;
        this.description = description;
        this.type = type;
        this.validity = validity;
        this.expiryTimer = null;

        Calendar calendar = Calendar.getInstance();
        try {
            // If this throws, dayOfMonth keeps its default of 0 and construction continues.
            dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        }catch (Exception e){
            Log.e("KDA:Token", "Calendar.Get error: " + e.getMessage());
        }

        this.expiryTimer = new TokenExpiryTimer(validity, ctx);

        Log.d("KDA:Token", "Created new Token." );

    }

    public String getValue() {
        // The value is returned whether or not the token is active, and the flag only changes the
        // log text.
        Log.d("KDA:Token", "Token is " + ((getActive()) ? "":"IN") + "VALID.");
        return value;
    }

    public String getDescription() {
        return description;
    }

    public Boolean getActive() {
        return active;
    }

    public void activate() {
       // Does not start or restart the expiry timer.
       this.active = true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void deactivate() {
        // Closing cancels the scheduled alarm, and nulling the timer makes later calls only clear
        // the flag.
        if (expiryTimer != null) {
            expiryTimer.close();
            expiryTimer = null;
            Log.d("TOKEN", "Token monitor removed");
        }
        this.active = false;
    }

    public String getJwt() {
        Log.d("KDA:Token", "Jwt Token is " + ((jwt != null) ? "":"IN") + "VALID.");
        return jwt;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
        dest.writeString(source);
        dest.writeString(description);
        dest.writeString(type);
        dest.writeInt(validity);
        dest.writeInt(dayOfMonth);
        dest.writeBooleanArray(new boolean[]{active});
        dest.writeString(jwt);
    }

    public static final Parcelable.Creator<Token> CREATOR
            = new Parcelable.Creator<Token>() {
        @Override
        public Token createFromParcel(Parcel parcelIn) {
            return new Token(parcelIn);
        }

        @Override
        public Token[] newArray(int size) {
            return new Token[size];
        }
    };
}
