package com.zenrirex.siddurlib;

import com.zenrirex.web.api.WebResponse;

/**
 * The activity that hosts the siddur library's screens.
 */
public interface SiddurLibHost {

    ActivityModuleSiddurLib getSiddurModule();

    void onLoadingChanged(boolean isLoading);

    void onProgressChanged(boolean isLoading);

    void onError(WebResponse error);
}
