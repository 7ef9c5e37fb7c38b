// Stand-in for Facebook sign-in: sign-in can't be had here, so every login is cancelled.
package com.zenrirex.modules;

public class ActivityModuleFacebook {

    public interface LoginCallback {
        void onCancel();

        void onSuccess(String token);
    }

    /**
     * The four flags choose what the sign-in asks for; none of it can be granted here.
     */
    public void login(boolean option1, boolean option2, boolean option3, boolean option4, LoginCallback callback) {
        callback.onCancel();
    }
}
